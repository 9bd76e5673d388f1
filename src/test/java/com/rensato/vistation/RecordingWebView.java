package com.rensato.vistation;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every page that the app loads in the WebView, and every script that it runs there. Like the
 * WebView itself, it refuses a page that is loaded off the main thread.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> urls = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
        }
        urls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }
}
