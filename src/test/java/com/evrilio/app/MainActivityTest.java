/*
 * Robolectric tests that start MainActivity from a launcher intent and then call the WebViewClient
 * and WebChromeClient it installed on its bridge WebView directly. They check the first load and
 * window colors, safe-area padding, a loading overlay's timing and stacking, the offline page,
 * handing links to other apps, popups, fullscreen video, back presses and teardown. Timed behavior
 * is checked by advancing the main looper's clock by exact milliseconds. Each test starts from the
 * fresh activity and fields set up by launch().
 */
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

    /**
     * Prefix of the offline asset page's URL; the failed page's URL, percent-encoded, is appended
     * to it.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html?retry=";
    /**
     * Toast text the activity shows when no installed activity can open a link.
     */
    private static final String NO_APP = "No app can open this link";

    /**
     * The fields are filled again by launch() before every test, so no state passes between tests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private FrameLayout root;
    private View overlay;

    @Before
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so the bridge has
        // already issued its first load.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        root = activity.findViewById(android.R.id.content);
        // The overlay is the content child with that solid background color; if several match, the
        // last one wins, and if none does, overlay stays null and the overlay checks fail.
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
        // At startup the overlay is both visible and the topmost child of the content root.
        assertOverlay(true);
        assertEquals("Evrilio", activity.getString(R.string.app_name));
        assertEquals("AppTheme.NoActionBarLaunch",
                activity.getResources().getResourceEntryName(R.style.AppTheme_NoActionBarLaunch));
    }

    @Test
    public void safeAreaPadsSidesAndBottomAndLeavesTheTopToThePage() {
        // Bars give top 60 and bottom 40, and the cutout gives left 30. The expected padding is
        // 30, 0, 0, 40: the sides and bottom follow the insets, and the top stays 0.
        dispatchInsets(Insets.of(0, 60, 0, 40), Insets.of(30, 0, 0, 0));
        assertPadding(30, 0, 0, 40);
        // Bars give right 48 with no cutout, so the padding is 0, 0, 48, 0 and the earlier left
        // and bottom values are not kept.
        dispatchInsets(Insets.of(0, 60, 48, 0), Insets.NONE);
        assertPadding(0, 0, 48, 0);
    }

    @Test
    public void overlayCoversEachLoadAndHides180msAfterItEnds() {
        // A clickable overlay takes touches, so the page under it can't be tapped while it shows.
        assertTrue(overlay.isClickable());
        chrome().onProgressChanged(webView, 100);
        // The hide is delayed by exactly 180 ms: still shown at 179 ms, gone at 180.
        idle(179);
        assertOverlay(true);
        idle(1);
        assertOverlay(false);

        chrome().onProgressChanged(webView, 30);
        idle(0);
        assertOverlay(true);
        client().onPageFinished(webView, "https://localhost/");
        idle(100);
        // A page start 100 ms after a finish cancels that pending hide, so 200 ms later the
        // overlay still shows.
        client().onPageStarted(webView, "https://localhost/next", null);
        idle(200);
        assertOverlay(true);
        client().onPageFinished(webView, "https://localhost/next");
        idle(180);
        assertOverlay(false);

        // Starting the offline page never brings the overlay back.
        client().onPageStarted(webView, OFFLINE, null);
        idle(0);
        assertOverlay(false);
    }

    @Test
    public void mainFrameErrorOpensTheOfflinePageOnce() throws Exception {
        // An error on a subresource, not the main frame, is ignored and nothing new is loaded.
        client().onReceivedError(webView, request("https://localhost/logo.png", false), error());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        client().onReceivedError(webView, request("https://example.com/a b?q=1", true), error());
        idle(0);
        // The whole failed URL is encoded, with the space as %20 rather than a plus sign.
        String offline = OFFLINE + "https%3A%2F%2Fexample.com%2Fa%20b%3Fq%3D1";
        assertEquals(offline, shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);

        chrome().onProgressChanged(webView, 30);
        // An error on the offline page itself doesn't reload it, even after progress has shown the
        // overlay again.
        client().onReceivedError(webView, request(offline, true), error());
        idle(0);
        assertEquals(offline, shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);
        // open throws if either asset is missing from the APK, which fails the test.
        activity.getAssets().open("offline.html").close();
        activity.getAssets().open("loading.html").close();
    }

    @Test
    public void httpErrorKeepsTheServersPage() {
        // An HTTP 500 keeps the server's own page loaded, and after the posted work runs, the
        // overlay is hidden.
        client().onReceivedHttpError(webView, request("https://localhost/", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        idle(0);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertOverlay(false);
    }

    @Test
    public void otherSchemesOpenInAnotherAppAndWebSchemesStay() {
        // Both the request overload and the older string overload send tel: and mailto: links out
        // as ACTION_VIEW and return true, so the WebView doesn't load them.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:+15550100", true)));
        assertStarted("tel:+15550100");
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:team@example.com"));
        assertStarted("mailto:team@example.com");
        // https and about: links stay in the WebView: false is returned and no activity is
        // started.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://example.com/", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("about:blank", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, starting an intent that no activity resolves throws, which the
        // activity turns into the NO_APP toast while still returning true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, request("geo:0,0", true)));
        assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentLinksStartWithoutComponentElseTheirFallbackElseAToast() {
        // An intent: link with an explicit component, a selector (SEL) and an https fallback URL.
        String link = "intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;SEL;action=android.intent.action.VIEW;end";
        assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent is rebuilt from the link: its data uses the given scheme, component and
        // selector are cleared, and the BROWSABLE category is added.
        assertEquals("zxing://scan/", started.getDataString());
        assertNull(started.getComponent());
        assertNull(started.getSelector());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(webView,
                request("intent://scan/#Intent;scheme=zxing;launchFlags=0x10000043;end", true)));
        // Whatever launch flags the link carries, the started intent's flags equal just
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(activity).getNextStartedActivity().getFlags());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the decoded fallback URL, so the intent itself can't
        // resolve and the fallback opens instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/scan"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true)));
        assertStarted("https://example.com/scan");

        // With no fallback URL and nothing to resolve the intent, only the toast is left.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupKeepsBlankAndHandsItsFirstUrlToAnotherAppThenIsDestroyed() {
        // A message whose obj is not a WebViewTransport can't receive a popup, so no window is
        // created.
        assertFalse(chrome().onCreateWindow(webView, false, true, Message.obtain()));

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // The popup's own client lets about:blank load, hands its first http(s) URL to another
        // app, then destroys the popup in a posted task.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("about:blank", true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://example.com/", true)));
        assertStarted("https://example.com/");
        idle(0);
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void fullscreenVideoTakesTheScreenOnceAndRestoresItOnExit() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dispatchInsets(Insets.of(0, 60, 0, 40), Insets.NONE);
        View video = new View(activity);
        int[] hidden = new int[2];
        // The counters record how many times each custom-view callback is called.
        chrome().onShowCustomView(video, () -> hidden[0]++);
        // The video view is added on top of the content root, the padding is cleared, the screen
        // turns to sensor landscape and the system bars are hidden.
        assertSame(video, root.getChildAt(root.getChildCount() - 1));
        assertPadding(0, 0, 0, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertBarsShown(false);

        // A second custom view while one is already showing is refused by calling its callback at
        // once.
        chrome().onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);

        // A second hide does nothing, so the first callback runs exactly once.
        chrome().onHideCustomView();
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Leaving fullscreen restores the orientation, the bars and the padding from the last
        // insets (bottom 40, top still 0).
        assertPadding(0, 0, 0, 40);
        assertBarsShown(true);
        idle(0);
        assertOverlay(false);
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenAsksBeforeExit() throws InterruptedException {
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        // Two history entries let the test tell a back navigation apart from the exit prompt.
        shadowOf(webView).pushEntryToHistory("https://localhost");
        shadowOf(webView).pushEntryToHistory("https://localhost/page");
        // The first back press only leaves fullscreen, so the URL stays on the second entry.
        back();
        assertNull(video.getParent());
        assertEquals("https://localhost/page", webView.getUrl());
        back();
        assertEquals("https://localhost", webView.getUrl());

        back();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // A real sleep past the two-second window makes the next press prompt again instead of
        // exiting.
        Thread.sleep(2100);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyLeavesNoOverlayFullscreenOrInsetsListenerBehind() {
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        chrome().onProgressChanged(webView, 100);
        // A pending hide is queued before destroy; the later idle runs it after teardown.
        controller.pause().stop().destroy();
        idle(1000);
        // Destroy removes the overlay and the custom view from the hierarchy.
        assertNull(overlay.getParent());
        assertNull(video.getParent());
        // After destroy, insets no longer change the root's padding, which shows the insets
        // listener was removed.
        dispatchInsets(Insets.of(0, 60, 0, 40), Insets.NONE);
        assertPadding(0, 0, 0, 0);
    }

    /**
     * Returns whichever client the activity last installed on the bridge WebView.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private void back() {
        // Goes through the dispatcher so that the activity's registered back callbacks run.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time and moves the clock forward; idle(0)
        // runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertOverlay(boolean shown) {
        assertEquals(shown, overlay.getVisibility() == View.VISIBLE);
        // A visible overlay must also be the last child, so nothing added later covers it.
        if (shown) assertSame(overlay, root.getChildAt(root.getChildCount() - 1));
    }

    private void assertBarsShown(boolean shown) {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        // All system-bar bits must be requested visible for the bars to count as shown.
        assertEquals(shown, (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars());
    }

    private void assertPadding(int left, int top, int right, int bottom) {
        // Comparing Insets values checks all four sides in a single assertion.
        assertEquals(Insets.of(left, top, right, bottom), Insets.of(
                root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    private void assertStarted(String uri) {
        // Takes the next started intent and then checks that no other was queued.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void dispatchInsets(Insets bars, Insets cutout) {
        // Insets are sent straight to the content root, so the activity's listener sees exactly
        // these values.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), cutout)
                .build());
    }

    /**
     * A GET request with a gesture and no redirect; only the URL and the main-frame flag differ
     * between calls.
     */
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

    /**
     * A host-lookup failure, the kind of error that sends a main frame to the offline page.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
