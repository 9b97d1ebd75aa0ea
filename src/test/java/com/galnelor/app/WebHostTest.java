/*
 * Checks how MainActivity hosts its page in the WebView: which navigations are pulled back to the
 * bundled page and how load errors fall back to it. It also covers how the screen shape reaches
 * the page, geolocation prompts, network callbacks, and back and destroy handling. Each test gets
 * a fresh activity through the controller, which is kept so tests can drive pause, stop and
 * destroy. The WebViewClient and WebChromeClient are taken from the shadow and called directly,
 * and scripts are read through RecordingWebView.
 */
package com.galnelor.app;

import static com.galnelor.app.RecordingWebView.request;
import static com.galnelor.app.RecordingWebView.scriptsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebHostTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.mWebView;
    private final ShadowWebView shadowWebView = shadowOf(webView);
    private final WebViewClient client = shadowWebView.getWebViewClient();

    /**
     * A host-lookup failure used for both error calls; only the request's main-frame flag differs
     * between them.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "host lookup"; }
    };

    private boolean overridden(String url) {
        // Loading a dev URL first means the last loaded URL equals LOCAL_INDEX_URL only if the
        // client reloaded the bundle during this call.
        webView.loadUrl("http://localhost:8080/start");
        boolean handled = client.shouldOverrideUrlLoading(webView, request(url, true));
        // A navigation counts as handled exactly when the bundled page was loaded in its place;
        // the URL serves as the failure message.
        assertEquals(url, handled, MainActivity.LOCAL_INDEX_URL.equals(shadowWebView.getLastLoadedUrl()));
        return handled;
    }

    @Test
    public void navigationStaysInTheBundle() {
        // Web and intent URLs are replaced by the bundled page, while asset, localhost and mailto
        // URLs are left to the WebView.
        assertTrue(overridden("https://example.test/page"));
        assertTrue(overridden("intent://galnelor.com/open"));
        assertFalse(overridden("file:///android_asset/www/other.html"));
        assertFalse(overridden("http://localhost:8080/dev.html"));
        assertFalse(overridden("mailto:someone@example.test"));

        webView.loadUrl("http://localhost:8080/start");
        // An error for a subresource leaves the current page as it is.
        client.onReceivedError(webView, request("http://localhost:8080/app.js", false), ERROR);
        assertEquals("http://localhost:8080/start", shadowWebView.getLastLoadedUrl());
        // A main-frame error falls back to the bundled page.
        client.onReceivedError(webView, request("http://localhost:8080/start", true), ERROR);
        assertEquals(MainActivity.LOCAL_INDEX_URL, shadowWebView.getLastLoadedUrl());
    }

    private void assertScreenShape(boolean round) {
        MainActivity.NymphAndroidDeviceBridge device =
                (MainActivity.NymphAndroidDeviceBridge) shadowWebView.getJavascriptInterface("NymphAndroidDevice");
        assertEquals(round, device.isScreenRound());
        assertEquals(round ? "round" : "rect", device.getScreenShape());
        // The round marker is sent from onPageFinished, so the test calls it directly before
        // looking.
        client.onPageFinished(webView, MainActivity.LOCAL_INDEX_URL);
        // A rectangular screen must get no script that mentions is-screen-round at all.
        assertEquals(round, scriptsOf(activity).stream().anyMatch(js -> js.contains("is-screen-round")));
    }

    @Test
    @Config(qualifiers = "round")
    public void roundScreenIsReportedToThePage() {
        assertScreenShape(true);
    }

    @Test
    public void rectangularScreenGetsNoRoundClass() {
        assertScreenShape(false);
    }

    @Test
    public void geolocationPromptIsGrantedForTheAskingOrigin() {
        List<Object> granted = new ArrayList<>();
        // The callback records the origin and the allow flag; retain is not checked.
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080",
                (origin, allow, retain) -> { granted.add(origin); granted.add(allow); });
        assertEquals(List.of("http://localhost:8080", true), granted);
    }

    @Test
    public void networkChangesReachThePageUntilDestroy() {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The activity's registered callback, driven directly with a shadow network of netId 1.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        callback.onAvailable(network);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🟢 Online"));
        // The online sync must be the very first recorded script.
        assertTrue(scriptsOf(activity).get(0).contains("NymphOfflineSyncManager.syncToCloud(true)"));
        callback.onLost(network);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("📶 Offline"));
        // The offline badge update must be the second recorded script.
        assertTrue(scriptsOf(activity).get(1).contains("NymphOfflineSyncManager.updateStatusBadge()"));

        // Destroy must unregister the callback, so the manager holds none afterwards.
        controller.pause().stop().destroy();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void backGoesBackInHistoryThenFinishesAndDestroyClosesTheWebView() {
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        // With history, back calls goBack once and does not finish the activity.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        // Without history the goBack count stays at 1 and the activity finishes.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        // Destroy also destroys the WebView and reports DISCONNECTED to the page.
        assertTrue(scriptsOf(activity).stream().anyMatch(js -> js.contains("'DISCONNECTED'")));
    }
}
