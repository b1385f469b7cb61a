/*
 * Shows a dialog with a message above a fixed number of text fields and confirm and cancel
 * buttons. Per-field defaults, hints and input types are kept in parallel arrays sized at
 * construction and indexed by field number, and are applied only when show builds the views.
 * Confirm passes the text of every field, in field order, to onConfirm; the cancel button and
 * cancelling the dialog both reach onCancel through the cancel listener.
 */
package com.opera.tv.browser.sony.dia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.tv.browser.sony.dia.R;

public abstract class PromptDialog extends AbstractDialog {

    /**
     * In density-independent units; show scales it by screen density, so density 1.5 gives 15
     * pixels of padding on each side.
     */
    private static final int PADDING = 10;

    /**
     * Static and shared by every instance, since it keeps no per-dialog state and takes the
     * context from the view it is given.
     */
    private static final TextView.OnEditorActionListener sDoneActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean consume;
            // Done toggles the soft keyboard's visibility, and returning true consumes the action
            // so the field's default Done handling is skipped.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMethodManager = (InputMethodManager) view
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(
                        InputMethodManager.SHOW_IMPLICIT, 0);
                consume = true;
            } else {
                consume = false;
            }
            return consume;
        }
    };

    private Dialog mDialog;
    private String mConfirmButtonLabel;
    private String mCancelButtonLabel;
    private String[] mDefaultValues;
    private String[] mInputHints;
    private int[] mInputTypes;

    /**
     * inputFields fixes the number of fields for the dialog's life; zero gives a message only, and
     * a negative count throws when the arrays are allocated.
     */
    public PromptDialog(Context context, int inputFields) {
        super(context);

        setConfirmButtonLabel(R.string.button_ok);
        setCancelButtonLabel(R.string.button_cancel);

        mDefaultValues = new String[inputFields];
        mInputHints = new String[inputFields];
        mInputTypes = new int[inputFields];
        // Every field starts as plain text until setInputType replaces it.
        for (int i = 0; i < mInputTypes.length; i++) {
            mInputTypes[i] = InputType.TYPE_CLASS_TEXT;
        }
    }

    public void setConfirmButtonLabel(String label) {
        mConfirmButtonLabel = label;
    }

    public void setConfirmButtonLabel(int resId) {
        Resources res = getContext().getResources();
        mConfirmButtonLabel = res.getString(resId);
    }

    public void setCancelButtonLabel(String label) {
        mCancelButtonLabel = label;
    }

    public void setCancelButtonLabel(int resId) {
        Resources res = getContext().getResources();
        mCancelButtonLabel = res.getString(resId);
    }

    /**
     * field must be in 0 to inputFields - 1, or the array write throws; the same holds for the
     * hint and type setters.
     */
    public void setDefaultValue(int field, String value) {
        mDefaultValues[field] = value;
    }

    public void setDefaultValue(int field, int resId) {
        Resources res = getContext().getResources();
        mDefaultValues[field] = res.getString(resId);
    }

    public void setInputHint(int field, String hint) {
        mInputHints[field] = hint;
    }

    public void setInputHint(int field, int resId) {
        Resources res = getContext().getResources();
        mInputHints[field] = res.getString(resId);
    }

    /**
     * type is an InputType class and flag combination, passed unchanged to EditText.setInputType.
     */
    public void setInputType(int field, int type) {
        mInputTypes[field] = type;
    }

    @Override
    public void show() {
        // Nothing is rebuilt while a dialog exists; only dismiss clears mDialog, so changes made
        // after show appear only after dismiss and another show.
        if (mDialog == null) {
            // setup message
            TextView message = new TextView(getContext());
            message.setText(getMessage());

            // setup edit texts
            final EditText[] editTexts = new EditText[mDefaultValues.length];
            for (int i = 0; i < mDefaultValues.length; i++) {
                editTexts[i] = new EditText(getContext());

                editTexts[i].setText(mDefaultValues[i]);
                editTexts[i].setHint(mInputHints[i]);
                editTexts[i].setInputType(mInputTypes[i]);
                editTexts[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
                editTexts[i].setOnEditorActionListener(sDoneActionListener);
            }

            // setup layout
            LinearLayout layout = new LinearLayout(getContext());
            float density = getContext().getResources().getDisplayMetrics().density;
            int p = (int) (PADDING * density);
            layout.setPadding(p, p, p, p);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(message);
            for (EditText editText : editTexts) {
                layout.addView(editText);
            }

            // setup listeners
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PromptDialog.this.onCancel();
                }
            };
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both buttons share this listener, so whichButton tells them apart.
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        // Values keep field order: values[i] is the text of field i, or an empty
                        // string if it was cleared.
                        String[] values = new String[editTexts.length];
                        for (int i = 0; i < editTexts.length; i++) {
                            values[i] = editTexts[i].getText().toString();
                        }
                        onConfirm(values);
                    } else {
                        // Cancelling the dialog fires the cancel listener, so the negative button
                        // ends in onCancel just like the back key.
                        dialog.cancel();
                    }
                }
            };

            mDialog = new android.app.AlertDialog.Builder(getContext()).setIcon(getIcon()).setTitle(getTitle())
                    .setView(layout).setPositiveButton(mConfirmButtonLabel, clickListener)
                    .setNegativeButton(mCancelButtonLabel, clickListener).setOnCancelListener(cancelListener).create();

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

    public abstract void onConfirm(String[] values);

    public abstract void onCancel();

}
