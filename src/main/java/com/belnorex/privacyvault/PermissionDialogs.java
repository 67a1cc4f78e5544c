/*
 * Shows the app-lock dialogs and checks the usage-access permission. The two click listeners are
 * inner classes, so each static show method makes a throwaway PermissionDialogs instance just to
 * own its listener. The permission dialog's button dismisses the dialog and then calls
 * onPermissionDialogClosed on the static CListApplicationActivity.instance. The lock-type chooser
 * calls back into the CApplockSettingActivity it was shown from.
 */
package com.belnorex.privacyvault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;

import lorravio.applock.CApplockSettingActivity;
import lorravio.applock.CListApplicationActivity;
import lorravio.applock.MessageUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PermissionDialogs {

    public static void showPermissionDialog(Activity context) {

        Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = context.getLayoutInflater();

        // Inflated with no parent, so layout parameters on the layout's root view are not applied.
        View dialogView = inflater.inflate(R.layout.c_permission_applock_dialog, null);

        dialog.setContentView(dialogView);

        PermissionDialogs permissionDialogs = new PermissionDialogs();
        View button1 = dialogView.findViewById(R.id.button1);
        button1.setOnClickListener(permissionDialogs.new DismissClickListener(dialog));


        // Any exception from show is swallowed, and in that case no dialog appears.
        try {
            dialog.show();

        } catch (Exception ignored) {
        }


    }


    public static void showLockTypeDialog(final CApplockSettingActivity settingActivity) {
        // Position 0 is Passcode and position 1 is Pattern; the switch in LockTypeClickListener
        // relies on this order.
        final CharSequence[] items = {"Passcode", "Pattern"};


        AlertDialog.Builder builder;

        // On LOLLIPOP and later the Material light alert theme is used; earlier versions get the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(settingActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(settingActivity);
        }

        builder.setTitle("Select Lock Type");

        PermissionDialogs permissionDialogs = new PermissionDialogs();

        builder.setItems(items, permissionDialogs.new LockTypeClickListener(settingActivity));

        builder.show();
    }


    class LockTypeClickListener implements DialogInterface.OnClickListener {
        private final CApplockSettingActivity settingActivity;

        LockTypeClickListener(CApplockSettingActivity settingActivity) {
            this.settingActivity = settingActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // Each choice acts only when switching from the other mode. Picking Passcode while in
            // pattern mode opens password setup, and picking Pattern while not in pattern mode
            // opens pattern setup. Otherwise a message says that lock is already set.
            switch (item) {
                case 0:

                    if (settingActivity.isPatternMode()) {
                        settingActivity.openPasswordSetup();
                    } else {
                        MessageUtils.show(settingActivity, "Passcode Already set");
                    }

                    break;
                case 1:
                    if (settingActivity.isPatternMode()) {

                        MessageUtils.show(settingActivity, "Pattern lock Already set");

                    } else {
                        settingActivity.openPatternSetup();
                    }

                    break;


                default:
                    break;
            }
        }
    }

    class DismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            // CListApplicationActivity.instance must be set when the button is pressed.
            CListApplicationActivity.instance.onPermissionDialogClosed();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final int mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean negate(boolean value) {
        return !value;
    }
}
