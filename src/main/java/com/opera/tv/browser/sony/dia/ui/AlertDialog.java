/*
 * Shows a platform alert with the inherited icon, title and message and one close button whose
 * label defaults to the app's OK string; pressing the button or cancelling the dialog both call
 * onClose.
 */
package com.opera.tv.browser.sony.dia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.opera.tv.browser.sony.dia.R;

/**
 * AlertDialog as displayed by Android.
 *
 */
public abstract class AlertDialog extends AbstractDialog {

    private String mCloseButtonLabel;
    private Dialog mDialog;

    public AlertDialog(Context context) {
        super(context);

        setCloseButtonLabel(R.string.button_ok);
    }

    public void setCloseButtonLabel(String label) {
        mCloseButtonLabel = label;
    }

    public void setCloseButtonLabel(int resId) {
        Resources res = getContext().getResources();
        mCloseButtonLabel = res.getString(resId);
    }

    @Override
    public void show() {
        // A second show does nothing while a dialog exists; only dismiss clears mDialog, so a new
        // dialog built from the current fields needs dismiss first.
        if (mDialog == null) {
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onClose();
                }
            };

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    onClose();
                }
            };

            // Fields are read only here, so setters called after show do not change the visible
            // dialog.
            mDialog = new android.app.AlertDialog.Builder(getContext()).setIcon(getIcon()).setTitle(getTitle())
                    .setMessage(getMessage()).setPositiveButton(mCloseButtonLabel, clickListener)
                    .setOnCancelListener(cancelListener).create();
            mDialog.show();
        }
    }

    @Override
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Called on the UI thread by both listeners.
     */
    public abstract void onClose();

}
