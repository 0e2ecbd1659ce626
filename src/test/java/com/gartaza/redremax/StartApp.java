package com.gartaza.redremax;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (see README), not a test: the API stand-in with stubs/data.json, then the
 * launcher screen under Robolectric. Prints what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("stubs/data.json");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Walks the view tree depth-first in child order. Text views, including subclasses such as
     * buttons and edit fields, each print one indented line, with their hint in brackets when one
     * is set; groups recurse into their children.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void launch() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        View screen = activity.getWindow().getDecorView();
        System.out.println("LoginActivity shows:");
        print(screen);
        // The file is opened before drawing, so an empty target/start.png can remain if drawing
        // fails. Catching Throwable turns errors as well as exceptions into the "no PNG" line.
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("screen saved to target/start.png");
        } catch (Throwable noNativeGraphics) {
            System.out.println("no PNG: " + noNativeGraphics);
        }
    }
}
