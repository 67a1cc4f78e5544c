/*
 * Shows the three built-in pictures in a grid and offers a gallery button. Tapping a tile decodes
 * that drawable and writes it as a JPEG in the files directory, then returns RESULT_OK. The
 * gallery path first copies the picked content Uri into a cache file, because the cropper is given
 * a file path, then waits for the cropper's result. A failed write or copy shows a message and
 * leaves the screen open with no result set, so the caller sees a result only after a background
 * was chosen.
 */
package lorravio.applock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belnorex.privacyvault.CCropBgActivity;
import com.belnorex.privacyvault.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chooses the background of the lock screens: a built-in picture, or an image from the gallery
 * cropped by CCropBgActivity. Both end as filesDir/lock_bg.jpg and RESULT_OK.
 */
public class CBackGroundsActivity extends Activity {
    /**
     * Grid positions index this array directly. The item click and the adapter both use it, so a
     * new entry becomes a new tile without other changes.
     */
    static final int[] BACKGROUNDS = {R.drawable.lock_bg, R.drawable.applock_bg_teal, R.drawable.applock_bg_plum};
    /**
     * The two request codes must differ, because onActivityResult tells the picker's result from
     * the cropper's by this value alone.
     */
    static final int PICK_IMAGE = 1;
    static final int CROP_IMAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_backgrounds);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        GridView grid = (GridView) findViewById(R.id.gvBackgrounds);
        grid.setAdapter(new BackgroundAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item ids equal positions, so the tapped position is also the index into
                // BACKGROUNDS.
                saveBackground(BACKGROUNDS[position]);
            }
        });

        findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                try {
                    startActivityForResult(pick, PICK_IMAGE);
                } catch (ActivityNotFoundException e) {
                    MessageUtils.show(CBackGroundsActivity.this, "No gallery found");
                }
            }
        });
    }

    /**
     * Decodes the resource at full size and re-encodes it as JPEG at quality 90, overwriting any
     * earlier lock_bg.jpg. The stream is closed by try-with-resources before setResult, so the
     * file is complete when the caller is told RESULT_OK.
     */
    void saveBackground(int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        try (OutputStream out = new FileOutputStream(new File(getFilesDir(), "lock_bg.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            MessageUtils.show(this, "Could not save the background");
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no Uri, falls through both branches and leaves the
        // screen as it was.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The cropper reads a file path, so the picked image is copied to the cache first.
            File picked = new File(getCacheDir(), "lock_bg_pick");
            // An IOException or NullPointerException while opening or copying shows the message
            // and returns before the cropper starts.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(picked)) {
                // Copies in 8192-byte chunks and writes only the bytes read. For example, a
                // 20000-byte image gives reads of 8192, 8192 and 3616, then -1 ends the loop.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | NullPointerException e) {
                MessageUtils.show(this, "Could not read the image");
                return;
            }
            Intent crop = new Intent(getApplicationContext(), CCropBgActivity.class);
            // The cropper receives the absolute path of the cache copy under the "path" key.
            // Because the file name is fixed, each pick overwrites the previous copy.
            crop.putExtra("path", picked.getAbsolutePath());
            startActivityForResult(crop, CROP_IMAGE);
        } else if (requestCode == CROP_IMAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    class BackgroundAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BACKGROUNDS.length;
        }

        @Override
        public Object getItem(int position) {
            return BACKGROUNDS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views already have their scale type and size, so only a new view gets them.
            // At density 2.0 the 180dp height becomes 360px.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(CBackGroundsActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int height = (int) AccessibilityHelper.dpToPx(180, CBackGroundsActivity.this);
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            // Set on every call, since a recycled view may still show another tile's picture.
            image.setImageResource(BACKGROUNDS[position]);
            return image;
        }
    }
}
