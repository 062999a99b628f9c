package com.meltario.freeway.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.d.a.a.FileLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows and tracks the dialogs of an activity: two button dialogs, one button dialogs and progress dialogs.
 */
@SuppressLint("NewApi")
public class DialogManager {

    /**
     * Callback that is invoked when the user interacts with a dialog.
     */
    public interface ClickCallback {
        /**
         * Called on a view interaction of a dialog.
         *
         * @param v The view that was clicked, may be null.
         */
        public void onClick(View v);
    }

    protected Map<Integer, WeakReference<Dialog>> dialogs = new HashMap<Integer, WeakReference<Dialog>>();
    protected final WeakReference<Activity> activityRef;

    /**
     * Creates the manager for the given activity.  The activity is held by a weak reference to avoid leaking it.
     *
     * @param activity The activity the dialogs are shown on.
     */
    public DialogManager(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the dialog that has been mapped to a specific identifier.
     *
     * @param dialogId Allows locating a specific dialog that has been assigned to a specific identifier.
     * @return Returns the dialog or null if one can't be found.
     */
    private Dialog getDialog(int dialogId) {

        Dialog dialog = null;
        WeakReference<Dialog> weakReferenceDialog = dialogs.get(dialogId);

        if (weakReferenceDialog != null) {
            dialog = weakReferenceDialog.get();
        }

        return dialog;
    }

    /**
     * Dismisses the dialog and removes the dialog from the dialogs map.  A check will occur to ensure that the activity
     * is not finished before we attempt to dismiss the dialog.
     *
     * @param dialogId Allows locating a specific dialog that has been assigned to a specific identifier.
     */
    public void dismissDialog(int dialogId) {

        Dialog dialog = getDialog(dialogId);

        Activity activity = activityRef.get();

        if (activity != null && !activity.isFinishing() && dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialogs.remove(dialogId);
        }
    }

    /**
     * Checks if the dialog with the corresponding dialog identifier is showing.
     *
     * @param dialogId Allows locating a specific dialog that has been assigned to a specific identifier.
     * @return Returns true if the dialog is not null and showing, false otherwise.
     */
    public boolean isDialogShowing(int dialogId) {
        Dialog dialog = getDialog(dialogId);

        return dialog != null && dialog.isShowing();
    }

    /**
     * Displays the specified dialog instance if it is not null by first removing the current dialog and then adding a
     * new with the associated dialog ID.
     *
     * @param dialog   Represents the dialog that is to be displayed to the user.
     * @param dialogId Allows locating a specific dialog that has been assigned to a specific identifier.
     * @return Returns null if the dialog is null or could not be shown, otherwise the specified dialog.
     */
    protected Dialog showDialog(Dialog dialog, int dialogId) {
        // close any existing dialog with the same dialog Id
        dismissDialog(dialogId);

        if (dialog != null) {
            try {
                Activity activity = activityRef.get();

                if (activity != null && activity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (activity != null && !activity.isFinishing()) {
                    dialog.show();
                }

            } catch (Exception e) {
                FileLogger.logException(e);
                dialog = null;
            }

            if (dialog != null) {
                dialogs.put(dialogId, new WeakReference<Dialog>(dialog));
            }
        }

        return dialog;
    }

    /**
     * Displays a two button dialog with title and message text along with yes and no buttons that users can interact
     * with and customize based on what they are trying to do.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the message text that is to be displayed within the dialog's detail section.
     * @param okText         Indicates the text that is displayed on the "Yes" button.
     * @param btnOkListener  Implements an interface that will produce a callback when the user presses the button.
     * @param noText         Indicates the text that is displayed on the "No" button.
     * @param btnNoListener  Implements an interface that will produce a callback when the user presses the button.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @return Returns the dialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showTwoButtonDialog(String h1Text, String text, String okText, final ClickCallback btnOkListener, String noText, final ClickCallback btnNoListener, int dialogLabelRef) {
        Activity activity = activityRef.get();
        Dialog dialog = null;
        if (activity != null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_with_two_button);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(colorDrawable);
            final TextView h1 = (TextView) dialog.findViewById(R.id.title);
            final TextView tv = (TextView) dialog.findViewById(R.id.message);
            final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
            final Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

            final LinearLayout btnNoContainer = (LinearLayout) dialog.findViewById(R.id.ll_btn_no);
            final LinearLayout btnOkContainer = (LinearLayout) dialog.findViewById(R.id.ll_btn_ok);

            h1.setText(h1Text);
            tv.setText(text);

            h1.setTypeface(Fonts.fontLight);
            tv.setTypeface(Fonts.fontLight);
            btnOk.setTypeface(Fonts.fontMedium);
            btnNo.setTypeface(Fonts.fontMedium);

            if (noText == null) {
                btnNoContainer.setVisibility(View.GONE);
            }
            if (okText == null) {
                btnOkContainer.setVisibility(View.GONE);
            }

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            if (okText != null && btnOkListener != null) {
                btnOk.setText(okText);
                btnOk.setOnClickListener(new CallbackClickListener(this, btnOkListener));
            }

            if (noText != null && btnNoListener != null) {
                btnNo.setText(noText);
                btnNo.setOnClickListener(new NullViewClickListener(this, btnNoListener));
            }
            dialog = showDialog(dialog, dialogLabelRef);
        }
        return dialog;
    }

    /**
     * Displays a one button dialog with title and message text.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the message text that is to be displayed within the dialog's detail section.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     */
    public Dialog showOkDialog(String h1Text, String text, int dialogLabelRef) {
        return showOkDialog(h1Text, text, dialogLabelRef, null);
    }

    /**
     * Displays a one button dialog with title and message text.  The dialog is dismissed when the button is pressed.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the message text that is to be displayed within the dialog's detail section.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @param btnOkListener  Implements an interface that will produce a callback when the user presses the button.
     * @param btnOkText      Indicate the text to display in the OK/Dismiss button
     * @return Returns the dialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showOkDialog(String h1Text, String text, int dialogLabelRef, final ClickCallback btnOkListener, String btnOkText) {
        Activity activity = activityRef.get();
        Dialog dialog = null;
        if (activity != null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialogwithok);

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(colorDrawable);

            final TextView h1 = (TextView) dialog.findViewById(R.id.title);
            final TextView tv = (TextView) dialog.findViewById(R.id.message);
            final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

            if (btnOkText != null) {
                btnOk.setText(btnOkText);
            }

            h1.setText(h1Text);
            tv.setText(text);

            h1.setTypeface(Fonts.fontLight);
            tv.setTypeface(Fonts.fontLight);
            btnOk.setTypeface(Fonts.fontMedium);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            btnOk.setOnClickListener(new DismissingClickListener(this, btnOkListener, dialogLabelRef));

            dialog = showDialog(dialog, dialogLabelRef);
        }
        return dialog;
    }

    /**
     * Displays a one button dialog with title and Spanned message text.  The dialog is dismissed when the button is
     * pressed.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the message text that is to be displayed within the dialog's detail section.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @param btnOkListener  Implements an interface that will produce a callback when the user presses the button.
     * @param buttonText     Indicate the text to display in the OK/Dismiss button
     * @return Returns the dialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showSpannedOkDialog(String h1Text, Spanned text, int dialogLabelRef, final ClickCallback btnOkListener, String buttonText) {
        Activity activity = activityRef.get();
        Dialog dialog = null;
        if (activity != null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialogwithok);

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(colorDrawable);

            final TextView h1 = (TextView) dialog.findViewById(R.id.title);
            final TextView tv = (TextView) dialog.findViewById(R.id.message);
            final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

            if (buttonText != null) {
                btnOk.setText(buttonText);
            }

            h1.setText(h1Text);
            tv.setText(text);

            h1.setTypeface(Fonts.fontLight);
            tv.setTypeface(Fonts.fontLight);
            btnOk.setTypeface(Fonts.fontMedium);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            btnOk.setOnClickListener(new SpannedDismissingClickListener(this, btnOkListener, dialogLabelRef));

            dialog = showDialog(dialog, dialogLabelRef);
        }
        return dialog;
    }

    /**
     * Displays a one button dialog with title and message text.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the message text that is to be displayed within the dialog's detail section.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @param btnOkListener  Implements an interface that will produce a callback when the user presses the button.
     * @return Returns the dialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showOkDialog(String h1Text, String text, int dialogLabelRef, final ClickCallback btnOkListener) {
        return showOkDialog(h1Text, text, dialogLabelRef, btnOkListener, null);
    }

    /**
     * Displays a progress dialog with title and message text and a spinner.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the detailed progress text that is to be appended below the progress bar.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @return Returns the dialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showProgressDialog(String h1Text, String text, int dialogLabelRef) {
        return showProgressDialog(h1Text, text, dialogLabelRef, null);
    }

    /**
     * Displays a progress dialog with title and message text, using a custom layout with a rotating spinner.
     *
     * @param h1Text         Indicates the title text that is to be displayed within the dialog's header.
     * @param text           Indicates the detailed progress text that is to be appended below the progress bar.
     * @param dialogLabelRef Allows locating a specific dialog that has been assigned to a specific identifier.
     * @param callback       Called once with the message view after the dialog has been set up.
     * @return Returns the ProgressDialog instance that has been shown, or null if there is no activity or it could not be shown.
     */
    public Dialog showProgressDialog(String h1Text, String text, int dialogLabelRef, ClickCallback callback) {
        Activity activity = activityRef.get();
        ProgressDialog pd = null;

        if (activity != null) {
            pd = new ProgressDialog(new ContextThemeWrapper(activity, R.style.AppThemeNoActionBar));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            pd = (ProgressDialog) showDialog(pd, dialogLabelRef);
            if (pd == null) {
                return null;
            }

            // replace the default content with the custom progress layout
            pd.setContentView(R.layout.custom_progress_dialog);

            final TextView textViewTitle = (TextView) pd.findViewById(R.id.progresstitle);
            final ProgressBar progressbarcircular = (ProgressBar) pd.findViewById(R.id.progressbarcircular);
            RotateAnimation loadAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            loadAnimation.setInterpolator(new LinearInterpolator());

            loadAnimation.setRepeatCount(Animation.INFINITE);
            loadAnimation.setDuration(1500);
            progressbarcircular.setAnimation(loadAnimation);
            textViewTitle.setText(h1Text);

            final TextView textViewMessage = (TextView) pd.findViewById(R.id.progressmessage);
            textViewMessage.setText(text);

            if (callback != null) {
                callback.onClick(textViewMessage);
            }

            textViewTitle.setTypeface(Fonts.fontLight);
            textViewMessage.setTypeface(Fonts.fontLight);
        }

        return pd;
    }

}
