/*
 * Explains one runtime permission on screen. The intent extras "permission" and
 * "permissionRequestCode" give the permission name and a code. The name is resolved through
 * PermissionManager, and if it does not resolve or the code is missing, the activity finishes at
 * once. Otherwise showPermissionView adds the matching illustration and message. The OK button's
 * listener receives the same permission and code, and Back presses are ignored.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.PermissionManager;

public class PermissionActivity extends Activity {

  private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "PermissionActivity");
  private RelativeLayout container;
  private TextView messageView;

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permission);
    container = (RelativeLayout) findViewById(R.id.parent_fl);

    String permissionString = getIntent().getStringExtra("permission");
    // A missing extra yields -1, and the check below treats -1 or lower as invalid.
    int requestCode = getIntent().getIntExtra("permissionRequestCode", -1);
    PermissionManager.Permission permission = toPermissionType(permissionString);

    messageView = (TextView) findViewById(R.id.tv_permission_msg);
    ((Button)findViewById(R.id.btn_permission_ok)).setOnClickListener(new PermissionResultClickListener(this, permission, requestCode));

    FileLogger.logInfo(logTag, "oncreate permission is not null " + (permission != null) + " , requestCode "+requestCode);

    if (permission == null || requestCode <= -1) {
      finish();
    } else {
      showPermissionView(permission, requestCode);
    }
  }

  /**
   * Asks the AppseeManager singleton to restart its session, if enabled, each time the screen
   * resumes.
   */
  @Override
  protected void onResume() {
    super.onResume();
    AppseeManager.getInstance().restartSessionIfEnabled();
  }

  /**
   * permission is non-null here because onCreate checked it. Each listed permission inflates its
   * own layout into container and sets messageView, with Html.fromHtml rendering markup in the
   * strings. For READ_PHONE_STATE, request code 1006 switches to a plain second-time message. Any
   * other permission leaves permissionView null, and the activity finishes.
   */
  private void showPermissionView(PermissionManager.Permission permission, int requestCode) {
    View permissionView = null;

    switch (permission) {

      case READ_PHONE_STATE:
        permissionView = LayoutInflater.from(this).inflate(R.layout.include_phone_state_permission, null, false);
        switch (requestCode) {
          case 1006:
            messageView.setText(getResources().getString(R.string.dialog_required_for_second_time_permission));
            break;
          default:
            messageView.setText(Html.fromHtml(getResources().getString(R.string.dialog_required_phone_permission_message)));
            break;
        }
        break;

      case RECEIVE_SMS:
        permissionView = LayoutInflater.from(this).inflate(R.layout.include_sms_permission, null, false);
        messageView.setText(Html.fromHtml(getResources().getString(R.string.dialog_required_sms_permission_message)));
        break;

      case ACCESS_FINE_LOCATION:
        permissionView = LayoutInflater.from(this).inflate(R.layout.include_location_permission, null, false);
        messageView.setText(Html.fromHtml(getResources().getString(R.string.dialog_required_location_permission_message)));
        break;

      case WRITE_EXTERNAL_STORAGE:
        permissionView = LayoutInflater.from(this).inflate(R.layout.include_external_storage_permission, null, false);
        messageView.setText(Html.fromHtml(getResources().getString(R.string.dialog_required_storage_apk_download_permission_message)));
        break;

    }

    if (permissionView != null) {
      container.addView(permissionView);
    } else {
      finish();
    }
  }

  /**
   * Delegates the name lookup to the PermissionManager singleton; a null result makes onCreate
   * finish the activity.
   */
  private PermissionManager.Permission toPermissionType(String permission) {
    return PermissionManager.getInstance().fromName(permission);
  }

  @Override
  public void onBackPressed() {
    // Back navigation is disabled on this screen
  }
}
