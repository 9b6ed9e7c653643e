/*
 * Shows a titled page, either by loading a url into a WebView or by rendering an HTML string into
 * a TextView, chosen from the Intent extras. onCreate configures the WebView, exposes
 * JavaScriptInterface to the page and attaches a FileUploader. The matching callbacks forward
 * activity and permission results to that uploader. The static activity field links the static
 * interface to the current instance, and back presses walk the WebView history before leaving.
 */
package com.driver.hire_me.modules.legalModule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.utils.FileUploader;

public class WebPageActivity extends BaseCompatActivity {
    private final static String TAG = WebPageActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy; read by JavaScriptInterface, which has no instance
     * of its own.
     */
    static WebPageActivity activity;

    /**
     * Public so the interface can clear its history through the static activity reference.
     */
    public WebView webView1;
    FileUploader uploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        BTextView textView = findViewById(R.id.textView14);
        TextView tvDataText = findViewById(R.id.tvDataText);
        webView1 = findViewById(R.id.webView1);
        findViewById(R.id.recancel).setOnClickListener(v -> onBackPressed());

        // A title plus either a url or a data extra is required; otherwise the screen closes
        // without setting anything up.
        if (!getIntent().hasExtra("title") || (!getIntent().hasExtra("url") && !getIntent().hasExtra("data"))) {
            finish();
        } else {
            String data = getIntent().getStringExtra("data");
            String pageUrl = getIntent().getStringExtra("url");
            String title = getIntent().getStringExtra("title");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            textView.setText(title);
            activity = this;
            WebSettings settings = webView1.getSettings();
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            webView1.setWebChromeClient(new WebChromeClient());
            // The page reaches postMessage through the name AndroidFunction.
            webView1.addJavascriptInterface(new JavaScriptInterface(), "AndroidFunction");

            uploader = new FileUploader();
            // File-choice requests from the page go through the uploader; here one callback only
            // logs and the other does nothing.
            uploader.Chooser(webView1, WebPageActivity.this, new FileUploader.callBackListner() {
                @Override
                public void onOpenedChooser(ValueCallback<Uri[]> filePathCallback, Activity activity) {
                    Log.d("uy", "cancel file chooser popup");
                }

                @Override
                public void pendingOpenedChooserForPermission(ValueCallback<Uri[]> mUploadMessage, Activity activity) {

                }

            });

            // A url takes priority over data when both are given, and only one of the two views is
            // made visible.
            if (pageUrl != null) {
                tvDataText.setVisibility(View.GONE);
                webView1.setVisibility(View.VISIBLE);
                webView1.loadUrl(pageUrl);
            } else if (data != null) {
                webView1.setVisibility(View.GONE);
                tvDataText.setVisibility(View.VISIBLE);
                // Compact HTML mode renders the markup, and LinkMovementMethod makes its links
                // tappable.
                tvDataText.setText(HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvDataText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The uploader needs this result to complete a file pick started from the page.
        uploader.setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results on so a pending file pick can continue.
        uploader.setRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up button acts like back, so it also steps through page history first.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer instance that has already replaced the reference from being
        // unset.
        if (activity == this) activity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In data mode the hidden WebView has no history, so back closes the screen.
        if (webView1.canGoBack()) {
            webView1.goBack();
        } else
            super.onBackPressed();
    }


    public static class JavaScriptInterface {
        // A "Finish" message from the page closes this screen.
        @JavascriptInterface
        public static void postMessage(final String msg) {
            // The page calls this off the main thread, so the work is posted to the main looper
            // before it touches the WebView or finishes the screen.
            Log.d(TAG, "JavaScriptInterface: postMessage: " + msg);
            if (activity != null && msg != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the text Finish, in any letter case, has an effect; any other
                        // message is just logged.
                        if (msg.equalsIgnoreCase("Finish")) {
                            try {
                                // History is cleared before finishing, and any error from either
                                // call is logged rather than thrown.
                                activity.webView1.clearHistory();
                                activity.finish();
                            } catch (Exception e) {
                                Log.e(TAG, "onClick: " + e.getMessage(), e);
                            }
                        }
                    }
                });
            }

        }
    }

}
