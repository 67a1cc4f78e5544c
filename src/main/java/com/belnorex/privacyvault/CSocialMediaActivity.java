/*
 * Lists a fixed set of social sites and, on a tap, hands the matching address to whatever activity
 * answers a custom intent action, passing it in the "url" extra. The row label comes from SITES
 * and the address from URLS, both looked up by the tapped position. The toolbar's up arrow just
 * closes the screen.
 */
package com.belnorex.privacyvault;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

/**
 * Social sites, each opened in the app's private browser, so that no trace is left in the
 * phone's own browser or apps.
 */
public class CSocialMediaActivity extends AppCompatActivity {

    static final String[] SITES = {"Facebook", "Instagram", "Twitter", "LinkedIn", "YouTube", "Pinterest"};
    /**
     * Parallel to SITES, so entry i is the address for row i. Both arrays must keep the same order
     * and length, or a tap opens the wrong site or indexes past the end.
     */
    static final String[] URLS = {
            "https://m.facebook.com",
            "https://www.instagram.com",
            "https://mobile.twitter.com",
            "https://www.linkedin.com",
            "https://m.youtube.com",
            "https://www.pinterest.com"};

    Toolbar toolbar;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_social_media);
        AdManager.loadBanner((AdView) findViewById(R.id.adView));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Social Media");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        listView = findViewById(R.id.list_social_media);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.c_social_media_row, SITES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setAction("com.garralia.OPEN_FIRST");
                intent.putExtra("url", URLS[position]);
                startActivity(intent);
            }
        });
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
