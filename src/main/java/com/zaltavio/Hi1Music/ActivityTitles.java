/*
 * Finds the title to show for a screen from its position in the activity_000_classes array, asking
 * the package manager for that activity's declared label.
 */
package com.zaltavio.Hi1Music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's name when there is
     * no such activity.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // Each array entry is a class name relative to the package, so an entry "Main"
                // names the activity at the package name followed by ".Main".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
