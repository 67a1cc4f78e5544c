package com.projectstar.clock.android.data;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image downloader the image loader is set up with: it serves the vault's files (file://),
 * content, assets and drawables.
 */
public class ContentDownloader extends BaseImageDownloader {
    public ContentDownloader(final Context context) {
        super(context);
    }
}
