/*
 * Builds the lock-screen preferences from R.xml.lockscreen_settings, wires the change-passcode
 * entry to open CChangeClockActivity, and decides how the fingerprint switch appears.
 * FingerprintAuth.initialize is called with the hosting activity before the hardware and enrolment
 * checks that follow it.
 */
package com.belnorex.privacyvault.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.e.a.a.a.FingerprintAuth;
import com.belnorex.privacyvault.CChangeClockActivity;
import com.belnorex.privacyvault.R;

/**
 * Preference screen for the lock screen. The fingerprint option is shown only when
 * FingerprintAuth.isHardwarePresent() holds.
 */
@SuppressLint("NewApi")
public class LockscreenSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.lockscreen_settings);


        // The keys used with findPreference here must match R.xml.lockscreen_settings; a missing
        // key gives null, and the next call on it would throw.
        Preference changePasscode = findPreference("changepasscode");
        changePasscode.setOnPreferenceClickListener(new ChangePasscodeClickListener());

        FingerprintAuth.initialize(getActivity());

        // The fingerprint switch has to be a child of this lockscreen category, since it is
        // removed from it and re-added to it.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("lockscreen");

        SwitchPreference preferenceFingerprint = (SwitchPreference) findPreference("usefingerprint");

        // Always removed first so it is absent unless isHardwarePresent() re-adds it. When
        // hasFingerprintRegistered() is false it stays visible but disabled, with a summary
        // explaining why.
        preferenceCategory.removePreference(preferenceFingerprint);

        if (FingerprintAuth.isHardwarePresent()) {
            preferenceCategory.addPreference(preferenceFingerprint);
            if (FingerprintAuth.hasFingerprintRegistered()) {
                preferenceFingerprint.setEnabled(true);
            } else {
                preferenceFingerprint.setEnabled(false);
                preferenceFingerprint.setSummary(R.string.pref_use_fingerprint_desc1);
            }
        } else {
            // The switch was already removed above, so this call leaves the category unchanged.
            preferenceCategory.removePreference(preferenceFingerprint);
        }

    }

    class ChangePasscodeClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Passes isForgot as false; returning true marks the click as handled.
            Intent intent = new Intent(getActivity(), CChangeClockActivity.class);
            intent.putExtra("isForgot", false);
            startActivity(intent);
            return true;
        }
    }
}
