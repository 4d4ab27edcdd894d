/*
 * Waits until each Home row carries its cover data, then prints the rows. It then draws the
 * window's decor view into an ARGB bitmap and saves it as target/home.png. NATIVE graphics mode
 * lets Robolectric render real pixels for that drawing.
 */
package com.peldevo.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.peldevo.mobile.activity.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the launcher activity under Robolectric against the feed server
 * stand-in, on to Home; prints what Home lists and writes a screenshot of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        HomeActivity home = startHome(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.section_list);
        // A row with more than two |-separated parts counts as one whose cover has loaded, like
        // the StartTest rows that end with a count.
        waitFor("the section covers", () -> rowTexts(list).stream().allMatch(row -> row.split("\\|").length > 2));
        System.out.println("Home lists:");
        for (String row : rowTexts(list)) {
            System.out.println("  " + row);
        }
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
