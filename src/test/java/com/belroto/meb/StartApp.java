/*
 * Starts the launcher activity under Robolectric, with native graphics on a 360x640 dp screen. It
 * prints the visible view tree, then draws the decor view into a bitmap and writes it to
 * target/screen.png.
 */
package com.belroto.meb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the launcher in its host with the server stand-in up; prints the screen, saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestSupport {
    @Test
    public void start() throws Exception {
        AskbookandroidActivity a = Robolectric.buildActivity(AskbookandroidActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        print(root, "");
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The target directory must already exist, or FileOutputStream throws; try-with-resources
        // closes the stream even if compress fails.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void print(View v, String indent) {
        // Returning here also skips every child, so nothing under a hidden or gone container is
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Any TextView is printed even with no id and empty text, as TextView "". Unnamed
        // containers are not printed, but their children are still walked.
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
