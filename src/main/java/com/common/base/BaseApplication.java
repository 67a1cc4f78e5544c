/*
 * Application base whose features are all off by default and are switched on by overriding the
 * boolean enable methods. onCreate() restores the language state, loads sounds and configures the
 * image loader. If storage is enabled, it then reads every stored setting on a background task and
 * hands them to loadSettings(). Settings live in the table returned by getSettingsTable(), which
 * putSetting() and getBooleanSetting() read and change as strings.
 */
package com.common.base;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.Hashtable;
import java.util.Locale;

public class BaseApplication extends Application {
	/**
	 * Opens the settings store, hands every loaded row to loadSettings() and closes the store, all
	 * on a worker thread, so overrides of loadSettings() run off the main thread.
	 */
	class SoundLoadTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(final Void... params) {
			// When storage is enabled, getSettingsStore() must return a store, because the default
			// returns null.
			final SettingsStore store = getSettingsStore();
			store.open();
			final Hashtable<String, SettingsStore.Setting> settings = store.loadAll();
			loadSettings(settings);
			store.close();
			return 0;
		}
	}

	/**
	 * Same version split as BaseActivity.executeTask().
	 */
	protected static void executeTask(final AsyncTask<Void, Void, Integer> task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			executeTaskSerial(task);
		else
			executeTaskParallel(task);
	}

	protected static void executeTaskSerial(final AsyncTask<Void, Void, Integer> task) {
		task.execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected static void executeTaskParallel(final AsyncTask<Void, Void, Integer> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * @see ImageLoader
	 */
	private void initImageLoader() {
		// Setup runs only when isImageLoaderEnabled() returns true. The two optional parts follow
		// isImageDownloaderEnabled() and isMemoryCacheEnabled().
		if (isImageLoaderEnabled()) {
			final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
			if (isImageDownloaderEnabled())
				builder.imageDownloader(getImageDownloader());
			if (isMemoryCacheEnabled()) {
				final DisplayImageOptions.Builder config = new DisplayImageOptions.Builder().cacheInMemory(true);
				builder.defaultDisplayImageOptions(config.build());
			}
			ImageLoader.getInstance().init(builder.build());
		}
	}

	private void loadLanguageState() {
		if (isLanguageEnabled())
			getLanguageManager().loadState(this);
	}

	private LanguageManager getLanguageManager() {
		return LanguageManager.getInstance();
	}

	private void loadSounds() {
		if (isSoundPlayerEnabled())
			getSoundManager().loadSounds(this);
	}

	private SoundManager getSoundManager() {
		return SoundManager.getInstance();
	}

	private void startSoundLoad() {
		if (isStorageEnabled())
			executeTask(new SoundLoadTask());
	}

	public Locale getLocaleForIndex(int index) {
		return null;
	}

	/**
	 * Changes only the in-memory table; nothing here writes to the SettingsStore. Values are kept
	 * as strings, so true becomes "true" and 42 becomes "42".
	 */
	public void putSetting(String name, Object value) {
		if (!isStorageEnabled())
			return;
		if (getSettingsTable().containsKey(name)) {
			if (value != null) {
				// For an existing name, a value of any other type leaves the stored string
				// unchanged.
				if (value instanceof String)
					getSettingsTable().get(name).value = (String) value;
				else if (value instanceof Boolean)
					getSettingsTable().get(name).value = Boolean.toString((Boolean) value);
				else if (value instanceof Integer)
					getSettingsTable().get(name).value = Integer.toString((Integer) value);
			} else {
				try {
					// null clears the value but keeps the entry under its name.
					getSettingsTable().get(name).value = null;
				} catch (Exception e) {
				}
			}
		} else {
			// A null value for a new name adds nothing; an unsupported type adds an entry whose
			// value stays null.
			if (value != null) {
				try {
					final SettingsStore.Setting set = new SettingsStore.Setting();
					set.name = name;
					if (value instanceof String)
						set.value = (String) value;
					else if (value instanceof Boolean)
						set.value = Boolean.toString((Boolean) value);
					else if (value instanceof Integer)
						set.value = Integer.toString((Integer) value);
					getSettingsTable().put(name, set);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Hook called from SoundLoadTask on a worker thread with every row read from the store, keyed
	 * by name.
	 */
	protected void loadSettings(Hashtable<String, SettingsStore.Setting> settings) {
	}

	public boolean isImageLoaderEnabled() {
		return false;
	}

	public boolean getBooleanSetting(String key) {
		if (isStorageEnabled()) {
			try {
				// A missing key makes get() return null and the field access throw, which the
				// catch turns into false; any string other than true, ignoring case, also gives
				// false.
				return Boolean.parseBoolean(getSettingsTable().get(key).value);
			} catch (Exception e) {
			}
		}
		return false;
	}

	public void playSoundEffect(int key) {
		if (isSoundPlayerEnabled()) {
			getSoundManager().playSound(this, key);
		}
	}

	protected boolean isMemoryCacheEnabled() {
		return false;
	}

	protected boolean isImageDownloaderEnabled() {
		return false;
	}

	protected ImageDownloader getImageDownloader() {
		return null;
	}

	protected boolean isLanguageEnabled() {
		return false;
	}

	public void applyLanguage() {
		if (isLanguageEnabled())
			getLanguageManager().reapplyLanguage(this);
	}

	public boolean isSoundPlayerEnabled() {
		return false;
	}

	public int[] getSoundResources() {
		return new int[] {};
	}

	protected boolean isStorageEnabled() {
		return false;
	}

	protected SettingsStore getSettingsStore() {
		return null;
	}

	protected Hashtable<String, SettingsStore.Setting> getSettingsTable() {
		return null;
	}

	/**
	 * Override app-specific initialization here
	 * 
	 * @see android.app.Application#onCreate()
	 * @see BaseApplication#initImageLoader()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Language state is loaded first so that later applyLanguage() calls find it initialized.
		loadLanguageState();
		loadSounds();
		initImageLoader();
		startSoundLoad();
	}
}
