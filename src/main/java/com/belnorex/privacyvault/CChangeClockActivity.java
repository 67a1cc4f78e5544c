/*
 * Runs a clock-face screen for changing the passcode. The user drags the hour and minute hands,
 * and each tap on the centre button either starts setting mode or checks the chosen time. The time
 * is turned into an MD5 key by buildPasscodeKey. It is checked first against the old hour and
 * minute in the default preferences, then entered twice as the new code. A ClockUpdater runnable,
 * posted on the clock base view, acts on the int requestState. The hour-hand animation's end
 * listener posts it again, so the clock keeps looping while isUpdating is true. Wrong entries add
 * to counters that lead to timed lockouts, break-in photos or a full wipe, and onPause/onResume
 * carry these through SharedPreferences.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.base.BaseActivity;
import com.projectstar.clock.android.alarm.AlarmService;
import com.projectstar.clock.android.core.Constants;
import com.projectstar.clock.android.core.HandAngles;
import com.projectstar.clock.android.data.TimeLockContentsCache;
import com.projectstar.clock.android.data.TimeLockContentsDataSource;
import com.projectstar.clock.android.data.TimeLockVoicesCache;
import com.projectstar.clock.android.data.TimeLockVoicesDataSource;
import com.belnorex.privacyvault.camera.BreakInCamera;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.storage.ByteStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * Activity for the clock-face passcode. It also acts as the ByteStore that receives break-in
 * photos from BreakInCamera.
 */
@SuppressLint("NewApi")
public class CChangeClockActivity extends BaseActivity implements ByteStore {

	/**
	 * Attached only to the hour-hand rotation in animateHands, so each finished hand animation
	 * posts exactly one further ClockUpdater run. This keeps the update loop going.
	 */
	class AnimationEndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			refreshClock();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Background job for the self-destruct path. It opens the four data sources, hands them to the
	 * application's cleanAll, then closes them.
	 */
	class CleanAllTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {

			// Each source is built and opened in its own try block. A failed constructor leaves
			// null for cleanAll, and a failed open leaves the object unopened, so one broken store
			// does not stop the others.
			TimeLockContentsDataSource contents = null;
			try {
				contents = new TimeLockContentsDataSource(getApplicationContext());
			} catch (Exception e) {
				contents = null;
			}
			if (contents != null) {
				try {
					contents.open();
				} catch (Exception e) {
				}
			}

			TimeLockContentsCache contentsCache = null;
			try {
				contentsCache = new TimeLockContentsCache(getApplicationContext());
			} catch (Exception e) {
				contentsCache = null;
			}
			if (contentsCache != null) {
				try {
					contentsCache.open();
				} catch (Exception e) {
				}
			}

			TimeLockVoicesCache voicesCache = null;
			try {
				voicesCache = new TimeLockVoicesCache(getApplicationContext());
			} catch (Exception e) {
				voicesCache = null;
			}
			if (voicesCache != null) {
				try {
					voicesCache.open();
				} catch (Exception e) {
				}
			}

			TimeLockVoicesDataSource voices = null;
			try {
				voices = new TimeLockVoicesDataSource(getApplicationContext());
			} catch (Exception e) {
				voices = null;
			}
			if (voices != null) {
				try {
					voices.open();
				} catch (Exception e) {
				}
			}

			try {
				((ClockVaultApplication) getApplication()).cleanAll(contents, contentsCache, voicesCache, voices);
			} catch (Exception e) {
			}

			// Closing mirrors the opens above, and each close is guarded on its own.
			if (contents != null) {
				try {
					contents.close();
				} catch (Exception e) {
				}
			}
			if (contentsCache != null) {
				try {
					contentsCache.close();
				} catch (Exception e) {
				}
			}
			if (voicesCache != null) {
				try {
					voicesCache.close();
				} catch (Exception e) {
				}
			}
			if (voices != null) {
				try {
					voices.close();
				} catch (Exception e) {
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

		}
	}

	/**
	 * Used before Lollipop: handleWrongPasscode posts it with a 1000 ms delay to take a photo with
	 * the old Camera API.
	 */
	class CameraRunnable implements Runnable {
		@Override
		public void run() {
			capturePhoto();
		}
	}

	class CenterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			toggleSetting();
		}
	}

	/**
	 * Drags a hand with the finger. ACTION_DOWN picks which hand to grab, MOVE rotates it by the
	 * finger's angular change, and UP stores the final value and moves to the matching touch-up
	 * state.
	 */
	class ClockTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			float value;

			// Returning false on ACTION_DOWN means Android sends no more events for this gesture.
			// A touch too far from any hand is therefore ignored until the next press.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				value = calculateAngle(event.getX() - getPivotX(), event.getY() - getPivotX());
				touchStartAngle = value;
				if (isSettingTime) {
					float clockHour = HandAngles.hourToAngle(getCurrentTime().hour);
					float clockMinute = HandAngles.minuteToAngle(getCurrentTime().minute);

					// Shortest distance around the circle. For a hand at 350° and a touch at 5°,
					// |diff| is 345, so min(345, 15) gives 15, which is still within the 15° grab
					// tolerance.
					float hourDiff = clockHour - value;
					float minHour = Math.min(Math.abs(hourDiff), 360.0f - Math.abs(hourDiff));

					hourDiff = clockMinute - value;
					float minMin = Math.min(Math.abs(hourDiff), 360.0f - Math.abs(hourDiff));

					// Grab whichever hand is closer to the touch, if it is within 15 degrees
					if (minHour < minMin) {
						if (minHour > 15.0f) {
							return false;
						}
						isHourHand = true;
						touchStartValue = clockHour;
					} else {
						if (minMin > 15.0f) {
							return false;
						}
						isHourHand = false;
						touchStartValue = clockMinute;

						// Grabbing the minute hand sends a trigger time of 0, which
						// sendAlarmIntent turns into a CANCEL request to AlarmService.
						sendAlarmIntent(0);
					}

					// alarmTime works as a scratch copy during the drag. MOVE writes into it, and
					// the RequestCurrentTimeMoving state animates the hands to it.
					getCurrentTime().isRelative = false;
					getAlarmTime().copyFrom(getCurrentTime());

					setRequestState(TimeRequest.RequestCurrentTimeMoving.ordinal());
				} else if (alarmEnabled) {
					float alarmAngle = HandAngles.minuteToAngle(alarmValue);
					float diff = alarmAngle - value;
					float minDiff = Math.min(Math.abs(diff), 360.0f - Math.abs(diff));
					if (minDiff > 15.0f) {
						return false;
					}

					setSeparatorBlink(false);

					touchStartValue = alarmAngle;
					pendingAlarmValue = alarmValue;
					setRequestState(TimeRequest.RequestCurrentAlarmMoving.ordinal());
				} else {
					return false;
				}

				handled = true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// The new angle is the hand's angle at touch-down plus the finger's rotation since
				// then. For example, finger start 30°, hand 90° and finger now 40° gives 100°. The
				// loops below bring the result into [0, 360).
				value = calculateAngle(event.getX() - getPivotX(), event.getY() - getPivotX()) - touchStartAngle
						+ touchStartValue;
				while (value < 0) {
					value += 360.0f;
				}
				while (value >= 360.0f) {
					value -= 360.0f;
				}

				if (isSettingTime) {
					if (isHourHand) {
						getAlarmTime().hour = HandAngles.angleToHour(value);
					} else {
						getAlarmTime().minute = HandAngles.angleToMinute(value);
					}
				} else if (alarmEnabled) {
					pendingAlarmValue = HandAngles.angleToMinute(value);
				}

				handled = true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				value = calculateAngle(event.getX() - getPivotX(), event.getY() - getPivotX()) - touchStartAngle
						+ touchStartValue;
				while (value < 0) {
					value += 360.0f;
				}
				while (value >= 360.0f) {
					value -= 360.0f;
				}

				// On release, the value goes into currentTime itself, or into alarmValue in alarm
				// mode, instead of the scratch copies used while moving.
				if (isSettingTime) {
					if (isHourHand) {
						getCurrentTime().hour = HandAngles.angleToHour(value);
					} else {
						getCurrentTime().minute = HandAngles.angleToMinute(value);
					}
					setRequestState(TimeRequest.RequestCurrentTimeTouchUp.ordinal());
				} else if (alarmEnabled) {
					alarmValue = HandAngles.angleToMinute(value);
					setRequestState(TimeRequest.RequestCurrentAlarmTouchUp.ordinal());
					setSeparatorBlink(true);
				}
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * One step of the clock loop. It refreshes the lockout countdown, then acts on the state
	 * captured when it was posted. setRequestState only changes the field, so a new state takes
	 * effect on the next posted run.
	 */
	class ClockUpdater implements Runnable {
		int stateIndex;

		public void setStateIndex(int state) {
			stateIndex = state;
		}

		@Override
		public void run() {
			updateLockCountdown();

			// States travel as ordinals and are turned back with values()[index]. The index must
			// therefore always come from TimeRequest.ordinal().
			TimeRequest request = TimeRequest.values()[this.stateIndex];
			switch (request) {
			case RequestUpdateTime:
				// Reads the wall clock into pendingTime. Calendar.HOUR gives 0–11, and the time is
				// relative, so the hands sit at fractional positions.
				getPendingTime().readFrom(Calendar.getInstance(), true);

				animateTime(getPendingTime(), null);
				break;
			// Sends the hands to the 0:00 default. Once setting mode has ended, a positive
			// checkResult switches the next run to Finish and -2 switches it to RESET. checkResult
			// goes back to -1 so this happens only once.
			case RequestZeroTimeAnimation: {
				if (!isSettingTime && checkResult > 0) {
					checkResult = -1;
					setRequestState(TimeRequest.Finish.ordinal());
				}
				if (!isSettingTime && checkResult == -2) {
					checkResult = -1;
					setRequestState(TimeRequest.RESET.ordinal());
				}
				animateTime(getDefaultTime(), getCurrentTime());
			}

				break;
			case RequestCurrentTimeMoving: {
				animateTime(getAlarmTime(), null);
				break;
			}
			case RequestCurrentTimeTouchUp: {
				// Snaps the dragged hands to whole units and wraps overflow. An hour of 11.6
				// rounds to 12 and becomes 0, and a minute of 59.7 rounds to 60 and becomes 0. The
				// hands are animated there, and the result is then copied back into the scratch
				// time.
				ClockTime ct = getAlarmTime();
				ct.hour = Math.round(ct.hour);
				if (ct.hour > 11) {
					ct.hour -= 12;
				}
				ct.minute = Math.round(ct.minute);
				if (ct.minute > 59) {
					ct.minute -= 60;
				}
				animateTime(ct, getCurrentTime());

				setRequestState(TimeRequest.RequestCurrentTimeMoving.ordinal());
				getAlarmTime().copyFrom(getCurrentTime());
				break;
			}
			case RequestCurrentAlarmMoving: {
				setAlarmAngle(pendingAlarmValue, -1);
				break;
			}
			case RequestCurrentAlarmTouchUp: {
				// Commits the dragged alarm value, rounded and wrapped like minutes. Passing the
				// old alarmValue as start angle (≥ 0) makes setAlarmAngle store and schedule it.
				int alarmValue = Math.round(pendingAlarmValue);
				if (alarmValue > 59) {
					alarmValue -= 60;
				}
				setAlarmAngle(alarmValue, CChangeClockActivity.this.alarmValue);

				setRequestState(TimeRequest.RequestUpdateTime.ordinal());
				break;
			}
			// RESET posts nothing further and does no animation.
			case RESET: {
				break;
			}
			case Finish: {
				onPasscodeAccepted();
				break;
			}
			default:
				break;
			}
		}
	}

	class DismissListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Opens the clock screen when the device is turned face down, based on the accelerometer's z
	 * axis (m/s², about +9.8 face up and about -9.8 face down).
	 */
	class FaceDownListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float val = event.values[2];
			Log.i("z_value", val + "");
			// Any non-negative z arms the trigger. It therefore fires once per flip and re-arms
			// only after the device has been face up or on its side again.
			if (val >= 0) {
				flipArmed = true;
			} else if (val <= -8 && flipArmed) {
				// Device turned face down: switch to the clock screen
				if (PrefsHelper.isFaceDown(getApplicationContext())) {
					flipArmed = false;
					Intent inew = new Intent(getApplicationContext(), CClockActivity6.class);
					// NEW_TASK together with CLEAR_TASK starts the clock activity in a fresh task
					// with the current back stack removed, and finish() closes this screen too.
					inew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(inew);
					finish();
				}
			}
		}

	}

	/**
	 * A time as the clock hands show it. hour is 0–11 with a separate isAm flag. isRelative means
	 * the minute and hour hands also move by the seconds and minutes, instead of sitting on whole
	 * marks.
	 */
	static class ClockTime {
		public float hour;
		public float minute;
		public float second;
		public boolean isAm;
		public boolean isRelative;

		void copyFrom(ClockTime other) {
			this.hour = other.hour;
			this.minute = other.minute;
			this.second = other.second;
			this.isAm = other.isAm;
			this.isRelative = other.isRelative;
		}

		void readFrom(Calendar calendar, boolean relative) {
			hour = calendar.get(Calendar.HOUR);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			isAm = calendar.get(Calendar.AM_PM) == Calendar.AM;
			isRelative = relative;
		}

		/**
		 * Exact float comparison of all five fields. animateTime uses it to skip animating when
		 * nothing changed.
		 */
		boolean sameTimeAs(ClockTime other) {
			return this.hour == other.hour && this.minute == other.minute && this.second == other.second
					&& this.isAm == other.isAm && this.isRelative == other.isRelative;
		}
	}

	/**
	 * Requests handled by ClockUpdater. Nothing has no case and falls to default.
	 */
	enum TimeRequest {
		Nothing, RequestUpdateTime, RequestZeroTimeAnimation, RequestCurrentTimeMoving, RequestCurrentTimeTouchUp, RequestCurrentAlarmMoving, RequestCurrentAlarmTouchUp, Finish, RESET,
	}

	/**
	 * Static flag shared with other classes, reset to false in each onCreate.
	 */
	public static boolean isUnlocking = false;
	/**
	 * Indexed by digit value, so setDigitImage can use a 0–9 digit directly as the index.
	 */
	static final int[] digitDrawableIds = { R.drawable.num_0, R.drawable.num_1, R.drawable.num_2,
			R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8,
			R.drawable.num_9, };

	// Angle in degrees, clockwise from 12 o'clock, of the point (x, y) relative to the clock centre
	private static float calculateAngle(float x, float y) {
		// Screen y grows downward, so each quadrant gets its own base angle. (10,-10) gives 45,
		// (10,10) gives 90+45=135, (-10,10) gives 180+45=225 and (-10,-10) gives 270+45=315.
		// Points on an axis return 0, 90, 180 or 270 directly.
		if (x == 0 || y == 0) {
			if (x == 0) {
				if (y > 0) {
					return 180;
				} else {
					return 0;
				}
			} else {
				if (x < 0) {
					return 270;
				} else {
					return 90;
				}
			}
		} else if (x > 0 && y > 0) {
			return 90 + (float) Math.toDegrees(Math.atan(y / x));
		} else if (x > 0 && y < 0) {
			return (float) Math.toDegrees(Math.atan(x / (-y)));
		} else if (x < 0 && y < 0) {
			return 270 + (float) Math.toDegrees(Math.atan((-y) / (-x)));
		} else {
			return 180 + (float) Math.toDegrees(Math.atan((-x) / y));
		}
	}

	// The stored passcode is the MD5 of two random values seeded with the hour and the minute
	public static String buildPasscodeKey(int hour, int minute) {
		// java.util.Random with a fixed seed always gives the same first nextInt. The same hour
		// and minute therefore always build the same key, so only the derived hash needs storing.
		String code = (new Random(hour)).nextInt() + "";
		code += (new Random(minute)).nextInt() + "";

		return md5Hex(code);
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the default charset. Any exception
	 * from the digest is printed and turned into an empty string.
	 */
	public static final String md5Hex(String message) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");

			md.update(message.getBytes());

			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte aDigest : digest) {
				// Masking with 0xFF treats the signed byte as 0–255, and the loop pads single
				// digits. A byte of 0x0A gives "a" and becomes "0a", so the result is always two
				// characters per byte.
				String tempStr = Integer.toHexString(0xFF & aDigest);
				while (tempStr.length() < 2) {
					tempStr = '0' + tempStr;
				}
				hexString.append(tempStr);
			}
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Scales the clock views to the screen, using a 640-unit design grid across the shorter side.
	 */
	public static void applyScreenLayout(Activity activity) {
		final Resources resources = activity.getResources();
		int statusBarHeight = 0;
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
		}

		DisplayMetrics metrics = resources.getDisplayMetrics();
		int screenSize = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		// The border is the short side in inches times ten, rounded down. For example, 1080 px at
		// 480 dpi is 2.25 in, which gives a 22 px border on every side.
		float borderSize = (float) Math.floor(screenSize * 1.0f / metrics.densityDpi * 10f);
		View clockPage = activity.findViewById(R.id.clockPage);
		setViewPadding(clockPage, borderSize, borderSize, borderSize, borderSize);

		// In portrait, the usable size is the width minus both borders. In landscape, it is the
		// height minus both borders and the status bar. With 1080 px and a 22 px border, 1036/640
		// gives 1.61875, so a 47-unit digit is drawn about 76 px wide.
		float size = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels - 2 * borderSize : metrics.heightPixels
				- 2 * borderSize - statusBarHeight;
		size = size / 640;

		View clockDate = activity.findViewById(R.id.clockCenter);
		setViewSize(clockDate, 90 * size, 90 * size);
		View clockCenter = activity.findViewById(R.id.clockCenterButton);
		setViewSize(clockCenter, 90 * size, 90 * size);
		View clockNumbers = activity.findViewById(R.id.clockNumbers);
		// setViewMargins takes top first, so 20 units go to the top margin here.
		setViewMargins(clockNumbers, 20 * size, 0, 0, 0);

		float digitWidth = 47 * size;
		float digitHeight = 63 * size;

		setViewSize(activity.findViewById(R.id.clockSeparator), 24 * size, 70 * size);
		setViewSize(activity.findViewById(R.id.clockHour0), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.clockHour1), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.clockMinute0), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.clockMinute1), digitWidth, digitHeight);
	}

	/**
	 * Writes the key into the "passcode" preferences file as storedPassword, synchronously via
	 * commit. onResume reads it back from there.
	 */
	public static void savePasscode(ClockVaultApplication application, String passcode) {
		application.getSharedPreferences("passcode", Context.MODE_PRIVATE).edit().putString("storedPassword", passcode).commit();
	}

	public static void setViewMargins(View view, float top, float left, float bottom, float right) {
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		marginParams.topMargin = (int) top;
		marginParams.leftMargin = (int) left;
		marginParams.bottomMargin = (int) bottom;
		marginParams.rightMargin = (int) right;
		view.setLayoutParams(marginParams);
	}

	public static void setViewPadding(View view, float left, float top, float right, float bottom) {
		view.setPadding((int) left, (int) top, (int) right, (int) bottom);
	}

	public static void setViewSize(View view, float width, float height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = (int) width;
		params.height = (int) height;
		view.setLayoutParams(params);
	}

	/**
	 * Alarm position on the minute scale (0–59). computeNextAlarmMillis and setAlarmAngle read it
	 * as hour = value/5 and minute = (value % 5)·12.
	 */
	private float alarmValue;
	boolean alarmEnabled;
	Drawable[] digitDrawables;
	private float pendingAlarmValue;

	/**
	 * Cached rotation centre. -1 means not measured yet, and the getters measure it lazily.
	 */
	private float pivotX = -1;
	private float pivotY = -1;

	private final View.OnTouchListener clockTouchListener = new ClockTouchListener();
	private final ClockUpdater clockUpdater = new ClockUpdater();

	/**
	 * -1 never equals a digit, so the first updateDigits call draws all four images.
	 */
	private int lastHour0 = -1;
	private int lastHour1 = -1;
	private int lastMinute0 = -1;
	private int lastMinute1 = -1;
	private boolean clickSoundEnabled = false;
	private final Animation.AnimationListener animationEndListener = new AnimationEndListener();
	private ClockTime alarmTime;
	private ClockTime pendingTime;
	private ClockTime currentTime;
	float touchStartAngle;
	float touchStartValue;
	boolean isHourHand;
	// 1 accepted, 0 waiting for more input, -1 rejected, -2 reset requested (10:10)
	int checkResult;

	private String retryPasscode;
	/**
	 * Key that checkPasscode accepts. onResume clears it so that setting mode can start, and the
	 * confirmation step fills it again.
	 */
	private String passcodeInput;
	protected boolean isUpdating;
	protected int requestState;
	protected boolean isSettingTime = false;

	/**
	 * Called when the Finish state runs, after checkPasscode accepts the time and the hands have
	 * gone back to zero.
	 */
	protected void onPasscodeAccepted() {
		finishAndExit();
	}

	ClockTime defaultTime;

	/**
	 * Lazily built 0:00:00 AM target. The zero-time animation sends the hands here at the start of
	 * setting mode and after each checked entry.
	 */
	ClockTime getDefaultTime() {

		if (defaultTime == null) {
			defaultTime = new ClockTime();
			defaultTime.hour = 0;
			defaultTime.minute = 0;
			defaultTime.second = 0;
			defaultTime.isAm = true;
			defaultTime.isRelative = true;
		}

		return defaultTime;
	}

	protected void onWrongPasscodeHandled() {
	}

	/**
	 * failCount counts toward self-destruct (5 or more). delayAttemptCount picks the lockout
	 * length. lockedUntilMillis is the wall-clock end of the current lockout, with 0 for none.
	 * onPause saves all three and onResume restores them.
	 */
	private int failCount;
	private long lockedUntilMillis;
	private int delayAttemptCount;

	private void onAlarmToggled(boolean enabled) {
	}

	private void scheduleAlarm() {
		sendAlarmIntent(alarmEnabled ? computeNextAlarmMillis((int) alarmValue) : 0);
	}

	/**
	 * A trigger time of 0 or less is sent as action CANCEL. Anything else is sent as CREATE, with
	 * the time in the notificationDate extra.
	 */
	private void sendAlarmIntent(long triggerTime) {
		Intent intent = new Intent(this, AlarmService.class);
		intent.setAction(triggerTime <= 0 ? "CANCEL" : "CREATE");
		intent.putExtra("notificationDate", triggerTime);
		startService(intent);
	}

	private long computeNextAlarmMillis(int minute) {
		// Maps the minute-scale value onto hours. For example, 37 gives hour 7 and minute (37 %
		// 5)·12 = 24, so 07:24. If that time has passed, 19:24 is tried. If that has passed too,
		// it is 07:24 tomorrow.
		int alarmHour = (int) Math.floor((alarmValue / 5));
		int alarmMinute = (int) (alarmValue % 5) * 12;

		Calendar alarmDate = Calendar.getInstance();
		alarmDate.set(Calendar.MINUTE, alarmMinute);
		alarmDate.set(Calendar.HOUR_OF_DAY, alarmHour);
		alarmDate.set(Calendar.SECOND, 0);
		alarmDate.set(Calendar.MILLISECOND, 0);

		if (alarmDate.getTimeInMillis() < System.currentTimeMillis()) {
			alarmDate.set(Calendar.HOUR_OF_DAY, alarmHour + 12);
			if (alarmDate.getTimeInMillis() < System.currentTimeMillis()) {
				alarmDate.set(Calendar.HOUR_OF_DAY, alarmHour);
				alarmDate.setTimeInMillis(alarmDate.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
			}
		}

		return alarmDate.getTimeInMillis();
	}

	private void animateHandModern(float from, float to) {
		animateHand(from, to);
	}

	/**
	 * true starts an endless 400 ms fade that reverses on each repeat, making the separator blink.
	 * false stops any running animation on it.
	 */
	void startSeparatorBlink(boolean reset) {
		if (reset) {
			Animation animation = new AlphaAnimation(1, 0);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setDuration(400);
			findViewById(R.id.clockSeparator).startAnimation(animation);
		} else {
			findViewById(R.id.clockSeparator).clearAnimation();
		}
	}

	private void setSecondHandVisible(boolean visible) {
		setViewVisibility(visible, findViewById(R.id.clockSecondView));
	}

	/**
	 * Every branch here ends in hideView.
	 */
	private void setViewVisibility(boolean visible, View view) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			hideView(visible, view);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			applyVisibilityCompat(visible, view);
		} else {
			applyVisibilityModern(visible, view);
		}
	}

	void hideSeparator(boolean reset) {
		startSeparatorBlink(reset);
	}

	/**
	 * Builds rotations from the ct pose to the alarmCt pose. With no alarmCt, or one equal to ct,
	 * start and end are the same and the duration is 0. The +90 offsets and the 6° per minute and
	 * 30° per hour factors set the target angles.
	 */
	void animateHands(ClockTime ct, ClockTime alarmCt) {
		if (ct == null) {
			return;
		}
		float curSecond = HandAngles.secondToAngle(ct.second) + 90;
		float curMinute = HandAngles.minuteToAngle(ct.minute) + 90;
		float curHour = HandAngles.hourToAngle(ct.hour) + 90;

		if (ct.isRelative) {
			curMinute = HandAngles.minuteAndSecondToAngle(ct.minute, ct.second) + 90;
			curHour = HandAngles.hourAndMinuteToAngle(ct.hour, ct.minute) + 90;
		}

		float newSecond = curSecond;
		float newMinute = curMinute;
		float newHour = curHour;
		int duration = 0;

		if (alarmCt != null && !alarmCt.sameTimeAs(ct)) {
			newSecond = alarmCt.second * 6 + 90;
			newMinute = alarmCt.minute * 6 + 90;
			newHour = alarmCt.hour * 5 * 6 + 90;
			// For relative times, the targets include fractions. For example, minute 30 adds 15°
			// to the hour hand.
			if (alarmCt.isRelative) {
				newMinute += (alarmCt.second / 60f) * 6;
				newHour += (alarmCt.minute / 60f) * 5 * 6;
			}

			duration = 300;
		}

		Animation secondAnimation = createRotation(newSecond, curSecond, getPivotX(), getPivotY(), duration);
		Animation minuteAnimation = createRotation(newMinute, curMinute, getPivotX(), getPivotY(), duration);
		Animation hourAnimation = createRotation(newHour, curHour, getPivotX(), getPivotY(), duration);

		// Only the hour animation gets the end listener, so each animateHands call posts one
		// further ClockUpdater run.
		hourAnimation.setAnimationListener(animationEndListener);

		View secondView = findViewById(R.id.clockSecondView);
		// The second hand is skipped when GONE, during setting mode or alarm mode.
		if (secondView.getVisibility() != View.GONE) {
			secondView.startAnimation(secondAnimation);
		}

		findViewById(R.id.clockMinuteView).startAnimation(minuteAnimation);
		findViewById(R.id.clockHourView).startAnimation(hourAnimation);
	}

	void hideSeparatorCompat(boolean reset) {
		startSeparatorBlink(reset);
	}

	// Rotates the shorter way round
	private Animation createRotation(float startAngle, float endAngle, float pivotX, float pivotY, int duration) {
		// Wraps the start by -360 when going forward would take more than half a turn. A start of
		// 350 and an end of 10 becomes -10 → 10, which is 20° instead of 340°.
		if (startAngle - endAngle > (360 + endAngle - startAngle)) {
			startAngle -= 360;
		}
		return createRotationAnimation(startAngle, endAngle, pivotX, pivotY, duration);
	}

	private static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty() || s.length() <= 0;
	}

	/**
	 * Returns the index of the first front-facing camera, or -1 if there is none.
	 */
	private int findFrontCameraId() {
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	private Camera camera;

	private void capturePhoto() {
		try {
			// The old Camera API needs a preview surface before takePicture. The texture gives it
			// one without showing anything on screen.
			SurfaceTexture surface = new SurfaceTexture(0);
			if (camera != null) {
				camera.release();
				camera = null;
			}
			if (findFrontCameraId() >= 0) {
				camera = Camera.open(findFrontCameraId());
				try {
					camera.setPreviewTexture(surface);
				} catch (IOException t) {
					t.printStackTrace();
				}
				camera.startPreview();
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						// The photo goes to files/<folder>/breakin/ with a timestamped name. The
						// finally block releases the camera and raises the break-in count even
						// when writing fails.
						try {
							String path = getFilesDir().getAbsolutePath() + File.separator
									+ getResources().getString(R.string.folder) + File.separator + "breakin"
									+ File.separator;
							String fileName = path
									+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar
											.getInstance().getTime()) + "_breakin.jpg";
							try (FileOutputStream out = new FileOutputStream(fileName)) {
								out.write(data);
							}
						} catch (IOException t) {
							t.printStackTrace();
						} finally {
							camera.stopPreview();
							camera.release();
							PrefsHelper.setBreakInCount(CChangeClockActivity.this,
									PrefsHelper.getBreakInCount(CChangeClockActivity.this) + 1);
						}
					}
				});
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), "Something Wrong!", Toast.LENGTH_LONG).show();
		}
	}

	private Animation createRotationAnimation(float startAngle, float endAngle, float pivotX, float pivotY,
			int duration) {
		Animation animation = new RotateAnimation(startAngle, endAngle, pivotX, pivotY);
		animation.setFillAfter(true);
		animation.setDuration(duration);
		return animation;
	}

	void animateHandsCompat(ClockTime ct, ClockTime alarmCt) {
		animateHands(ct, alarmCt);
	}

	int savedHour;
	int savedMinute;

	/**
	 * Checks the hand position on each tap that ends setting mode, and sets checkResult, which
	 * finishTimeSetting acts on. There are three stages. First, the old time is compared with the
	 * hour and minute prefs. Next, the new time is entered. Last, that entry is confirmed.
	 */
	protected void checkPasscode() {
		// During a lockout, every entry is rejected without looking at the hands.
		if (System.currentTimeMillis() < lockedUntilMillis) {
			checkResult = -1;
			return;
		}
		// The hand values are truncated to whole numbers. An hour of 3.9 counts as 3.
		savedHour = (int) getCurrentTime().hour;
		savedMinute = (int) getCurrentTime().minute;
		String key = buildPasscodeKey((int) getCurrentTime().hour, (int) getCurrentTime().minute);
		buildPasscodeKey(defaultHour, defaultMinute);
		if (isOldPasswordVerified) {
			// First entry of the new time. 10:10 is refused with a toast and checkResult is left
			// as it was. Any other time becomes retryPasscode, pending confirmation.
			if (isOldPasswordVerified && isNullOrEmpty(retryPasscode)) {
				if (savedHour == 10 && savedMinute == 10) {
					Toast.makeText(getApplicationContext(), "Do not set 10:10", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.clock_password_repeat, Toast.LENGTH_SHORT).show();
					retryPasscode = key;
					checkResult = 0;
				}
				return;
			} else if (isNullOrEmpty(passcodeInput)) {
				// Second entry. A match makes it the accepted key and saves the hour and minute to
				// the default prefs, which the old-time check reads next time. A mismatch clears
				// retryPasscode so the next entry starts over as a first entry.
				if (key.equals(retryPasscode)) {
					Toast.makeText(this, "Time has been reset", Toast.LENGTH_SHORT).show();
					passcodeInput = key;
					checkResult = 1;
					((ClockVaultApplication) getApplication()).setSelection(savedHour, savedMinute, passcodeInput);
					prefsEditor.putInt("hour", savedHour);
					prefsEditor.putInt("minute", savedMinute);
					prefsEditor.commit();
					return;
				}
				retryPasscode = null;
				Toast.makeText(this, R.string.clock_password_retry, Toast.LENGTH_SHORT).show();
				checkResult = 0;
				return;
			} else if ((!isNullOrEmpty(passcodeInput) && key.equals(passcodeInput))) {
				checkResult = 1;
				((ClockVaultApplication) getApplication()).setSelection(savedHour, savedMinute, passcodeInput);
			} else {
				// With a key already set, a wrong time is rejected (-1). 10:10 instead sets -2,
				// which finishTimeSetting turns into the RESET state.
				if (savedHour == 10 && savedMinute == 10) {
					checkResult = -2;
				} else {
					checkResult = -1;
				}

			}
		} else {
			// Old-time stage. The hands are compared with the stored hour and minute, which
			// default to 0:00. checkResult is not changed here, so finishTimeSetting acts on its
			// earlier value.
			if ((int) getCurrentTime().hour != prefs.getInt("hour", 0)
					|| (int) getCurrentTime().minute != prefs.getInt("minute", 0)) {
				Toast.makeText(this, "Enter correct old time", Toast.LENGTH_LONG).show();
				isOldPasswordVerified = false;
			} else {
				isOldPasswordVerified = true;
				Toast.makeText(this, "Enter New Password", Toast.LENGTH_LONG).show();
			}
		}
	}

	String savedPassword;
	boolean flipArmed = false;

	/**
	 * Half the base view's width, measured once layout has given the view a size. Before that the
	 * width is 0, so the value is measured again on each call.
	 */
	private float getPivotX() {
		if (pivotX <= 0) {
			pivotX = findViewById(R.id.clockBaseView).getWidth() / 2.0f;
		}

		return pivotX;
	}

	private float getPivotY() {
		if (pivotY <= 0) {
			pivotY = findViewById(R.id.clockHourView).getHeight() / 2.0f;
		}

		return pivotY;
	}

	private ClockTime getCurrentTime() {
		if (currentTime == null) {
			currentTime = new ClockTime();
		}

		return currentTime;
	}

	private ClockTime getAlarmTime() {
		if (alarmTime == null) {
			alarmTime = new ClockTime();
		}

		return alarmTime;
	}

	private ClockTime getPendingTime() {
		if (pendingTime == null) {
			pendingTime = new ClockTime();
		}

		return pendingTime;
	}

	private void startClockUpdates() {
		this.isUpdating = true;
		this.requestState = TimeRequest.RequestUpdateTime.ordinal();
		postClockUpdate();
	}

	private void stopClockUpdates() {
		this.isUpdating = false;
	}

	/**
	 * Swaps only the digit images that changed. It plays click sound 1 only while the user drags a
	 * hand in setting mode and click sounds are enabled.
	 */
	void updateDigits(int h0, int h1, int m0, int m1) {
		boolean updated = false;

		if (h0 != lastHour0) {
			updated = true;
			ImageView imageView = (ImageView) findViewById(R.id.clockHour0);

			setDigitImage(imageView, h0);
			lastHour0 = h0;
		}
		if (h1 != lastHour1) {
			updated = true;
			ImageView imageView = (ImageView) findViewById(R.id.clockHour1);

			setDigitImage(imageView, h1);
			lastHour1 = h1;
		}
		if (m0 != lastMinute0) {
			updated = true;
			ImageView imageView = (ImageView) findViewById(R.id.clockMinute0);

			setDigitImage(imageView, m0);
			lastMinute0 = m0;
		}
		if (m1 != lastMinute1) {
			updated = true;
			ImageView imageView = (ImageView) findViewById(R.id.clockMinute1);

			setDigitImage(imageView, m1);
			lastMinute1 = m1;
		}
		if (updated) {
			if (clickSoundEnabled && isSettingTime
					&& requestState == TimeRequest.RequestCurrentTimeMoving.ordinal()) {
				playSoundEffect(1);
			}
		}
	}

	/**
	 * Angles are minute-scale values. A negative newAngle means there is no target, so the
	 * rotation keeps the start angle with zero duration.
	 */
	private void animateHand(float startAngle, float newAngle) {
		float prevHandAngle = HandAngles.minuteToAngle(startAngle) + 90;
		float newHandAngle = prevHandAngle;
		int duration = 0;
		if (newAngle >= 0) {
			duration = 300;
			newHandAngle = HandAngles.minuteToAngle(newAngle) + 90;
		}
		Animation minuteAnimation = createRotation(newHandAngle, prevHandAngle, getPivotX(), getPivotY(), duration);
		minuteAnimation.setAnimationListener(animationEndListener);
	}

	/**
	 * 10:10 is the time that checkPasscode treats specially, both when setting and when checking.
	 */
	int defaultHour = 10;
	int defaultMinute = 10;
	boolean isOldPasswordVerified = false;

	private void applyVisibilityCompat(boolean visible, View view) {
		hideView(visible, view);
	}

	private void applyVisibilityModern(boolean visible, View view) {
		hideView(visible, view);
	}

	// true makes the view VISIBLE, false stops its animation and makes it GONE
	private void hideView(boolean visible, View view) {
		// Stopping the animation first matters because RotateAnimation uses fillAfter, and a
		// hidden hand would otherwise keep its running animation.
		int visibility;
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			view.clearAnimation();
			visibility = View.GONE;
		}
		view.setVisibility(visibility);
	}

	void refreshClock() {
		postClockUpdate();
	}

	/**
	 * Captures requestState at post time and queues the updater on the base view's UI-thread
	 * queue. After stopClockUpdates, nothing is posted and the loop ends.
	 */
	private void postClockUpdate() {
		if (this.isUpdating) {
			this.clockUpdater.setStateIndex(this.requestState);
			findViewById(R.id.clockBaseView).post(this.clockUpdater);
		}
	}

	/**
	 * A start angle ≥ 0 commits the alarm, storing and scheduling it. A negative start angle
	 * previews it while dragging, and an unchanged value only keeps the loop going. Either way the
	 * digits then show the alarm time, so 37 displays 07:24.
	 */
	void setAlarmAngle(float alarmAngle, float startAngle) {
		if (startAngle >= 0) {
			setHandAngles(alarmAngle, startAngle);
			alarmValue = alarmAngle;
			scheduleAlarm();
		} else {
			if (alarmValue == alarmAngle) {
				refreshClock();
			} else {
				setHandAngles(alarmAngle, -1);
				alarmValue = alarmAngle;
			}
		}

		alarmAngle = Math.round(alarmAngle);
		this.getAlarmTime().isAm = true;
		this.getAlarmTime().hour = (float) Math.floor((alarmAngle / 5));
		this.getAlarmTime().minute = (alarmAngle % 5) * 12;
		this.showTime(this.getAlarmTime());
	}

	Drawable[] getDigitDrawables() {
		if (this.digitDrawables == null) {
			this.digitDrawables = new Drawable[digitDrawableIds.length];
			for (int i = 0; i < digitDrawableIds.length; i++) {
				this.digitDrawables[i] = getResources().getDrawable(digitDrawableIds[i]);
			}
		}
		return this.digitDrawables;
	}

	void setDigitImage(ImageView imageView, int digit) {
		imageView.setImageDrawable(getDigitDrawables()[digit]);
	}

	void showTime(ClockTime ct) {
		// Converts to a 24-hour value, then folds AM hours over 11 back down. ct.hour 3 with isAm
		// false shows 15 (digits 1 and 5), and a rounded AM hour of 12 shows 00.
		int hour = Math.round(ct.hour) + (ct.isAm ? 0 : 12);
		if (ct.isAm && hour > 11) {
			hour -= 12;
		}
		int minute = Math.round(ct.minute);
		if (minute > 59) {
			minute -= 60;
		}
		this.updateDigits(hour / 10, hour % 10, minute / 10, minute % 10);
	}

	/**
	 * When the hands already match the target (and alarmCt, if given), it skips animating and only
	 * posts the next run. Otherwise it animates, and the target becomes currentTime so later
	 * comparisons start from it.
	 */
	void animateTime(ClockTime ct, ClockTime alarmCt) {
		if (ct == null) {
			return;
		}

		if (alarmCt != null) {
			if (this.getCurrentTime().sameTimeAs(ct) && ct.sameTimeAs(alarmCt)) {
				this.refreshClock();

				return;
			}
		} else if (this.getCurrentTime().sameTimeAs(ct)) {
			this.refreshClock();

			return;
		}

		this.animateTimeChange(ct, alarmCt);

		this.getCurrentTime().copyFrom(ct);
	}

	/**
	 * Every branch ends in startSeparatorBlink.
	 */
	void setSeparatorBlink(boolean reset) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startSeparatorBlink(reset);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			hideSeparatorCompat(reset);
		} else {
			hideSeparator(reset);
		}
	}

	/**
	 * Every branch ends in animateHand.
	 */
	void setHandAngles(float alarmAngle, float startAngle) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			animateHand(alarmAngle, startAngle);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			animateHandCompat(alarmAngle, startAngle);
		} else {
			animateHandModern(alarmAngle, startAngle);
		}
	}

	void animateTimeChange(ClockTime ct, ClockTime alarmCt) {
		if (ct == null) {
			return;
		}
		// Every branch ends in animateHands. The digits are then updated at once to the target
		// time, not at the end of the rotation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			animateHands(ct, alarmCt);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			animateHandsCompat(ct, alarmCt);
		} else {
			animateHandsModern(ct, alarmCt);
		}

		this.showTime(ct);
	}

	void animateHandsModern(ClockTime ct, ClockTime alarmCt) {
		animateHands(ct, alarmCt);
	}

	private void animateHandCompat(float alarmAngle, float startAngle) {
		animateHand(alarmAngle, startAngle);
	}

	private void initHandler() {
	}

	private void toggleSetting() {
		if (this.isSettingTime) {
			finishTimeSetting();
		} else {
			startTimeSetting();
		}
	}

	/**
	 * Enters setting mode. It attaches the drag listener, stops the blink and hides the second
	 * hand. The next run sends the hands to 0:00.
	 */
	private void startTimeSetting() {
		isSettingTime = true;

		findViewById(R.id.clockBaseView).setOnTouchListener(this.clockTouchListener);

		setSeparatorBlink(false);
		onAlarmToggled(false);
		setSecondHandVisible(false);
		setRequestState(TimeRequest.RequestZeroTimeAnimation.ordinal());
	}

	/**
	 * Acts on checkPasscode's result. isSettingTime is cleared only on the accepted path and the
	 * idle path that reach the final line. The other paths return early, so setting mode stays
	 * active.
	 */
	private void finishTimeSetting() {

		if (!this.isSettingTime) {
			return;
		}
		checkPasscode();
		// On success, the lockout counters are cleared. The zero-time run then sees checkResult >
		// 0 and isSettingTime false, and switches to Finish.
		if (checkResult > 0) {
			failCount = 0;
			delayAttemptCount = 0;
			lockedUntilMillis = 0;
			findViewById(R.id.clockBaseView).setOnTouchListener(null);

			setRequestState(TimeRequest.RequestZeroTimeAnimation.ordinal());
		} else if (checkResult == -2) {
			setRequestState(TimeRequest.RESET.ordinal());
			return;
		} else if (checkResult == 0) {
			// With no accepted key yet (old-time or new-time stages), the hands go back to zero
			// for the next entry.
			if (isNullOrEmpty(passcodeInput)) {
				setRequestState(TimeRequest.RequestZeroTimeAnimation.ordinal());
				return;
			} else {
				setSeparatorBlink(true);

				if (alarmEnabled) {
					onAlarmToggled(true);
					pendingAlarmValue = alarmValue;
					setRequestState(TimeRequest.RequestCurrentAlarmTouchUp.ordinal());
				} else {
					findViewById(R.id.clockBaseView).setOnTouchListener(null);
					setSecondHandVisible(true);
					setRequestState(TimeRequest.RequestUpdateTime.ordinal());
				}
			}
		} else {
			handleWrongPasscode();
			return;
		}

		isSettingTime = false;
	}

	/**
	 * Leaves setting mode and goes back to the normal clock or to alarm dragging, as in the
	 * checkResult 0 path of finishTimeSetting.
	 */
	private void restoreClockIdle() {
		setSeparatorBlink(true);

		if (alarmEnabled) {
			onAlarmToggled(true);
			pendingAlarmValue = alarmValue;
			setRequestState(TimeRequest.RequestCurrentAlarmTouchUp.ordinal());
		} else {
			findViewById(R.id.clockBaseView).setOnTouchListener(null);
			setSecondHandVisible(true);
			setRequestState(TimeRequest.RequestUpdateTime.ordinal());
		}

		isSettingTime = false;
	}

	private void handleWrongPasscode() {
		// A lockout still running at this point only locks the UI and leaves setting mode.
		if (System.currentTimeMillis() < lockedUntilMillis) {
			Log.d("meobudebug", "shouldn't here!!!");
			setLockedOut(true);
			restoreClockIdle();
			return;
		}

		playSoundEffect(2);

		failCount++;
		delayAttemptCount++;

		// Five or more failures wipe everything, but only when the setting under Constants.KEYS[0]
		// and self-destruct are both enabled. The stored passcode becomes an empty string and
		// CleanAllTask runs in the background.
		if (failCount >= 5) {
			if (((ClockVaultApplication) getApplication()).getBooleanSetting(Constants.KEYS[0])) {

				if (((ClockVaultApplication) getApplication()).isSelfDestructEnabled()) {
					setRequestState(TimeRequest.RequestZeroTimeAnimation.ordinal());
					new AlertDialog.Builder(this).setTitle(R.string.clock_password_destruction_title)
							.setMessage(R.string.clock_password_destruction)
							.setNeutralButton(R.string.btn_ok1, new DismissListener()).create().show();

					failCount = 0;
					passcodeInput = "";
					retryPasscode = "";
					savePasscode(((ClockVaultApplication) getApplication()), passcodeInput);

					BaseActivity.executeTask(new CleanAllTask());
					return;
				}
			}
		}

		// The first two failures since the delay counter was last reset only show a toast. They
		// also take a break-in photo if enabled, through BreakInCamera on Lollipop and later, or
		// the delayed old-camera runnable otherwise.
		if (delayAttemptCount < 3) {
			Toast.makeText(this, R.string.clock_password_fail, Toast.LENGTH_SHORT).show();
			if (PrefsHelper.isBreakInAlert(this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					BreakInCamera breakInCamera = new BreakInCamera();
					breakInCamera.capture(this, this);
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new CameraRunnable(), 1000);
				}
			}
			setRequestState(TimeRequest.RequestZeroTimeAnimation.ordinal());
		} else {
			int delaySeconds = 0;
			// Lockout length grows with the attempt count: 3 gives 60 s, 4 gives 120 s, 5 gives
			// 240 s, and 6 or more gives 600 s. On the fourth failure lockedUntilMillis is now +
			// 120000.
			switch (delayAttemptCount) {
			case 3:
				delaySeconds = 60;
				break;
			case 4:
				delaySeconds = 120;
				break;
			case 5:
				delaySeconds = 240;
				break;
			default:
				delaySeconds = 600;
				break;
			}

			lockedUntilMillis = System.currentTimeMillis() + (long) delaySeconds * 1000;

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.clock_password_hacker_protection_title)
					.setMessage(String.format(getString(R.string.clock_password_hacker_protection), delaySeconds))
					.setNeutralButton(R.string.btn_ok1, null).create().show();

			setLockedOut(true);
			restoreClockIdle();
		}
		onWrongPasscodeHandled();

	}

	/**
	 * When reached from the forgot-passcode flow, the forgot and clock activities are closed as
	 * well, so the user does not return to them.
	 */
	private void finishAndExit() {
		finish();

		if (isFromForgot) {
			if (CForgetPasscodeActivity.instance != null) CForgetPasscodeActivity.instance.finish();
			if (CClockActivity6.instance != null) CClockActivity6.instance.finish();
		}

		if (((ClockVaultApplication) getApplication()).isUnlockSoundEnabled()) {
			playSoundEffect(4);
		}
	}

	boolean isLockedOut = false;

	/**
	 * In alarm mode the base view takes drags for the alarm hand and the second hand is hidden.
	 * Otherwise touches are ignored and the live time is shown.
	 */
	private void updateTouchMode() {
		if (alarmEnabled) {
			findViewById(R.id.clockBaseView).setOnTouchListener(this.clockTouchListener);
			setSecondHandVisible(false);
			onAlarmToggled(true);
			pendingAlarmValue = alarmValue;
			setRequestState(TimeRequest.RequestCurrentAlarmTouchUp.ordinal());
		} else {
			findViewById(R.id.clockBaseView).setOnTouchListener(null);
			onAlarmToggled(false);
			setSecondHandVisible(true);
			setRequestState(TimeRequest.RequestUpdateTime.ordinal());
		}
	}

	private void updateLockCountdown() {
		if (System.currentTimeMillis() < lockedUntilMillis) {
			// Rounds up to whole seconds. With 119500 ms left, 119 + 1 shows 120. The text is set
			// only when the number changes.
			int remainingSeconds = (int) ((lockedUntilMillis - System.currentTimeMillis()) / 1000 + 1);
			TextView hackerBlockView = (TextView) findViewById(R.id.hackerBlock);
			if (!hackerBlockView.getText().toString().equals(Integer.toString(remainingSeconds))) {
				hackerBlockView.setText(Integer.toString(remainingSeconds));
			}
		} else {
			TextView hackerBlockView = (TextView) findViewById(R.id.hackerBlock);
			hackerBlockView.setText("");
			setLockedOut(false);
		}
	}

	/**
	 * Does nothing when the state is unchanged, so the countdown can call this on every clock
	 * step.
	 */
	private void setLockedOut(boolean isLocked) {
		if (isLocked == isLockedOut) {
			return;
		}
		updateLockedUi(isLocked);
	}

	private void updateLockedUi(boolean isLocked) {
		isLockedOut = isLocked;
		ImageView centerView = (ImageView) findViewById(R.id.clockCenterButton);
		if (isLocked) {
			TextView hackerBlockView = (TextView) findViewById(R.id.hackerBlock);
			hackerBlockView.setText("");
			hackerBlockView.setVisibility(View.VISIBLE);
			centerView.setEnabled(false);
		} else {
			findViewById(R.id.hackerBlock).setVisibility(View.GONE);
			centerView.setEnabled(true);
		}
	}

	/**
	 * Only records the state. The next postClockUpdate passes it to ClockUpdater.
	 */
	private void setRequestState(int stateIndex) {
		this.requestState = stateIndex;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
		// Leaving by Back writes the saved old key back to storage, which undoes any half-finished
		// change.
		savePasscode(((ClockVaultApplication) getApplication()), savedPassword);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isUnlocking = false;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		isFromForgot = getIntent().getBooleanExtra("isForgot", false);

		fingerprintEnabled = PrefsHelper.isUseFingerprint(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Portrait and landscape use separate layouts. applyScreenLayout then sizes the same view
		// ids in both.
		setContentView(metrics.widthPixels < metrics.heightPixels ? R.layout.c_activity_clock
				: R.layout.c_activity_clockh);

		applyScreenLayout(this);
		initHandler();

		findViewById(R.id.clockCenterButton).setOnClickListener(new CenterClickListener());
		findViewById(R.id.btn_setfrgt).setVisibility(View.GONE);
		findViewById(R.id.btn_privacy).setVisibility(View.GONE);
		findViewById(R.id.btn_alarm).setVisibility(View.GONE);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The first accelerometer found is used for the face-down check. Without one, the listener
		// is never registered.
		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0) {
			hasSensor = true;
			accelerometer = list.get(0);
		} else {
			hasSensor = false;
		}

		if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
			sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Default preferences holding the hour and minute of the current passcode. checkPasscode reads
	 * them and writes them on confirmation.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private boolean isFromForgot;
	boolean fingerprintEnabled = false;
	SensorManager sensorManager;
	Sensor accelerometer;
	boolean hasSensor;
	private SensorEventListener faceDownListener = new FaceDownListener();

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping updates lets the current animation's end listener finish without posting again.
		stopClockUpdates();
		if (isNullOrEmpty(passcodeInput)) {
			passcodeInput = "";
		}
		// Alarm and lockout state go into the "alarm" prefs, where onResume reads them back.
		getSharedPreferences("alarm", Context.MODE_PRIVATE).edit().putBoolean("alarmState", alarmEnabled)
				.putFloat("alarmCurrentValue", alarmValue).putInt("passwordFailCount", failCount)
				.putInt("passwordAttemptCount4Delay", delayAttemptCount)
				.putLong("passwordAttemptDate4Delay", lockedUntilMillis).commit();

		// If no new key was accepted, the old key from onResume is saved back. Storage therefore
		// keeps a working passcode when the screen is left mid-change.
		if (isNullOrEmpty(passcodeInput)) {
			savePasscode(((ClockVaultApplication) getApplication()), savedPassword);
		} else {
			savePasscode(((ClockVaultApplication) getApplication()), passcodeInput);
		}

		isSettingTime = false;

		setSeparatorBlink(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		((ClockVaultApplication) getApplication()).clearCaches();
		((ClockVaultApplication) getApplication()).resetSelection();
		// Starts the loop in the update-time state. updateTouchMode below may switch the state
		// before the first run executes, because the runnable reads the state field only when
		// posted.
		this.startClockUpdates();

		alarmEnabled = getSharedPreferences("alarm", Context.MODE_PRIVATE).getBoolean("alarmState", false);
		alarmValue = getSharedPreferences("alarm", Context.MODE_PRIVATE).getFloat("alarmCurrentValue", 0);
		updateTouchMode();
		scheduleAlarm();

		passcodeInput = getSharedPreferences("passcode", Context.MODE_PRIVATE).getString("storedPassword", "");
		failCount = getSharedPreferences("alarm", Context.MODE_PRIVATE).getInt("passwordFailCount", 0);
		delayAttemptCount = getSharedPreferences("alarm", Context.MODE_PRIVATE).getInt("passwordAttemptCount4Delay", 0);
		lockedUntilMillis = getSharedPreferences("alarm", Context.MODE_PRIVATE).getLong("passwordAttemptDate4Delay", 0);

		String message;
		ClockVaultApplication application = (ClockVaultApplication) getApplication();

		// No stored key means a first-time setup: setting mode opens straight into the new-time
		// stage, since isOldPasswordVerified is false only until the old-time check.
		if (isNullOrEmpty(passcodeInput)) {
			Toast.makeText(this, R.string.clock_password_require, Toast.LENGTH_SHORT).show();
			retryPasscode = null;
			passcodeInput = null;
			startTimeSetting();
		} else if (isNullOrEmpty(passcodeInput)) {
			retryPasscode = passcodeInput;
			setSeparatorBlink(true);
			if (System.currentTimeMillis() < lockedUntilMillis) {
				updateLockedUi(true);
			}
		} else {
			// Keeps the current key aside for onPause and onBackPressed, then clears the working
			// keys. The forgot flow skips the old-time stage.
			savedPassword = passcodeInput;
			retryPasscode = null;
			passcodeInput = null;
			if (isFromForgot) {
				message = "Enter New password";
				isOldPasswordVerified = true;
			} else {
				message = "Enter old password";
				isOldPasswordVerified = false;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			startTimeSetting();
		}

		clickSoundEnabled = application.isClickSoundEnabled();

		fingerprintEnabled = PrefsHelper.isUseFingerprint(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop removed the listener that onCreate added; coming back without a new onCreate
		// adds it again.
		if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
			sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
			sensorManager.unregisterListener(faceDownListener);
		}
	}

	@Override
	public void store(String path, byte[] data) {
		String folderPath;
		try {
			folderPath = getFilesDir().getAbsolutePath() + File.separator
					+ getResources().getString(R.string.folder) + File.separator + "breakin" + File.separator;
			String fileName = folderPath
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
							.format(Calendar.getInstance().getTime()) + "_breakin.jpg";
			try (FileOutputStream out = new FileOutputStream(fileName)) {
				out.write(data);
			}
			new File(path).delete();
			PrefsHelper.setBreakInCount(CChangeClockActivity.this,
					PrefsHelper.getBreakInCount(CChangeClockActivity.this) + 1);

		} catch (IOException t) {
			t.printStackTrace();
		}

	}

	@Override
	public void storeAll(TreeMap<String, byte[]> allData) {

	}

}
