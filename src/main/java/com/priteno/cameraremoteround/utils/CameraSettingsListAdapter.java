/*
 * Binds camera-setting entries to list rows. An entry with a group name is a header and shows only
 * that name on a one-line row. Any other entry gets a two-line row with the setting name above its
 * value. The adapter reads entries by position from the same list it gives the superclass, so
 * getCount and getView always agree.
 */
package com.priteno.cameraremoteround.utils;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.activity.CameraSettingsActivity;

import java.util.List;

public class CameraSettingsListAdapter extends ArrayAdapter<CameraSettingsActivity.SettingWrapper> {
    public static final String TAG = "[PCR]CameraSettingsListAdapter";
    private final Activity mContext;
    /**
     * This is the same list reference passed to the superclass, not a copy.
     */
    private List<CameraSettingsActivity.SettingWrapper> entries;

    public CameraSettingsListAdapter(Activity mContext, List<CameraSettingsActivity.SettingWrapper> entries) {
        super(mContext, R.layout.camera_settings_list_item_1line, entries);
        this.mContext = mContext;
        this.entries = entries;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        CameraSettingsActivity.SettingWrapper settingWrapper = entries.get(position);
        // Rows are always inflated anew, since the layout depends on whether the entry is a group header
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = mContext.getLayoutInflater();
        // A non-null group name marks a header row; secondLine is only looked up for the two-line
        // layout, and the matching check below keeps header rows from touching it.
        if (settingWrapper.getSettingGroupName() != null) {
            view = inflater.inflate(R.layout.camera_settings_list_item_1line, null, true);
        }
        else {
            view = inflater.inflate(R.layout.camera_settings_list_item_2line, null, true);
            viewHolder.secondLine = view.findViewById(R.id.secondLine);
        }
        viewHolder.firstLine = view.findViewById(R.id.firstLine);
        view.setTag(viewHolder);
        // If filling the text fails, the error is only logged and the row is still returned,
        // possibly without its text.
        try {
            if (settingWrapper.getSettingGroupName() != null) {
                viewHolder.firstLine.setText(settingWrapper.getSettingGroupName());
            }
            else {
                viewHolder.firstLine.setText(settingWrapper.getSettingName());
                viewHolder.secondLine.setText(settingWrapper.getSettingValue());
            }
        } catch (Exception e) {
            Log.e(TAG, "## getView - position " + position + " length " + getCount() + " Exception: " + e.getMessage() + "##", e);
        }
        return view;
    }

    /**
     * The holder is stored as the view tag but never read back, because getView inflates a new row
     * on every call.
     */
    private static class ViewHolder {
        TextView firstLine, secondLine;
    }

}
