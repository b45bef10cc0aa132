/*
 * Hosts a slider captcha page from the app's bundled assets in a WebView and returns its outcome
 * to the calling activity. Script on that page calls the bridge object registered as
 * "testInterface". A success call finishes the activity with RESULT_OK and the verify parameter as
 * an extra, while a failure call only shows the error text so the user can try again. The close
 * button and back both finish with RESULT_CANCELED and no data. Each bridge method moves to the UI
 * thread and acts only while the WebView's current URL is still under the asset base.
 */
package com.pelnotec.app.security;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

public class SliderVerification extends AppCompatActivity {
    private static final String TAG = "SliderVerification";
    private static final String ASSET_BASE_URL = "file:///android_asset/";
    private WebView webview;
    private TextView errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_verification);

        webview = findViewById(R.id.webview);
        Button closeButton = findViewById(R.id.close_button);
        errorMessage = findViewById(R.id.error_message);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        WebSettings webSettings = webview.getSettings();
        // Remote inspection of the page is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); //chrome调试
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE) ;//设置 缓存模式
        // 开启 JavaScript 与 DOM storage API 功能
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(110);
        // Registered before loadUrl so the page's script finds the object when it runs.
        webview.addJavascriptInterface(new CaptchaJsInterface(),"testInterface");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts is loaded in this same WebView rather than
                // handed to another app.
                view.loadUrl(url);
                return true;
            }
        });

        webview.loadUrl(ASSET_BASE_URL + "captcha_slider.html");
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Reads the WebView's URL, so it must run on the UI thread; it returns false while no page has
     * loaded yet.
     */
    private boolean isAssetPageLoaded() {
        String url = webview.getUrl();
        return url != null && url.startsWith(ASSET_BASE_URL);
    }

    public class CaptchaJsInterface {
        @JavascriptInterface
        public void getCaptchaVerifyParam(String captchaVerifyParam) throws JSONException {
            System.out.println("captchaVerifyParam----------:"+captchaVerifyParam);
            // JavaScript bridge calls arrive on a WebView background thread, so the view change
            // and the result are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once the WebView has left the bundled page, the call is ignored and no
                    // result is set.
                    if (!isAssetPageLoaded()) {
                        return;
                    }
                    errorMessage.setVisibility(View.GONE);
                    Intent resultIntent = new Intent();
                    // The caller reads the token under the key "captchaVerifyParam".
                    resultIntent.putExtra("captchaVerifyParam", captchaVerifyParam);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onCaptchaFailed(String errorStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAssetPageLoaded()) {
                        return;
                    }
                    // The activity stays open here, and nothing is returned until success, close
                    // or back.
                    errorMessage.setVisibility(View.VISIBLE);
                }
            });
        }

    }

}
