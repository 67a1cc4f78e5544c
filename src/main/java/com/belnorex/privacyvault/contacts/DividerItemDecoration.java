package com.belnorex.privacyvault.contacts;

import android.content.Context;

/**
 * A thin line between the rows of a list, in the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
