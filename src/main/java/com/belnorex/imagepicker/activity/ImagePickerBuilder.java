package com.belnorex.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;

import com.belnorex.imagepicker.model.ImageItem;

import java.util.ArrayList;

/**
 * Starts ImagePickerActivity over the device's pictures. The result comes back to the calling
 * activity's onActivityResult, with the picked items under "selectedImages".
 */
public class ImagePickerBuilder {

    protected final Activity activity;
    protected final Intent intent;

    protected ImagePickerBuilder(Activity activity, boolean video) {
        this.activity = activity;
        this.intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(ImagePickerActivity.EXTRA_VIDEO, video);
    }

    public static ImagePickerBuilder with(Activity activity) {
        return new ImagePickerBuilder(activity, false);
    }

    /** Whether several items can be picked; otherwise the first tap returns. */
    public ImagePickerBuilder setMultipleMode(boolean multipleMode) {
        intent.putExtra(ImagePickerActivity.EXTRA_MULTIPLE, multipleMode);
        return this;
    }

    /** Title of the folder list. */
    public ImagePickerBuilder setFolderTitle(String title) {
        intent.putExtra(ImagePickerActivity.EXTRA_FOLDER_TITLE, title);
        return this;
    }

    /** Title of a folder's items. */
    public ImagePickerBuilder setImageTitle(String title) {
        intent.putExtra(ImagePickerActivity.EXTRA_IMAGE_TITLE, title);
        return this;
    }

    public Config configure() {
        return new Config();
    }

    public class Config {

        /** At most this many items can be picked. */
        public Config setMaxSize(int maxSize) {
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_SIZE, maxSize);
            return this;
        }

        /** Whether Done shows while nothing is picked. */
        public Config setAlwaysShowDoneButton(boolean always) {
            intent.putExtra(ImagePickerActivity.EXTRA_ALWAYS_SHOW_DONE, always);
            return this;
        }

        /** Title of the camera tile; the picker lists the device's items only and has none. */
        public Config setCameraTitle(String title) {
            return this;
        }

        /** Items shown as already picked (matched by path). */
        public Config setSelectedImages(ArrayList<ImageItem> selected) {
            intent.putParcelableArrayListExtra(ImagePickerActivity.EXTRA_SELECTED, selected);
            return this;
        }

        public void start(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
