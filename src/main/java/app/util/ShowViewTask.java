/*
 * AsyncTask base that shows a view only if the background work is still running after a delay, and
 * hides it when the task finishes or is cancelled. onPreExecute() posts a ShowViewRunnable to run
 * after getDelay() milliseconds. The finished flag set by hideView() stops a late runnable from
 * making the view visible again.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

public abstract class ShowViewTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	class ShowViewRunnable implements Runnable {
		/**
		 * @see Runnable#run()
		 */
		@Override
		public void run() {
			if (!finished)
				view.setVisibility(View.VISIBLE);
		}
	}

	private static final String TAG = "ShowViewTask";
	private final View view;
	/**
	 * Defaults to 500 ms; overriding getDelay() changes the delay used.
	 */
	private long delayMillis = 500;
	private boolean finished = false;

	public ShowViewTask(final Context context, final View view) {
		super();
		this.view = view;
	}

	private void hideView() {
		finished = true;
		view.setVisibility(View.GONE);
	}

	public long getDelay() {
		return delayMillis;
	}

	/**
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		hideView();
		super.onCancelled();
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Result result) {
		hideView();
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		final Handler handler = new Handler();
		final ShowViewRunnable runnable = new ShowViewRunnable();
		handler.postDelayed(runnable, getDelay());
	}
}
