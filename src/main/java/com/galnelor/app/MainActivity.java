/*
 * Runs a full-screen WebView that shows a bundled HTML page and gives that page native Bluetooth
 * LE access through two JavaScript bridge objects. Page calls go through the bridge into the
 * activity's scan, connect, write and tare methods, which share the adapter, scanner, GATT handle,
 * tracked address and pressure baseline fields. Every advertisement is classified and reported to
 * the page. For the tracked address, its manufacturer payload is decoded into a 19-value telemetry
 * array for the page's packet handler; GATT notifications reach the same handler as raw unsigned
 * bytes. Network callbacks call sync hooks in the page, and onDestroy disconnects, unregisters the
 * network callback and destroys the WebView.
 */
package com.galnelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class MainActivity extends Activity {
    private static final String TAG = "GalneLorApp";
    /**
     * Matched in onRequestPermissionsResult so that only this class's own permission request can
     * resume a pending scan.
     */
    private static final int PERMISSION_REQ_CODE = 1001;
    
    // Main app index file loaded offline
    public static final String LOCAL_INDEX_URL = "file:///android_asset/www/ble_reader.html";
    
    // Standard GalneLor BLE GATT UUIDs
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Service discovery does not compare against these full UUIDs; it matches short hex substrings
     * such as fff1, fff2 and fff5, and also accepts ffe0 and ffe1.
     */
    public static final UUID CHAR_TELEMETRY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_STREAM_MODE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_WATER_TYPE_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_USER_ID_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_POLL_RATE_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    /**
     * The client configuration descriptor: setCharacteristicNotification only routes notifications
     * locally, and writing ENABLE_NOTIFICATION_VALUE here is what makes the peripheral send them.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The only content view, and the target of every evaluateJavascript call; each posted call
     * checks it for null first.
     */
    WebView mWebView;
    /**
     * Kept together with mNetworkCallback so that onDestroy can unregister the exact callback
     * instance that was registered.
     */
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    
    // Native Android Bluetooth
    BluetoothManager mBluetoothManager;
    /**
     * Stays null when the Bluetooth service or adapter is unavailable; startScan, connect and
     * isBluetoothEnabled all check for that.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched lazily on the first startScan that gets past the permission and adapter checks, then
     * reused.
     */
    BluetoothLeScanner mBleScanner;
    /**
     * Set true just before a scan is issued and cleared only by stopScan. connect and the GATT
     * drop handler read it to avoid starting a second scan.
     */
    boolean mIsScanning = false;
    /**
     * Records a startScan call that was blocked by missing permissions, so that
     * onRequestPermissionsResult can start the scan once they are granted.
     */
    boolean mPendingScanAfterPermission = false;
    
    // Core BLE State & Parameters
    String mActiveBeaconAddress = null;
    /**
     * Reset by connect and disconnect. The first decoded advertisement from the tracked address
     * sets it and sends the full CONNECTED sync; later ones send only the short update.
     */
    boolean mBeaconNotifiedConnected = false;
    /**
     * A value of 0 means no baseline. The first advertised pressure of at least 500 becomes the
     * baseline, and tareBaseline can overwrite it at any time.
     */
    int mBaselinePressureHpa = 0;
    /**
     * Latest advertised pressure, used by tareBaseline as a fallback. It starts at 1013, so a tare
     * before any advertisement still gets a usable value.
     */
    int mLastLivePressureHpa = 1013;
    /**
     * Handler on the main looper. Scan and GATT callbacks post their WebView calls through it, and
     * it also runs the 30 s scan auto-stop.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Posted 30000 ms after a scan starts. It stops the scan only if no address is being tracked
     * by then, so a connect that arrives in the meantime keeps the scan running.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActiveBeaconAddress == null) {
                stopScan();
            }
        }
    };
    
    // Native GATT Connection
    BluetoothGatt mBluetoothGatt;
    /**
     * These three references are filled in by onServicesDiscovered and cleared on every disconnect
     * path. setStreamMode and setPollRate do nothing while their reference is null.
     */
    BluetoothGattCharacteristic mTelemetryChar;
    BluetoothGattCharacteristic mStreamModeChar;
    BluetoothGattCharacteristic mPollRateChar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the window title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The view is built in code instead of from a layout. The no-title feature above must be
        // requested before setContentView, which is why that call comes first.
        mWebView = new WebView(this);
        setContentView(mWebView);

        // Initialize Native Bluetooth Hardware
        initBluetooth();

        // Configure Advanced WebView Settings
        configureWebSettings();

        // Setup Web Clients & Fail-Safe Interceptors
        setupWebViewClients();

        // Pre-flight Hardware & Permissions Check
        requestHardwarePermissions();

        // Setup Network Triggers for Offline/Optional-Online Syncing
        setupNetworkSyncObserver();
        
        // Clear cache to ensure absolute latest core files load
        mWebView.clearCache(true);
        
        // On Apply Window Insets listener for dynamic circular device hardware shape detection
        mWebView.setOnApplyWindowInsetsListener((v, insets) -> {
            // Runs whenever insets are dispatched, which can happen before the page has loaded.
            // The script therefore falls back to adding the is-screen-round class itself when
            // setDeviceScreenShape is not defined.
            if (insets != null && insets.isRound()) {
                Log.i(TAG, "⭕ WindowInsets: Circular / Round Display Detected");
                mWebView.evaluateJavascript(
                    "if (window.setDeviceScreenShape) { window.setDeviceScreenShape('round', false); } else { document.documentElement.classList.add('is-screen-round'); document.body.classList.add('is-screen-round'); }", 
                    null
                );
            }
            return insets;
        });

        // Load the local standalone UI from assets
        mWebView.loadUrl(LOCAL_INDEX_URL);
    }

    /**
     * Any exception here is logged and swallowed, which leaves the manager and adapter fields
     * null. Every later BLE path treats a null adapter as "no Bluetooth".
     */
    private void initBluetooth() {
        try {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager != null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }
        } catch (Exception e) {
            Log.w(TAG, "[BLE] Bluetooth initialization warning: " + e.getMessage());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be enabled both for the bundled UI and for the two bridge objects
        // registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);        // Allows storing data locally
        webSettings.setDatabaseEnabled(true);          // Enables database support for offline storage
        webSettings.setAllowFileAccess(false);         // Local assets stay reachable via file:///android_asset/
        webSettings.setAllowContentAccess(false);      // Pages may not read content providers
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Geolocation requests from pages are answered by NymphWebChromeClient, which grants them.
        webSettings.setGeolocationEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false); // Allow media playback without a user gesture
        
        // Default cache behavior
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Register JavaScript interfaces
        mWebView.addJavascriptInterface(new NymphAndroidDeviceBridge(this), "NymphAndroidDevice");
        // Exposed to the page as window.NymphNativeBle, alongside window.NymphAndroidDevice on the
        // line above. Only @JavascriptInterface methods are callable, and they run on the
        // WebView's bridge thread, not the main thread.
        mWebView.addJavascriptInterface(new NymphNativeBleBridge(this), "NymphNativeBle");

        // App visual background configuration
        mWebView.setBackgroundColor(0xFF07090D); // Dark background
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER); // Prevents rubber-band overscroll effects
    }

    private void setupWebViewClients() {
        // Core Web Client for Intercepting and Failing Over to Local Assets
        mWebView.setWebViewClient(new NymphWebViewClient(this));
        
        // Web Chrome Client for geolocation prompts
        mWebView.setWebChromeClient(new NymphWebChromeClient());
    }

    /**
     * Keeps navigation inside the bundled page. Remote web navigations are replaced by
     * LOCAL_INDEX_URL, asset URLs under the app's own host are served from the APK, and main-frame
     * load errors reload the bundled page.
     */
    private static class NymphWebViewClient extends WebViewClient {
        private final MainActivity mActivity;

        NymphWebViewClient(MainActivity activity) {
            this.mActivity = activity;
        }

        /**
         * Both this deprecated String overload and the WebResourceRequest overload below go
         * through interceptNavigation, so the behaviour is the same on old and new API levels.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return interceptNavigation(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return interceptNavigation(view, request.getUrl().toString());
        }

        /**
         * Returns true when the navigation has been cancelled and replaced, and false when WebView
         * should load the URL itself. For example, an https page on a public host is replaced by
         * the bundle, a 192.168.x.y page loads normally, and a mailto link loads normally unless
         * it contains the host string.
         */
        private boolean interceptNavigation(WebView view, String url) {
            // A null URL is handed back to WebView unchanged.
            if (url == null) return false;

            // Keep local assets alive
            if (url.startsWith("file:///android_asset/")) {
                return false;
            }

            // Our own web host and any other remote http(s) page are routed to the local bundle;
            // local network addresses and non-web schemes load normally
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean isWeb = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            boolean isLocalNetwork = host != null
                    && (host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}")
                        || host.equalsIgnoreCase("localhost")
                        || host.equals("127.0.0.1"));
            // The host-string test is evaluated on its own, so any URL containing that text is
            // redirected, whatever its scheme or host.
            if (url.contains("galnelor.com") || (isWeb && !isLocalNetwork)) {
                // Fail-safe redirect: keep the user inside the local offline bundle
                Log.i(TAG, "Intercepted remote navigation (" + url + ") -> Routing to local offline bundle");
                // Loading the bundle and then returning true drops the requested navigation and
                // puts the bundled page in its place.
                view.loadUrl(LOCAL_INDEX_URL);
                return true;
            }

            return false;
        }

        /**
         * Runs on a WebView background thread for every resource request, not only for
         * navigations.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            
            // We can aid assets loading by mapping incoming requests for our UI static assets directly:
            if (url.startsWith("https://galnelor.com/assets/") || url.startsWith("http://galnelor.com/assets/")) {
                // The asset path is taken from the first "assets/" in the URL. For example, a
                // request for assets/icons/fish.svg opens www/assets/icons/fish.svg, which is
                // served as image/svg+xml whatever its extension.
                String assetName = "www/" + url.substring(url.indexOf("assets/"));
                try {
                    return new WebResourceResponse(
                            "image/svg+xml",
                            "UTF-8",
                            mActivity.getAssets().open(assetName)
                    );
                } catch (Exception ignored) {
                    // Let standard handler continue if we can't find the asset
                    Log.w(TAG, "Asset fallback skipped: " + assetName);
                }
            }
            // Reached when the URL is not mapped or the asset cannot be opened. The default
            // implementation lets WebView fetch the resource normally.
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * This deprecated overload reports only main-page errors, and every such error reloads the
         * bundled page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.w(TAG, "WebView error [" + errorCode + ": " + description + "] on " + failingUrl + " -> Fail-safe to local asset");
            // Fail-Safe: redirect back to local offline file so the user isn't trapped on a Connection error page!
            view.loadUrl(LOCAL_INDEX_URL);
        }

        /**
         * Called for every failing resource. Only main-frame failures reload the bundle, so a
         * broken image or script leaves the current page as it is.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request != null && request.isForMainFrame()) {
                Log.w(TAG, "Main frame error on " + request.getUrl() + " -> Fail-safe to local asset");
                view.loadUrl(LOCAL_INDEX_URL);
            }
        }

        /**
         * Runs after every load, including each reload to LOCAL_INDEX_URL, so the round-shape
         * class is applied again to every fresh page. It uses the configuration check rather than
         * the insets.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(TAG, "GalneLor Native UI loaded successfully from: " + url);
            
            // On circular hardware displays, inject the CSS shape class so the UI adapts to the round frame.
            if (mActivity.checkIsScreenRound()) {
                Log.i(TAG, "⭕ Hardware Check: Circular / Round Display Active");
                view.evaluateJavascript(
                    "if (window.setDeviceScreenShape) { window.setDeviceScreenShape('round', false); } else { document.documentElement.classList.add('is-screen-round'); document.body.classList.add('is-screen-round'); }", 
                    null
                );
            }
        }
    }

    // WebChromeClient that grants geolocation prompts
    private static class NymphWebChromeClient extends WebChromeClient {
        /**
         * Grants access to every origin that asks. Because retain is false, the grant is not
         * remembered and the prompt callback fires again on the next request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false); // Allow geolocation access natively
        }
    }

    /**
     * Listens only for networks that have the INTERNET capability. If such a network is already up
     * when this registers, onAvailable fires right away, so the online branch also runs at
     * startup.
     */
    private void setupNetworkSyncObserver() {
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            
            mNetworkCallback = new NymphNetworkCallback(this);
            mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
        }
    }

    /**
     * ConnectivityManager delivers these callbacks on its own thread, so each one hops to the UI
     * thread before it touches Toast or the WebView.
     */
    private static class NymphNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final MainActivity mActivity;

        NymphNetworkCallback(MainActivity activity) {
            this.mActivity = activity;
        }

        @Override
        public void onAvailable(Network network) {
            mActivity.runOnUiThread(new SyncRunnable(mActivity, true));
        }

        @Override
        public void onLost(Network network) {
            // onLost reports that one network has gone away, not that every network is gone. Each
            // callback fires once per network.
            mActivity.runOnUiThread(new SyncRunnable(mActivity, false));
        }
    }

    /**
     * Carries only the online flag. Both scripts check that NymphOfflineSyncManager exists, so if
     * they run before the page has defined it they do nothing.
     */
    private static class SyncRunnable implements Runnable {
        private final MainActivity mActivity;
        private final boolean mOnline;

        SyncRunnable(MainActivity activity, boolean online) {
            this.mActivity = activity;
            this.mOnline = online;
        }

        @Override
        public void run() {
            if (mOnline) {
                Log.i(TAG, "🌐 Internet Connection Restored! Triggering Cloud Sync...");
                Toast.makeText(mActivity, "🟢 Online: Syncing catches with cloud...", Toast.LENGTH_SHORT).show();
                
                // Trigger background sync in the web context if the offline manager is defined
                if (mActivity.mWebView != null) {
                    mActivity.mWebView.evaluateJavascript(
                            "if (window.NymphOfflineSyncManager) { window.NymphOfflineSyncManager.syncToCloud(true); }", 
                            null
                    );
                }
            } else {
                Log.i(TAG, "📶 Device Entered Offline Streamside Mode");
                Toast.makeText(mActivity, "📶 Offline Wilderness Mode: Catches cached locally", Toast.LENGTH_SHORT).show();
                
                // Ask the web client to refresh its sync status badge
                if (mActivity.mWebView != null) {
                    mActivity.mWebView.evaluateJavascript(
                            "if (window.NymphOfflineSyncManager) { window.NymphOfflineSyncManager.updateStatusBadge(); }", 
                            null
                    );
                }
            }
        }
    }

    /**
     * From Android 12 (S) the scan and connect permissions are requested together with location;
     * before that only location is requested. Below M there are no runtime permissions, so nothing
     * is asked for. If any one permission is missing, the whole set is requested again.
     */
    private void requestHardwarePermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            permissions = new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allGranted = true;
            for (String perm : permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                requestPermissions(permissions, PERMISSION_REQ_CODE);
            }
        }
    }

    /**
     * Checks a narrower set than requestHardwarePermissions asks for: only scan and connect on S
     * and later, only fine location on M to R, and nothing below M.
     */
    public boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                   checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Ignores grantResults and checks again through hasBlePermissions. If the permissions are
     * still missing, the pending flag stays set until a later grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            if (hasBlePermissions() && mPendingScanAfterPermission) {
                mPendingScanAfterPermission = false;
                startScan();
            }
        }
    }

    // Native BLE Scanning
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Single results and batched results are handled the same way: one handleScanResult call
        // per result.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results != null) {
                for (ScanResult result : results) {
                    handleScanResult(result);
                }
            }
        }

        // Only logged. mIsScanning keeps its value, so the next startScan calls stopScan before it
        // starts again.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "[BLE] Native BLE Scan Failed with error code: " + errorCode);
        }
    };

    /**
     * The order of the checks matters. Missing permissions defer the scan, a missing or disabled
     * adapter shows a toast and returns, and a scan that is already running is stopped before the
     * new one starts.
     */
    public void startScan() {
        if (!hasBlePermissions()) {
            mPendingScanAfterPermission = true;
            requestHardwarePermissions();
            return;
        }

        // This return does not set the pending flag, so turning Bluetooth on later does not start
        // a scan by itself.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Please turn on Bluetooth to connect to GalneLor", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mBleScanner == null) {
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // Stopping first means the same ScanCallback is never registered twice. Android rejects a
        // second registration of one callback with an already-started failure.
        if (mIsScanning) {
            stopScan();
        }

        if (mBleScanner != null) {
            mIsScanning = true;
            
            // Clean up any previous schedule
            mMainHandler.removeCallbacks(mStopScanRunnable);
            
            try {
                // Low-latency mode with a report delay of 0 delivers each advertisement as soon as
                // it is seen, which the live telemetry decoding in handleScanResult depends on.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0L)
                        .build();

                // Scan all devices without a service UUID filter
                mBleScanner.startScan(null, settings, mScanCallback);
                Log.i(TAG, "[BLE] Native BLE Scan Started (Low Latency Mode)");

                // Schedule auto-stop SCAN after 30s ONLY if we aren't locked onto a beacon
                if (mActiveBeaconAddress == null) {
                    // Not scheduled while an address is tracked. connect sets that address before
                    // it calls startScan, so a scan started by connect never stops on a timer.
                    mMainHandler.postDelayed(mStopScanRunnable, 30000);
                }
            } catch (Exception e) {
                // If the configured scan throws, a second attempt uses the scanner's default
                // settings. mIsScanning stays true whichever way this ends.
                Log.e(TAG, "[BLE] Error starting scan: " + e.getMessage());
                try {
                    // Fallback to basic startScan if filter settings throw exception
                    mBleScanner.startScan(mScanCallback);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Always cancels the pending auto-stop, even when no scan is running. Errors from the scanner
     * are swallowed and the flag is still cleared.
     */
    public void stopScan() {
        mMainHandler.removeCallbacks(mStopScanRunnable);
        if (mBleScanner != null && mIsScanning) {
            try {
                mBleScanner.stopScan(mScanCallback);
            } catch (Exception ignored) {}
            mIsScanning = false;
            Log.i(TAG, "[BLE] Native BLE Scan Stopped");
        }
    }

    /**
     * Chooses a display name, decides whether the device counts as a match, reports it to the
     * page, and decodes its manufacturer payload when it is the tracked address.
     */
    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        String name = null;
        try {
            // On newer Android versions getName can throw without the connect permission. The name
            // then stays null and the scan record is tried instead.
            name = device.getName();
        } catch (SecurityException ignored) {}

        boolean isNymph = false;
        byte[] mfgData = null;

        // A device whose address starts with this fixed prefix counts as a match, whatever its
        // name or payload.
        if (address != null && address.toUpperCase().startsWith("C0:53:14")) {
            isNymph = true;
        }

        if (result.getScanRecord() != null) {
            if (name == null || name.trim().isEmpty()) {
                name = result.getScanRecord().getDeviceName();
            }

            // Fallback manual trawl of scan record bytes if name is still absent
            byte[] rawRecord = result.getScanRecord().getBytes();
            // Walks the advertising data structures by hand. Each structure is a length byte, a
            // type byte and then length minus 1 data bytes, and types 0x09 and 0x08 are the
            // complete and shortened local name. For example, 5, 0x09, then four ASCII bytes,
            // gives a four-character name, and the next structure starts 6 bytes later.
            if ((name == null || name.trim().isEmpty()) && rawRecord != null) {
                for (int i = 0; i < rawRecord.length;) {
                    int len = rawRecord[i] & 0xFF;
                    // A zero length marks trailing padding. The last byte of a structure sits at i
                    // + len, so a structure that would run past the end of the array stops the
                    // walk.
                    if (len == 0 || i + len >= rawRecord.length) break;
                    int type = rawRecord[i + 1] & 0xFF;
                    if ((type == 0x09 || type == 0x08) && len > 1) {
                        // Name found
                        name = new String(rawRecord, i + 2, len - 1).trim();
                        break;
                    }
                    i += len + 1;
                }
            }

            // The library call returns only the bytes that follow the company identifier. When it
            // finds nothing, a manual walk below looks for the same company identifier.
            mfgData = result.getScanRecord().getManufacturerSpecificData(0xC053);
            if (mfgData != null) {
                isNymph = true;
            } else if (rawRecord != null && rawRecord.length >= 5) {
                // Look for Manufacturer Specific Data (0xFF) containing Company ID 0xC053
                for (int i = 0; i < rawRecord.length;) {
                    int len = rawRecord[i] & 0xFF;
                    if (len == 0 || i + len >= rawRecord.length) break;
                    int type = rawRecord[i + 1] & 0xFF;
                    if (type == 0xFF && len >= 3) {
                        // The company identifier is little-endian. For example, bytes 0x53, 0xC0
                        // give 0xC053.
                        int companyId = (rawRecord[i + 2] & 0xFF) | ((rawRecord[i + 3] & 0xFF) << 8);
                        if (companyId == 0xC053) {
                            // The length covers the type byte and the 2 identifier bytes, so a
                            // length of 7 leaves 4 data bytes, copied from i + 4.
                            int fieldLen = len - 3;
                            mfgData = new byte[fieldLen];
                            System.arraycopy(rawRecord, i + 4, mfgData, 0, fieldLen);
                            isNymph = true;
                            break;
                        }
                    }
                    i += len + 1;
                }
            }
        }

        // Check for names like 'GalneLor', 'DIALOG', or 'DA14531'
        if (name != null && (name.toUpperCase().contains("NYMPH") || name.toUpperCase().contains("DIALOG") || name.toUpperCase().contains("DA14531"))) {
            isNymph = true;
        }

        // Only devices still without a name get one made up. A match ending in …:3A:7F becomes
        // GalneLor-3A7F, and a non-match becomes BLE Device (3A:7F) from the last five characters
        // of the address.
        if (name == null || name.trim().isEmpty()) {
            if (isNymph && address != null) {
                String cleanAddr = address.replace(":", "").toUpperCase();
                String suffix = cleanAddr.length() >= 4 ? cleanAddr.substring(cleanAddr.length() - 4) : "0001";
                name = "GalneLor-" + suffix;
            } else {
                String shortAddr = (address != null && address.length() >= 5) ? address.substring(address.length() - 5) : "Node";
                name = "BLE Device (" + shortAddr + ")";
            }
        }

        final String finalName = name;
        final String finalAddr = address != null ? address : "";
        final int rssi = result.getRssi();
        final boolean finalIsNymph = isNymph;

        // Every result is reported, matched or not. The name has its backslashes and single quotes
        // escaped so it can sit inside the quoted JS string, the address is inserted as it is, and
        // RSSI and the match flag are inserted as literals.
        mMainHandler.post(() -> {
            if (mWebView != null) {
                String js = String.format(
                    "if (window.onNativeBleDeviceFound) window.onNativeBleDeviceFound('%s', '%s', %d, %s);",
                    finalName.replace("\\", "\\\\").replace("'", "\\'"),
                    finalAddr,
                    rssi,
                    finalIsNymph ? "true" : "false"
                );
                mWebView.evaluateJavascript(js, null);
            }
        });

        // Parse incoming manufacturer payload if we are connected to this exact beacon!
        if (mActiveBeaconAddress != null && mActiveBeaconAddress.equalsIgnoreCase(finalAddr) && mfgData != null && mfgData.length >= 8) {
            // For example, bytes 0xF5, 0x03 give 0x03F5, which is 1013.
            int pressHpa = (mfgData[0] & 0xFF) | ((mfgData[1] & 0xFF) << 8);
            int tempCent = (mfgData[2] & 0xFF) | ((mfgData[3] & 0xFF) << 8);
            int battMv   = (mfgData[4] & 0xFF) | ((mfgData[5] & 0xFF) << 8);
            int flags    = (mfgData[6] & 0xFF) | ((mfgData[7] & 0xFF) << 8);

            // The low 15 bits of the flags word are the IR value. Bit 15 is read with inverted
            // sense, so a clear bit means the magnet is present.
            int irValue = flags & 0x7FFF;
            boolean hallMagnet = (flags & 0x8000) == 0; // bit 15 clear reports the magnet as present

            // Payloads of 8 to 13 bytes carry no axis data, so these defaults are reported
            // instead.
            short rawAx = 0, rawAy = 0, rawAz = -1000;
            if (mfgData.length >= 14) {
                // Casting to short sign-extends the value. For example, bytes 0x18, 0xFC give
                // 0xFC18, which is -1000.
                rawAx = (short) ((mfgData[8] & 0xFF) | ((mfgData[9] & 0xFF) << 8));
                rawAy = (short) ((mfgData[10] & 0xFF) | ((mfgData[11] & 0xFF) << 8));
                rawAz = (short) ((mfgData[12] & 0xFF) | ((mfgData[13] & 0xFF) << 8));
            }

            mLastLivePressureHpa = pressHpa;
            // Pressures below 500 are never taken as the automatic baseline.
            if (mBaselinePressureHpa <= 0 && pressHpa >= 500) {
                mBaselinePressureHpa = pressHpa;
            }
            
            int ref = mBaselinePressureHpa > 0 ? mBaselinePressureHpa : 1013;
            double diff = Math.max(0, pressHpa - ref);
            // Negative differences are clamped to 0. For example, with a baseline of 1000 and a
            // reading of 1010, 10 × 2.039 = 20.39, which rounds to 20; a reading of 995 gives 0.
            int altM = (int) Math.round(diff * 2.039);

            // Integer arithmetic clamped to 0–100. For example, 2800 gives 50, 2650 gives 12, 3200
            // gives 150 clamped to 100, and 2500 gives 0.
            int battPct = Math.min(100, Math.max(0, (battMv - 2600) * 100 / 400));

            int brightness = 15;
            // Below 9000 the brightness falls as IR rises: 0 gives 255, 2000 gives 205 and 8999
            // gives 31. From 9000 up it stays at 15.
            if (irValue < 9000) {
                brightness = Math.min(255, Math.max(10, 255 - irValue / 40));
            }

            // The array holds 19 values: a 0 and a time byte, then altitude, temperature, the
            // three axes, brightness, battery, pressure and IR, with multi-byte values
            // little-endian, and finally the magnet bit.
            JSONArray ja = new JSONArray();
            ja.put(0); 
            // Time in tenths of a second. Only the low byte is sent, so it wraps every 25.6 s.
            long nowDeciseconds = (System.currentTimeMillis() / 100);
            ja.put((int)(nowDeciseconds & 0xFF)); 

            ja.put(altM & 0xFF);
            // Only 16 bits are sent, so altitudes above 65535 lose their high bits.
            ja.put((altM >> 8) & 0xFF);

            ja.put(tempCent & 0xFF);
            ja.put((tempCent >> 8) & 0xFF);

            ja.put(rawAx & 0xFF);
            // Shifting a negative short right keeps the sign, and masking each part to a byte
            // restores the two's-complement bytes. For example, -1000 is sent as 24, 252.
            ja.put((rawAx >> 8) & 0xFF);
            ja.put(rawAy & 0xFF);
            ja.put((rawAy >> 8) & 0xFF);
            ja.put(rawAz & 0xFF);
            ja.put((rawAz >> 8) & 0xFF);

            ja.put(brightness & 0xFF);
            // battPct is already 0–100, so it fits in the 7 bits.
            ja.put(battPct & 0x7F);
            ja.put(pressHpa & 0xFF);
            ja.put((pressHpa >> 8) & 0xFF);
            ja.put(irValue & 0xFF);
            ja.put((irValue >> 8) & 0xFF);
            // Sends 0 when the magnet is present, which is the same as raw bit 15.
            ja.put((hallMagnet ? 0 : 1) & 0x01);

            final String packetStr = ja.toString();

            // Read and set before posting, so only the first decoded advertisement after a connect
            // carries the CONNECTED state.
            final boolean firstConnect = !mBeaconNotifiedConnected;
            mBeaconNotifiedConnected = true;

            final short finalAx = rawAx;
            final short finalAy = rawAy;
            final short finalAz = rawAz;

            mMainHandler.post(() -> {
                if (mWebView != null) {
                    if (firstConnect) {
                        // Sync initial telemetry in one shot
                        String syncJs = "window.lastBleRssi = " + rssi + "; " +
                                "window.lastPadRk = " + irValue + "; " +
                                "window.lastHallMagnet = " + (hallMagnet ? "true" : "false") + "; " +
                                "window.lastRawAx = " + finalAx + "; " +
                                "window.lastRawAy = " + finalAy + "; " +
                                "window.lastRawAz = " + finalAz + "; " +
                                "if (window.onNativeBleConnectionState && !window.isConnected) { window.onNativeBleConnectionState('CONNECTED', '" + finalName.replace("\\", "\\\\").replace("'", "\\'") + "', '" + finalAddr + "'); } " +
                                "if (window.onNativeBleReady) { window.onNativeBleReady(true); }";
                        mWebView.evaluateJavascript(syncJs, null);
                    } else {
                        // Fast Real-Time update
                        String syncJs = "window.lastBleRssi = " + rssi + "; " +
                                "window.lastPadRk = " + irValue + "; " +
                                "window.lastHallMagnet = " + (hallMagnet ? "true" : "false") + "; " +
                                "window.lastRawAx = " + finalAx + "; " +
                                "window.lastRawAy = " + finalAy + "; " +
                                "window.lastRawAz = " + finalAz + ";";
                        mWebView.evaluateJavascript(syncJs, null);
                    }
                    // Queued after the window variable updates, so the packet handler can already
                    // read the new window.last values.
                    mWebView.evaluateJavascript("if (window.onNativeBlePacket) window.onNativeBlePacket(" + packetStr + ");", null);
                }
            });
        }
    }

    /**
     * The tracked address is set before any check. Even with no adapter, advertisements from this
     * address are decoded from now on.
     */
    public void connect(String address) {
        mActiveBeaconAddress = address;
        mBeaconNotifiedConnected = false;
        
        if (mBluetoothAdapter == null) return;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) return;

        // If not scanning, start scan to enable tracking of advertisement payloads
        if (!mIsScanning) {
            // mActiveBeaconAddress is already set, so startScan does not schedule the 30 s
            // auto-stop and the scan keeps feeding the tracker.
            startScan();
        } else {
            // Already scanning! Remove 30s auto-stop to keep beacon tracking live.
            mMainHandler.removeCallbacks(mStopScanRunnable);
        }

        // Disconnect if already active
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception ignored) {}
            mBluetoothGatt = null;
            mTelemetryChar = null;
            mStreamModeChar = null;
            mPollRateChar = null;
        }

        mMainHandler.post(() -> {
            if (mWebView != null) {
                // The address fills the name argument of the CONNECTING state, and the address
                // argument is left empty.
                String js = "if (window.onNativeBleConnectionState) window.onNativeBleConnectionState('CONNECTING', '" + address + "', '');";
                mWebView.evaluateJavascript(js, null);
            }
        });
        
        try {
            // autoConnect is false, so this makes a direct connection attempt. Results arrive in
            // mGattCallback on a Bluetooth binder thread.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "[BLE] SecurityException on connectGatt: " + e.getMessage());
        }
    }

    /**
     * Clearing the tracked address first stops the scan path from decoding more payloads. close()
     * unregisters the GATT callback, so the DISCONNECTED state is posted here directly.
     */
    public void disconnect() {
        mActiveBeaconAddress = null;
        mBeaconNotifiedConnected = false;
        stopScan();
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception ignored) {}
            mBluetoothGatt = null;
        }
        mTelemetryChar = null;
        mStreamModeChar = null;
        mPollRateChar = null;

        mMainHandler.post(() -> {
            if (mWebView != null) {
                mWebView.evaluateJavascript("if (window.onNativeBleConnectionState) window.onNativeBleConnectionState('DISCONNECTED', '', '');", null);
            }
        });
    }

    public void setStreamMode(int mode) {
        if (mBluetoothGatt != null && mStreamModeChar != null) {
            // Only the low 8 bits are sent. For example, a mode of 260 is written as 4.
            byte[] payload = new byte[]{(byte) (mode & 0xFF)};
            mStreamModeChar.setValue(payload);
            try {
                mBluetoothGatt.writeCharacteristic(mStreamModeChar);
                Log.i(TAG, "[BLE] Native setStreamMode written: " + mode);
            } catch (SecurityException e) {
                Log.e(TAG, "[BLE] Failed to write stream mode: " + e.getMessage());
            }
        }
    }

    public void setPollRate(int rateMs) {
        if (mBluetoothGatt != null && mPollRateChar != null) {
            byte[] payload = new byte[2];
            payload[0] = (byte) (rateMs & 0xFF);
            // Written as 2 little-endian bytes. For example, 1000 ms becomes 0xE8, 0x03, and
            // values above 65535 lose their high bits.
            payload[1] = (byte) ((rateMs >> 8) & 0xFF);
            mPollRateChar.setValue(payload);
            try {
                mBluetoothGatt.writeCharacteristic(mPollRateChar);
                Log.i(TAG, "[BLE] Native setPollRate written: " + rateMs + "ms");
            } catch (SecurityException e) {
                Log.e(TAG, "[BLE] Failed to write poll rate: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the given value when it is at least 500, otherwise the last advertised pressure if that
     * is at least 500, otherwise 1013. The baseline is therefore never set back to 0.
     */
    public void tareBaseline(int liveHpa) {
        if (liveHpa >= 500) {
            mBaselinePressureHpa = liveHpa;
        } else if (mLastLivePressureHpa >= 500) {
            mBaselinePressureHpa = mLastLivePressureHpa;
        } else {
            mBaselinePressureHpa = 1013;
        }
        Log.i(TAG, "[BLE] Native Tare baseline set to: " + mBaselinePressureHpa + " hPa");
    }

    public boolean checkIsScreenRound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Configuration.isScreenRound exists only from API level 23, so older devices always
            // report a non-round screen.
            return getResources().getConfiguration().isScreenRound();
        }
        return false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, the CONNECTED state goes to the page first and then service discovery
            // starts. The characteristics are not usable until onServicesDiscovered runs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "[BLE] Connected to GATT server. Discovering services...");

                mMainHandler.post(() -> {
                    if (mWebView != null) {
                        String name = "GalneLor";
                        try {
                            // Keeps "GalneLor" when the name is null or cannot be read without
                            // permission.
                            if (gatt.getDevice().getName() != null) name = gatt.getDevice().getName();
                        } catch (SecurityException ignored) {}
                        final String js = "if (window.onNativeBleConnectionState) window.onNativeBleConnectionState('CONNECTED', '" + name.replace("\\", "\\\\").replace("'", "\\'") + "', '" + gatt.getDevice().getAddress() + "');";
                        mWebView.evaluateJavascript(js, null);
                    }
                });

                try {
                    gatt.discoverServices();
                } catch (SecurityException ignored) {}
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "[BLE] Disconnected from GATT server.");
                mTelemetryChar = null;
                mStreamModeChar = null;
                mPollRateChar = null;

                if (mActiveBeaconAddress == null) {
                    mMainHandler.post(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (window.onNativeBleConnectionState) window.onNativeBleConnectionState('DISCONNECTED', '', '');", null);
                        }
                    });
                } else {
                    // Unexpected drop while tracking a beacon: resume scanning
                    if (!mIsScanning) {
                        mMainHandler.post(() -> startScan());
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Nothing is mapped and no ready signal is sent when discovery fails.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "[BLE] Services discovered!");

                // First pass: services whose UUID text contains fff0 or ffe0. Within them, fff1 or
                // ffe1 is telemetry, fff2 is stream mode and fff5 is poll rate; when several
                // match, the last one seen wins.
                for (BluetoothGattService service : gatt.getServices()) {
                    String sUuid = service.getUuid().toString().toLowerCase();
                    if (sUuid.contains("fff0") || sUuid.contains("ffe0")) {
                        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                            String cUuid = c.getUuid().toString().toLowerCase();
                            if (cUuid.contains("fff1") || cUuid.contains("ffe1")) {
                                mTelemetryChar = c;
                                try {
                                    // Enables local delivery, then writes the descriptor so the
                                    // peripheral starts notifying. Notifications then arrive in
                                    // onCharacteristicChanged.
                                    gatt.setCharacteristicNotification(c, true);
                                    BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
                                    if (cccd != null) {
                                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(cccd);
                                    }
                                } catch (SecurityException ignored) {}
                            } else if (cUuid.contains("fff2")) {
                                mStreamModeChar = c;
                            } else if (cUuid.contains("fff5")) {
                                mPollRateChar = c;
                            }
                        }
                    }
                }

                // Fallback pass: the first characteristic in any service that can notify or
                // indicate becomes the telemetry source.
                if (mTelemetryChar == null) {
                    Log.i(TAG, "[BLE] Specific FFF1/FFE1 characteristic not found, searching all services for NOTIFY characteristic...");
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                            int props = c.getProperties();
                            if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                mTelemetryChar = c;
                                Log.i(TAG, "[BLE] Found fallback notify characteristic: " + c.getUuid());
                                try {
                                    gatt.setCharacteristicNotification(c, true);
                                    BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
                                    if (cccd != null) {
                                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(cccd);
                                    }
                                } catch (SecurityException ignored) {}
                                break;
                            }
                        }
                        // Leaves the outer loop as soon as the inner loop has chosen a
                        // characteristic.
                        if (mTelemetryChar != null) break;
                    }
                }

                // Posted after a successful discovery whether or not a telemetry characteristic
                // was found.
                mMainHandler.post(() -> {
                    if (mWebView != null) {
                        mWebView.evaluateJavascript("if (window.onNativeBleReady) window.onNativeBleReady(true);", null);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            // Empty or null values are dropped. Each byte is sent unsigned, so for example -1
            // becomes 255, and it goes to the same page handler as the decoded advertisement
            // arrays.
            if (data != null && data.length > 0) {
                JSONArray ja = new JSONArray();
                for (byte b : data) {
                    ja.put(b & 0xFF);
                }
                final String jsonPayload = ja.toString();
                mMainHandler.post(() -> {
                    if (mWebView != null) {
                        mWebView.evaluateJavascript("if (window.onNativeBlePacket) window.onNativeBlePacket(" + jsonPayload + ");", null);
                    }
                });
            }
        }
    };

    // --- Native JavaScript Interface Bridges ---

    public static class NymphNativeBleBridge {
        /**
         * Every method below forwards straight to the activity and runs on the WebView's
         * JavaScript bridge thread rather than the main thread.
         */
        private final MainActivity mActivity;

        public NymphNativeBleBridge(MainActivity activity) {
            this.mActivity = activity;
        }

        @JavascriptInterface
        public boolean isBleSupported() {
            // Reports LE support from the package manager, whether or not an adapter is present or
            // enabled.
            return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            return mActivity.mBluetoothAdapter != null && mActivity.mBluetoothAdapter.isEnabled();
        }

        @JavascriptInterface
        public void startScan() {
            mActivity.startScan();
        }

        @JavascriptInterface
        public void stopScan() {
            mActivity.stopScan();
        }

        @JavascriptInterface
        public void connect(String address) {
            mActivity.connect(address);
        }

        @JavascriptInterface
        public void disconnect() {
            mActivity.disconnect();
        }

        @JavascriptInterface
        public void setStreamMode(int mode) {
            mActivity.setStreamMode(mode);
        }

        @JavascriptInterface
        public void setPollRate(int rateMs) {
            mActivity.setPollRate(rateMs);
        }

        @JavascriptInterface
        public void tareBaseline(int hpa) {
            mActivity.tareBaseline(hpa);
        }

        @JavascriptInterface
        public void resetTare() {
            // Passing 0 fails the at-least-500 test in tareBaseline, so the baseline becomes the
            // last live pressure or 1013, never 0.
            mActivity.tareBaseline(0);
        }
    }

    /**
     * Bridging object to allow the HTML/JS web app to query native physical screen hardware properties,
     * specifically to detect and adapt to circular displays.
     */
    public static class NymphAndroidDeviceBridge {
        private final MainActivity mActivity;

        public NymphAndroidDeviceBridge(MainActivity activity) {
            this.mActivity = activity;
        }

        /**
         * Checks if the physical hardware display is circular.
         * Exposed to JS as window.NymphAndroidDevice.isScreenRound()
         * @return boolean
         */
        @JavascriptInterface
        public boolean isScreenRound() {
            return mActivity.checkIsScreenRound();
        }

        /**
         * Retrieves the explicit screen shape family.
         * Exposed to JS as window.NymphAndroidDevice.getScreenShape()
         * @return String "round" or "rect"
         */
        @JavascriptInterface
        public String getScreenShape() {
            // Uses the same configuration check as isScreenRound, so it returns rect below API
            // level 23.
            return mActivity.checkIsScreenRound() ? "round" : "rect";
        }
    }

    @Override
    public void onBackPressed() {
        // Support standard back navigations within the embedded web-browser (e.g history navigations)
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the GATT and stops the scan before the WebView is destroyed, and unregisters the
        // network callback so it cannot post into a finished activity.
        disconnect();
        if (mConnectivityManager != null && mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
