package com.projectstar.clock.android.data;

import android.content.Context;
import android.os.Environment;

import com.belnorex.privacyvault.R;
import com.common.base.DataSource;

import java.io.File;

/**
 * The temporary copies the vault's screens make on external storage, in temp&lt;folder&gt;.
 */
public class TimeLockVoicesCache implements DataSource {
    private final Context context;

    public TimeLockVoicesCache(final Context context) {
        this.context = context;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    public void clear() {
        VaultFolder.deleteContents(new File(Environment.getExternalStorageDirectory(), "temp" + context.getString(R.string.folder)));
    }
}
