package com.belnorex.imagepicker.activity;

import android.app.Activity;

/**
 * Starts ImagePickerActivity over the device's videos; the same options and result as
 * ImagePickerBuilder.
 */
public class VideoPickerBuilder extends ImagePickerBuilder {

    protected VideoPickerBuilder(Activity activity) {
        super(activity, true);
    }

    public static VideoPickerBuilder with(Activity activity) {
        return new VideoPickerBuilder(activity);
    }
}
