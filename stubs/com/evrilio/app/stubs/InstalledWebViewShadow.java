package com.evrilio.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in, not part of the app: the WebView package that a device has installed. Robolectric
 * has none, and Capacitor's Bridge.isMinimumWebViewInstalled reads it from
 * WebView.getCurrentWebViewPackage(). All else is Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class InstalledWebViewShadow extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }
}
