/*
 * Shows a titled web page whose title and URL come from the intent, using an in-activity WebView.
 * createIntent packs both extras, and onCreate binds the layout, wires the back button and calls
 * initWebView, which finishes with a toast when the URL is empty. Link taps load inside the same
 * WebView, Back walks its history before leaving, and onDestroy stops and destroys the WebView.
 */
package io.openim.android.demo.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityAgreementWebBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;

public class AgreementWebActivity
        extends BaseActivity<BaseViewModel, ActivityAgreementWebBinding> {
  private static final String EXTRA_TITLE = "extra_title";
  private static final String EXTRA_URL = "extra_url";

  /**
   * The title and URL must be given here, because onCreate reads only these two extras.
   */
  public static Intent createIntent(Context context, String title, String url) {
    return new Intent(context, AgreementWebActivity.class)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_URL, url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindViewDataBinding(ActivityAgreementWebBinding.inflate(getLayoutInflater()));
    sink();
    view.back.setOnClickListener(v -> onBackPressed());
    view.title.setText(getIntent().getStringExtra(EXTRA_TITLE));
    initWebView();
  }

  private void initWebView() {
    String url = getIntent().getStringExtra(EXTRA_URL);
    if (TextUtils.isEmpty(url)) {
      toast(getString(R.string.login_agreement_required));
      finish();
      return;
    }

    WebSettings settings = view.webView.getSettings();
    String userAgent = settings.getUserAgentString();
    // Adds the marker once; the contains check stops it being appended twice, and an empty agent
    // string becomes just the marker.
    if (TextUtils.isEmpty(userAgent)) {
      settings.setUserAgentString("rallevik");
    } else if (!userAgent.contains("rallevik")) {
      settings.setUserAgentString(userAgent + " rallevik");
    }
    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // The safe-browsing setting exists only from API 26, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }

    view.webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView progressView, int newProgress) {
        // The progress bar is hidden once loading reaches 100 and shown again for the next load.
        if (newProgress >= 100) {
          view.progress.setVisibility(View.GONE);
        } else {
          view.progress.setVisibility(View.VISIBLE);
          view.progress.setProgress(newProgress);
        }
      }
    });
    view.webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Keep navigation inside this WebView instead of launching a browser.
        webView.loadUrl(request.getUrl().toString());
        return true;
      }

      // Older platform versions call this String overload instead of the request one, so both keep
      // links inside the WebView.
      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView webView, String requestUrl) {
        webView.loadUrl(requestUrl);
        return true;
      }
    });
    view.webView.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    // view is checked because Back can arrive before binding has happened.
    if (view != null && view.webView.canGoBack()) {
      view.webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    if (view != null) {
      view.webView.stopLoading();
      // Clearing both clients before destroy stops callbacks from reaching this activity.
      view.webView.setWebChromeClient(null);
      view.webView.setWebViewClient(null);
      view.webView.destroy();
    }
    super.onDestroy();
  }
}
