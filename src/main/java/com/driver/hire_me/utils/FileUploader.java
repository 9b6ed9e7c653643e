package com.driver.hire_me.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Lets a web page in a WebView pick a file to upload: the page's file input opens the system
 * picker, and the picked file goes back to the page. The screen hands its onActivityResult and
 * onRequestPermissionsResult over to setActivityResult and setRequestPermissionsResult.
 */
public class FileUploader {

    /**
     * The screen's result callbacks are matched against these codes, so they must not clash with
     * the screen's own request codes.
     */
    public static final int FILE_CHOOSER_REQUEST = 4311;
    public static final int STORAGE_PERMISSION_REQUEST = 4312;

    /** Told when the picker opens, or when it waits for the storage permission first. */
    public interface callBackListner {
        void onOpenedChooser(ValueCallback<Uri[]> filePathCallback, Activity activity);

        void pendingOpenedChooserForPermission(ValueCallback<Uri[]> mUploadMessage, Activity activity);
    }

    private Activity activity;
    private callBackListner listener;
    private ValueCallback<Uri[]> filePathCallback;
    private Intent chooserIntent;

    /** Takes over the page's file inputs of the WebView (it sets the WebView's WebChromeClient). */
    public void Chooser(WebView webView, Activity activity, callBackListner listener) {
        this.activity = activity;
        this.listener = listener;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A page that asks again before the last pick came back gets nothing for the last.
                answer(null);
                filePathCallback = callback;
                // The intent is kept so openChooser can start it later, once the permission is
                // granted.
                chooserIntent = params.createIntent();
                // Before M the permission is granted at install time, so the picker opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(FileUploader.this.activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    FileUploader.this.listener.pendingOpenedChooserForPermission(callback, FileUploader.this.activity);
                    ActivityCompat.requestPermissions(FileUploader.this.activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                } else {
                    openChooser();
                }
                // true tells the WebView this callback will be answered, and answer ensures that
                // happens exactly once.
                return true;
            }
        });
    }

    private void openChooser() {
        try {
            activity.startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST);
            // The listener is told only after the picker has started; a failed start never reaches
            // it.
            listener.onOpenedChooser(filePathCallback, activity);
        } catch (ActivityNotFoundException e) {
            // When no app can pick files, the page gets null at once so its input does not stay
            // waiting.
            answer(null);
        }
    }

    private void answer(Uri[] files) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(files);
            // A ValueCallback may be called only once, so it is cleared here and later answers are
            // dropped.
            filePathCallback = null;
        }
    }

    /** The picked file (or nothing, when the picker was cancelled) goes back to the page. */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            answer(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
    }

    /** With the storage permission the picker opens; without it the page gets nothing. */
    public void setRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another request, or one arriving after the page was already answered, is
        // ignored.
        if (requestCode != STORAGE_PERMISSION_REQUEST || filePathCallback == null) {
            return;
        }
        // An empty grantResults means the request was interrupted, and that counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openChooser();
        } else {
            answer(null);
        }
    }
}
