/*
 * Shows one category of hidden media (images, video, audio or other files) as a grid read from a
 * subfolder of the app's private files directory, and moves files into and out of that folder.
 * onCreate reads the category and the decoy flag from the launching Intent and fixes subFolder,
 * mediaType and fileType, which every later path build and MIME choice depends on. New items come
 * from the pickers or the document chooser; their results reach onActivityResult, which starts a
 * hide task. Grid taps and long-press selection act on the shared files array by position. Each of
 * the five background tasks shows a ProgressDialog, copies in the background, then re-lists the
 * folder and rebuilds the adapter, the same refresh done after a delete and in onResume. An
 * accelerometer listener, registered in onResume and removed in onStop when the face-down
 * preference is on, switches to a clock screen when the phone is turned over.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdView;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import com.belnorex.imagepicker.activity.ImagePickerBuilder;
import com.belnorex.imagepicker.activity.VideoPickerBuilder;
import com.belnorex.imagepicker.model.ImageItem;
import com.belnorex.privacyvault.adapter.MediaGridAdapter;
import com.belnorex.privacyvault.contacts.FileDeleter;
import com.belnorex.privacyvault.contacts.FileNameUtil;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for one vault category. It keeps the folder listing, the grid adapter and the
 * action-mode state in fields that the listeners, the action-mode callback and the inner tasks all
 * read and replace on the main thread.
 */
@SuppressLint("NewApi")
public class CVaultActivity extends AppCompatActivity {
    android.support.v7.widget.Toolbar toolbar;
    ImageButton fabButton;
    GridView gridView;
    /**
     * Snapshot of the folder listing. Grid positions, selection keys and selectedPosition all
     * index into this array, so it is re-listed and the adapter rebuilt together after every
     * change to keep the two in step.
     */
    File[] files;
    /**
     * subFolder picks the private storage folder (including the decoy "fake" variants), mediaType
     * names the public folder used when unhiding, and fileType drives the adapter, the picker
     * choice and the share MIME type. typeName starts as an empty string so a missing "Type" extra
     * falls through to the generic file branch.
     */
    String subFolder, fileType, mediaType, typeName = "";
    File folder;
    MediaGridAdapter adapter;
    ProgressDialog progressDialog;
    RelativeLayout noFilesLayout;
    private int viewMode = 1;
    /**
     * Non-null only while the multi-select contextual bar is shown; grid taps check it to decide
     * between toggling a selection and opening a file.
     */
    ActionMode actionMode;

    String lastPath = null;
    String cachePath = null;
    String tempPath = null;
    ImageView emptyImage;
    /**
     * Position of the last tapped grid item, stored so the bottom-sheet listener, which runs
     * later, knows which entry of files to act on.
     */
    int selectedPosition = 0;
    /**
     * Passed to the pickers as the preselection and replaced by the picker result. HideTask
     * receives this same list object, so clearing it there also clears this field.
     */
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();

    boolean supportsDocuments = false;

    /**
     * When true, every category uses its "fake" subfolder, and the flag is forwarded to the image
     * viewer so it opens the same folder set.
     */
    boolean fakePasscode = false;

    String defaultMode = "2";

    /**
     * Contextual bar for multi-select; it works on adapter.getSelectedItems(), whose keys are
     * positions into files.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_menu_image, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                case R.id.menu_delete:

                    // delete all the selected files
                    SparseBooleanArray selected = adapter.getSelectedItems();
                    // Each selection key is a grid position and indexes files directly. Nothing
                    // re-lists files until the loop ends, so every key still refers to the entry
                    // it was selected as.
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        files[selected.keyAt(i)].delete();
                    }

                    // The array still holds the deleted entries, so the folder is listed again and
                    // a fresh adapter is set; reusing the old adapter would show stale cells.
                    folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
                    files = folder.listFiles();
                    adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
                    gridView.setAdapter(adapter);

                    // Shows the empty-state layout only when the folder has no files left.
                    if (files.length > 0) {
                        noFilesLayout.setVisibility(View.GONE);
                    } else {
                        noFilesLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.menu_unhide:
                    SparseBooleanArray selectedItems = adapter.getSelectedItems();
                    // The task reads files by these positions on its background thread. The empty
                    // String array only satisfies execute, since the selection travels through the
                    // constructor.
                    new UnhideTask(selectedItems).execute(new String[0]);
                    break;

                case R.id.menu_share:
                    // Builds one content Uri per selected position for a single
                    // ACTION_SEND_MULTIPLE intent.
                    ArrayList<Uri> multipleItems = new ArrayList<>();
                    SparseBooleanArray selectedForShare = adapter.getSelectedItems();
                    for (int i = selectedForShare.size() - 1; i >= 0; i--) {
                        // A FileProvider Uri under the authority packageName + ".provider" is
                        // required because the files live in private storage that other apps
                        // cannot open by path.
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files[selectedForShare.keyAt(i)]);
                        multipleItems.add(photoURI);
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared from VaultDroid android app.");

                    String type = "";


                    if (fileType.equalsIgnoreCase("image")) {
                        type = "image/*";
                    } else if (fileType.equalsIgnoreCase("video")) {
                        type = "video/*";
                    } else if (fileType.equalsIgnoreCase("audio")) {
                        type = "audio/*";
                    } else {
                        type = "*/*";
                    }

                    shareIntent.setType(type);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, multipleItems);
                    startActivity(shareIntent);
                    break;

                default:
                    // Unknown items only drop the action-mode reference and report the click as
                    // unhandled.
                    clearActionMode();
                    return false;
            }

            // Finishing the mode runs onDestroyActionMode, which clears the adapter selection once
            // the chosen action has been started.
            mode.finish();
            clearActionMode();
            return true;
        }

        // Runs on finish or when the user closes the bar. Clearing the selection and the reference
        // makes the next long-press start a new action mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            clearActionMode();
        }
    };

    /**
     * Toggles one position and keeps the contextual bar consistent with the count. For example,
     * the first long-press makes the count 1 and starts the mode; toggling the last selected item
     * off makes the count 0 and finishes it. While the mode stays open, the title shows the count,
     * such as "3 selected".
     */
    private void updateSelection(int pos) {
        adapter.toggleSelection(pos);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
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
     * Resolves a content Uri to a file path by reading the "_data" column of the first row the
     * provider returns. If there is no row or no cursor, it returns the Uri's own path.
     * onActivityResult uses it only below KitKat.
     */
    public String getPathFromUri(Uri uri){
        Cursor cursor;
        // From Jelly Bean on, the query overload that also takes a CancellationSignal is used,
        // here with null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = getContentResolver().query(uri, null, null, null, null, null);
        }else{
            cursor = getContentResolver().query(uri, null, null, null, null);
        }
        if(null!=cursor && cursor.moveToFirst()){
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
            return path;
        }
        if (cursor != null)
            cursor.close();
        // no row for this Uri, fall back to its own path
        return uri.getPath();
    }

    /**
     * Only drops the reference and does not finish the mode; callers that need the bar closed call
     * finish first.
     */
    public void clearActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }



    /**
     * Multi-select image picker limited to 20 items with the current selection preselected. It
     * shares request code 2000 with the video picker, so one branch in onActivityResult handles
     * both.
     */
    public void openImagePicker(){

        ImagePickerBuilder.with(this)
                .setMultipleMode(true)
                .setFolderTitle("Folder")
                .setImageTitle("Tap to select")
                .configure()
                .setMaxSize(20)
                .setAlwaysShowDoneButton(true)
                .setCameraTitle("Camera")
                .setSelectedImages(selectedImages)
                .start(2000);            // result arrives in onActivityResult with this request code
    }

    /**
     * Same flow as the image picker, but for videos and with the done button shown only after a
     * selection.
     */
    public void openVideoPicker(){
        VideoPickerBuilder.with(this)
                .setMultipleMode(true)
                .setFolderTitle("Folder")
                .setImageTitle("Tap to select")
                .configure()
                .setAlwaysShowDoneButton(false)
                .setMaxSize(20)
                .setSelectedImages(selectedImages)
                .start(2000);            // result arrives in onActivityResult with this request code
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2000 comes from the media pickers and 2001 from the audio/file document
        // chooser started by the add button.
        switch (requestCode) {
            case 2000:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker returns its full list under "selectedImages". That list becomes
                    // the new selectedImages and is copied into the vault by HideTask.
                    selectedImages = data.getParcelableArrayListExtra("selectedImages");
                    new HideTask(selectedImages).execute(new String[0]);
                }
                break;
            case 2001:
                if (resultCode == RESULT_OK) {

                    if (data == null) {
                        return;
                    }

                    // Only the first chosen document is used, because the chooser intent does not
                    // ask for multiple selection.
                    Uri documentUri = data.getData();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The persistable grant lets the Uri stay readable and writable after this
                        // activity result, which HideUriTask needs while it streams and then
                        // removes the source.
                        grantUriPermission(getPackageName(), documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        getContentResolver().takePersistableUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // On KitKat and later the document is always read through the content
                        // resolver, which is why HideUriTask only has a KitKat branch.
                        new HideUriTask().execute(new Uri[]{documentUri});
                    } else {
                        // Older versions get a file path, and HideSingleTask then copies the file
                        // by that path.
                        String path = getPathFromUri(documentUri);
                        Log.i("J_PATH URI", " -- " + documentUri.getPath());
                        Log.i("J_PATH FUN", " -- " + path);
                        new HideSingleTask().execute(new String[]{path});
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_vault);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        emptyImage = (ImageView) findViewById(R.id.ic_vault_no_files);
        AdManager.loadBanner(mAdView);

        // Records whether the document-chooser APIs of KitKat are available.
        supportsDocuments = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (getIntent().hasExtra("FakePasscode")) {
            fakePasscode = getIntent().getBooleanExtra("FakePasscode", false);
        }

        // If the extra is absent, typeName stays empty and the category falls to the generic file
        // branch below.
        if (getIntent().hasExtra("Type")) {
            typeName = getIntent().getStringExtra("Type");
        }

        // Maps the category to folders and types. For example, Type "Video" with FakePasscode true
        // gives subFolder "fakevideo", mediaType "video" and fileType "video"; an unknown Type
        // with no flag gives "file", "file" and "*".
        if (typeName.equalsIgnoreCase("Image")) {

            emptyImage.setBackgroundResource(R.drawable.ic_no_files);

            if (fakePasscode) {
                subFolder = "fakeimages";
            } else {
                subFolder = "images";
            }

            mediaType = "image";
            fileType = "image";
        } else if (typeName.equalsIgnoreCase("Video")) {

            emptyImage.setBackgroundResource(R.drawable.ic_no_video_files);

            if (fakePasscode) {
                subFolder = "fakevideo";
            } else {
                subFolder = "video";
            }

            mediaType = "video";
            fileType = "video";
        } else if (typeName.equalsIgnoreCase("Audio")) {

            emptyImage.setBackgroundResource(R.drawable.ic_no_audio_files);

            if (fakePasscode) {
                subFolder = "fakeaudio";
            } else {
                subFolder = "audio";
            }

            mediaType = "audio";
            fileType = "audio";
        } else {

            emptyImage.setBackgroundResource(R.drawable.ic_no_file_files);

            if (fakePasscode) {
                subFolder = "fakefile";
            } else {
                subFolder = "file";
            }

            mediaType = "file";
            fileType = "*";
        }

        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(typeName);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        // set toolbar
        setSupportActionBar(toolbar);
        // Enabling Up / Back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        fabButton = (ImageButton) findViewById(R.id.fab);
        gridView = (GridView) findViewById(R.id.gridview);
        noFilesLayout = (RelativeLayout) findViewById(R.id.lout_no_files);

        // The vault path is filesDir/<folder string>/<subFolder>, and the same expression is
        // rebuilt at every refresh, so a change here must be repeated in all of them.
        folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
        files = folder.listFiles();

        adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);

        gridView.setAdapter(adapter);

        // Returning true consumes the long-press, so the normal click listener does not also fire
        // for the same touch.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                updateSelection(position);
                return true;
            }
        });

        if (files.length > 0) {
            noFilesLayout.setVisibility(View.GONE);
        } else {
            noFilesLayout.setVisibility(View.VISIBLE);
        }

        // Uses the first accelerometer listed. hasSensor gates register and unregister calls so
        // devices without one skip the face-down feature.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            hasSensor = true;
            sensor = sensorList.get(0);
        } else {
            hasSensor = false;
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // while in action mode a tap toggles the selection
                if (actionMode != null) {
                    updateSelection(position);
                    return;
                }

                selectedPosition = position;

                // Images open in the dedicated viewer at the tapped position. Every other category
                // offers open, unhide, share and delete through a bottom sheet.
                if (fileType.equalsIgnoreCase("image")) {
                    Intent i = new Intent(CVaultActivity.this, CImageViewActivity.class);
                    i.putExtra("CurrentPosition", selectedPosition);
                    i.putExtra("FakePasscode", fakePasscode);
                    startActivity(i);

                } else {

                    new BottomSheet.Builder(CVaultActivity.this, R.style.BottomSheet_Dialog1)
                            .title("Option")
                            .sheet(R.menu.action_menu)
                            .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        // The listener receives the menu item id of the chosen
                                        // sheet entry, so the cases compare against the R.id
                                        // values of R.menu.action_menu.
                                        switch (which) {

                                            case R.id.menu_open:   {

                                                try{
                                                    // The content Uri grants a viewer read access to a
                                                    // private file. Its MIME type comes from the
                                                    // provider so the system can choose a matching app.
                                                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files[selectedPosition]);

                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    // Without the read grant, the receiving app could
                                                    // not open the provider Uri.
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                    intent.setDataAndType(photoURI, getContentResolver().getType(photoURI));
                                                    try{
                                                        startActivity(intent);
                                                    }catch (ActivityNotFoundException ex){
                                                        Toast.makeText(CVaultActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                                    }

                                                }catch (Exception ex){

                                                }

                                            }
                                            break;

                                            case R.id.menu_unhide:   {
                                                // Passes the absolute path; the task builds the
                                                // public target path from its name and removes the
                                                // private copy.
                                                new UnhideSingleTask().execute(new String[]{files[selectedPosition].getAbsolutePath()});
                                            }
                                            break;

                                            case R.id.menu_share:   {

                                                // Single-file share through the same provider Uri,
                                                // with the MIME type reported for that file.
                                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", files[selectedPosition]);
                                                Intent shareImageIntent = new Intent();
                                                shareImageIntent.setAction(Intent.ACTION_SEND);
                                                shareImageIntent.setType(getContentResolver().getType(photoURI));
                                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                                try{
                                                    startActivity(shareImageIntent);
                                                }catch (ActivityNotFoundException ex){
                                                    Toast.makeText(CVaultActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            break;

                                            case R.id.menu_delete: {

                                                // Removes the private copy, then re-lists and
                                                // rebuilds the adapter so positions match the folder
                                                // again.
                                                files[selectedPosition].delete();

                                                folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
                                                files = folder.listFiles();
                                                adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
                                                gridView.setAdapter(adapter);

                                                if (files.length > 0) {
                                                    noFilesLayout.setVisibility(View.GONE);
                                                } else {
                                                    noFilesLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            break;

                                    }


                                }
                            }).show();
                }
            }
        });

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileType.equalsIgnoreCase("image")) {
                    openImagePicker();
                } else if (fileType.equalsIgnoreCase("video")) {
                    openVideoPicker();
                } else if (fileType.equalsIgnoreCase("audio")) {

                    // ACTION_OPEN_DOCUMENT is used from KitKat on because it allows the
                    // persistable permission taken in onActivityResult; older versions fall back
                    // to ACTION_GET_CONTENT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("audio/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 2001);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        startActivityForResult(intent, 2001);
                    }

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 2001);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(intent, 2001);
                    }

                }
            }
        });

        // The tap-target tutorial on the add button is shown until the preference flag is set by
        // TutorialListener.
        if (!PrefsHelper.isFileShowcase(getApplicationContext())) {

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(fabButton)
                    .setPrimaryText("Add new " + typeName)
                    .setSecondaryText("Tap here to start protect your private " + typeName)
                    .setAutoDismiss(true)
                    .setBackgroundColour(getResources().getColor(R.color.top_color))
                    .setPrimaryTextColour(getResources().getColor(R.color.text_clr))
                    .setSecondaryTextColour(getResources().getColor(R.color.setting_heading_text))
                    .setFocalColour(getResources().getColor(R.color.text_clr))
                    .setPromptStateChangeListener(new TutorialListener()).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any state change of the prompt, including its first one, sets the flag, so the tutorial is
     * shown on one visit only.
     */
    class TutorialListener implements MaterialTapTargetPrompt.PromptStateChangeListener {
        @Override
        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
            PrefsHelper.setFileShowcase(getApplicationContext(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removes every direct entry of the "temp" + folder directory in external storage each
        // time the screen returns to the foreground.
        File tempFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp" + getResources().getString(R.string.folder));
        if (tempFolder.isDirectory()) {
            String[] children = tempFolder.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(tempFolder, children[i]).delete();
                }
            }
        }

        // Re-lists the vault on every resume so the grid matches the folder after returning from
        // other screens.
        folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
        files = folder.listFiles();


        adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
        gridView.setAdapter(adapter);

        if (files.length > 0) {
            noFilesLayout.setVisibility(View.GONE);
        } else {
            noFilesLayout.setVisibility(View.VISIBLE);
        }

        // Registration is paired with the same condition in onStop, so the listener only runs
        // while this screen is visible.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters under the same preference and sensor check used when registering in
        // onResume.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }


    /**
     * Copies one document chosen through the document chooser into the vault by streaming it
     * through the content resolver, then hands its Uri to FileDeleter. It is untyped, so values
     * pass as Object arrays.
     */
    private class HideUriTask extends AsyncTask {


        @Override
        protected String doInBackground(Object[] params) {
            // The varargs array passed to execute is the Uri array itself, so the cast to Uri[]
            // holds.
            return hideUris((Uri[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            refreshGallery(result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Each progress value is a one-element array holding a percentage as text.
            String[] val = (String[]) values;
            updateProgress(val);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable horizontal dialog from 0 to 100; the other four tasks build theirs
            // the same way.
            progressDialog = new ProgressDialog(CVaultActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Hide File");
            progressDialog.setMessage("Hiding Please wait...");
            progressDialog.show();
        }

        /**
         * Only the first Uri is handled. The name comes from FileNameUtil.getPath and the size
         * from the "_size" column, and the file is written to the vault under that name in
         * 1024-byte chunks. It returns null whether or not the copy succeeded.
         */
        protected String hideUris(Uri... file) {

            Uri fileUri = file[0];
            InputStream is=null;
            try {
                is = getContentResolver().openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The target is filesDir/<folder string>/<subFolder>/, the same folder the grid lists,
            // so the new file appears after the refresh.
            String destPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder + File.separator;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Cursor cursor = getContentResolver().query(fileUri, null, null, null, null, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {

                        String fileName = null;

                        final String displayName = FileNameUtil.getPath(getApplicationContext(), fileUri);

                        if (displayName != null) {
                            fileName = displayName;
                            // Keeps the text after the last "/". For example,
                            // "/storage/Music/song.mp3" gives "song.mp3"; a name with no slash is
                            // kept whole, because lastIndexOf returns -1 and +1 makes the start 0.
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        }

                        final int sizeIndex = cursor.getColumnIndex("_size");
                        long fileSize = 0;
                        // A null size leaves fileSize at 0, which turns off progress updates
                        // below.
                        if (!cursor.isNull(sizeIndex)) {
                            fileSize = Long.parseLong(cursor.getString(sizeIndex));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Without a name there is no target, so nothing is copied; the cursor is
                        // already closed at this point.
                        if (fileName == null) {
                            return null;
                        }

                        long total = 0;
                        File outputFolder = new File(destPath);
                        // Creates the vault folder on first use.
                        if (!outputFolder.exists()) {
                            outputFolder.mkdirs();
                        }

                        try {
                            // FileOutputStream replaces a vault file that has the same name.
                            OutputStream output = new FileOutputStream(destPath + fileName);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) != -1) {
                                total += length;
                                // the provider may not report a size
                                if (fileSize > 0) {
                                    // The percentage is total * 100 / fileSize. For example, after
                                    // three chunks of a 5000-byte file, total is 3072 and 307200 /
                                    // 5000 gives 61.
                                    publishProgress(new String[]{"" + (int) ((total * 100) / fileSize)});
                                }
                                try {
                                    output.write(buffer, 0, length);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            output.flush();
                            output.close();
                            is.close();
                            new File(fileName).delete();
                            // Called only after the copy has been flushed and closed; a failure
                            // earlier in this block skips it and is just logged.
                            FileDeleter.deleteFile(getApplicationContext(), fileUri);


                        } catch (FileNotFoundException e) {
                            Log.e("tag", "" + e.getMessage());
                        } catch (Exception e) {
                            Log.e("tag", "" + e.getMessage());
                        }
                    }
                } catch (Throwable e) {
                    //ignore
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
        }

            return null;
        }

        /**
         * Called on the main thread through onProgressUpdate and moves the bar to the parsed
         * percentage.
         */
        protected void updateProgress(String... args) {
            super.onProgressUpdate(args);
            progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        /**
         * Closes the dialog, then re-lists the folder and rebuilds the adapter so the new file
         * shows and positions stay aligned.
         */
        protected void refreshGallery(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
            files = folder.listFiles();

            adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
            gridView.setAdapter(adapter);

            if (files.length > 0) {
                noFilesLayout.setVisibility(View.GONE);
            } else {
                noFilesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies every item returned by a media picker into the vault and then hands each source path
     * to FileDeleter. Its work list comes through the constructor, not through execute's
     * parameters.
     */
    private class HideTask extends AsyncTask {

        private ArrayList<ImageItem> images = new ArrayList<>();

        /**
         * Called with selectedImages, so images and that field are the same list object.
         */
        public HideTask(ArrayList<ImageItem> images) {
            this.images = images;
        }

        @Override
        protected String doInBackground(Object[] params) {
            return hideFiles((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            refreshGallery(result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            String[] val = (String[]) values;
            updateProgress(val);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(CVaultActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Hide " + typeName);
            progressDialog.setMessage("Hiding " + typeName + ". Please wait...");
            progressDialog.show();
        }

        /**
         * The String arguments are not read; the loop runs over images. A failure on one item is
         * logged and the loop moves on to the next.
         */
        protected String hideFiles(String... file) {

            int count = images.size();
            for (int i = 0; i < count; i++) {
                Log.i("FILE_PATHS", "" + images.get(i).getPath());
                String destPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder + File.separator;
                String fileName = images.get(i).getPath();
                // For example, "/sdcard/DCIM/a.jpg" gives fileName "a.jpg" and sourceFolderPath
                // "/sdcard/DCIM/", so the read path rebuilt below is the original path again.
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                String sourcePath = images.get(i).getPath();
                String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);

                try {

                    long total = 0;
                    File outputFolder = new File(destPath);
                    if (!outputFolder.exists()) {
                        outputFolder.mkdirs();
                    }
                    File imgFile = new File(images.get(i).getPath());
                    // The size is read before opening the stream, so the bar goes from 0 to 100
                    // separately for each item.
                    long fileSize = imgFile.length();
                    InputStream is = new FileInputStream(sourceFolderPath + fileName);
                    OutputStream output = new FileOutputStream(destPath + fileName);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        total += length;
                        publishProgress(new String[]{"" + (int) ((total * 100) / fileSize)});
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                    output.close();
                    is.close();

                    // Reached only after the copy has been flushed and closed; if the copy throws,
                    // the source is not handed on.
                    FileDeleter.deleteFile(getApplicationContext(), Uri.fromFile(new File(sourceFolderPath + fileName)));

                } catch (FileNotFoundException e) {
                    Log.e("tag", e.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }

            return null;
        }

        protected void updateProgress(String... args) {
            super.onProgressUpdate(args);
            progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        protected void refreshGallery(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Clears the shared picker list so the next picker opens with nothing preselected.
            images.clear();
            selectedImages.clear();

            folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
            files = folder.listFiles();
            adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
            gridView.setAdapter(adapter);

            if (files.length > 0) {
                noFilesLayout.setVisibility(View.GONE);
            } else {
                noFilesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies one file by path into the vault. It is used for documents chosen below KitKat, whose
     * Uri was first turned into a path by getPathFromUri.
     */
    private class HideSingleTask extends AsyncTask {
        @Override
        protected String doInBackground(Object[] params) {
            return hideFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            refreshGallery(result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            String[] val = (String[]) values;
            updateProgress(val);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(CVaultActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Hide " + typeName);
            progressDialog.setMessage("Hiding " + typeName + ". Please wait...");
            progressDialog.show();
        }

        /**
         * Splits the path into folder and name, then streams the file into the vault folder under
         * the same name in 1024-byte chunks.
         */
        protected String hideFile(String... file) {

            String destPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder + File.separator;
            String fileName = file[0];
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

            String sourcePath = file[0];
            String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);

            Log.i("FILE_PATHS - ", "" + file[0]);
            Log.i("FILE_PATHS NAME - ", "" + fileName);
            Log.i("FILE_PATHS P - ", "" + sourceFolderPath);

            try {

                long total = 0;
                File outputFolder = new File(destPath);
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
                File imgFile = new File(file[0]);
                // The progress percentage is measured against this size, taken from the file
                // before copying.
                long fileSize = imgFile.length();
                InputStream is = new FileInputStream(sourceFolderPath + fileName);
                OutputStream output = new FileOutputStream(destPath + fileName);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    total += length;
                    publishProgress(new String[]{"" + (int) ((total * 100) / fileSize)});
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                is.close();

            } catch (FileNotFoundException e) {
                Log.e("tag", e.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }

            return null;
        }

        protected void updateProgress(String... args) {
            super.onProgressUpdate(args);
            progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        /**
         * Closes the dialog and reloads the grid from the folder.
         */
        protected void refreshGallery(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
            files = folder.listFiles();
            adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
            gridView.setAdapter(adapter);

            if (files.length > 0) {
                noFilesLayout.setVisibility(View.GONE);
            } else {
                noFilesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the selected vault files out to public external storage. Positions in selection index
     * into files, which must still be the listing the user selected from.
     */
    private class UnhideTask extends AsyncTask {

        SparseBooleanArray selection;

        public UnhideTask(SparseBooleanArray selectedItems) {
            this.selection = selectedItems;
        }

        @Override
        protected String doInBackground(Object[] params) {
            return unhideFiles((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            refreshGallery(result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            String[] val = (String[]) values;
            updateProgress(val);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(CVaultActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide " + typeName);
            progressDialog.setMessage("Unhiding " + typeName + ". Please wait...");
            progressDialog.show();
        }

        /**
         * From Android N on it returns a FileProvider Uri under packageName + ".provider"; on
         * older versions it returns a plain file Uri, and it returns null if that call throws a
         * NullPointerException.
         */
        public Uri getContentUri(String packageName, File file) {
            Uri fileUri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), packageName+".provider", file);
                }
                else {
                    fileUri = Uri.fromFile(file);
                }
                return fileUri;
            } catch (NullPointerException e) {
                return null;
            }
        }

        protected String unhideFiles(String... file) {

            // Each key is a grid position; the loop runs from the last selection entry to the
            // first.
            for (int i = selection.size()-1; i >= 0 ; i--) {
                String sourcePath = files[selection.keyAt(i)].getAbsolutePath();
                // The target uses mediaType, not subFolder, so the real and decoy folders of a
                // category unhide to the same place. For example, video gives <external
                // storage>/<folder string>/video/.
                String unhideFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + mediaType + File.separator;
                String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);

                try {

                    long total = 0;
                    File outputFolder = new File(unhideFolderPath);
                    if (!outputFolder.exists()) {
                        outputFolder.mkdirs();
                    }
                    // The length of the private file scales the progress for each file separately.
                    long fileSize = files[selection.keyAt(i)].length();
                    InputStream is = new FileInputStream(sourceFolderPath + fileName);
                    OutputStream output = new FileOutputStream(unhideFolderPath + fileName);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        total += length;
                        publishProgress(new String[]{"" + (int) ((total * 100) / fileSize)});
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                    output.close();
                    is.close();
                    // The private copy is removed only after the public copy has been closed; if
                    // copying throws, control skips to the catch and the file stays in the vault.
                    new File(sourceFolderPath + fileName).delete();

                    try {
                        // the media scanner reads only file Uris
                        Uri photoURI = Uri.fromFile(new File(unhideFolderPath + fileName));
                        // Asks the media scanner to index the new public file so gallery and music
                        // apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoURI));
                    } catch (Exception e) {
                    }

                } catch (FileNotFoundException e) {
                    Log.e("tag", e.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }

            return null;
        }

        protected void updateProgress(String... args) {
            super.onProgressUpdate(args);
            progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        /**
         * Dismisses the dialog, then re-lists so unhidden files drop out of the grid.
         */
        protected void refreshGallery(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
            files = folder.listFiles();
            adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
            gridView.setAdapter(adapter);

            if (files.length > 0) {
                noFilesLayout.setVisibility(View.GONE);
            } else {
                noFilesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same move as UnhideTask, but for a single absolute path given from the bottom sheet.
     */
    private class UnhideSingleTask extends AsyncTask {
        @Override
        protected String doInBackground(Object[] params) {
            return unhideFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            refreshGallery(result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            String[] val = (String[]) values;
            updateProgress(val);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(CVaultActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide " + typeName);
            progressDialog.setMessage("Unhiding " + typeName + ". Please wait...");
            progressDialog.show();
        }

        protected String unhideFile(String... file) {

            String sourcePath = file[0];
            String unhideFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + mediaType + File.separator;
            // The name is everything after the last "/" of the vault path, and the public copy
            // keeps it.
            String fileName = file[0].substring(file[0].lastIndexOf("/") + 1);
            String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);

            try {

                long total = 0;
                File outputFolder = new File(unhideFolderPath);
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
                File imgFile = new File(file[0]);
                long fileSize = imgFile.length();
                InputStream is = new FileInputStream(sourceFolderPath + fileName);
                OutputStream output = new FileOutputStream(unhideFolderPath + fileName);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    total += length;
                    publishProgress(new String[]{"" + (int) ((total * 100) / fileSize)});
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                is.close();
                // Deletes the vault copy after a complete copy, then asks the media scanner to
                // index the public file.
                new File(sourceFolderPath + fileName).delete();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(unhideFolderPath + fileName))));
            } catch (FileNotFoundException e) {
                Log.e("tag", e.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }

            return null;
        }

        protected void updateProgress(String... args) {
            super.onProgressUpdate(args);
            progressDialog.setProgress(Integer.parseInt(args[0]));
        }

        /**
         * Closes the dialog and shows the folder without the unhidden file.
         */
        protected void refreshGallery(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            folder = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + subFolder);
            files = folder.listFiles();
            adapter = new MediaGridAdapter(CVaultActivity.this, files, fileType);
            gridView.setAdapter(adapter);

            if (files.length > 0) {
                noFilesLayout.setVisibility(View.GONE);
            } else {
                noFilesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set in onCreate. hasSensor records whether an accelerometer was found, and sensor holds the
     * first one.
     */
    SensorManager sensorManager;
    Sensor sensor;
    boolean hasSensor;
    /**
     * Requires a face-up reading before a face-down one counts, so a phone already lying face down
     * when the listener starts does not trigger the switch.
     */
    boolean wasFaceUp = false;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration along the axis through the screen, in m/s²; it is positive
            // when the screen points up and about -9.8 when it lies flat face down.
            float z = event.values[2];

            Log.i("z_value", z + "");

            // At or below -8 the screen points mostly downward. The preference is checked again
            // because the listener can still be registered after the setting changes.
            if (z >= 0) {
                // The phone is facing up
                wasFaceUp = true;
            } else if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && wasFaceUp) {
                // The phone was turned face down, switch to the clock screen
                wasFaceUp = false;
                Intent i = new Intent(getApplicationContext(), CClockActivity6.class);
                // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the
                // clock screen does not return to the vault.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
