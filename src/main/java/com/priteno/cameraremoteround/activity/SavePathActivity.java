/*
 * Lets the user keep a list of up to ten folders for saving images and choose which of them are
 * checked, then stores both lists as JSON text in the app's shared preferences. prepareList reads
 * the folder in use, the checked paths and all known paths, and builds two parallel lists that are
 * handed to SavePathListAdapter along with this activity. Row clicks flip a check, the add button
 * gets a new folder from AddPathActivity through onActivityResult and addPath, and removePath
 * takes a row out. The folder in use can be neither unchecked nor removed, and nothing is stored
 * until save runs from the save button.
 */
package com.priteno.cameraremoteround.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.utils.SavePathListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class SavePathActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "[PCR_Activity]" + SavePathActivity.class.getSimpleName();

    /**
     * Both references are set to this instance in onCreate; mActivity is the context used for
     * toasts, preferences and intents.
     */
    public SavePathActivity mSavePathActivity = null;
    public Activity mActivity = null;
    /**
     * Parallel to entryChecked: index i of entryChecked is the check state of the folder at index
     * i here, and addPath and removePath change both lists so their sizes stay equal.
     */
    private ArrayList<String> entries = null;
    private ArrayList<Boolean> entryChecked = null;
    /**
     * Folder currently in use, read from SETTING_IMAGE_SAVE_PATH; onItemClick and removePath
     * compare against it to protect that row.
     */
    private String currentSavePath = null;
    private SavePathListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate ###");
        super.onCreate(savedInstanceState);
        mSavePathActivity = this;
        mActivity = this;
        setContentView(R.layout.path_list);

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        Button addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);

        Button saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        Button cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        // prepareList has to run before the adapter is built, because it fills entries,
        // entryChecked and currentSavePath, which the adapter receives.
        try {
            prepareList();
            adapter = new SavePathListAdapter(mActivity, entries, entryChecked, currentSavePath, this);
            ListView listView = findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(this);
        }
        catch (Exception e) {
            Log.e(TAG, "## onCreateDialogView - Exception: " + e.getMessage() + "##", e);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "### onClick ###");
        // Back and cancel both close the screen without writing anything; only the save button
        // persists changes.
        if (R.id.back_btn == v.getId() || R.id.cancel_btn == v.getId()) {
            mActivity.finish();
        }
        else if (R.id.add_btn == v.getId()) {
            // Ten is the cap: with ten entries the add screen is not opened and a toast is shown
            // instead.
            if (entries.size() == 10) {
                Toast.makeText(mActivity, R.string.err_max_paths_reached, Toast.LENGTH_LONG).show();
            }
            else {
                Intent addPathIntent = new Intent(mActivity, AddPathActivity.class);
                // The picked folder comes back in onActivityResult, which reads only the "path"
                // extra and checks neither this request code nor the result code.
                startActivityForResult(addPathIntent, 1);
            }
        }
        else if (R.id.save_btn == v.getId()) {
            save();
            mActivity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Log.d(TAG, "### onItemClick - id " + id + " position " + position + " ###");
        try {
            // The folder in use cannot be toggled; for any other row, both the row's checkbox and
            // entryChecked are flipped so the view and the list agree.
            if (currentSavePath.equals(entries.get(position))) {
                Toast.makeText(mActivity, R.string.err_uncheck_folder_in_use, Toast.LENGTH_LONG).show();
            }
            else {
                CheckBox checkBox = v.findViewById(R.id.check);
                checkBox.setChecked(!checkBox.isChecked());
                entryChecked.set(position, !entryChecked.get(position));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "## onItemClick - Exception: " + e.getMessage() + "##", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A closed add screen that returns no intent adds nothing.
        if (null == data) {
            return;
        }
        String path = data.getStringExtra("path");
        Log.d(TAG, "### onActivityResult - path " + path + " ###");
        if (null != path) {
            addPath(path);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "### onDestroy ###");
        super.onDestroy();
    }

    /**
     * A path already in the list is ignored, and a new folder starts unchecked at the end of the
     * list.
     */
    public void addPath(String newPath) {
        Log.d(TAG, "### addPath ###");
    	if (!entries.contains(newPath)) {
    		entries.add(newPath);
    		entryChecked.add(false);
    		adapter.notifyDataSetChanged();
    	}
    }

    public void removePath(int which){
        Log.d(TAG, "### removePath ###");
        if (currentSavePath.equals(entries.get(which))) {
            Toast.makeText(mActivity, R.string.err_remove_folder_in_use, Toast.LENGTH_LONG).show();
        }
        else {
            entries.remove(which);
            // which is an int, so this is ArrayList.remove(int) by index, not remove(Object) on a
            // Boolean, and it drops the same position as the line above.
            entryChecked.remove(which);
            adapter.notifyDataSetChanged();
        }
    }

    private void save() {
        Log.d(TAG, "### save ###");
        try {
            JSONArray selectedEntries = new JSONArray();
            JSONArray allEntries = new JSONArray();
            // Walks the adapter's entries and selections; checked folders go to
            // SETTING_IMAGE_SAVE_PATHS and all folders to preference_save_locations. With entries
            // [A, B] and selections [true, false], the stored values are ["A"] and ["A","B"], with
            // each "/" written as "\/" in the JSON text.
            for (int i = 0; i < adapter.entries.size(); i++) {
                if (adapter.selections.get(i)) {
                    selectedEntries.put(adapter.entries.get(i));
                }
                allEntries.put(adapter.entries.get(i));
            }
            SharedPreferences prefs = mActivity.getSharedPreferences("com.priteno.cameraremoteround", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SETTING_IMAGE_SAVE_PATHS", selectedEntries.toString());
            editor.putString("preference_save_locations", allEntries.toString());
            // commit writes synchronously, so the values are stored before onClick finishes the
            // activity.
            editor.commit();
        }
        catch (Exception e) {
            Log.e(TAG, "## onDialogClosed - Exception: " + e.getMessage() + "##", e);
        }
    }

    private void prepareList() {
        Log.d(TAG, "### prepareList ###");
        try {
            // Used to build the defaults: two folders under the public DCIM directory, used for
            // both the known and the checked lists when nothing is stored yet, so on first run
            // both start checked.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            JSONArray array = new JSONArray();
            array.put(path + "/PhoneCameraRemote");
            array.put(path + "/Camera");
            SharedPreferences prefs = mActivity.getSharedPreferences("com.priteno.cameraremoteround", Context.MODE_MULTI_PROCESS);
            currentSavePath = prefs.getString("SETTING_IMAGE_SAVE_PATH", path + "/PhoneCameraRemote");
            String jPaths = prefs.getString("SETTING_IMAGE_SAVE_PATHS", array.toString());
            String jLocations = prefs.getString("preference_save_locations", array.toString());
            ArrayList<String> newEntries = new ArrayList<>();
            ArrayList<Boolean> newEntryChecked = new ArrayList<>();
            // Rows keep the order of the stored list of all locations.
            JSONArray allPaths = new JSONArray(jLocations);
            for (int i = 0; i < allPaths.length(); i++) {
                String label = allPaths.getString(i);
                newEntries.add(label);
                // A folder counts as checked if its path, in quotes, appears in the stored JSON
                // text once backslashes are stripped, which undoes the escaping of "/" in JSON
                // output. The quotes keep a path that is a prefix of a checked one from matching.
                newEntryChecked.add(jPaths.replaceAll("\\\\", "").contains("\"" + label + "\""));
            }
            // Assigned only after the whole array has been read, so a parse error leaves both
            // fields as they were, null on first creation.
            entries = newEntries;
            entryChecked = newEntryChecked;
        }
        catch (Exception e) {
            Log.e(TAG, "## onCreateDialogView - Exception: " + e.getMessage() + "##", e);
        }
    }
}
