/*
 * Shows a titled WebView page whose url and title come from the host activity's intent, with a
 * back image and a handleBack hook that steps back through the page history. When finishOnBack is
 * set, history is ignored and back is left to the caller. The instance is retained across
 * configuration changes.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class PolicyWebViewFragment extends Fragment {

    protected Activity hostActivity;
    protected String url;
    protected String title;
    protected WebView webView;
    protected ProgressBar progressBar;
    private ImageView backImage;
    private boolean finishOnBack;
    /**
     * Percent of the default text size passed to setTextZoom, so 220 renders text at 2.2 times
     * normal.
     */
    private final int textZoom = 220;

    private View.OnClickListener backClickListener = new BackClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webview, container, false);
        hostActivity = getActivity();

        // Depends on hostActivity being assigned just above; reading the extras earlier would
        // dereference null.
        loadArguments();

        TextView titleTv = (TextView) root.findViewById(R.id.title);
        titleTv.setTypeface(Fonts.fontBold);
        if (!TextUtils.isEmpty(title))
            titleTv.setText(title);

        backImage = (ImageView) root.findViewById(R.id.back_image);
        backImage.setOnClickListener(backClickListener);

        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // The fragment must have an arguments Bundle; parseBoolean yields true only for "true" in
        // any case, and false for null.
        finishOnBack = Boolean.parseBoolean(getArguments().getString("shouldFinishOnBack"));

        webView = (WebView) root.findViewById(R.id.browser);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new TitleWebChromeClient(this, titleTv));
        webView.setWebViewClient(new PolicyWebViewClient(this));
        webView.loadUrl(url);
        
        setRetainInstance(true);
        
        return root;
    }
    
    protected void loadArguments() {
        url = hostActivity.getIntent().getStringExtra("com.meltario.freeway.android.extra.url");
        title = hostActivity.getIntent().getStringExtra("com.meltario.freeway.android.extra.type");
    }

    public boolean handleBack() {
        return goBackInWebView();
    }
    
    final boolean goBackInWebView() {
        // A set finishOnBack forces false, so the WebView never consumes back.
        boolean canGoBack = !finishOnBack ? webView.canGoBack() : false;
        
        if (canGoBack) {
            // canGoBack guarantees an entry before the current one. If that entry is the starting
            // url on the default-brand about page, zoom is raised before returning to it.
            if (isAboutPage()) {
                WebBackForwardList history = webView.copyBackForwardList();
                String lastUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                if (url.equals(lastUrl))
                    webView.getSettings().setTextZoom(textZoom);
            }

            webView.goBack();
        }
        // True means the WebView handled back; false lets the caller do its default.
        return canGoBack;
    }

    /**
     * True only under the default brand when the title equals the about string resource.
     */
    final boolean isAboutPage() {
        return Brand.isDefaultBrand() && AppUtils.getStringResource(R.string.about).equals(title);
    }
}
