/*
 * Checks that CustomIntentChoser offers a send intent only to installed apps from a given package
 * list, sorted by label, and falls back to the plain system chooser when none of them is
 * installed. install() registers a fake handler for text/plain sends with the test activity's
 * package manager. choose() always passes the same two-package list, so each test only varies what
 * is installed.
 */
package com.priteno.cameraremoteround.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.priteno.cameraremoteround.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CustomIntentChoser: only the listed mail apps, sorted by label, else the plain chooser. */
@RunWith(RobolectricTestRunner.class)
public class PhoneChooserTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final Intent mail = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "body");

    /**
     * Each fake handler gets its package set on both the activity and the application info, an
     * activity name, and a label that the chooser sorts by.
     */
    private void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        info.activityInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(mail.getAction()).setType("text/plain"), info);
    }

    private Intent choose() {
        return new CustomIntentChoser(activity)
                .generateCustomChooserIntent(mail, new String[]{"com.android.email", "com.google.android.gm"});
    }

    @Test
    public void offersOnlyListedAppsSortedByLabel() {
        install("com.google.android.gm", "Gmail");
        // The unlisted com.other.mail is installed too, to show that it is left out.
        install("com.other.mail", "Another");
        install("com.android.email", "Email");
        Intent chooser = choose();
        // Sorted by label, Email comes before Gmail. The last app becomes the chooser's main
        // intent, and the earlier ones go in as initial intents.
        Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.google.android.gm/com.google.android.gm.Compose", last.getComponent().flattenToString());
        // The copy aimed at Gmail keeps the extras of the original mail intent.
        assertEquals("body", last.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, first.length);
        assertEquals("com.android.email", ((Intent) first[0]).getComponent().getPackageName());
    }

    @Test
    public void fallsBackToPlainChooserWhenNoListedAppIsInstalled() {
        // Only an unlisted app is installed, so no listed package matches.
        install("com.other.mail", "Another");
        Intent chooser = choose();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.support_via), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The wrapped intent has no component, which leaves the choice of app to the system
        // chooser, and no initial intents are added.
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }
}
