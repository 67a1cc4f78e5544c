package com.projectstar.clock.android.data;

import android.content.Context;
import android.os.Environment;

import com.belnorex.privacyvault.R;

import java.io.File;

/**
 * The temporary copies the vault's screens make on external storage, in temp&lt;folder&gt;.
 */
public class TimeLockVoicesCache extends CacheFolder {
    public TimeLockVoicesCache(final Context context) {
        super(context);
    }

    @Override
    File folder() {
        return new File(Environment.getExternalStorageDirectory(), "temp" + context.getString(R.string.folder));
    }
}
