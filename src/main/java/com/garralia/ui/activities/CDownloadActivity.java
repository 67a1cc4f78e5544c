/*
 * Shows the downloads stored in DownloadDatabase as a list and keeps that list current in three
 * ways. A DownloadManager broadcast receiver is registered between onResume and onPause. A
 * main-thread poll runs every two seconds and writes progress and status back. The row buttons of
 * DownloadListAdapter call back into deleteDownload, removeDownloadRecord and openDownload. The
 * downloads field is the shared list: the broadcast and button paths clear it and reload it from
 * the database, the poll updates its records in place, and each then hands it to the adapter,
 * which copies the references. When the face-down preference is on and an accelerometer exists,
 * turning the device face down after it was upright replaces this screen with CClockActivity6.
 */
package com.garralia.ui.activities;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.garralia.data.DownloadItem;
import com.garralia.data.DownloadRecord;
import com.garralia.database.DownloadDatabase;
import com.garralia.manager.BrowserSession;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.StoragePaths;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CDownloadActivity extends AppCompatActivity {

    /**
     * Records in the order getAllDownloads returns them; adapter row positions index into this
     * list, so it is reloaded together with the adapter after every deletion.
     */
    ArrayList<DownloadRecord> downloads = new ArrayList<>();
    /**
     * Null until onCreate builds it; the refresh paths check for null before calling setItems.
     */
    DownloadListAdapter adapter;
    /** Ids of the _jpg downloads whose conversion has started here. */
    Set<String> converting = new HashSet<>();
    /** Runs the progress poll; its callbacks are removed in onDestroy. */
    Handler handler;


    /**
     * Handles the two DownloadManager broadcasts registered in onResume. A completion is acted on
     * only when BrowserSession still tracks that download id, so downloads it does not know are
     * ignored. The browser hands its broadcasts here too, with no list to refresh.
     */
    static void handleDownloadBroadcast(Context context, Intent intent, CDownloadActivity list) {
        // Only the completion broadcast is processed; a missing id extra yields -1, and the whole
        // branch is skipped when BrowserSession returns null for the id.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadItem item = BrowserSession.getInstance().findDownload(downloadId);
            if (item != null) {

                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // The query is filtered to one id, so only the first row is read; the finally
                // block closes the cursor on every path, including the early returns below.
                Cursor cursor = manager.query(query);
                try {
                    if (cursor.moveToFirst()) {
                        int localUriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        // Get the column index of the failure reason.
                        int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        // Get the status.
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only the successful and failed states are handled; any other status
                        // leaves the database and the session list as they were.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // The DownloadManager id is cast to int to match the database key, and
                            // the status text must equal the "Completed" that the adapter compares
                            // against.
                            DownloadDatabase.getInstance(context).updateStatus((int) downloadId, "Completed");
                            // Download is complete.
                            String uriString = cursor.getString(localUriColumnIndex);
                            // The local URI of the saved file is the argument of the
                            // DownloadComplete format string.
                            String completeMessage = String.format(context.getString(R.string.DownloadComplete), uriString);
                            // Display toast showing save location.
                            Toast.makeText(context,
                                    completeMessage, Toast.LENGTH_SHORT).show();
                            // Remove download item
                            BrowserSession.getInstance().getDownloads().remove(item);

                            // The item was just removed from the session, but its name is still
                            // read from the local reference; the message serves as both ticker and
                            // body text.
                            showDownloadNotification(context, completeMessage,
                                    item.getFileName(), completeMessage, (int) item.getDownloadId());

                            // When the browser calls with no list, only the database and the
                            // session are updated.
                            if (list == null) {
                                return;
                            }
                            list.downloads.clear();
                            list.downloads.addAll(DownloadDatabase.getInstance(context).getAllDownloads());

                            if (list.adapter == null) {
                                return;
                            }
                            list.adapter.setItems(list.downloads);

                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // The reason column is read only on failure and mapped below to one of
                            // four messages.
                            int failedReason = cursor.getInt(reasonColumnIndex);
                            DownloadDatabase.getInstance(context).updateStatus((int) downloadId, "Failed");
                            int downloadErrorStringId = R.string.DownloadErrorUnknown;

                            // Disk errors (file, space, missing device) share one message, the two
                            // HTTP errors share another, redirect loops have their own, and
                            // everything else, ERROR_UNKNOWN included, falls to the generic
                            // message.
                            switch (failedReason) {
                                case DownloadManager.ERROR_FILE_ERROR:
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    downloadErrorStringId = R.string.DownloadErrorDisk;
                                    break;

                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    downloadErrorStringId = R.string.DownloadErrorHttp;
                                    break;

                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    downloadErrorStringId = R.string.DownloadErrorRedirection;
                                    break;

                                case DownloadManager.ERROR_UNKNOWN:
                                default:
                                    downloadErrorStringId = R.string.DownloadErrorUnknown;
                                    break;
                            }

                            String downloadErrorString = context.getString(downloadErrorStringId);
                            Toast.makeText(context,
                                    String.format(context.getString(R.string.DownloadFailedWithErrorMessage), downloadErrorString),
                                    Toast.LENGTH_SHORT).show();

                            // Remove download item
                            BrowserSession.getInstance().getDownloads().remove(item);
                            if (list == null) {
                                return;
                            }
                            list.downloads.clear();
                            list.downloads.addAll(DownloadDatabase.getInstance(context).getAllDownloads());
                            if (list.adapter == null) {
                                return;
                            }
                            list.adapter.setItems(list.downloads);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // Notification clicks need no handling here.
        }
    }

    /**
     * Builds a maximum-priority notification that disappears once tapped, and posts it under a
     * fresh random id on each call, so successive completions normally appear side by side instead
     * of replacing one another.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void showDownloadNotification(Context context, String ticker, String title, String message, int id) {
        Notification notification = new Notification.Builder(context).setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(new Random().nextInt(), notification);
    }

    /**
     * Removes the download from DownloadManager, drops its record and deletes the file at the
     * record's path, then reloads the list. The path is read by position before the reload,
     * because after it the same position may hold another record.
     */
    public void deleteDownload(int id, int position) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.remove(id);
        DownloadDatabase.getInstance(this).deleteDownload(id);

        String path = downloads.get(position).getPath();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        downloads.clear();
        downloads.addAll(DownloadDatabase.getInstance(this).getAllDownloads());
        if (adapter == null) {
            return;
        }
        adapter.setItems(downloads);
    }

    /**
     * Forgets only the record; the DownloadManager entry and the file on disk are left in place.
     */
    public void removeDownloadRecord(int id, int position) {
        DownloadDatabase.getInstance(this).deleteDownload(id);
        downloads.clear();
        downloads.addAll(DownloadDatabase.getInstance(this).getAllDownloads());
        if (adapter == null) {
            return;
        }
        adapter.setItems(downloads);
    }

    /**
     * Drops the record from the database and the list, then opens the file with whatever app
     * handles its type.
     */
    public void openDownload(int id, int position) {
        DownloadDatabase.getInstance(this).deleteDownload(id);
        // Read before the reload, for the same reason as in deleteDownload.
        String path = downloads.get(position).getPath();

        downloads.clear();
        downloads.addAll(DownloadDatabase.getInstance(this).getAllDownloads());
        if (adapter != null) {
            adapter.setItems(downloads);
        }



        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // The read grant lets the receiving app open the content URI issued by the app's
        // FileProvider, whose authority is the package name plus ".provider".
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = FileProvider.getUriForFile(
                getApplicationContext(),
                getApplicationContext()
                        .getPackageName() + ".provider", new File(path));
        // The MIME type comes from the provider for that URI, and ACTION_VIEW chooses a viewer
        // from it.
        intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

            Toast.makeText(this, "No application found to open this file.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes this activity so that, unlike the browser's calls, a broadcast also refreshes the
     * list.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleDownloadBroadcast(context, intent, CDownloadActivity.this);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has already started finishing the activity; a new
        // interstitial is then requested with this activity.
        AdManager.showInterstitial();
        AdManager.loadInterstitial(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_download);

        // Initial load; the adapter gets its copy right after it is attached to the ListView.
        downloads.clear();
        downloads.addAll(DownloadDatabase.getInstance(this).getAllDownloads());

        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new DownloadListAdapter(this);
        listView.setAdapter(adapter);
        adapter.setItems(downloads);

        findViewById(R.id.ivbtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The Handler is created on the main thread, so the polling runnable and its list updates
        // run there. It reposts itself after each pass until onDestroy removes it.
        handler = new Handler();


        // Polls the download manager every two seconds to refresh progress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("Handlers", "Called on main thread");

                // Each record is queried separately. getId must parse as an int, otherwise the
                // exception leaves run before the repost at the end and polling stops.
                for (int i = 0; i < downloads.size(); i++) {


                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    long id = Integer.parseInt(downloads.get(i).getId());
                    query.setFilterById(id);

                    Cursor cursor = downloadManager.query(query);
                    // A record that DownloadManager no longer knows gives an empty cursor and
                    // keeps its stored progress and status.
                    if (cursor.moveToFirst()) {
                        // Byte counts are read as long, so sizes above 2^31-1 bytes fit.
                        long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final double progress;
                        // A total of -1 means the size is not yet known; progress is then 0 and
                        // the stored value is left unchanged. Example: 5,242,880 of 10,485,760
                        // bytes gives 50.0, stored as 50.
                        if (bytesTotal == -1) {
                            progress = 0;
                        } else {
                            progress = (bytesDownloaded) * 100d / bytesTotal;
                            downloads.get(i).setProgress((int) progress);
                        }
                        // Once the downloaded bytes reach the total, the record is marked
                        // Completed in memory and in the database on every pass, even if it
                        // already was.
                        if (progress >= 100) {
                            downloads.get(i).setStatus("Completed");
                            DownloadDatabase.getInstance(CDownloadActivity.this).updateStatus(Integer.parseInt(downloads.get(i).getId()), "Completed");
                            // Only names containing "_jpg", checked case-insensitively, take this
                            // path. The picture of <name>_jpg is <name>.jpg in the download folder:
                            // it is made once, when it isn't there and no conversion of the record
                            // is under way.
                            String fileName = downloads.get(i).getFileName();
                            // Example: for "photo_JPG.bin" the lowercased name has "_jpg" at index
                            // 5, so the target is photo.jpg in the download folder.
                            final File jpgFile = fileName.toLowerCase().contains("_jpg") ? new File(StoragePaths.downloadPath,
                                    fileName.substring(0, fileName.toLowerCase().indexOf("_jpg")) + ".jpg") : null;
                            // add returns false for an id that is already present, and ids are
                            // only ever added, so each record is handed to Glide at most once per
                            // activity instance, even if that conversion fails.
                            if (jpgFile != null && !jpgFile.exists() && converting.add(downloads.get(i).getId())) {
                                try {
                                    // Glide decodes the downloaded file into a bitmap at its
                                    // original size; the listener then writes that bitmap to the
                                    // target as a JPEG at quality 100.
                                    Glide.with(getApplicationContext())
                                            .load(Uri.fromFile(new File(downloads.get(i).getPath())))
                                            .asBitmap()
                                            .listener(new RequestListener<Uri, android.graphics.Bitmap>() {
                                                @Override
                                                public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                                    FileOutputStream out;
                                                    try {
                                                        // If the target can't be opened, the bitmap is not
                                                        // saved, and the id stays in converting, so no retry
                                                        // follows.
                                                        out = new FileOutputStream(jpgFile);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                        return false;
                                                    }

                                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                    try {
                                                        out.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                                                    // Load failures are ignored; returning false leaves
                                                    // Glide's default handling in place.
                                                    return false;
                                                }

                                            })
                                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    cursor.close();

                    // The adapter is refreshed once per pass, after the last record; with an empty
                    // list nothing is refreshed, but the poll still reposts.
                    if (i == downloads.size() - 1) {
                        adapter.setItems(downloads);
                    }
                }
                // Reposting at the end of run keeps a 2000 ms gap after each pass finishes, not a
                // fixed rate.
                handler.postDelayed(this, 2000);
            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Only the first accelerometer is used; hasSensor gates both registration and
        // unregistration.
        final List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (deviceSensors.size() > 0) {
            hasSensor = true;
            sensor = deviceSensors.get(0);
        } else {
            hasSensor = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reach this screen only while it
        // is in the foreground.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
        // The listener is registered only if the face-down preference is on at resume time.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    SensorManager sensorManager;
    boolean hasSensor;
    Sensor sensor;
    private SensorEventListener sensorListener = new FlipSensorListener();

    // Switches to the clock screen when the device is turned face down after being upright.
    class FlipSensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration along the z axis, about +9.8 m/s² face up and about -9.8
            // face down. Example: 9.7 sets wasUpright, and a later -9.6 passes the -8 threshold
            // and opens the clock. Readings between -8 and 0 change nothing.
            float value = event.values[2];
            Log.i("z_value", value + "");
            if (value >= 0) {
                wasUpright = true;
            } else if (value <= -8) {
                if (PrefsHelper.isFaceDown(getApplicationContext())) {

                    // Clearing the flag makes one flip launch the clock once; the device has to
                    // read z ≥ 0 again first.
                    if (wasUpright) {
                        wasUpright = false;
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        // Clearing the task means back from the clock does not return to this
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll, which would otherwise keep reposting itself against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts false, so a device that is already face down when the listener starts does not
     * trigger the clock.
     */
    boolean wasUpright = false;
}
