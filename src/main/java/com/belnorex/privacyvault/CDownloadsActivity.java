/*
 * Lists every entry of the downloads folder in a grid and lets the user open, share, delete or
 * move files back out to public storage, either one at a time or in a multi-select action mode.
 * LoadFilesTask scans the folder off the main thread into the shared files list, then attaches a
 * FileGridAdapter and the click handlers, and grid positions index straight into that list. A tap
 * stores its index in selectedPosition, which the single-file tasks read later, while long presses
 * toggle the adapter selection and drive the ActionMode whose callback starts the multi-file
 * tasks. Each task replaces the shared progressDialog and refreshes the adapter or rescans when it
 * finishes. An accelerometer listener, registered in onResume and removed in onStop, switches to
 * CClockActivity6 when the phone is turned face up and then face down.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.adapter.FileGridAdapter;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the files in StoragePaths.downloadPath as a grid. A tap offers open, share, delete or
 * unhide, and a long press starts multi-select. Turning the phone face down can switch to
 * CClockActivity6.
 */
@SuppressLint("NewApi")
public class CDownloadsActivity extends AppCompatActivity  {

    /**
     * unhideFolder names the subfolder, under the public folder, that unhidden files are moved
     * into; onCreate sets it.
     */
    String unhideFolder, folderName;
    Toolbar toolbar;
    ImageButton addButton;
    /**
     * Backing list for the grid. An index here equals an adapter position, which is why the tasks
     * can look entries up by selection keys and by selectedPosition. loadFiles refills it on a
     * background thread, and the delete and unhide tasks shrink it.
     */
    ArrayList<VaultEntry> files = new ArrayList<>();
    FileGridAdapter adapter;
    File downloadsDir;
    GridView gridView;
    RelativeLayout noFilesLayout;
    /**
     * Shared by all the tasks: each onPreExecute creates a new dialog here, and each onPostExecute
     * dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Non-null while multi-select is active; item taps check it to toggle the selection instead of
     * opening the option sheet.
     */
    ActionMode actionMode;
    SensorManager sensorManager;
    Sensor accelerometer;
    boolean hasSensor;
    /**
     * Index of the last item tapped outside multi-select; the option sheet and the single-file
     * tasks read it after the tap callback has returned.
     */
    int selectedPosition = 0;
    /**
     * Arms the face-down switch. The phone must first be seen face up (z >= 0) before a face-down
     * reading triggers, so opening this screen while already face down does nothing. The flag is
     * cleared when the switch fires.
     */
    boolean wasFaceUp = false;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Accelerometer z axis in m/s², about +9.8 when lying screen up and about -9.8 when
            // lying screen down.
            float z = sensorEvent.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                wasFaceUp = true;
                return;
            }
            // Readings between -8 and 0, as from a tilted phone, change nothing. Example: 9.7 then
            // -9.5 launches the clock screen when the preference is on, but -9.5 alone does not,
            // because wasFaceUp is still false.
            if (z <= -8) {
                if (PrefsHelper.isFaceDown(getApplicationContext()) && wasFaceUp) {
                    wasFaceUp = false;
                    Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                    // NEW_TASK together with CLEAR_TASK drops this activity's task, so Back from
                    // the clock screen cannot return here; finish() also ends this instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_downloads);
        folderName = "download";
        AdManager.loadBanner((AdView) findViewById(R.id.adView));
        // Selects "download" as the destination subfolder used by both unhide tasks.
        unhideFolder = "download";
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Download");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        addButton = (ImageButton) findViewById(R.id.fab);
        gridView = (GridView) findViewById(R.id.gridview);
        noFilesLayout = (RelativeLayout) findViewById(R.id.lout_no_files);

        // mkdirs also creates the missing parents (Android/data/<package>/<folder>), which nothing
        // else makes on a fresh install.
        downloadsDir = new File(StoragePaths.downloadPath);
        if (!downloadsDir.exists())
            downloadsDir.mkdirs();

        // scan files to add to 'files'
        new LoadFilesTask().execute();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Takes the first accelerometer reported. hasSensor gates registration in onResume and
        // onStop, so a device without one never registers the listener.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            accelerometer = sensors.get(0);
        } else {
            hasSensor = false;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Implicit intent with a custom action and an empty url extra. Request code 102 is
                // what onActivityResult checks before rescanning the folder.
                Intent intent = new Intent();
                intent.setAction("com.garralia.OPEN_FIRST");
                intent.putExtra("url", "");
                startActivityForResult(intent, 102);
            }
        });
        // The tap-target tutorial appears on each launch until TutorialListener stores the flag.
        if (!PrefsHelper.isFileShowcase(getApplicationContext())) {
            new MaterialTapTargetPrompt.Builder(CDownloadsActivity.this)
                    .setTarget(addButton)
                    .setPrimaryText("Add new Browser file")
                    .setSecondaryText("Tap here to start protect your private Browser file").setAutoDismiss(true)
                    .setBackgroundColour(getResources().getColor(R.color.top_color))
                    .setPrimaryTextColour(getResources().getColor(R.color.text_clr))
                    .setSecondaryTextColour(getResources().getColor(R.color.setting_heading_text))
                    .setFocalColour(getResources().getColor(R.color.text_clr))
                    .setPromptStateChangeListener(new TutorialListener())
                    .show();

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cuts off any query string, then returns the lowercase text after the last dot, trimmed at
     * the first percent sign or slash; returns null when there is no dot. For example,
     * "/x/Song.MP3" gives "mp3" and "clip.mp4?t=1" gives "mp4".
     */
    private String getFileExtension(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /**
     * Rescans the folder in the background and rebinds the grid on the main thread. It runs at
     * start, after the request-102 activity returns and after a multi-file unhide.
     */
    private class LoadFilesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            loadFiles();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // The adapter and the long-click listener are attached only when at least one file
            // exists, and every such run creates a new adapter. An empty run empties the old one.
            if (files.size() >= 1) {
                adapter = new FileGridAdapter(CDownloadsActivity.this, files);
                gridView.setAdapter(adapter);
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                     public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        updateSelection(position);
                        return true;
                    }
                });
            } else if (adapter != null) {
                adapter.setItems(files);
            }
            // The empty-folder view is shown exactly when the rescan found no entries.
            noFilesLayout.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
            // Set again on every run, replacing the listener from the previous run.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // In multi-select mode a tap toggles the item instead of opening the option
                    // sheet.
                    if (actionMode != null) {
                        updateSelection(position);
                        return;
                    }
                    selectedPosition = position;
                    new BottomSheet.Builder(CDownloadsActivity.this, R.style.BottomSheet_Dialog1)
                            .title("Option")
                            .sheet(R.menu.action_menu)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which carries the id of the chosen item from
                                    // R.menu.action_menu.
                                    switch (which) {
                                        case R.id.menu_delete:
                                            new DeleteFileTask().execute();
                                            break;
                                        case R.id.menu_unhide:
                                            new UnhideFileTask().execute(files.get(selectedPosition).file.getAbsolutePath());
                                            break;
                                        case R.id.menu_share: {
                                            try {
                                                // The authority packageName + ".provider" must match
                                                // the FileProvider declared for the app, and getType
                                                // then reports the MIME type that the provider gives
                                                // for the file.
                                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files.get(selectedPosition).file);
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.setType(getContentResolver().getType(contentUri));
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                startActivity(shareIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(CDownloadsActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }
                                        case R.id.menu_open:
                                            // The outer catch silently skips failures while
                                            // building the Uri, such as getUriForFile rejecting a
                                            // file outside the provider's configured paths.
                                            try {
                                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files.get(selectedPosition).file);
                                                Intent viewIntent = new Intent();
                                                viewIntent.setAction(Intent.ACTION_VIEW);
                                                // Lets the receiving app read the content Uri, which
                                                // it could not open otherwise.
                                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                viewIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                                                try {
                                                    startActivity(viewIntent);
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(CDownloadsActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                            }
                                            break;
                                    }
                                }
                            }).show();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A cancelable spinner shown while the scan runs; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(CDownloadsActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(" Please wait...");
            progressDialog.show();
        }
    }



    /**
     * Runs on the LoadFilesTask worker thread. It clears files and adds one VaultEntry for each
     * entry in the folder, directories included. The category comes from the first extension list
     * that contains the extension, checked in the order audio, document, image, video, and "other"
     * when none matches.
     */
    public void loadFiles() {
        files.clear();
        if (downloadsDir.isDirectory()) {
            File[] listFile = downloadsDir.listFiles();
            for (int i = 0; i < listFile.length; i++) {
                String ext = getFileExtension(listFile[i].getPath());
                if (StoragePaths.audioExtensions.contains(ext)) {
                    files.add(new VaultEntry(listFile[i].getName(), ext, "audio", listFile[i]));
                } else if (StoragePaths.documentExtensions.contains(ext)) {
                    files.add(new VaultEntry(listFile[i].getName(), ext, "file", listFile[i]));
                } else if (StoragePaths.imageExtensions.contains(ext)) {
                    files.add(new VaultEntry(listFile[i].getName(), ext, "image", listFile[i]));
                } else if (StoragePaths.videoExtensions.contains(ext)) {
                    files.add(new VaultEntry(listFile[i].getName(), ext, "video", listFile[i]));
                } else {
                    files.add(new VaultEntry(listFile[i].getName(), ext, "other", listFile[i]));
                }

            }
        }
    }

    /**
     * Toggles one position, starts the action mode on the first selection and finishes it when the
     * count drops to zero, which runs onDestroyActionMode. Example: a long press on item 2 starts
     * the mode titled "1 selected", and a tap on item 2 again ends it.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        final int selectedCount = adapter.getSelectedCount();
        boolean hasCheckedItems = selectedCount > 0;
        if (hasCheckedItems && actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null) {
            actionMode.setTitle(adapter.getSelectedCount() + " selected");
        }
    }

    /**
     * Only forgets the reference; the callers or the framework finish the mode itself.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 102, even a cancelled one, triggers a rescan.
        if (requestCode == 102) {
            new LoadFilesTask().execute();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // R.menu.action_menu_image supplies the delete, unhide and share items that
            // onActionItemClicked handles.
            actionMode.getMenuInflater().inflate(R.menu.action_menu_image, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false leaves the menu from onCreateActionMode unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_delete: {
                    // execute() runs onPreExecute at once on this thread, so DeleteSelectedTask
                    // reads the selection before actionMode.finish() below clears it.
                    new DeleteSelectedTask().execute();
                    break;
                }
                case R.id.menu_unhide: {
                    // The selection is handed over here, before finish() below ends the mode.
                    new UnhideSelectedTask(adapter.getSelectedItems()).execute();
                    break;
                }
                case R.id.menu_share: {
                    ArrayList<Uri> uris = new ArrayList<>();
                    SparseBooleanArray selectedItems = adapter.getSelectedItems();
                    // Each key of the selection array is a grid position, so it indexes files
                    // directly.
                    for (int i = (selectedItems.size() - 1); i >= 0; i--) {
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files.get(selectedItems.keyAt(i)).file);
                        uris.add(contentUri);
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared from VaultDroid android app.");
                    // A wildcard type, since the selection can mix images, audio and other kinds.
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(shareIntent);
                    break;
                }
                default:
                    // For an unknown item it only drops the reference and reports the item as
                    // unhandled, leaving the mode open.
                    finishActionMode();
                    return false;
            }
            // Ends the mode after any handled action; onDestroyActionMode then clears the
            // selection.
            actionMode.finish();
            finishActionMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing here covers both finish() after an action and the user closing the mode.
            adapter.clearSelection();
            finishActionMode();
        }
    };

    /**
     * Moves each selected file to the public unhide folder by copying it and then deleting the
     * source, showing a per-file percentage, and rescans the vault folder when done.
     */
    private class UnhideSelectedTask extends AsyncTask<String, String, String> {
        SparseBooleanArray selectedPositions;

        public UnhideSelectedTask(SparseBooleanArray selectedItems) {
            this.selectedPositions = selectedItems;
        }

        /**
         * From Android 7.0 (API 24) it builds a FileProvider content Uri and on earlier versions a
         * plain file Uri; a NullPointerException yields null.
         */
        public Uri toContentUri(String contentProvider, File file) {
            try {
                Uri contentUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(getApplicationContext(), contentProvider + ".provider", file);
                } else {
                    contentUri = Uri.fromFile(file);
                }
                return contentUri;
            } catch (NullPointerException e) {
            }
            return null;
        }

        @Override
        protected String doInBackground(String... paths) {
            // Walks the selection from its last key down to its first, reading each position's
            // file from files.
            for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                String sourcePath = files.get(selectedPositions.keyAt(i)).file.getAbsolutePath();
                InputStream is;
                OutputStream os;
                String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The destination is <external storage>/<R.string.folder>/<unhideFolder>/, and
                // FileOutputStream overwrites any file of the same name already there.
                String storagePath = sdCardRoot + File.separator + getResources().getString(R.string.folder) + File.separator + unhideFolder + File.separator;
                // fileName is everything after the last "/". sourceFolderPath is the directory with
                // its trailing slash, so sourceFolderPath + fileName rebuilds the source path. For
                // example, "/a/b/x.jpg" gives sourceFolderPath = "/a/b/" and fileName = "x.jpg".
                String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);

                try {
                    File unhideDir = new File(storagePath);
                    if (!unhideDir.exists()) {
                        unhideDir.mkdirs();
                    }
                    int count;
                    long total = 0;
                    // Read before copying. An empty file never enters the loop body, so the
                    // division below never sees zero.
                    long fileLength = files.get(selectedPositions.keyAt(i)).file.length();
                    is = new FileInputStream(sourceFolderPath + fileName);
                    os = new FileOutputStream(storagePath + fileName);
                    byte buffer[] = new byte[1024];

                    while ((count = is.read(buffer)) != -1) {
                        total += count;
                        // Percent of this file copied so far: a 3000-byte file after two 1024-byte
                        // reads gives 2048 * 100 / 3000 = 68. The bar starts again for each file.
                        publishProgress("" + (int) ((total * 100) / fileLength));
                        os.write(buffer, 0, count);
                    }

                    os.flush();
                    os.close();
                    is.close();
                    // The source is removed only after its copy completes without an exception; a
                    // failure just logs and moves to the next file.
                    new File(sourceFolderPath + fileName).delete();
                    try {
                        // the media scanner reads only file Uris
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(storagePath + fileName)));
                        sendBroadcast(mediaScanIntent);
                    } catch (Exception e) {
                    }
                } catch (FileNotFoundException fnfe) {
                    Log.e("tag", fnfe.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
            return null;
        }


        /**
         * Runs on the main thread with the percent string published above.
         */
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CDownloadsActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays up until the whole batch is done.
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide file");
            progressDialog.setMessage("Unhiding file. Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
            // A full rescan rebuilds files instead of removing the moved entries one by one.
            new LoadFilesTask().execute();
        }
    }

    /**
     * Single-file version. It takes the absolute path as its only argument, copies the file to the
     * same public folder, deletes the source and drops the entry at selectedPosition from files.
     */
    private class UnhideFileTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... paths) {
            String sourcePath = paths[0];
            InputStream is;
            OutputStream os;
            String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String storagePath = sdCardRoot + File.separator + getResources().getString(R.string.folder) + File.separator + unhideFolder + File.separator;
            String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
            String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
            try {
                int count;
                File unhideDir = new File(storagePath);
                if (!unhideDir.exists()) {
                    unhideDir.mkdirs();
                }
                long total = 0;
                // Length read before the copy; an empty file skips the loop, so the percentage
                // below never divides by zero.
                long fileLength = new File(paths[0]).length();

                is = new FileInputStream(sourceFolderPath + fileName);
                os = new FileOutputStream(storagePath + fileName);
                byte buffer[] = new byte[1024];

                while ((count = is.read(buffer)) != -1) {
                    total += count;
                    // Same percentage as the batch task, for example 68 after 2048 of 3000 bytes.
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    os.write(buffer, 0, count);
                }

                os.flush();
                os.close();
                is.close();
                new File(sourceFolderPath + fileName).delete();

                // Reached only after a successful copy; an exception earlier skips it, and the
                // list keeps the entry.
                files.remove(selectedPosition);

                // Unlike the batch version this call has no inner try, so a failure here reaches
                // the outer handlers after the entry is already removed.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(storagePath + fileName)));
                sendBroadcast(mediaScanIntent);

            } catch (FileNotFoundException fnfe) {
                Log.e("tag", fnfe.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
            return null;
        }


        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CDownloadsActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide file");
            progressDialog.setMessage("Unhiding file. Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
            // Refreshes from the edited list instead of rescanning the folder.
            adapter.setItems(files);
            noFilesLayout.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Deletes the file at selectedPosition and removes its list entry in the background, then
     * refreshes the grid and the empty view.
     */
    private class DeleteFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CDownloadsActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(" Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            files.get(selectedPosition).file.delete();
            // The entry is removed by index, so selectedPosition must still point at the tapped
            // item when this runs.
            files.remove(selectedPosition);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            adapter.setItems(files);
            noFilesLayout.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Deletes every selected file and its entry, working from the selection that onPreExecute
     * captured.
     */
    private class DeleteSelectedTask extends AsyncTask<String, Void, String> {
        SparseBooleanArray selection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CDownloadsActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(" Please wait...");
            progressDialog.show();
            selection = adapter.getSelectedItems();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Descending keys keep the lower indices valid: with positions 1 and 3 selected, 3 is
            // removed first, so 1 still points at the right entry.
            for (int i = (selection.size() - 1); i >= 0; i--) {
                files.get(selection.keyAt(i)).file.delete();
                files.remove(selection.keyAt(i));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            adapter.setItems(files);
            // Signals the grid that its old data is invalid, on top of handing the adapter the
            // shortened list.
            adapter.notifyDataSetInvalidated();
            noFilesLayout.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the empty view with files again, since a task may have changed the list while the
        // screen was hidden.
        noFilesLayout.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            // Registered here and unregistered in onStop under the same condition, which reads the
            // preference again at each call.
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }


    /**
     * Any state change of the prompt stores the flag, so onCreate does not show the tutorial on
     * later launches.
     */
    class TutorialListener implements MaterialTapTargetPrompt.PromptStateChangeListener {
        @Override
        public void onPromptStateChanged(MaterialTapTargetPrompt tutorialView, int id) {
            PrefsHelper.setFileShowcase(getApplicationContext(), true);
        }
    }


}
