/*
 * Shows a fixed screen that logs its creation through FileLogger and routes its single button to a
 * WithoutDataClickListener holding this activity. Back presses are ignored.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.R;

public class NoSmartOperatorActivity extends BaseActivity {

    private final String screenName = "NoSmartOperatorActivity";
    /**
     * Created when the object is constructed, before onCreate inflates the layout, and attached to
     * the button in onCreate.
     */
    private View.OnClickListener retryClickListener = new WithoutDataClickListener(this);
    private int emojiCodePoint = 0x1F61E;

    public NoSmartOperatorActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_smart_operator);
        FileLogger.logInfo(screenName, "onCreate : ");
        ImageView tv_emo = (ImageView) findViewById(R.id.emo_desc);
        Button btn_try_between_activity = (Button) findViewById(R.id.without_data_btn);
        btn_try_between_activity.setOnClickListener(retryClickListener);
    }
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
