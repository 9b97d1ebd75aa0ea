/*
 * Reads the bundled assets through the activity and checks them against the Java side. The page
 * named by MainActivity.LOCAL_INDEX_URL must define every callback the activity invokes and must
 * call every bridge method exposed to JavaScript. Requests to the web host must be answered from
 * the bundle.
 */
package com.galnelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private byte[] asset(String path) throws Exception {
        // try-with-resources closes the asset stream once its bytes are read.
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bundledPageDefinesEveryCallbackAndCallsEveryBleMethod() throws Exception {
        String page = new String(asset(MainActivity.LOCAL_INDEX_URL.substring("file:///android_asset/".length())),
                StandardCharsets.UTF_8);
        for (String callback : new String[] {
                "onNativeBleDeviceFound", "onNativeBleConnectionState", "onNativeBleReady", "onNativeBlePacket"}) {
            assertTrue(callback, page.contains("window." + callback + " = function"));
        }
        // Reflection lists the bridge's declared methods; only those marked @JavascriptInterface
        // are callable from the page, so only they must appear in the page text as a call such as
        // ".startScan(".
        for (Method method : MainActivity.NymphNativeBleBridge.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), page.contains("." + method.getName() + "("));
            }
        }
    }

    @Test
    public void webHostAssetsAreServedFromTheBundle() throws Exception {
        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        // A non-main-frame request for a galnelor.com asset path is answered with the bundled file
        // under www/assets and an SVG MIME type.
        WebResourceResponse logo = client.shouldInterceptRequest(activity.mWebView,
                RecordingWebView.request("https://galnelor.com/assets/logo.svg", false));
        assertEquals("image/svg+xml", logo.getMimeType());
        assertArrayEquals(asset("www/assets/logo.svg"), logo.getData().readAllBytes());

        // Returning null lets the WebView load the request normally, which is what a path absent
        // from the bundle gets.
        assertNull(client.shouldInterceptRequest(activity.mWebView,
                RecordingWebView.request("https://galnelor.com/assets/missing.svg", false)));
    }
}
