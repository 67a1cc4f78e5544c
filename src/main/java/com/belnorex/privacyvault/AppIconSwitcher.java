/*
 * Switches the app's launcher components on and off through the PackageManager. An
 * AppIconSwitcherBuilder gathers the activity, package name, main component and list of other
 * components, and build copies them into a switcher. applyIconChoice then makes its
 * setComponentEnabledSetting calls in a fixed order. It reads two pieces of shared state it does
 * not own: the static StoragePaths.launcherIcon number and the hide-icon flag kept by PrefsHelper.
 * Every call passes DONT_KILL_APP, so the change does not stop the running process.
 */
package com.belnorex.privacyvault;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

/**
 * Sets which launcher components are enabled: the main one on, the listed ones off, then the alias
 * picked by StoragePaths.launcherIcon on or off by the hide-icon flag.
 */
public class AppIconSwitcher {

    /**
     * Class name of the component that is enabled first; it is paired with packageName, not with
     * the activity's own package.
     */
    String mainComponent;
    /**
     * Components to disable. This must be set before applyIconChoice, because size() is read
     * outside any try.
     */
    List<String> componentNames;
    /**
     * Source of the PackageManager, of the application context given to PrefsHelper, and of the
     * package name used for the icon aliases.
     */
    private Activity activity;

    /**
     * Package half of the ComponentName for the main and listed components only; the alias names
     * are built from activity.getPackageName().
     */
    String packageName;



    /**
     * Copies the builder's fields as they are, without checks. The list is kept by reference, so
     * later changes to it show up in the next applyIconChoice.
     */
    public AppIconSwitcher(AppIconSwitcherBuilder builder) {
        this.componentNames = builder.componentNames;
        this.activity = builder.activity;
        this.mainComponent = builder.mainComponent;
        this.packageName = builder.packageName;
    }



    /**
     * Order matters here. The alias step runs last, so an alias that also appears in
     * componentNames is first disabled by the loop and then re-enabled when the hide flag is off;
     * the last step wins.
     */
    public void applyIconChoice(){

        // Not wrapped in a try: if this call throws, neither the loop nor the alias step below
        // runs.
        this.activity.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName, mainComponent),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);


        for (int i = 0; i < componentNames.size(); i++) {

            // Each disable is guarded on its own, so an unknown component name only prints a stack
            // trace and the remaining components are still disabled.
            try {

                this.activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(packageName, componentNames.get(i)),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // The alias class name is the activity's package, a dot, and the string resource for the
        // icon number. A launcherIcon outside 1 to 6 changes no alias and leaves the flag as it
        // was. The flag write in each branch stores the value just read, which is false here.
        if (!PrefsHelper.isHideAppIcon(activity.getApplicationContext())) {

            // Example: launcherIcon 3 with the flag off enables the component named by the
            // activity's package plus a dot plus the call_MainLauncher_icon3 string.
            if (StoragePaths.launcherIcon == 1) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else if (StoragePaths.launcherIcon == 2) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else if (StoragePaths.launcherIcon == 3) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else if (StoragePaths.launcherIcon == 4) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else if (StoragePaths.launcherIcon == 5) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else if (StoragePaths.launcherIcon == 6) {
                PrefsHelper.setHideAppIcon(activity.getApplicationContext(), false);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6)),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }

        } else {

            // Reached when the flag is set. The same alias is disabled instead of enabled, and the
            // flag is written back as true.
            if (PrefsHelper.isHideAppIcon(activity.getApplicationContext())) {

                if (StoragePaths.launcherIcon == 1) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 2) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 3) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 4) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 5) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 6) {
                    PrefsHelper.setHideAppIcon(activity.getApplicationContext(), true);
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, activity.getPackageName() + "." + activity.getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6)),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

            }

        }


    }

    /**
     * Fluent builder: each setter returns this so calls can chain. Any field left unset stays null
     * in the built switcher.
     */
    public static class AppIconSwitcherBuilder {

        List<String> componentNames;
        String packageName;
        private Activity activity;
        String mainComponent;

        /**
         * The activity is the only value the constructor takes; every other value comes from a
         * setter.
         */
        public AppIconSwitcherBuilder(Activity activity) {
            this.activity = activity;
        }

        public AppIconSwitcherBuilder setMainComponent(String component) {
            mainComponent = component;
            return this;
        }


        public AppIconSwitcherBuilder setComponentNames(List<String> names) {
            componentNames = names;
            return this;
        }


        /**
         * Builds a new switcher from the current field values. The builder can be reused, and each
         * build reads its fields again.
         */
        public AppIconSwitcher build() {
            return new AppIconSwitcher(this);
        }

        public AppIconSwitcherBuilder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }
    }
}
