package com.gartaza.redremax;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs the app's screens under Robolectric against the API stand-in, started once per class with
 * the tests' data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("src/test/resources/standin.json");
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
