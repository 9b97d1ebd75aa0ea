/*
 * Launches MainActivity and checks what it sets up before any user action: the bundled page loaded
 * into the WebView, both JavaScript bridges registered under the names the page uses, file and
 * content access turned off in the WebView settings, and one permission request covering Bluetooth
 * and location.
 */
package com.galnelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsBundledPageWithBridgesAndAsksForPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.mWebView);

        assertEquals("file:///android_asset/www/ble_reader.html", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("NymphNativeBle") instanceof MainActivity.NymphNativeBleBridge);
        assertTrue(webView.getJavascriptInterface("NymphAndroidDevice") instanceof MainActivity.NymphAndroidDeviceBridge);
        WebSettings settings = activity.mWebView.getSettings();
        // All four settings must be off; any one of them allowing access fails the assertion.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess()
                || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // The launch request asks for scan, connect, fine location and coarse location, in that
        // order.
        assertArrayEquals(new String[] {
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
