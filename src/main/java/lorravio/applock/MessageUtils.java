package lorravio.applock;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages of the app-lock screens.
 */
public class MessageUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
