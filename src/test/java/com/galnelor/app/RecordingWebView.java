/*
 * Records each script passed to evaluateJavascript before handing it on to the standard shadow. It
 * also offers static helpers for tests: scriptsOf flushes the main looper and returns the recorded
 * list, and request builds a minimal GET WebResourceRequest.
 */
package com.galnelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: a WebView shadow that keeps every script the app sends to the page, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Kept per WebView, in call order; scriptsOf hands out this list itself, so callers see later
     * additions.
     */
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Calling super keeps ShadowWebView's own handling of the script.
        super.evaluateJavascript(script, callback);
    }

    /** Runs what the activity posted to the main thread, then returns the scripts sent so far. */
    static List<String> scriptsOf(MainActivity activity) {
        // Scripts that the activity posts to the main thread are only evaluated once the looper
        // runs, so idling here makes them visible.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecordingWebView) Shadow.extract(activity.mWebView)).scripts;
    }

    /**
     * Only the URL and the main-frame flag vary; everything else is fixed: GET, no headers, no
     * redirect and no gesture.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
