/*
 * Lists the device's pictures or videos from the media store in a grid that shows either folder
 * tiles or the open folder's items. onCreate reads the options from the launching intent,
 * loadMedia fills the folder map once, and preselected items are then matched into the selection.
 * The grid's click listener, the back key and the adapter all branch on openFolder. toggle keeps
 * the selection within maxSize, and returnSelection hands the selection back and finishes.
 */
package com.belnorex.imagepicker.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorex.imagepicker.model.ImageItem;
import com.belnorex.privacyvault.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures (or videos) from the media store, first by folder, then a folder's items.
 * Taps pick items up to the maximum; Done returns them as RESULT_OK with "selectedImages".
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with ImagePickerBuilder, which writes them; this activity reads
     * them.
     */
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_MULTIPLE = "multipleMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_IMAGE_TITLE = "imageTitle";
    static final String EXTRA_MAX_SIZE = "maxSize";
    static final String EXTRA_ALWAYS_SHOW_DONE = "alwaysShowDone";
    static final String EXTRA_SELECTED = "selectedImages";

    boolean video, multipleMode, alwaysShowDone;
    int maxSize;
    String folderTitle, imageTitle;

    Toolbar toolbar;
    GridView gridView;
    TextView emptyText;

    /** Folder name to its items, in the media store's order (newest first). */
    final Map<String, List<ImageItem>> folders = new LinkedHashMap<>();
    /**
     * Picked items in the order they were picked, compared by path through indexOf rather than by
     * object identity.
     */
    final ArrayList<ImageItem> selected = new ArrayList<>();
    /** The open folder's name, or null while the folder list shows. */
    String openFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_image_picker);

        Intent intent = getIntent();
        video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        // Without these extras, several items may be picked and maxSize is Integer.MAX_VALUE, so
        // toggle's limit only matters when the caller sets one.
        multipleMode = intent.getBooleanExtra(EXTRA_MULTIPLE, true);
        alwaysShowDone = intent.getBooleanExtra(EXTRA_ALWAYS_SHOW_DONE, false);
        maxSize = intent.getIntExtra(EXTRA_MAX_SIZE, Integer.MAX_VALUE);
        folderTitle = intent.hasExtra(EXTRA_FOLDER_TITLE) ? intent.getStringExtra(EXTRA_FOLDER_TITLE) : "Folder";
        imageTitle = intent.hasExtra(EXTRA_IMAGE_TITLE) ? intent.getStringExtra(EXTRA_IMAGE_TITLE) : "Tap to select";
        // This is null when the caller set no selection, and then nothing starts picked.
        ArrayList<ImageItem> preselected = intent.getParcelableArrayListExtra(EXTRA_SELECTED);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        gridView = findViewById(R.id.grid_picker);
        emptyText = findViewById(R.id.txt_picker_empty);

        // loadMedia runs first because the selection is rebuilt from loaded items: a preselected
        // path with no matching file on the device is dropped.
        loadMedia();
        // Preselected items are matched by path, so they show picked in any folder.
        if (preselected != null) {
            for (List<ImageItem> items : folders.values()) {
                for (ImageItem item : items) {
                    // The second check skips an item whose path is already selected, so the
                    // selection holds each path once.
                    if (indexOf(preselected, item) >= 0 && indexOf(selected, item) < 0) {
                        selected.add(item);
                    }
                }
            }
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (openFolder == null) {
                    // The position maps to a folder through the key set's insertion order, the
                    // same order TileAdapter copied into names.
                    showFolder(new ArrayList<>(folders.keySet()).get(position));
                } else {
                    // With a folder open, the position indexes that folder's list directly,
                    // matching TileAdapter.getItem.
                    toggle(folders.get(openFolder).get(position));
                }
            }
        });
        showFolders();
    }

    void loadMedia() {
        // Videos and images come from different media-store tables but are read with the same
        // columns.
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, "bucket_display_name"};
        Cursor cursor = null;
        try {
            // Rows come sorted by date added, newest first, so each folder's list starts with its
            // newest item, and the first row seen for a folder fixes its place in the
            // LinkedHashMap.
            cursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes 0 to 3 follow the projection: id, display name, file path and
                // folder name.
                String path = cursor.getString(2);
                // Rows whose file has gone are left out.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                String folder = cursor.getString(3);
                // Without a folder name, the parent directory's name is used; for example,
                // /sdcard/Pictures/a.jpg goes under Pictures.
                if (folder == null) {
                    folder = new File(path).getParentFile().getName();
                }
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<ImageItem>());
                }
                folders.get(folder).add(new ImageItem(cursor.getLong(0), cursor.getString(1), path));
            }
        } catch (Exception e) {
            Toast.makeText(this, "Could not read the gallery", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void showFolders() {
        openFolder = null;
        getSupportActionBar().setTitle(folderTitle);
        // A fresh adapter is built because TileAdapter copies the folder names when created, and
        // its counts depend on openFolder.
        gridView.setAdapter(new TileAdapter());
        // A folder exists only once an item is added to it, so only the folder list can be empty.
        emptyText.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    void showFolder(String folder) {
        openFolder = folder;
        getSupportActionBar().setTitle(imageTitle);
        gridView.setAdapter(new TileAdapter());
        invalidateOptionsMenu();
    }

    void toggle(ImageItem item) {
        // Single mode replaces the selection with the tapped item and returns at once, without the
        // size check.
        if (!multipleMode) {
            selected.clear();
            selected.add(item);
            returnSelection();
            return;
        }
        // With maxSize 3 and three items picked, a tap on a fourth shows a toast and changes
        // nothing, while a tap on one of the three removes it.
        int index = indexOf(selected, item);
        if (index >= 0) {
            selected.remove(index);
        } else if (selected.size() >= maxSize) {
            Toast.makeText(this, "You can select up to " + maxSize + " items", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(item);
        }
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        // The title shows the count against the maximum, such as 2/5; with no maximum set it reads
        // 2/2147483647.
        getSupportActionBar().setTitle(selected.isEmpty() ? imageTitle : selected.size() + "/" + maxSize);
        invalidateOptionsMenu();
    }

    void returnSelection() {
        Intent data = new Intent();
        // The list goes back under the same key the caller used for preselection.
        data.putParcelableArrayListExtra(EXTRA_SELECTED, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Searches the list in order by path and returns -1 when no item has the same path.
     */
    static int indexOf(List<ImageItem> items, ImageItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_picker_menu, menu);
        // Done stays hidden while nothing is picked, unless the caller asked for it to always
        // show.
        menu.findItem(R.id.menu_done).setVisible(alwaysShowDone || !selected.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                returnSelection();
                return true;
            case android.R.id.home:
                // The toolbar's up arrow acts as back, so it also leaves an open folder first.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a folder's items goes to the folder list; from there it cancels.
        if (openFolder != null) {
            showFolders();
        } else {
            super.onBackPressed();
        }
    }

    /** The folder tiles (name and count) or the open folder's items (ticked when picked). */
    class TileAdapter extends BaseAdapter {
        /**
         * A copy of the folder names taken when the adapter is made; a new adapter is built on
         * each switch between folders and items.
         */
        final List<String> names = new ArrayList<>(folders.keySet());

        @Override
        public int getCount() {
            return openFolder == null ? names.size() : folders.get(openFolder).size();
        }

        /** The folder's name, or the open folder's item. */
        @Override
        public Object getItem(int position) {
            return openFolder == null ? names.get(position) : folders.get(openFolder).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled tile when the grid passes one. Both branches set the name and
            // check visibility, so a reused tile carries nothing over from its last use.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(ImagePickerActivity.this).inflate(R.layout.c_picker_item, parent, false);
            ImageView thumb = view.findViewById(R.id.img_picker_thumb);
            TextView name = view.findViewById(R.id.txt_picker_name);
            View check = view.findViewById(R.id.img_picker_check);
            ImageItem item;
            if (openFolder == null) {
                List<ImageItem> items = folders.get(names.get(position));
                // A folder tile shows its newest item as the thumbnail; every folder holds at
                // least one item, so get(0) finds one.
                item = items.get(0);
                name.setText(names.get(position) + " (" + items.size() + ")");
                name.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            } else {
                item = folders.get(openFolder).get(position);
                name.setVisibility(View.GONE);
                check.setVisibility(indexOf(selected, item) >= 0 ? View.VISIBLE : View.GONE);
            }
            // Glide loads the thumbnail from the file path, center-cropped to fill the tile.
            Glide.with(ImagePickerActivity.this).load(item.getPath()).centerCrop().into(thumb);
            return view;
        }
    }
}
