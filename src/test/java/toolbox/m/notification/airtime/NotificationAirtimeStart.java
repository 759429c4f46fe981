/*
 * Builds the launcher activity the way the tests do, prints the title and summary of each
 * top-level preference, and saves the laid-out window as a PNG. Native graphics mode makes drawing
 * produce real pixels, and the tall qualifier gives the list room to lay out far down.
 */
package toolbox.m.notification.airtime;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under its host, Robolectric: launches the manifest's launcher activity, prints
 * each preference of the settings screen and writes a picture of it to target/settings.png.
 * Not part of the test run: README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class NotificationAirtimeStart {

    @Test
    public void start() throws Exception {
        NotificationAirtimeActivity activity =
                Robolectric.buildActivity(NotificationAirtimeActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceGroup screen = fragment.getPreferenceScreen();
        // Walks only the screen's direct children; preferences inside a category are not visited.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println(preference.getTitle() + "\n    " + preference.getSummary());
        }
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has already measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot open.
        File png = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress answers false when the bitmap cannot be encoded.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
