/*
 * Process-wide holder of the chosen language index and of the locale the app started with.
 * loadState() must run first: it reads the saved index and records the current configuration
 * locale as the fallback. Until then, setLanguage() and reapplyLanguage() do nothing.
 */
package com.common.base;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LanguageManager {
	private static LanguageManager instance;
	public int languageIndex = 0;
	public String languageName = null;
	/**
	 * Set only by loadState(); applyLocale() changes the configuration but not this field, so it
	 * stays the fallback.
	 */
	public Locale locale;
	private boolean initialized = false;

	private LanguageManager() {
		// Konstruktor, um Instanzen zu verbieten
	}

	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}

		return instance;
	}

	private void applyLocale(final BaseApplication app, Locale locale) {
		Locale.setDefault(locale);
		languageName = locale.getDisplayName();
		Configuration config = app.getApplicationContext().getResources()
				.getConfiguration();
		config.locale = locale;
		app.getApplicationContext()
				.getResources()
				.updateConfiguration(
						config,
						app.getApplicationContext().getResources()
								.getDisplayMetrics());
	}

	void loadState(final BaseApplication app) {
		languageIndex = app.getSharedPreferences("MeobuLanguage",
				Context.MODE_PRIVATE).getInt("languageIndex", 0);
		locale = app.getApplicationContext().getResources().getConfiguration().locale;
		languageName = locale.getDisplayName();
		initialized = true;
	}

	public void setLanguage(final BaseApplication app, int index) {
		if (!initialized)
			return;
		languageIndex = index;
		app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE).edit()
				.putInt("languageIndex", languageIndex).commit();
		Locale loc = app.getLocaleForIndex(index);
		Locale curLoc = app.getApplicationContext().getResources()
				.getConfiguration().locale;
		// Example: if getLocaleForIndex() gives null and the configuration still shows the start
		// locale, nothing changes; if it gives a locale already in the configuration, nothing
		// changes either.
		if (loc == null) {
			if (curLoc.equals(locale))
				return;
			loc = locale;
		} else if (curLoc.equals(loc))
			return;
		applyLocale(app, loc);
	}

	public void reapplyLanguage(final BaseApplication app) {
		if (initialized)
			setLanguage(app, languageIndex);
	}
}
