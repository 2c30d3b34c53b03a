package com.garvevik.gorilla;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * The label of the activity named at that index of activity_000_classes, or the app's label
     * when the index is out of range or the activity is not declared.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
