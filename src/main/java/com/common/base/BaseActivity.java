/*
 * Activity base that ties optional helpers to the lifecycle. onCreate() reapplies the
 * application's language and may build an observer. onResume() starts the observer and opens the
 * data source, and onPause() stops and closes them in the same order. The static executeTask()
 * helpers run an AsyncTask serially before Honeycomb and on the shared thread pool from Honeycomb
 * on.
 */
package com.common.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

/**
 * Activity base whose optional observer and DataSource hooks stay off unless a subclass overrides
 * isObserverEnabled() or isDataSourceEnabled().
 */
public class BaseActivity extends Activity {
	/**
	 * Forwards each observer event to onObserverEvent(), which subclasses override.
	 */
	class ObserverListener extends com.d.a.a.ActivityObserverListener {
		@Override
		public void onEvent() {
			onObserverEvent();
		}
	}

	private com.d.a.a.ActivityObserver observer;

	protected static void executeTask(final AsyncTask<Void, ?, ?> task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			executeTaskSerial(task);
		else
			executeTaskParallel(task);
	}

	protected static void executeTaskSerial(final AsyncTask<Void, ?, ?> task) {
		task.execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected static void executeTaskParallel(final AsyncTask<Void, ?, ?> task) {
		// THREAD_POOL_EXECUTOR lets several tasks run at once instead of queuing behind each
		// other.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The cast requires the application object to be a BaseApplication.
	 */
	private void applyLanguage() {
		((BaseApplication) getApplication()).applyLanguage();
	}

	private void initObserver() {
		if (isObserverEnabled()) {
			observer = new com.d.a.a.ActivityObserver(this);
			observer.setListener(new ObserverListener());
		}
	}

	/**
	 * observer exists only if isObserverEnabled() returned true in onCreate(), so that method must
	 * keep giving the same answer.
	 */
	private void startObserver() {
		if (isObserverEnabled())
			observer.start();
	}

	private void stopObserver() {
		if (isObserverEnabled())
			observer.stop();
	}

	protected void playSoundEffect(int key) {
		((BaseApplication) getApplication()).playSoundEffect(key);
	}

	protected boolean isDataSourceEnabled() {
		return false;
	}

	protected DataSource getDataSource() {
		return null;
	}

	protected void openDataSource() {
		// getDataSource() is called separately here and in closeDataSource(), so open and close reach
		// the same object only if the override returns it both times. Any exception is swallowed.
		if (isDataSourceEnabled()) {
			try {
				getDataSource().open();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any exception from close() is swallowed, so pausing does not fail here.
	 */
	protected void closeDataSource() {
		if (isDataSourceEnabled()) {
			try {
				getDataSource().close();
			} catch (Exception e) {
			}
		}
	}

	protected boolean isObserverEnabled() {
		return false;
	}

	protected void onObserverEvent() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyLanguage();
		initObserver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopObserver();
		closeDataSource();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startObserver();
		openDataSource();
	}
}
