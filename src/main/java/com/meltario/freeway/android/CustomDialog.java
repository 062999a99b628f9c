/*
 * Shows one step of installing an offered app as a dialog, the step chosen by DialogType.
 * bindOffer inflates the frame layout once and adds the inner layout for the type. It then fills
 * name, icon and texts from the PurchaseRecord, sets which button areas are visible and attaches
 * DialogClickListener to the views that may be tapped. DialogClickListener turns those taps into
 * CustomDialogListener.onClick calls. onDismiss reports any dismissal; both callbacks carry this
 * dialog's type.
 */
package com.meltario.freeway.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.util.CaseFormatter;

public class CustomDialog extends Dialog implements DialogInterface.OnDismissListener {
    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, CustomDialog.class.getSimpleName());
    private Context context;
    /**
     * Fixed at construction, so every bindOffer call and every click takes the branch for the same
     * type.
     */
    DialogType dialogType;
    private LinearLayout contentView;
    /**
     * May be null; clicks and dismissals are then only logged.
     */
    CustomDialogListener listener;
    /**
     * One listener is shared by every clickable view and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new DialogClickListener(this);

    public enum DialogType {
        DOWNLOAD, PROGRESS, INTRO, NEXTSTEP, FINAL;
    }

    /**
     * isYesButton is set per type and view in DialogClickListener. For PROGRESS and NEXTSTEP the
     * only tappable view, the cancel text, reports true.
     */
    public interface CustomDialogListener {
        void onClick(boolean isYesButton, DialogType dialogType);

        void onDismissed(DialogType dialogType);
    }

    public CustomDialog(Context context, DialogType dialogType, CustomDialogListener listener) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.listener = listener;
        // Taps outside the dialog do not cancel it. The dialog listens to its own dismissal so
        // onDismiss can forward the type.
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
        // The title bar has to be removed before any content is set, which bindOffer does later
        // with setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Can be called again to refresh the dialog: the layout is built only on the first call and
     * later calls refill the same views. offer must be non-null, since every branch reads it.
     */
    public void bindOffer(PurchaseRecord offer) {

        if (contentView == null) {
            contentView = (LinearLayout) View.inflate(context, R.layout.install_app_custom_dialog, null);
            LinearLayout llInfoContainer = (LinearLayout) contentView.findViewById(R.id.info_container_ll);

            // Comparing the type's name ignoring case picks the same branch as comparing the enum
            // constants. DOWNLOAD, INTRO and FINAL share custom_simple_dialog; PROGRESS and
            // NEXTSTEP each get their own inner layout.
            if (dialogType.toString().equalsIgnoreCase(DialogType.DOWNLOAD.name())) {
                llInfoContainer.addView(View.inflate(context, R.layout.custom_simple_dialog, null));
            } else if (dialogType.toString().equalsIgnoreCase(DialogType.PROGRESS.name())) {
                llInfoContainer.addView(View.inflate(context, R.layout.download_progress_dialog, null));
            } else if (dialogType.toString().equalsIgnoreCase(DialogType.INTRO.name())) {
                llInfoContainer.addView(View.inflate(context, R.layout.custom_simple_dialog, null));
            } else if (dialogType.toString().equalsIgnoreCase(DialogType.NEXTSTEP.name())) {
                llInfoContainer.addView(View.inflate(context, R.layout.custom_unknown_source_dialog, null));
            } else if (dialogType.toString().equalsIgnoreCase(DialogType.FINAL.name())) {
                llInfoContainer.addView(View.inflate(context, R.layout.custom_simple_dialog, null));
            }
        }

        // Views used by only one type, such as the Play icon, the progress bar or the switch, are
        // looked up inside that type's branch instead.
        ImageView downloadAppIcon = (ImageView) contentView.findViewById(R.id.downlod_app_icon);
        TextView downloadAppName = (TextView) contentView.findViewById(R.id.download_app_name);
        TextView downloadAppStatus = (TextView) contentView.findViewById(R.id.download_app_status);
        LinearLayout buttonIconContainerLl = (LinearLayout) contentView.findViewById(R.id.button_icon_container);
        LinearLayout twoButtonContainerLl = (LinearLayout) contentView.findViewById(R.id.two_button_container);
        TextView messageText = (TextView) contentView.findViewById(R.id.message_text);
        LinearLayout cancelButtonLl = (LinearLayout) contentView.findViewById(R.id.cancel_button_ll);
        LinearLayout continueButtonLl = (LinearLayout) contentView.findViewById(R.id.continue_button_ll);
        TextView cancelButtonText = (TextView) contentView.findViewById(R.id.cancel_button_text);
        TextView continueButtonText = (TextView) contentView.findViewById(R.id.continue_button_text);

        // Both labels are set in upper case first; NEXTSTEP later overwrites the cancel label with
        // its own text.
        cancelButtonText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.cancel), CaseFormatter.CaseMode.UPPER_CASE));
        continueButtonText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.continue_txt), CaseFormatter.CaseMode.UPPER_CASE));

        if (dialogType.toString().equalsIgnoreCase(DialogType.DOWNLOAD.name())) {
            ImageView googlePlayDownloadIcon = (ImageView) contentView.findViewById(R.id.google_play_download_icon);
            ImageView freewayDownloadIcon = (ImageView) contentView.findViewById(R.id.freeway_download_icon);

            downloadAppName.setText(offer.getPaymentId());
            // The icon address is the purchase token with its "<type>" placeholder replaced by
            // "small"; every branch loads the icon this way.
            ImageCache.loadImage(offer.getPurchaseToken().replace("<type>", "small"), downloadAppIcon);
            downloadAppStatus.setText(R.string.how_would_you);
            messageText.setText(String.format(AppUtils.getStringResource(R.string.please_choose), offer.getPaymentId()));
            // DOWNLOAD offers two icon choices in place of the cancel and continue buttons.
            buttonIconContainerLl.setVisibility(View.VISIBLE);
            twoButtonContainerLl.setVisibility(View.GONE);

            googlePlayDownloadIcon.setOnClickListener(clickListener);
            freewayDownloadIcon.setOnClickListener(clickListener);

        } else if (dialogType.toString().equalsIgnoreCase(DialogType.PROGRESS.name())) {
            ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.offer_progress_bar);
            // A missing transaction shows 0 percent.
            int progress = (offer.getTransaction() != null) ? offer.getTransaction().percent : 0;
            progressBar.setProgress(progress);

            downloadAppName.setText(offer.getPaymentId());
            ImageCache.loadImage(offer.getPurchaseToken().replace("<type>", "small"), downloadAppIcon);
            // A null reward type fills the status with an empty string.
            downloadAppStatus.setText(String.format(AppUtils.getStringResource(R.string.status), offer.getRewardType() != null ? offer.getRewardType() : ""));

            buttonIconContainerLl.setVisibility(View.GONE);
            twoButtonContainerLl.setVisibility(View.VISIBLE);
            continueButtonLl.setVisibility(View.GONE);

            // Only the cancel text view gets the listener, so taps elsewhere on its container do
            // nothing.
            cancelButtonText.setOnClickListener(clickListener);

        } else if (dialogType.toString().equalsIgnoreCase(DialogType.INTRO.name())) {
            downloadAppName.setText(offer.getPaymentId());
            ImageCache.loadImage(offer.getPurchaseToken().replace("<type>", "small"), downloadAppIcon);
            downloadAppStatus.setText(R.string.enable_install);
            messageText.setText(R.string.install_app_via);
            buttonIconContainerLl.setVisibility(View.GONE);
            twoButtonContainerLl.setVisibility(View.VISIBLE);

            cancelButtonText.setOnClickListener(clickListener);
            continueButtonText.setOnClickListener(clickListener);

        } else if (dialogType.toString().equalsIgnoreCase(DialogType.NEXTSTEP.name())) {
            // The switch only displays its state; the user cannot toggle it here.
            Switch unknownSchedolSwitch = (Switch) contentView.findViewById(R.id.unknown_source_check);
            unknownSchedolSwitch.setClickable(false);

            downloadAppName.setText(offer.getPaymentId());
            ImageCache.loadImage(offer.getPurchaseToken().replace("<type>", "small"), downloadAppIcon);
            downloadAppStatus.setText(R.string.enable_install);
            buttonIconContainerLl.setVisibility(View.GONE);
            twoButtonContainerLl.setVisibility(View.VISIBLE);
            buttonIconContainerLl.setVisibility(View.GONE);
            // This label replaces the upper-case cancel text set above. It stays the only tappable
            // button, since the continue container is hidden.
            cancelButtonText.setText(R.string.open_your_phone);
            continueButtonLl.setVisibility(View.GONE);

            cancelButtonText.setOnClickListener(clickListener);

        } else if (dialogType.toString().equalsIgnoreCase(DialogType.FINAL.name())) {
            downloadAppName.setText(offer.getPaymentId());
            ImageCache.loadImage(offer.getPurchaseToken().replace("<type>", "small"), downloadAppIcon);
            downloadAppStatus.setText(R.string.enable_install);
            messageText.setText(R.string.you_can_use_this);
            twoButtonContainerLl.setVisibility(View.VISIBLE);
            cancelButtonLl.setVisibility(View.GONE);
            buttonIconContainerLl.setVisibility(View.GONE);

            continueButtonText.setOnClickListener(clickListener);
        }

        setContentView(contentView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener == null) {
            FileLogger.logInfo(LOG_TAG, "mCustomDialogListener is null so not able to send callback for onDismiss");
        } else {
            listener.onDismissed(dialogType);
        }
    }
}
