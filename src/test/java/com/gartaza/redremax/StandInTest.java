package com.gartaza.redremax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.gartaza.redremax.property.PropertyListFragment;

import standin.StandInServer;

/**
 * Runs the app's screens under Robolectric against the API stand-in, started once per class with
 * the tests' data file, on a screen tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public abstract class StandInTest {

    private static final String DATA = "src/test/resources/standin.json";

    protected static StandInServer server;

    protected final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(DATA);
    }

    /** Each test starts from the data file. */
    @Before
    public void reloadData() throws Exception {
        JSONObject fresh = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
        synchronized (server) {
            for (Iterator<String> keys = fresh.keys(); keys.hasNext(); ) {
                String key = keys.next();
                server.data.put(key, fresh.get(key));
            }
            server.data.put("outbox", new JSONArray());
            server.log.clear();
        }
    }

    /**
     * Lets the replies still on their way reach this test's screens, not the next test's, then
     * ends the screens, as leaving them would, so their fragments can be added again.
     */
    @After
    public void endScreens() throws InterruptedException {
        for (int seen = -1; seen != server.log.size(); ) {
            seen = server.log.size();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens a screen as the system does: created, started, resumed and shown. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** Stores a session as LoginActivity does. */
    protected static void logIn(String token, String userId) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("user_id", userId).apply();
    }

    /** The intent that tapping the property's row on the home screen starts. */
    protected Intent propertyIntent(String title) {
        MainActivity home = open(MainActivity.class, null);
        RecyclerView list = fragmentView(home, PropertyListFragment.class).findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) list.getChildAt(i).performClick();
        }
        return shadowOf(home).getNextStartedActivity();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view of the screen's fragment of that type, once it has one. */
    protected static View fragmentView(FragmentActivity screen, Class<? extends Fragment> type) {
        waitFor(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getView() != null).findFirst().get().getView();
    }

    /** What the stand-in holds: the first object of data[array] whose key equals value, or null. */
    protected static JSONObject held(String array, String key, String value) {
        synchronized (server) {
            try {
                JSONArray objects = server.data.getJSONArray(array);
                for (int i = 0; i < objects.length(); i++) {
                    if (objects.getJSONObject(i).optString(key).equals(value)) {
                        return new JSONObject(objects.getJSONObject(i).toString());
                    }
                }
                return null;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many times the stand-in has received the call, "METHOD path". */
    protected static long calls(String call) {
        return server.log.stream().filter(call::equals).count();
    }

    /** Volley's network threads now running: each request queue starts four. */
    protected static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    /**
     * Binds a row that shows a photo, and holds its load, again to an item without photos: the
     * load is dropped and the placeholder takes the photo's place.
     */
    protected static void assertPhotoDropped(ImageView image, Runnable bindItemWithoutPhotos) {
        assertTrue(image.getTag() instanceof Request);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        bindItemWithoutPhotos.run();
        assertNull(image.getTag());
        assertEquals(R.mipmap.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Runs the main looper, where Volley delivers, until the screen shows what is awaited. */
    protected static void waitFor(BooleanSupplier shown) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the screen never showed the awaited result");
    }
}
