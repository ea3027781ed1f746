/*
 * Lets the user browse directories on external storage, create subfolders, and hand a writable
 * folder's absolute path back to the calling activity as the "path" extra with RESULT_OK. onCreate
 * first asks for storage write permission through PermissionHelperActivity, and only a grant leads
 * to init, which sets the layout, wires the buttons and shows the first folder. If that fails it
 * falls back to the DCIM base folder. refreshList is the one place that changes currentFolder, and
 * it does so only after a successful listing. Item clicks, folder-up, onResume and folder creation
 * all go through it.
 */
package com.priteno.cameraremoteround.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the click listener for the five buttons and the item listener for the folder list, and
 * tells them apart by view id.
 */
public class AddPathActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "[PCR_Activity]AddPathActivity";
    /**
     * Points at this activity once onCreate runs. The anonymous permission, filter and dialog
     * callbacks use it as their context and to finish.
     */
    public Activity mActivity = null;
    /**
     * Stays null until a listing succeeds, then always holds the last folder that was read
     * successfully.
     */
    private File currentFolder = null;
    /**
     * Stays null until init runs, which happens only after permission is granted.
     */
    private ListView list = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate ###");
        super.onCreate(savedInstanceState);
        mActivity = this;
        //check for permissions
        String[] permissionsToRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // On denial the activity finishes without ever setting a layout, so none of the views used
        // later exist in that case.
        PermissionHelperActivity.init(this)
                .checkManifestPermissions(permissionsToRequest)
                .request(new PermissionHelperActivity.PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(boolean granted) {
                        if (!granted) {
                            //missing permissions
                            Log.d(TAG, "### onPermissionResult - permission not granted ###");
                            mActivity.finish();
                        } else {
                            //have permissions
                            init();
                        }
                    }
                });
    }

    private void init() {
        setContentView(R.layout.add_path);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.create_btn).setOnClickListener(this);
        findViewById(R.id.folder_up_btn).setOnClickListener(this);
        findViewById(R.id.select_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        list = findViewById(R.id.list);
        list.setOnItemClickListener(this);

        TextView empty = findViewById(android.R.id.empty);
        list.setEmptyView(empty);

        // A relative name, so getImageFolder resolves it under DCIM. If that folder can't be
        // listed, refreshList shows a toast and leaves currentFolder null, which triggers the
        // fallback below.
        refreshList(getImageFolder("PhoneCameraRemote"));

        if (currentFolder == null) {
            Log.e(TAG, "## onCreate - failed to read folder ##");
            refreshList(getBaseFolder());
            if (currentFolder == null) {
                // Can't read initial folder ?!
                Log.e(TAG, "## onCreate - can't even read DCIM?! ##");
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "### onClick ###");
        // Back and cancel finish without calling setResult, so the caller receives the default
        // RESULT_CANCELED and no path.
        if ((R.id.back_btn == v.getId()) || (R.id.cancel_btn == v.getId())) {
            mActivity.finish();
        } else if (R.id.create_btn == v.getId()) {
            createFolder();
        } else if ((R.id.folder_up_btn == v.getId()) &&
                (currentFolder != null) && (currentFolder.getParentFile() != null)) {
            refreshList(currentFolder.getParentFile());
        } else if (R.id.select_btn == v.getId()) {
            useFolder();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "### onItemClick - position " + position + " ###");
        // Items are FileWrapper because that is what refreshList puts in the adapter. If the
        // chosen folder can't be listed, the current folder stays on screen.
        FileWrapper file = (FileWrapper) parent.getItemAtPosition(position);
        refreshList(file.getFile());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "### onResume ###");
        // Re-reads the current folder so changes made while the activity was in the background
        // show up. onResume can run before permission is granted, when currentFolder is still
        // null, and refreshList returns early on null.
        refreshList(currentFolder);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "### onDestroy ###");
        super.onDestroy();
    }

    /**
     * Returns false both for a null folder and when the check throws, for example a
     * SecurityException, so callers can treat any failure as not writable.
     */
    private boolean canWrite() {
        try {
            if ((currentFolder != null) && currentFolder.canWrite()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "## canWrite - Exception " + e.getMessage() + " ##", e);
        }
        return false;
    }

    private void createFolder() {
        Log.d(TAG, "### createFolder ###");
        if (currentFolder == null) {
            return;
        }
        if (canWrite()) {
            final EditText editText = new EditText(mActivity);
            editText.setSingleLine();
            // If any character being inserted is in the disallowed set, the whole inserted chunk
            // is dropped. Pasting "a:b" inserts nothing. Returning null accepts the input
            // unchanged. '/' is not in the set, so "a/b" reaches mkdirs and creates nested
            // folders.
            editText.setFilters(new InputFilter[]{new InputFilter() {
                String disallowed = "|\\?*<\":>";

                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int p = start; p < end; p++) {
                        if (disallowed.indexOf(source.charAt(p)) != -1) {
                            return "";
                        }
                    }
                    return null;
                }
            }});
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.enter_new_folder)
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Empty input does nothing beyond closing the dialog.
                            if (editText.getText().length() > 0) {
                                try {
                                    String newPath = currentFolder.getAbsolutePath() + File.separator + editText.getText().toString();
                                    Log.d(TAG, "### newFolder - create new folder: " + newPath + " ###");
                                    File newDir = new File(newPath);
                                    // Any existing entry with that name, file or folder, is
                                    // reported as already existing.
                                    if (newDir.exists()) {
                                        Log.e(TAG, "### newFolder - folder already exists ###");
                                        Toast.makeText(mActivity, R.string.err_folder_exists, Toast.LENGTH_SHORT).show();
                                    } else if (newDir.mkdirs()) {
                                        Log.d(TAG, "### newFolder - created new folder ###");
                                        refreshList(currentFolder);
                                    } else {
                                        Log.e(TAG, "## newFolder - failed to create new folder ##");
                                        Toast.makeText(mActivity, R.string.err_failed_create_folder, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "## newFolder - trying to create new folder Exception: " + e.getMessage() + " ##", e);
                                    e.printStackTrace();
                                    Toast.makeText(mActivity, R.string.err_failed_create_folder, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(mActivity, R.string.err_cant_write_folder, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writability is checked again at selection time because browsing can reach read-only folders.
     * The boolean result is not used by onClick.
     */
    private boolean useFolder() {
        Log.d(TAG, "### useFolder ###");
        if (currentFolder == null) {
            return false;
        }
        try {
            if (canWrite()) {
                Log.d(TAG, "### useFolder - currentFolder " + currentFolder + " ###");
                Intent i = new Intent();
                i.putExtra("path", currentFolder.getAbsolutePath());
                setResult(Activity.RESULT_OK, i);
                mActivity.finish();
                return true;
            } else {
                Toast.makeText(mActivity, R.string.err_cant_write_folder, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "## useFolder - Exception: " + e.getMessage() + " ##", e);
        }
        return false;
    }

    /**
     * Lists only subdirectories, sorted case-insensitively, and updates the path label and the
     * folder-up button. On a null or unreadable folder it returns without changing anything, so a
     * failed navigation keeps the previous folder.
     */
    private void refreshList(File path) {
        Log.d(TAG, "### refreshList ###");
        if (path == null) {
            Log.e(TAG, "## refreshList - null folder ##");
            return;
        }
        File[] files = null;
        try {
            files = path.listFiles();
        } catch (Exception e) {
            Log.e(TAG, "## refreshList - Exception: reading folder ##", e);
        }

        if (files == null) {
            Log.e(TAG, "243 ## refreshList - couldn't read folder ##");
            String msg = getResources().getString(R.string.err_cant_access_folder) + ":\n" + path.getAbsolutePath();
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            return;
        } else {
            TextView folderUp = findViewById(R.id.folder_up_btn);
            // The folder-up button is hidden at the filesystem root, where there is no parent to
            // go to.
            if (path.getParentFile() == null) {
                folderUp.setVisibility(View.GONE);
            } else {
                folderUp.setVisibility(View.VISIBLE);
            }

            List<FileWrapper> showFiles = new ArrayList<FileWrapper>();
            for (File file : files) {
                if (file.isDirectory()) {
                    showFiles.add(new FileWrapper(file));
                }
            }
            // Uses FileWrapper.compareTo, so the order ignores letter case.
            Collections.sort(showFiles);
            // ArrayAdapter shows each item's toString, which is just the folder name rather than
            // the full path.
            ArrayAdapter<FileWrapper> adapter = new ArrayAdapter<FileWrapper>(mActivity, R.layout.add_path_list_item, showFiles);
            list.setAdapter(adapter);
            TextView folderText = findViewById(R.id.folder_path_text);
            folderText.setText(Utils.getFormattedPath(path.getAbsolutePath()));
            // Assigned only after the views are updated, so currentFolder always matches what the
            // screen shows.
            currentFolder = path;
        }
    }

    /**
     * Strips one trailing '/', so "/storage/Pics/" becomes "/storage/Pics" and "a//" becomes "a/".
     * A path that starts with '/' is used as given. Otherwise the path is resolved under the DCIM
     * base, so "PhoneCameraRemote" becomes DCIM/PhoneCameraRemote.
     */
    static File getImageFolder(String path) {
        if (path.length() > 0) {
            final int lastIndex = path.lastIndexOf('/');
            final int maxIndex = path.length() - 1;
            if (lastIndex == maxIndex) {
                path = path.substring(0, maxIndex);
            }
        }

        // Path starting with '/' is considered absolute.
        // Any other path is added to base folder
        if (path.startsWith("/")) {
            return new File(path);
        } else {
            return new File(getBaseFolder(), path);
        }
    }

    /**
     * Returns the platform's shared public DCIM directory on external storage.
     */
    static File getBaseFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Wraps a File so the adapter shows only its name and the list sorts by it. Comparing
     * lower-cased names puts "apple" before "Banana". Plain String order would put "Banana" first,
     * because upper-case letters sort before lower-case ones.
     */
    private class FileWrapper implements Comparable<FileWrapper> {
        private File file = null;

        FileWrapper(File f) {
            file = f;
        }

        public String toString() {
            return file.getName();
        }

        public int compareTo(FileWrapper other) {
            return file.getName().toLowerCase().compareTo(other.getFile().getName().toLowerCase());
        }

        File getFile() {
            return file;
        }
    }
}
