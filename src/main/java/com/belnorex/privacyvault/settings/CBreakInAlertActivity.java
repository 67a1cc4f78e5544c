/*
 * Shows the break-in photos from the app's private files folder in a list, newest first, with a
 * banner ad. loadFiles rebuilds the static breakInFiles list; the adapter displays it and the
 * viewer activity reads it by position. A tap passes the position, and a RESULT_OK return reloads
 * the list and hands it to the adapter again.
 */
package com.belnorex.privacyvault.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.adapter.BreakInAlertAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The photos taken of whoever entered a wrong passcode, newest first, each with its date. A tap
 * opens CBreakInImageViewActivity, which pages through breakInFiles and can delete them.
 */
public class CBreakInAlertActivity extends AppCompatActivity {

    /** The listed photos; the viewer pages through this list and removes what it deletes. */
    public static ArrayList<File> breakInFiles = new ArrayList<>();

    Toolbar toolbar;
    ListView listView;
    TextView emptyText;
    BreakInAlertAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_break_in_alert);
        AdManager.loadBanner((AdView) findViewById(R.id.adView));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Break-In Alert");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        listView = findViewById(R.id.list_breakin);
        emptyText = findViewById(R.id.txt_no_breakin);

        // loadFiles has to run before the adapter is built, because it replaces breakInFiles with
        // a new list object.
        loadFiles();
        adapter = new BreakInAlertAdapter(this, breakInFiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(CBreakInAlertActivity.this, CBreakInImageViewActivity.class);
                // The position indexes breakInFiles, which the adapter shows in the same order.
                i.putExtra("CurrentPosition", position);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(i, 1);
            }
        });
    }

    /** Lists filesDir/<folder>/breakin; the names start with their date, so newest sorts first. */
    void loadFiles() {
        File breakInDir = new File(getFilesDir().getAbsolutePath() + File.separator
                + getResources().getString(R.string.folder) + File.separator + "breakin");
        File[] listed = breakInDir.listFiles();
        // listFiles returns null when the folder doesn't exist yet, and that becomes an empty
        // list; a new list object is assigned on every call.
        breakInFiles = new ArrayList<>(listed == null ? new ArrayList<File>() : Arrays.asList(listed));
        // Reverse path order, so the name that sorts last comes first.
        Collections.sort(breakInFiles, Collections.reverseOrder());
        // The empty-state text is set on every load, so it stays correct after a reload.
        emptyText.setVisibility(breakInFiles.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the viewer deleted photos.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadFiles();
            // Needed because loadFiles replaced the list object the adapter was created with.
            adapter.setFiles(breakInFiles);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
