package com.galnelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: Robolectric is the Android host here. Launches the app as Android does, from the
 * manifest's launcher entry, and prints what its screen holds. Run by name (see README), not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).create().start().resume().get();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView screen = shadowOf(webView);
        System.out.println("Started " + launcher.getName());
        System.out.println("WebView loaded: " + screen.getLastLoadedUrl());
        for (String bridge : new String[] {"NymphNativeBle", "NymphAndroidDevice"}) {
            Object target = screen.getJavascriptInterface(bridge);
            if (target != null) {
                System.out.println("JavaScript bridge: window." + bridge + " -> " + target.getClass().getSimpleName());
            }
        }
    }
}
