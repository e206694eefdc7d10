/*
 * Starts the app on the Host setup, opens the launcher activity and reports what it shows. With no
 * profiles, the empty view's text is printed. Otherwise each row's profilename and serverurl are
 * read from the Cursor that the list adapter returns for that position. Last, the whole window is
 * drawn into a bitmap and written out as a PNG.
 */
package com.motorola.android.syncml.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app on its host: opens the launcher activity, prints its list and saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        SyncMain main = Robolectric.buildActivity(SyncMain.class).setup().get();
        // Idling lets work that setup posted to the main looper run, such as list loading, before
        // the list is read.
        Host.idle();

        ListView list = main.getListView();
        if (list.getCount() == 0) {
            System.out.println(((TextView) main.findViewById(android.R.id.empty)).getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            System.out.println(row.getString(row.getColumnIndex("profilename")) + "  "
                    + row.getString(row.getColumnIndex("serverurl")));
        }

        View screen = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already
        // have been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }
}
