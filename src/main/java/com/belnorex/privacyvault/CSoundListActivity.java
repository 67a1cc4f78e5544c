/*
 * Shows the keypad sounds as a single-choice list, checks the one saved under "keypad_sound" and
 * stores a new choice as soon as a row is tapped. Rows, labels and stored values all line up by
 * index across SOUNDS and NAMES.
 */
package com.belnorex.privacyvault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Chooses the click sound of the app-lock keypad: "keypad_sound" holds its R.raw id, 0 for none.
 */
public class CSoundListActivity extends Activity {
    /**
     * Index 0 stores 0 rather than a raw resource id and stands for no sound. NAMES holds the
     * label for the same index, so both arrays must stay the same length.
     */
    static final int[] SOUNDS = {0, R.raw.click, R.raw.open, R.raw.close, R.raw.delete};
    static final int[] NAMES = {R.string.applock_sound_none, R.string.applock_sound_click, R.string.applock_sound_open,
            R.string.applock_sound_close, R.string.applock_sound_delete};

    SharedPreferences prefs;
    ListView soundList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_sound_list);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String[] names = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            names[i] = getString(NAMES[i]);
        }
        soundList = (ListView) findViewById(R.id.lvSounds);
        soundList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // With no saved value the click sound counts as chosen, so row 1 is checked. A saved id
        // that matches no entry leaves every row unchecked.
        int current = prefs.getInt("keypad_sound", R.raw.click);
        for (int i = 0; i < SOUNDS.length; i++) {
            if (SOUNDS[i] == current) {
                soundList.setItemChecked(i, true);
            }
        }
        soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit() writes synchronously, so the choice is already stored when the user
                // leaves the screen.
                prefs.edit().putInt("keypad_sound", SOUNDS[position]).commit();
            }
        });
    }
}
