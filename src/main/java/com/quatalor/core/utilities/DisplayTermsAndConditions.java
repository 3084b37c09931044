/*
 * Shows pages of one allowed site in a WebView inside a caller-supplied container, with a progress
 * bar that follows the page load. The constructor wires the views, enables JavaScript and installs
 * a client that routes each navigation. Links to the allowed host load in the view. URLs starting
 * with fillr call the listener's onClose, and everything else is blocked. URLs from an Intent are
 * rewritten from the app's deep-link scheme to http and loaded only when isSiteUrl accepts them.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quatalor.core.R;

public class DisplayTermsAndConditions {

    private Context mContext;
    private DisplayTermsAndConditionsListener listener;

    private WebView mWebView;

    public DisplayTermsAndConditions(Context context, View container, DisplayTermsAndConditionsListener listener) {

        // The container must hold views with ids webViewProgress and f_webview; if either is
        // missing, findViewById returns null and the calls that follow throw.
        final ProgressBar progressBar = (ProgressBar) container.findViewById(R.id.webViewProgress);
        progressBar.setMax(100);
        mWebView = (WebView) container.findViewById(R.id.f_webview);
        mWebView.setWebViewClient(new FillrWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        this.listener = listener;
        mContext = context;

        // Hides the bar at 100 and shows it again when a later load reports less, so each new page
        // shows progress; for example, 40 shows the bar at 40 and 100 hides it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    public DisplayTermsAndConditions(Context context, View container, DisplayTermsAndConditionsListener listener, Intent data) {

        // The base constructor must run first because it creates the WebView reference that
        // loadUrl uses.
        this(context, container, listener);

        String url = getIntentUrl(data);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    public void loadURL(Intent intent) {
        String url = getIntentUrl(intent);
        if(url != null){ mWebView.loadUrl(url); }
    }

    public void loadURL(String url) {
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Returns null for a null Intent, for missing data, or when the converted URL fails isSiteUrl.
     */
    private String getIntentUrl(Intent data) {

        String retVal = null;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Turn the app's deep-link scheme back into a web URL
                String path = uri.toString();
                if (path != null) {
                    // String.replace swaps every occurrence of the scheme text, not only a leading
                    // one.
                    String converted = path.replace("fillrwebcom.fillr.core", "http");
                    if (isSiteUrl(converted)) {
                        retVal = converted;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Scheme and host are compared ignoring case; a null scheme or host just fails the check,
     * because equalsIgnoreCase returns false for null.
     */
    private boolean isSiteUrl(String url) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "www.formfiller.example".equalsIgnoreCase(host);
    }

    /**
     * Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL, and
     * false lets it load.
     */
    private class FillrWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Starts as true (block), so a null view, a URL that matches neither branch, or a
            // caught NullPointerException all leave the page unloaded.
            boolean retValue = true;
            if (view != null) {
                try {
                    String url = request.getUrl().toString();
                    if (url.startsWith("fillr")) {
                        listener.onClose();
                    } else if (Uri.parse(url).getHost().equals("www.formfiller.example")) {
                        retValue = false;
                    }
                } catch (NullPointerException m) {
                    m.printStackTrace();
                }
            }
            return retValue;
        }

        /**
         * String-based callback used on platform versions before WebResourceRequest; it routes the
         * same way but checks url for null instead of view.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean retValue = true;
            if (url != null) {
                try {
                    if (url.startsWith("fillr")) {
                        listener.onClose();
                    } else if (Uri.parse(url).getHost().equals("www.formfiller.example")) {
                        retValue = false;
                    }
                } catch (NullPointerException m) {
                    m.printStackTrace();
                }
            }
            return retValue;
        }
    }

    /**
     * Implemented by the owner; onClose runs when the page navigates to a URL starting with fillr.
     */
    public interface DisplayTermsAndConditionsListener {

        void onClose();
    }
}
