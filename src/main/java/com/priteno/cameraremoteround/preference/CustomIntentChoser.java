package com.priteno.cameraremoteround.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.priteno.cameraremoteround.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// Builds a chooser limited to the given packages, sorted alphabetically by app label.
class CustomIntentChoser {
    public static final String TAG = "[PCR_Activity]" + CustomIntentChoser.class.getSimpleName();
    private final Activity mContext;

    /**
     * The activity supplies both the package manager and the chooser title string.
     */
    CustomIntentChoser(Activity context){
        this.mContext = context;
    }

    /**
     * Creates a chooser intent offering only the activities of the listed packages,
     * sorted alphabetically by label. Falls back to the system chooser if none match.
     *
     * @param genericIntent Any generic intent that can resolve to multiple apps
     * @param allowList packages whose activities are offered
     * @return a chooser intent
     */
    Intent generateCustomChooserIntent(Intent genericIntent, String[] allowList) {
        List<HashMap<String, String>> hostActivities;
        List<Intent> targetIntents = new ArrayList<>();

        // Grab our destination intent
        Intent resolveIntent = new Intent(genericIntent.getAction());
        resolveIntent.setType(genericIntent.getType());

        // Get all possible apps (activities) that match
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(resolveIntent, 0);
        // Only packages in this list are kept.
        List<String> allowedPackages = Arrays.asList(allowList);

        // If no apps match, fall back to the system chooser
        if (activities.isEmpty()) {
            // No app handles the action and type at all, so the unfiltered system chooser is
            // returned.
            return Intent.createChooser(genericIntent, mContext.getString(R.string.support_via));
        }
        else{
            // Keep only the activities of the listed packages
            hostActivities = new ArrayList<>();

            for (ResolveInfo resInfo : activities) {
                // Entries without activity info are skipped, since their package and class cannot
                // be read.
                if (resInfo.activityInfo != null) {
                    if (allowedPackages.contains(resInfo.activityInfo.packageName)) {
                        HashMap<String, String> host = new HashMap<>();
                        host.put("packageName", resInfo.activityInfo.packageName);
                        host.put("className", resInfo.activityInfo.name);
                        host.put("simpleName", String.valueOf(resInfo.activityInfo.loadLabel(mContext.getPackageManager())));
                        hostActivities.add(host);
                    }
                }
            }

            // Ensure that we have at least one recipient after filtering
            if (hostActivities.isEmpty()){
                // None of the listed packages is installed, so the plain system chooser is
                // returned instead.
                return Intent.createChooser(genericIntent, mContext.getString(R.string.support_via));
            }
            else{
                // Sort by app label
                Collections.sort(hostActivities, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(final HashMap<String, String> first, final HashMap<String, String> second) {
                        // Labels are compared case sensitively, so upper case names sort before
                        // lower case ones.
                        return first.get("simpleName").compareTo(second.get("simpleName"));
                    }
                });

                // Building a list of Intents of all enumerated activities, now sorted
                for (HashMap<String, String> item : hostActivities) {
                    // Each target is a copy of the original intent, so extras, flags and type
                    // carry over and only the component changes.
                    Intent target = (Intent) genericIntent.clone();
                    target.setPackage(item.get("packageName"));
                    target.setClassName(item.get("packageName"), item.get("className"));
                    targetIntents.add(target);
                }


                // The last intent becomes the chooser target, the rest are offered as initial intents
                Intent chooserIntent = Intent.createChooser(targetIntents.remove(targetIntents.size() - 1), mContext.getString(R.string.support_via));
                // With a single match the initial intents array is empty and the chooser shows
                // just the main target.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }
    }
}
