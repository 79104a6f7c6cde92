package com.evrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OFFLINE = "file:///android_asset/offline.html?retry=";
    private static final String NO_APP = "No app can open this link";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private FrameLayout root;
    private View overlay;

    @Before
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        root = activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) child.getBackground()).getColor() == Color.parseColor("#121826")) {
                overlay = child;
            }
        }
    }

    @Test
    public void startLoadsTheBundledAppEdgeToEdgeUnderTheOverlay() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        assertOverlay(true);
        assertEquals("Evrilio", activity.getString(R.string.app_name));
        assertEquals("AppTheme.NoActionBarLaunch",
                activity.getResources().getResourceEntryName(R.style.AppTheme_NoActionBarLaunch));
    }

    @Test
    public void overlayCoversEachLoadAndHides180msAfterItEnds() {
        assertTrue(overlay.isClickable());
        chrome().onProgressChanged(webView, 100);
        idle(179);
        assertOverlay(true);
        idle(1);
        assertOverlay(false);

        chrome().onProgressChanged(webView, 30);
        idle(0);
        assertOverlay(true);
        client().onPageFinished(webView, "https://localhost/");
        idle(100);
        client().onPageStarted(webView, "https://localhost/next", null);
        idle(200);
        assertOverlay(true);
        client().onPageFinished(webView, "https://localhost/next");
        idle(180);
        assertOverlay(false);

        client().onPageStarted(webView, OFFLINE, null);
        idle(0);
        assertOverlay(false);
    }

    @Test
    public void mainFrameErrorOpensTheOfflinePageOnce() throws Exception {
        client().onReceivedError(webView, request("https://localhost/logo.png", false), error());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        client().onReceivedError(webView, request("https://example.com/a b?q=1", true), error());
        idle(0);
        String offline = OFFLINE + "https%3A%2F%2Fexample.com%2Fa%20b%3Fq%3D1";
        assertEquals(offline, shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);

        chrome().onProgressChanged(webView, 30);
        client().onReceivedError(webView, request(offline, true), error());
        idle(0);
        assertEquals(offline, shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);
        activity.getAssets().open("offline.html").close();
        activity.getAssets().open("loading.html").close();
    }

    @Test
    public void httpErrorKeepsTheServersPage() {
        client().onReceivedHttpError(webView, request("https://localhost/", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        idle(0);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertOverlay(boolean shown) {
        assertEquals(shown, overlay.getVisibility() == View.VISIBLE);
        if (shown) assertSame(overlay, root.getChildAt(root.getChildCount() - 1));
    }

    private void assertBarsShown(boolean shown) {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(shown, (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars());
    }

    private void assertPadding(int left, int top, int right, int bottom) {
        assertEquals(Insets.of(left, top, right, bottom), Insets.of(
                root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    private void assertStarted(String uri) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void dispatchInsets(Insets bars, Insets cutout) {
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), cutout)
                .build());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
