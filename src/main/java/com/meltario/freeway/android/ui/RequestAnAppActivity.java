/*
 * Lets the user submit an app name and URL. sendRequest locks the button and both fields, shows a
 * sending label, and passes the text to WebApiRequests.requestContent with a RequestAnAppCallback.
 * onRequestFinished restores and empties the form, and it finishes the activity on response code
 * 200. onDestroy cancels timeoutFuture if one is set.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.ScheduledMessenger;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.util.CaseFormatter;

import java.util.concurrent.ScheduledFuture;

public class RequestAnAppActivity extends BaseActivity {

    ScheduledFuture<Void> timeoutFuture;
    /**
     * Created without a looper, so it binds to the thread that constructs the activity; its
     * messages go to RequestAnAppHandlerCallback.
     */
    Handler requestFinishedHandler = new Handler(new RequestAnAppHandlerCallback(this));
    Button sendButton;
    EditText appNameField;
    private ImageView backImage;
    private EditText appUrlField;
    private View.OnClickListener clickListener = new RequestAnAppClickListener(this);
    ScheduledMessenger appRequestService = Injector.get(ScheduledMessenger.class);
    /**
     * Fetched from the Injector when the activity is constructed; onCreate builds forcedRequest
     * from it.
     */
    protected PreferenceStore settings = Injector.get(PreferenceStore.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_an_app);

        forcedRequest = new WebApiRequests.RequestOptions(settings, true, false);

        sendButton = (Button) findViewById(R.id.btn_send_app_request);
        appNameField = (EditText) findViewById(R.id.app_name);
        appUrlField = (EditText) findViewById(R.id.app_url);

        sendButton.setOnClickListener(clickListener);

        backImage = (ImageView) findViewById(R.id.back_image);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setTypeface(Fonts.fontBold);
        titleTextView.setText(CaseFormatter.format(getResources().getString(R.string.request_cap), CaseFormatter.CaseMode.INITAL_CAPS_CASE));

        backImage.setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv2)).setTypeface(Fonts.fontBold);
        sendButton.setTypeface(Fonts.fontBold);
        ((TextView) findViewById(R.id.your_favorite_text)).setTypeface(Fonts.fontBold);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    final void sendRequest()  {
        final RequestAnAppActivity callingActivity = this;
        // The button is made unclickable and both fields are disabled, so the text cannot change
        // or be sent again during the request. onRequestFinished undoes this.
        sendButton.setClickable(false);
        appNameField.setEnabled(false);
        appUrlField.setEnabled(false);

        sendButton.setText(getResources().getString(R.string.sending_request));

        try {
            WebApiRequests.requestContent(new RequestAnAppCallback( this, handler, dialogManager, callingActivity, false),
                    appNameField.getEditableText().toString(), appUrlField.getEditableText().toString(), defaultRequest, true);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the idle form in every case, removing any compound drawables from the button and
     * clearing both fields. Only code 200 closes the screen; for example, a 500 leaves the empty
     * form open for another try.
     */
    final void onRequestFinished(int responseCode) {
        sendButton.setText(getResources().getString(R.string.send_request));
        sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        sendButton.setClickable(true);
        appNameField.setEnabled(true);
        appUrlField.setEnabled(true);
        appNameField.setText("");
        appUrlField.setText("");
        if (responseCode == 200) {
            finish();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // timeoutFuture stays null until something assigns it. cancel(true) interrupts the task if
        // it is running.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(true);
        }

    }

}
