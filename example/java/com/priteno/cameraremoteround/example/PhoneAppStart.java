// Start of the phone app: PreferencesActivity is launched as the launcher launches it; what its screen shows is printed,
// and the screen is drawn into a PNG whose path is printed.
// Run: mvn -B test -Dtest=PhoneAppStart
package com.priteno.cameraremoteround.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priteno.cameraremoteround.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The native graphics mode makes screen.draw give real pixels, and the qualifiers set a 360x640dp
 * screen at xhdpi, twice the density of mdpi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneAppStart {

    @Test
    public void launch() throws Exception {
        // The intent is the one a launcher sends (MAIN, LAUNCHER, NEW_TASK), so the activity
        // starts as it does from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(PreferencesActivity.class, launcher).setup().get();
        // Runs work the activity posted while starting, so what is printed and drawn includes it.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("The screen shows:");
        print(screen);

        // The bitmap takes the decor view's laid-out size, which setup() gave it by making the
        // window visible.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, so it lands under the directory the test runs in; mkdirs keeps the
        // write from failing when target is missing.
        File png = new File("target/phone-app.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen (" + picture.getWidth() + "x" + picture.getHeight() + "): " + png.getAbsolutePath());
    }

    /** The texts and buttons shown, in layout order; a list prints its entries from its adapter. */
    private static void print(View view) {
        // isShown also checks ancestors, so a hidden group skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Entries come from the adapter, not from child views, so rows not laid out still print; a
        // Preference with title A and summary B prints "  1. A - B".
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                System.out.println("  " + (i + 1) + ". " + (item instanceof Preference ? ((Preference) item).getTitle()
                        + (((Preference) item).getSummary() != null ? " - " + ((Preference) item).getSummary() : "") : item));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            // Checked before ViewGroup, so a group with a description prints as one line and its
            // children are not visited.
            System.out.println("  [" + view.getContentDescription() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
