/*
 * Holds the icon, title and message that subclasses read when they build and show their platform
 * dialog; when built from an Activity, icon and title default to that Activity's.
 */
package com.opera.tv.browser.sony.dia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public abstract class AbstractDialog {

    /**
     * Held weakly, so getContext can return null once the context is collected; every resource-id
     * setter reads through it and needs it alive.
     */
    private final WeakReference<Context> mContext;

    private Drawable mIcon;
    private String mTitle;
    private String mMessage;

    public AbstractDialog(Context context) {
        mContext = new WeakReference<Context>(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                PackageManager pm = activity.getPackageManager();
                // A missing component only leaves the icon unset; the title is still read.
                mIcon = pm.getActivityIcon(activity.getComponentName());
            } catch (PackageManager.NameNotFoundException ignored) {
                // Ignore
            }

            mTitle = ((Activity) context).getTitle().toString();
        }
    }

    public Context getContext() {
        return mContext.get();
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * The drawable is loaded now; the dialog later uses whatever mIcon holds when it is built.
     */
    public void setIcon(int resId) {
        Resources res = getContext().getResources();
        mIcon = res.getDrawable(resId);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitle(int resId) {
        Resources res = getContext().getResources();
        mTitle = res.getString(resId);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setMessage(int resId) {
        Resources res = getContext().getResources();
        mMessage = res.getString(resId);
    }

    public String getMessage() {
        return mMessage;
    }

    public abstract void show();

    public abstract void dismiss();

}
