/*
 * Shows a long, vertically centered toast built from a custom layout, holding a message and an
 * optional title bar with a logo. Each call inflates a fresh layout and creates a new Toast, so
 * nothing is shared between calls except the stored context.
 */
package com.meltario.freeway.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltario.freeway.android.R;

public class SponsoredDataToast {

    Context context;

    public SponsoredDataToast(Context context) {
        this.context = context;
    }

    public void showToast(String message, boolean showFreewayLogo) {

        LayoutInflater inflater= (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root's layout parameters from the XML are not applied;
        // the toast hosts the view itself.
        View layout = inflater.inflate(R.layout.sponsored_data_toast,
                null, false);

        TextView toastMessageTextView= (TextView) layout.findViewById(R.id.overpass_toast_message);

        RelativeLayout toastTitleRelativeLayout= (RelativeLayout) layout.findViewById(
                R.id.title);

        ImageView imageViewFreewayLogo= (ImageView) layout.findViewById(R.id.toast_logo);

        // With the logo, the image is set inside the title bar; without it, the whole title bar is
        // hidden, not just the image.
        if(showFreewayLogo){

            Resources resources= context.getResources();

            imageViewFreewayLogo.setImageDrawable(resources.getDrawable(R.drawable.freeway_logo_white));
        }
        else {

            toastTitleRelativeLayout.setVisibility(View.GONE);

        }

        // The message view is made visible explicitly, whatever its visibility in the layout.
        toastMessageTextView.setVisibility(View.VISIBLE);

        toastMessageTextView.setText(message);

        Toast toast = new Toast(context);

        toast.setDuration(Toast.LENGTH_LONG);

        // Zero x and y offsets keep the toast exactly at the vertical center.
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.setView(layout);

        toast.show();
    }

}
