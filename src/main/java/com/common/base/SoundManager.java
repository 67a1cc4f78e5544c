/*
 * Process-wide sound player: loadSounds() builds a SoundPool and queues every sound resource the
 * application lists. playSound() plays by key once loading has been started.
 */
package com.common.base;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

public final class SoundManager {
	private static SoundManager instance;
	private boolean loaded = false;

	SoundPool soundPool;
	SparseIntArray soundIds;

	private SoundManager() {
		// Konstruktor, um Instanzen zu verbieten
	}

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}

		return instance;
	}

	private SoundPool createLegacyPool() {
		return new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
	}

	private SoundPool createModernPool() {
		final AudioAttributes attributes = new AudioAttributes.Builder()
				.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
				.build();
		return new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
	}

	/**
	 * SoundPool.Builder and AudioAttributes exist only from Lollipop, so older devices use the
	 * legacy constructor; both pools allow four simultaneous streams.
	 */
	private SoundPool createPool() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return createLegacyPool();
		else
			return createModernPool();
	}

	void loadSounds(final BaseApplication app) {
		// Releasing the old pool first frees its streams when sounds are reloaded.
		if (soundPool != null)
			soundPool.release();
		soundPool = createPool();
		soundIds = new SparseIntArray();

		final int[] resources = app.getSoundResources();
		if (resources != null) {
			for (int i = 0; i < resources.length; ++i)
				soundIds.put(i + 1, soundPool.load(app, resources[i], 1));
		}
		loaded = true;
	}

	public void playSound(final BaseApplication app, int key) {
		// Calls made before loadSounds() are ignored.
		if (!loaded)
			return;
		final android.media.AudioManager audioManager = (android.media.AudioManager) app
				.getSystemService(Context.AUDIO_SERVICE);
		final float maxVolume = audioManager
				.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		// Priority 1, no looping and normal speed for every sound.
		final int priority = 1;
		final int noLoop = 0;
		final float normalPlaybackRate = 1f;
		soundPool.play(key, maxVolume, maxVolume, priority, noLoop, normalPlaybackRate);
	}
}
