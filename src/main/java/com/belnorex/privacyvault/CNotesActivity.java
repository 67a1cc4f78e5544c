/*
 * Lists the notes kept in a private folder under the app's internal storage as a grid, and lets
 * the user add, open, share, rename, delete or move a note out to external storage. Every change
 * to the folder ends with the same refresh: rebuild the folder path, list its files, make a new
 * MediaGridAdapter and show or hide the empty-state layout. That keeps noteFiles in step with the
 * grid positions the option sheet uses. Creating and opening notes go through CViewNoteActivity.
 * When the face-down preference is on, an accelerometer listener is registered in onResume and
 * removed in onStop, and it can switch to the clock screen.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.adapter.MediaGridAdapter;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class CNotesActivity extends AppCompatActivity
{

    GridView notesGrid;
    File notesDir;
    ImageButton fab;
    /**
     * Snapshot of the notes folder in the order listFiles returned it. Grid positions index into
     * this array, so it is always replaced together with the adapter.
     */
    File[] noteFiles;
    /**
     * noteFolderName is the private subfolder that holds the notes. unhideFolder is the subfolder
     * on external storage that receives unhidden notes. onCreate sets both to "notes".
     */
    String fileFilter, unhideFolder,
            noteFolderName;
    MediaGridAdapter adapter;
    /**
     * Set when a grid item is tapped and read later by the sheet and rename handlers, so it refers
     * to noteFiles as it was listed at that tap.
     */
    int selectedPosition;
    ProgressDialog progressDialog;
    RelativeLayout emptyLayout;
    Toolbar toolbar;
    Sensor accelerometer;
    SensorManager sensorManager;
    private SensorEventListener sensorListener = new ScreenFlipListener();
    /**
     * Arms the flip check. A face-up reading must come before a face-down reading can trigger the
     * switch.
     */
    boolean faceUp = false;
    boolean hasSensor;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves the grid as it is.
        if (resultCode != RESULT_OK)
        {
            return;
        } else
        {
            // Only a return from opening an existing note (request 423) reloads here. The new-note
            // request 147 is not handled, but onResume reloads the list whenever the screen
            // returns to the front.
            if (requestCode == 423)
            {
                notesDir = new File(getFilesDir()
                        .getAbsolutePath() + File.separator + getResources()
                        .getString(R.string.folder) + File.separator + noteFolderName);
                noteFiles = notesDir.listFiles();
                adapter = new MediaGridAdapter(this, noteFiles, fileFilter);
                notesGrid.setAdapter(adapter);
                emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_notes);
        // Fills the banner view in the layout through AdManager.
        AdManager.loadBanner((AdView) findViewById(R.id.adView));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Notes");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        noteFolderName = "notes";
        unhideFolder = "notes";

        // The filter string is handed unchanged to every MediaGridAdapter built below.
        fileFilter = "*";

        selectedPosition = 0;

        // Takes the first accelerometer if there is one. hasSensor guards every later register and
        // unregister call.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (list.size() > 0)
        {
            hasSensor = true;
            accelerometer = list.get(0);
        } else
        {
            hasSensor = false;
        }

        // The path is <internal files dir>/<folder string>/notes, the same path every refresh
        // below rebuilds.
        notesDir = new File(getFilesDir()
                .getAbsolutePath() + File.separator + getResources()
                .getString(R.string.folder) + File.separator + noteFolderName);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), CViewNoteActivity.class);

                // New notes are named from the current time. For example, 3:07:09 PM on 5 July
                // gives "Jul_5_15_07_09.txt". The month name follows the default locale, and HH is
                // the 24-hour field.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_d_HH_mm_ss");
                String name = dateFormat.format(Calendar.getInstance().getTime());
                // No file is written here. CViewNoteActivity receives the target path and the
                // isnew flag.
                intent.putExtra("filePath", notesDir.getAbsolutePath() + "/" + name + ".txt");
                intent.putExtra("isnew", true);
                startActivityForResult(intent, 147);

            }
        });
        notesGrid = findViewById(R.id.gridview);
        emptyLayout = findViewById(R.id.lout_no_notes);
        notesDir = new File(getFilesDir()
                .getAbsolutePath() + File.separator + getResources()
                .getString(R.string.folder) + File.separator + noteFolderName);
        // Creates the notes folder on first run, so the listing below has a folder to read.
        if (!notesDir.exists())
        {
            notesDir.mkdir();
        }

        noteFiles = notesDir.listFiles();

        adapter = new MediaGridAdapter(this, noteFiles, fileFilter);
        notesGrid.setAdapter(adapter);

        emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);
        notesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                selectedPosition = position;

                // The sheet lists the items of action_note_menu. which is the id of the chosen
                // menu item, and the switch below matches it.
                new com.cocosw.bottomsheet.BottomSheet.Builder(CNotesActivity.this, R.style.BottomSheet_Dialog1).title("Option").sheet(R.menu.action_note_menu).listener(new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case R.id.menu_open:
                            {

                                Intent intent = new Intent(getApplicationContext(), CViewNoteActivity.class);
                                // Opens the existing file without the isnew flag. The result comes
                                // back to onActivityResult under 423.
                                intent.putExtra("filePath", noteFiles[selectedPosition].getAbsolutePath());
                                startActivityForResult(intent, 423);

                                break;

                            }

                            case R.id.menu_unhide:
                            {
                                // The move runs on a worker thread, with a progress dialog shown
                                // meanwhile.
                                new UnhideNoteTask()
                                        .execute(new String[]{noteFiles[selectedPosition].getAbsolutePath()});

                                break;

                            }

                            case R.id.menu_share:
                            {
                                // FileProvider only hands out this content URI if the manifest
                                // declares a provider with the authority "<package>.provider"
                                // whose paths cover the notes folder.
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", noteFiles[selectedPosition]);
                                Toast.makeText(CNotesActivity.this, "" + noteFiles[selectedPosition].length(), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);

                                // The MIME type is asked from the content resolver for the
                                // provider URI, so the chooser gets a concrete type.
                                intent.setType(getContentResolver().getType(contentUri));
                                intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                                try
                                {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex)
                                {
                                    Toast.makeText(CNotesActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                }

                                break;

                            }

                            case R.id.menu_rename:
                            {
                                // Reuses the shared custom dialog layout, showing its rename row
                                // and hiding its create row.
                                final Dialog dialog = new Dialog(CNotesActivity.this, R.style.CustomDialogTheme);
                                LayoutInflater inflater =
                                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                View promptsView = inflater.inflate(R.layout.c_custom_dialog, null);
                                TextView tv = promptsView.findViewById(R.id.textView1);
                                tv.setText("Rename");
                                promptsView.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
                                promptsView.findViewById(R.id.rlCreate).setVisibility(View.GONE);
                                RelativeLayout rlCancel = promptsView.findViewById(R.id.rlCancel);
                                final EditText nameInput = promptsView.findViewById(R.id.editText1);
                                String fileName = noteFiles[selectedPosition].getName();
                                nameInput.setText(fileName);
                                try
                                {
                                    // Places the cursor after the current name.
                                    nameInput.setSelection(fileName.length());

                                } catch (Exception e)
                                {
                                }

                                promptsView.findViewById(R.id.rlRename).setOnClickListener(new View.OnClickListener()
                                {

                                    @Override
                                    public void onClick(View v)
                                    {

                                        File oldFile = new File(noteFiles[selectedPosition].getAbsolutePath());
                                        String oldName = oldFile.getName();
                                        String newName = nameInput.getText().toString();

                                        // extension stays empty for a folder, so a folder is
                                        // renamed to exactly the typed name.
                                        String extension = "";
                                        if (newName.length() > 0)
                                        {
                                            // Files keep their original extension
                                            if (!oldFile.isDirectory())
                                            {
                                                extension = "." + oldName.substring(oldName.lastIndexOf(".") + 1, oldName.length());
                                            }

                                            // The renamed file stays in the same folder as the old
                                            // one.
                                            File newFile = new File(oldFile.getParent() + "/" + newName + extension);

                                            // Checking first means an existing note is never
                                            // replaced by the rename.
                                            if (newFile.exists())
                                            {
                                                Toast.makeText(CNotesActivity.this, "Name already exists. try another name", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // renameTo reports failure by returning false. The
                                            // dialog stays open so another name can be tried.
                                            if (!oldFile.renameTo(newFile))
                                            {
                                                Toast.makeText(CNotesActivity.this, "Rename failed. try another name", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // The dialog closes only after a successful rename,
                                            // and the grid is then rebuilt from disk.
                                            dialog.dismiss();

                                            notesDir = new File(getFilesDir()
                                                    .getAbsolutePath() + File.separator + getResources()
                                                    .getString(R.string.folder) + File.separator + noteFolderName);
                                            noteFiles = notesDir.listFiles();
                                            adapter = new MediaGridAdapter(CNotesActivity.this, noteFiles, fileFilter);
                                            notesGrid.setAdapter(adapter);
                                            emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);

                                        } else
                                        {
                                            // An empty name keeps the dialog open.
                                            Toast.makeText(CNotesActivity.this, "Enter Some name first.", Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                });

                                rlCancel.setOnClickListener(new View.OnClickListener()
                                {

                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();

                                    }
                                });
                                dialog.setContentView(promptsView);
                                dialog.show();

                                break;

                            }

                            case R.id.menu_delete:
                            {
                                // The grid is reloaded from disk afterwards, so the view shows
                                // whatever state the delete left.
                                noteFiles[selectedPosition].delete();
                                notesDir = new File(getFilesDir()
                                        .getAbsolutePath() + File.separator + getResources()
                                        .getString(R.string.folder) + File.separator + noteFolderName);
                                noteFiles = notesDir.listFiles();
                                adapter = new MediaGridAdapter(CNotesActivity.this, noteFiles, fileFilter);
                                notesGrid.setAdapter(adapter);

                                emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);
                                break;

                            }


                        }

                    }
                }).show();

            }
        });

        // The prompt is shown until TutorialDismissListener stores the showcase flag.
        if (!PrefsHelper.isFileShowcase(getApplicationContext()))
        {
            new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)

                    .setTarget(fab)

                    .setPrimaryText("Add new note")

                    .setSecondaryText("Tap here to start protect your private notes")

                    .setAutoDismiss(true)

                    .setBackgroundColour(getResources().getColor(R.color.top_color))

                    .setPrimaryTextColour(getResources().getColor(R.color.text_clr))

                    .setSecondaryTextColour(getResources().getColor(R.color.setting_heading_text))

                    .setFocalColour(getResources().getColor(R.color.text_clr))

                    .setPromptStateChangeListener(new TutorialDismissListener())

                    .show();

        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // The toolbar's back arrow closes this screen.
            finish();
        }


        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the files directly inside the "temp" + folder directory on external storage each
        // time the screen comes to the front.
        File tempFolder = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "temp" + getResources().getString(R.string.folder));

        if (tempFolder.isDirectory())
        {
            String[] children = tempFolder.list();
            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                {
                    new File(tempFolder, children[i]).delete();
                }
            }
        }

        // Reloading here also picks up notes created or edited in CViewNoteActivity.
        notesDir = new File(getFilesDir()
                .getAbsolutePath() + File.separator + getResources()
                .getString(R.string.folder) + File.separator + noteFolderName);
        noteFiles = notesDir.listFiles();
        adapter = new MediaGridAdapter(CNotesActivity.this, noteFiles, fileFilter);
        notesGrid.setAdapter(adapter);
        emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);

        // The listener is registered only when the preference is on and an accelerometer exists.
        // onStop applies the same two checks before unregistering.
        if (PrefsHelper.isFaceDown(getApplicationContext()))
        {
            if (hasSensor)
            {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()))
        {
            if (hasSensor)
            {
                sensorManager.unregisterListener(sensorListener);
            }
        }
    }

    // Turning the device face down switches to the clock screen
    class ScreenFlipListener implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // values[2] is the z-axis acceleration in m/s². It reads about +9.8 with the screen
            // facing up and about -9.8 with it facing down.
            float value = event.values[2];
            Log.i("z_value", value + "");
            // Any reading of 0 or more arms the check, and a reading of -8 or less fires it.
            // Readings in between change nothing. For example, 9.6 arms and then -9.7 fires;
            // clearing faceUp stops further face-down readings from firing again.
            if (value >= 0)
            {
                faceUp = true;
            } else if (value <= -8)
            {
                if (PrefsHelper.isFaceDown(getApplicationContext()) && faceUp)
                {
                    faceUp = false;
                    Intent i = new Intent(getApplicationContext(), CClockActivity6.class);
                    // Clearing the task leaves the clock screen as the only activity, and finish
                    // closes this one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }
    }

    /**
     * Raw AsyncTask. It is started with a single-element String[] holding the note's absolute
     * path, and the casts below rely on that.
     */
    private class UnhideNoteTask extends AsyncTask
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Horizontal 0–100 bar that cannot be cancelled. It is dismissed in refreshNotes.
            progressDialog = new ProgressDialog(CNotesActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide note");
            progressDialog.setMessage("Unhiding note. Please wait...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on the worker thread.
            return unhideFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so the dialog and the grid can be touched
            // there.
            refreshNotes((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            updateProgress((String[]) values);

        }

        // Moves the note to the public folder on external storage
        protected String unhideFile(String... params)
        {
            String fileName;
            // The destination is <external storage>/<folder string>/notes/. The trailing separator
            // lets the file name be appended directly.
            String dstFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + getResources()
                    .getString(R.string.folder) + File.separator + unhideFolder + File.separator;

            // Splits the path at the last "/". For example, ".../notes/a.txt" gives fileName
            // "a.txt" and srcPath ".../notes/".
            fileName = params[0].substring(params[0].lastIndexOf("/") + 1);
            String srcPath = params[0].substring(0, params[0].lastIndexOf("/") + 1);

            try
            {
                File dstDir = new File(dstFolder);
                if (!dstDir.exists())
                {
                    dstDir.mkdirs();
                }

                // The total size is the denominator for the percentage.
                long size = new File(params[0]).length();
                InputStream is = new FileInputStream(srcPath + fileName);
                OutputStream os = new FileOutputStream(dstFolder + fileName);
                byte[] buff = new byte[1024];
                int len;
                long prog = 0;
                while ((len = is.read(buff)) != -1)
                {
                    prog += len;
                    // Percentage of bytes copied so far. For example, with size 2500, the chunks
                    // give 1024 → 40, 2048 → 81 and 2500 → 100.
                    int progress = (int) ((prog * 100) / size);
                    // Each percentage is sent as a string and parsed back in updateProgress on the
                    // UI thread.
                    publishProgress(new String[]{"" + progress});
                    os.write(buff, 0, len);
                }

                os.flush();
                os.close();
                is.close();

                // The source is deleted only after the copy finishes and both streams are closed.
                // An exception earlier jumps to a catch and leaves the source in place.
                new File(srcPath + fileName).delete();

                // Asks the media scanner to index the copied file so other apps can see it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dstFolder + fileName))));

            } catch (FileNotFoundException ex)
            {

                // Errors are only logged. The task still completes and refreshes the grid.
                Log.e("tag", ex.getMessage());

            } catch (Exception e)
            {

                Log.e("tag", e.getMessage());

            }

            // The result is always null. refreshNotes does not use it.
            return null;

        }

        protected void refreshNotes(String result)
        {
            super.onPostExecute(result);
            // Closes the progress dialog, then reloads the folder, which no longer lists the moved
            // note.
            progressDialog.dismiss();
            notesDir = new File(getFilesDir()
                    .getAbsolutePath() + File.separator + getResources()
                    .getString(R.string.folder) + File.separator + noteFolderName);
            noteFiles = notesDir.listFiles();
            adapter = new MediaGridAdapter(CNotesActivity.this, noteFiles, fileFilter);
            notesGrid.setAdapter(adapter);

            emptyLayout.setVisibility(noteFiles.length > 0 ? View.GONE : View.VISIBLE);

        }

        protected void updateProgress(String... values)
        {
            super.onProgressUpdate(values);
            // Turns the percentage string from publishProgress back into the bar value.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

    }

    class TutorialDismissListener implements uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener
    {

        @Override
        public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int id)
        {
            // Runs on every state change of the prompt regardless of id, so the first change marks
            // the tutorial as seen.
            PrefsHelper.setFileShowcase(getApplicationContext(), true);

        }
    }
}
