/*
 * Collects a four-digit passcode from a ten-key pad with a delete key, filling four toggle dots as
 * digits arrive, and asks for it a second time once four have been typed. KeyClickListener adds or
 * removes digits in entered, redraws the dots and calls onEntryComplete at length four.
 * onEntryComplete then keeps the first entry, saves a matching second one and finishes, or drops
 * both after a mismatch. The fields firstEntry and entered are the only state passed between the
 * listener and the completion step.
 */
package lorravio.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnorex.privacyvault.R;

/**
 * Sets the app-lock passcode: four digits, entered twice. Two equal entries are stored as the
 * default preference "password", with "isSetLock", and the screen returns RESULT_OK; unequal
 * ones are refused and the entry starts again. Back returns RESULT_CANCELED.
 */
public class CSetAppPwdActivity extends Activity {
    /**
     * Position i is the digit that key types: onCreate tags each key with String.valueOf(i) and
     * the listener appends that tag, so this order must follow the digit labels in the layout.
     */
    static final int[] KEYS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};

    SharedPreferences prefs;
    TextView titleText;
    ToggleButton[] dots;
    /** The first entry, null until four digits were typed once. */
    String firstEntry;
    /**
     * Digits of the current pass, zero to four characters; starting as "" lets the length checks
     * and appends run without a null check.
     */
    String entered = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_set_app_pwd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        titleText = (TextView) findViewById(R.id.tvPwdTitle);
        // One dot per digit; updateDots checks the first entered.length() of them, so this count
        // must stay equal to the limit of four in the listener.
        dots = new ToggleButton[]{(ToggleButton) findViewById(R.id.imageView1), (ToggleButton) findViewById(R.id.imageView2),
                (ToggleButton) findViewById(R.id.imageView3), (ToggleButton) findViewById(R.id.imageView4)};
        findViewById(R.id.rForget).setVisibility(View.INVISIBLE);

        View.OnClickListener keyListener = new KeyClickListener();
        for (int i = 0; i < KEYS.length; i++) {
            findViewById(KEYS[i]).setTag(String.valueOf(i));
            findViewById(KEYS[i]).setOnClickListener(keyListener);
            // The touch listener returns false, so the click listener set on the line above still
            // gets the click.
            findViewById(KEYS[i]).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        }
        findViewById(R.id.rDelete).setOnClickListener(keyListener);
        findViewById(R.id.rDelete).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
    }

    class KeyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Delete on an empty entry leaves it empty; a digit past four is dropped, though
            // onEntryComplete clears entered or finishes the screen before a fifth can arrive.
            if (v.getId() == R.id.rDelete) {
                if (entered.length() > 0) {
                    entered = entered.substring(0, entered.length() - 1);
                }
            } else if (entered.length() < 4) {
                entered += v.getTag();
            }
            updateDots();
            // Checked after every click, but only a digit can bring the length to four, since
            // delete only shortens the entry.
            if (entered.length() == 4) {
                onEntryComplete();
            }
        }
    }

    /**
     * Example: 1234 first is kept and the title asks for confirmation; 1234 again is saved; 1243
     * instead clears both entries, so the next four digits count as a new first entry.
     */
    void onEntryComplete() {
        if (firstEntry == null) {
            firstEntry = entered;
            entered = "";
            titleText.setText(R.string.applock_set_passcode_confirm);
        } else if (firstEntry.equals(entered)) {
            // passSet false shows the app-lock block of the vault settings (CSettingsActivity).
            prefs.edit().putString("password", entered).putBoolean("isSetLock", true)
                    .putBoolean("passSet", false).commit();
            setResult(RESULT_OK);
            finish();
            // Returning skips updateDots, since the screen is finishing.
            return;
        } else {
            firstEntry = null;
            entered = "";
            titleText.setText(R.string.applock_set_passcode_new);
            MessageUtils.show(this, getString(R.string.applock_passcode_mismatch));
            findViewById(R.id.ll_dots).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
        // Both remaining branches leave entered empty, so this clears every dot.
        updateDots();
    }

    void updateDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setChecked(i < entered.length());
        }
    }
}
