/*
 * Mutable holder for one app's label, package name, icon and flag bits, filled field by field
 * through setters; each field stays null or 0 until set.
 */
package com.galtevex.quoc.getapkfile.core;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the list shows it.
 */
public class AppInfo {

    private String mAppName;
    private String mPackageName;
    private Drawable mIcon;
    private int mFlags;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * ShellExecuter passes this to pm path and puts it in the saved file's name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }
}
