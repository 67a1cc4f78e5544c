package lorravio.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a keypad key while it is pressed. It never consumes the event, so the key's click
 * listener still fires.
 */
public class KeypadTouchListener implements View.OnTouchListener {
    private final Context context;

    public KeypadTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
