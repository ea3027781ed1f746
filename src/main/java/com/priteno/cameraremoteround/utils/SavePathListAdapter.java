/*
 * Shows a list of directory paths. Each row has the last path segment as its title, the parent
 * path below it, a read-only checkbox taken from the parallel selections list, and a remove
 * button. The row whose path equals the current save path is drawn in orange. Pressing remove
 * passes the row position to SavePathActivity.removePath. Entries and selections must line up
 * index for index.
 */
package com.priteno.cameraremoteround.utils;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.activity.SavePathActivity;

import java.util.ArrayList;

public class SavePathListAdapter extends ArrayAdapter<String> {
    public static final String TAG = "[PCR]SavePathListAdapter";
    public ArrayList<String> entries;
    /**
     * Indexed by the same positions as entries. If this list is shorter, getView throws inside its
     * try, and the checkbox keeps whatever state the recycled row had.
     */
    public ArrayList<Boolean> selections;
    private final Activity mContext;
    private SavePathActivity savePathActivity = null;
    private String currentSavePath = null;

    public SavePathListAdapter(Activity mContext,
                               ArrayList<String> entries,
                               ArrayList<Boolean> selections,
                               String currentSavePath,
                               SavePathActivity savePathActivity) {
        super(mContext, R.layout.path_list_item, entries);
        this.mContext = mContext;
        this.savePathActivity = savePathActivity;
        this.entries = entries;
        this.selections = selections;
        this.currentSavePath = currentSavePath;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Rows are recycled: a view and holder are built only when none is passed in; otherwise
        // the holder comes back from the view's tag.
        if (view == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            view = inflater.inflate(R.layout.path_list_item, null, true);
            viewHolder = new ViewHolder();
            viewHolder.directory = view.findViewById(R.id.firstLine);
            viewHolder.path = view.findViewById(R.id.secondLine);
            viewHolder.checkBox = view.findViewById(R.id.check);
               
            viewHolder.deleteBtn = view.findViewById(R.id.remove);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            // The title is the text after the last slash, e.g. /storage/emulated/0/DCIM gives
            // DCIM. A path with no slash shows whole, because lastIndexOf returns -1 and the
            // substring starts at 0.
            viewHolder.directory.setText(entries.get(position).substring(entries.get(position).lastIndexOf("/") + 1));
            // The color is reset to black first, because a recycled row may still be orange from
            // the entry it showed before.
            viewHolder.directory.setTextColor(Color.parseColor("#000000"));
            // Needs currentSavePath to be non-null. Otherwise the catch below logs the error, and
            // the path text and checkbox for this row are not updated.
            if (currentSavePath.equals(entries.get(position))) {
                viewHolder.directory.setTextColor(Color.parseColor("#FF8C00"));
            }
            // The second line is everything before the last slash, e.g. /storage/emulated/0 for
            // the path above. A path with no slash throws here, because the end index becomes -1.
            viewHolder.path.setText(entries.get(position).substring(0, entries.get(position).lastIndexOf("/")));
            viewHolder.checkBox.setChecked(selections.get(position));
            // The checkbox only reflects selections; tapping it does nothing.
            viewHolder.checkBox.setClickable(false);
        } catch (Exception e) {
            Log.e(TAG, "## getView - position " + position + " length " + getCount() + " Exception: " + e.getMessage() + "##", e);
        }

        // A new listener is set on every bind, so a recycled row removes the position it shows
        // now, not the position it was first built for.
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "### onClick - position " + position
                        + " entry " + entries.get(position)
                        + " selected " + String.valueOf(selections.get(position)) + " ###");
                savePathActivity.removePath(position);
            }
        });


        return view;
    }

    private static class ViewHolder {
        TextView directory;
        public TextView path;
        CheckBox checkBox;
        TextView deleteBtn;
    }
}
