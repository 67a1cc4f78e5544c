package com.garralia.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.belnorex.privacyvault.R;

public class BrowserUtils {

	/**
	 * Puts the text on the clipboard as plain text and shows toastMessage.
	 */
	public static void copyToClipboard(Context context, String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));

		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Offers the text to the apps that take plain text; a null subject sends none.
	 */
	public static void share(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The favicon scaled to favicon_size pixels, or null when there is none.
	 */
	public static BitmapDrawable getFaviconDrawable(Context context, Bitmap favicon) {
		if (favicon == null)
			return null;

		int size = context.getResources().getInteger(R.integer.favicon_size);
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(favicon, size, size, true));
	}
}
