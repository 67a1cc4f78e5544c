/*
 * Loads a note's text from a file into an editor and writes it back on Save. onCreate reads the
 * file named by the "filePath" extra unless the note is new or the file is missing, in which case
 * the editor starts empty. Save encodes the text as UTF-8, reports RESULT_OK and closes. A failed
 * read or write only shows a toast and keeps the screen open, and leaving by the up arrow discards
 * edits without setting a result.
 */
package com.belnorex.privacyvault;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Editor of one note. The "filePath" extra names the note's .txt file, which does not exist yet
 * when "isnew" is true. Save writes the text there and returns RESULT_OK.
 */
public class CViewNoteActivity extends AppCompatActivity {

    Toolbar toolbar;
    EditText noteText;
    String filePath;
    boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_view_note);

        filePath = getIntent().getStringExtra("filePath");
        isNew = getIntent().getBooleanExtra("isnew", false);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(isNew ? "New note" : new File(filePath).getName());
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        noteText = findViewById(R.id.txt_note);
        File note = new File(filePath);
        if (!isNew && note.exists()) {
            try {
                noteText.setText(readText(note));
            } catch (IOException e) {
                Toast.makeText(this, "Note could not be read", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_view_note_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                try {
                    // FileOutputStream replaces any earlier content, so the file then holds
                    // exactly the edited text. setResult runs only after the write has succeeded.
                    writeText(new File(filePath), noteText.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                } catch (IOException e) {
                    Toast.makeText(this, "Note could not be saved", Toast.LENGTH_SHORT).show();
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static String readText(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // The buffer is sized from the file's length when reading starts. A single read may
            // return fewer bytes than asked, so the loop keeps filling until the buffer is full,
            // or stops early if the stream ends sooner.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = is.read(data, read, data.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a file that shrank while being read
            // does not leave trailing zero bytes in the text.
            return new String(data, 0, read, "UTF-8");
        } finally {
            is.close();
        }
    }

    private static void writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created first, because opening the output stream fails when
        // its folder does not exist.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(text.getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
    }
}
