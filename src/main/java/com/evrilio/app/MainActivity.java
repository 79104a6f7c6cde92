/*
 * Hosts a Capacitor web app edge to edge under transparent system bars, padding the content root
 * by the inset sizes except at the top. It configures the bridge WebView and places an HTML
 * loading overlay over it, which page and progress callbacks show and hide. A failed main-frame
 * load is replaced by a bundled offline page. Links with schemes other than web and internal ones,
 * and every page that a popup window opens, are handed to other apps through intents. HTML5
 * fullscreen video is added to the content root, forces landscape and hides the bars. The
 * customView field marks fullscreen mode, and the back handler, the padding logic and the overlay
 * all check it.
 */
package com.evrilio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    // The web content applies the top safe area itself, so no top padding is added.
    private static final boolean WEB_CONTENT_HANDLES_TOP_SAFE_AREA = true;

    /**
     * Matched by prefix in isOfflinePage, so the page still counts as offline when it carries a
     * ?retry= query.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";
    /**
     * A second back press within this window exits. For example, a press at t=0 shows the toast,
     * one at t=1500 finishes, and one at t=2500 would instead show the toast again and restart the
     * window.
     */
    private static final long EXIT_CONFIRM_WINDOW_MS = 2000L;
    /**
     * Delay between load completion and hiding the overlay. A showLoading call inside this delay
     * cancels the hide.
     */
    private static final long LOADING_HIDE_DELAY_MS = 180L;

    /**
     * Starting at 0 means the first press is always far outside the window, so it only shows the
     * toast.
     */
    private long lastBackPressedTime = 0L;

    private FrameLayout contentRoot;
    private FrameLayout loadingOverlay;
    private WebView loadingWebView;
    /**
     * Non-null only while a fullscreen video view is attached to contentRoot.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Saved on entering fullscreen and restored on exit, because fullscreen forces sensor
     * landscape.
     */
    private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private WindowInsetsControllerCompat insetsController;
    /**
     * Cached so that padding can be reapplied after fullscreen ends without waiting for the next
     * inset dispatch.
     */
    private WindowInsetsCompat lastInsets;

    private OnBackPressedCallback backPressedCallback;
    private Handler uiHandler;
    /**
     * The delayed hide runnable, kept so it can be cancelled. It is null when no hide is pending.
     */
    private Runnable pendingHideLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupWebView returns early if getBridge() is null, so the setup below relies on the
        // superclass having created the bridge here.
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        // Must be found before the two setup calls, because inset padding, the overlay and
        // fullscreen video all attach to this view.
        contentRoot = findViewById(android.R.id.content);
        configureSystemBarsAndSafeArea();
        setupWebView();
        setupBackNavigation();
    }

    /**
     * Back presses are handled in priority order: leave fullscreen video, then go back in web
     * history, then require a second press within the window to finish.
     */
    private void setupBackNavigation() {
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null) {
                    exitFullscreenVideo();
                    return;
                }

                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                long now = System.currentTimeMillis();
                if (now - lastBackPressedTime < EXIT_CONFIRM_WINDOW_MS) {
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, "Press again to exit", Toast.LENGTH_SHORT).show();
                    lastBackPressedTime = now;
                }
            }
        };
        // Registered with this activity as lifecycle owner, and removed explicitly again in
        // onDestroy.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    private void configureSystemBarsAndSafeArea() {
        // Content is drawn behind the bars. The insets listener below then adds the padding that
        // keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
        if (insetsController != null) {
            // While the bars are hidden for fullscreen video, a swipe shows them temporarily
            // instead of leaving fullscreen.
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // Passing false asks for light bar icons, which suit the black root background.
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }

        // Without a content root, no padding listener is installed, but the bars stay transparent.
        if (contentRoot == null) return;

        contentRoot.setBackgroundColor(Color.BLACK);

        // Insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, windowInsets) -> {
            lastInsets = windowInsets;
            applySafeAreaInsets();
            return windowInsets;
        });
        // Requests a dispatch now, so the first padding is applied without waiting for a layout
        // change.
        ViewCompat.requestApplyInsets(contentRoot);
    }

    /**
     * Uses zero padding during fullscreen video; otherwise it pads by the cached insets. Both the
     * insets listener and exitFullscreenVideo call it.
     */
    private void applySafeAreaInsets() {
        if (contentRoot == null) return;

        if (customView != null) {
            contentRoot.setPadding(0, 0, 0, 0);
            return;
        }

        // Before the first inset dispatch there is nothing to apply, so the current padding is
        // kept.
        if (lastInsets == null) return;

        // Combining the two types gives the larger value per side. For example, a 24px status bar
        // and a 32px cutout give a top of 32, and a 48px navigation bar gives a bottom of 48.
        Insets systemBars = lastInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );

        // The top safe area is left to the web content.
        int top = WEB_CONTENT_HANDLES_TOP_SAFE_AREA
                ? 0
                : systemBars.top;

        // With the example above this yields padding (0, 0, 0, 48), because the top is always 0
        // here.
        contentRoot.setPadding(systemBars.left, top, systemBars.right, systemBars.bottom);
    }

    private void setupWebView() {
        if (getBridge() == null) return;

        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the next line, this makes window.open and target=_blank reach
        // onCreateWindow instead of being ignored.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Transparent so that the black content root shows behind pages that have no background of
        // their own.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The overlay is created before the clients are installed, so their first showLoading call
        // already finds it.
        setupHtmlLoadingOverlay();
        setupWebChromeClient(webView);
        setupWebViewClient(webView);

        // The first load may already be under way when the clients are attached, so the overlay is
        // shown from the current progress.
        if (webView.getProgress() < 100) {
            showLoading();
        }
    }

    private void setupWebChromeClient(WebView webView) {

        // Extends the bridge client and calls super where it overrides, so Capacitor's own
        // handling is kept.
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress step below 100 re-shows the overlay, and that also cancels any
                // pending delayed hide.
                if (newProgress < 100) {
                    showLoading();
                } else {
                    hideLoadingDelayed(LOADING_HIDE_DELAY_MS);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                enterFullscreenVideo(view, callback);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreenVideo();
            }

            // Supplies a hidden WebView for new windows, so their target URL can be sent outside
            // the app.
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {

                // Returning false tells the WebView that no window was created.
                if (resultMsg == null || resultMsg.obj == null) {
                    return false;
                }

                // This popup WebView is never attached to the layout. It exists only to catch the
                // first real URL the new window navigates to, open it externally, and then be
                // destroyed; a window that closes itself first is destroyed then.
                WebView popup = new WebView(MainActivity.this);

                WebSettings settings = popup.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);

                popup.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                        if (request == null) return false;

                        Uri uri = request.getUrl();

                        // The first about:blank load of a new window stays inside the popup. Only
                        // the next real URL is taken out.
                        if (isBlankUri(uri)) {
                            return false;
                        }

                        // Any non-blank URL, including http and https, leaves the app here. The
                        // popup is then destroyed because its job is done.
                        openExternalUrl(uri);
                        destroyPopup(popupView);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                        // Older overload with a String URL. It applies the same rules after a
                        // blank-string check.
                        if (url == null || url.trim().isEmpty()) return false;

                        Uri uri = Uri.parse(url);

                        if (isBlankUri(uri)) {
                            return false;
                        }

                        openExternalUrl(uri);
                        destroyPopup(popupView);
                        return true;
                    }
                });

                popup.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        destroyPopup(window);
                    }
                });

                // Hands the popup to the WebView that asked for it. sendToTarget completes
                // creation, so the opener's page then navigates the popup.
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;

                transport.setWebView(popup);
                resultMsg.sendToTarget();

                return true;
            }
        });
    }

    private void setupWebViewClient(WebView webView) {
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Loading the offline page does not bring the overlay back.
                if (!isOfflinePage(url)) {
                    showLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This also runs after a failed load, so the overlay does not stay up on error
                // pages.
                hideLoadingDelayed(LOADING_HIDE_DELAY_MS);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null) return false;

                Uri uri = request.getUrl();
                // A false result lets the WebView load the URL itself. A true result means the
                // link went to another app.
                return handleNavigation(uri, false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || url.trim().isEmpty()) return false;

                Uri uri = Uri.parse(url);
                return handleNavigation(uri, false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap in the offline page. Failed subresources such as
                // images are ignored.
                if (request != null && request.isForMainFrame()) {
                    Uri failedUri = request.getUrl();
                    // If the offline page itself fails, the overlay is only hidden, so it does not
                    // reload itself in a loop. A null URI still loads the offline page, with an
                    // empty retry value.
                    if (failedUri == null || !isOfflinePage(failedUri.toString())) {
                        hideLoading();
                        loadOfflinePage(view, failedUri);
                    } else {
                        hideLoading();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request != null && request.isForMainFrame()) {
                    // HTTP error statuses keep the server's response page and only drop the
                    // overlay.
                    hideLoading();
                }
            }
        });
    }

    /**
     * Web, blank and internal URIs return false so the WebView loads them. Any other scheme, for
     * example mailto: or tel:, goes to openExternalUrl, and defaultHandled is returned only when
     * that call reports false.
     */
    private boolean handleNavigation(Uri uri, boolean defaultHandled) {
        if (uri == null) return false;
        if (isHttpOrHttps(uri) || isBlankUri(uri) || isInternalWebViewUri(uri)) {
            return false;
        }
        if (openExternalUrl(uri)) {
            return true;
        }
        return defaultHandled;
    }

    /**
     * Scheme comparison ignores case, so "FILE" and "file" both count as internal.
     */
    private boolean isInternalWebViewUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme)
                || "blob".equalsIgnoreCase(scheme)
                || "capacitor".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme);
    }

    private void setupHtmlLoadingOverlay() {
        if (contentRoot == null) return;

        loadingOverlay = new FrameLayout(this);
        // Clickable and focusable, so taps and key focus do not reach the page underneath while
        // the overlay is visible.
        loadingOverlay.setClickable(true);
        loadingOverlay.setFocusable(true);
        loadingOverlay.setBackgroundColor(Color.parseColor("#121826"));
        // Starts hidden. showLoading makes it visible.
        loadingOverlay.setVisibility(View.GONE);

        loadingWebView = new WebView(this);
        WebSettings settings = loadingWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        loadingWebView.setBackgroundColor(Color.TRANSPARENT);
        loadingWebView.loadUrl("file:///android_asset/loading.html");

        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        // Fills the overlay and is centred inside it.
        loadingOverlay.addView(loadingWebView, webParams);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Added to the content root above the views already in it.
        contentRoot.addView(loadingOverlay, overlayParams);
    }

    /**
     * Does nothing during fullscreen video. The work is posted to the main thread, and the check
     * is repeated there because fullscreen can start before the post runs.
     */
    private void showLoading() {
        if (loadingOverlay == null || uiHandler == null || customView != null) return;

        uiHandler.post(() -> {
            // Cancelling the pending hide keeps the overlay up when a new load starts within the
            // delay after the last one finished.
            cancelPendingLoadingHide();
            if (loadingOverlay == null || customView != null) return;

            loadingOverlay.setVisibility(View.VISIBLE);
            // Brought to the front again in case other views were added to the root after the
            // overlay.
            loadingOverlay.bringToFront();
        });
    }

    /**
     * Hides the overlay at once and drops any pending delayed hide, so that hide cannot run later.
     */
    private void hideLoading() {
        if (loadingOverlay == null || uiHandler == null) return;

        uiHandler.post(() -> {
            cancelPendingLoadingHide();
            if (loadingOverlay == null) return;

            loadingOverlay.setVisibility(View.GONE);
        });
    }

    /**
     * Replaces any pending hide, so only the latest one runs. For example, progress reaching 100
     * at t and onPageFinished at t+50 hide the overlay at t+230.
     */
    private void hideLoadingDelayed(long delayMs) {
        if (loadingOverlay == null || uiHandler == null) return;
        cancelPendingLoadingHide();

        pendingHideLoading = () -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
            // Cleared after running, so a later cancel has nothing to remove.
            pendingHideLoading = null;
        };

        uiHandler.postDelayed(pendingHideLoading, delayMs);
    }

    private void cancelPendingLoadingHide() {
        if (pendingHideLoading == null || uiHandler == null) return;
        uiHandler.removeCallbacks(pendingHideLoading);
        pendingHideLoading = null;
    }

    /**
     * Replaces the failed page with the bundled offline page and passes the failed URL as the
     * retry parameter.
     */
    private void loadOfflinePage(WebView webView, Uri failedUri) {
        if (webView == null) return;
        // Already showing the offline page, so it is not loaded again.
        if (isOfflinePage(webView.getUrl())) return;
        String encoded = Uri.encode(failedUri != null ? failedUri.toString() : "");
        webView.loadUrl(OFFLINE_PAGE + "?retry=" + encoded);
    }

    private boolean isOfflinePage(String url) {
        return url != null && url.startsWith(OFFLINE_PAGE);
    }

    /**
     * Refuses when there is no view or root, or when a video is already fullscreen. It calls
     * onCustomViewHidden in these cases so the WebView is not left in fullscreen state.
     */
    private void enterFullscreenVideo(View view, WebChromeClient.CustomViewCallback callback) {
        if (view == null || contentRoot == null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        if (customView != null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        // Saved before landscape is forced, so exitFullscreenVideo can restore it.
        orientationBeforeFullscreen = getRequestedOrientation();

        // The view is detached first, because addView rejects a view that already has a parent.
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // Padding is cleared so the video covers the bar and cutout areas. applySafeAreaInsets
        // also keeps it at zero while customView is set.
        contentRoot.setPadding(0, 0, 0, 0);
        contentRoot.addView(customView, params);
        customView.bringToFront();

        // Hides the overlay, because showLoading refuses to show it again during fullscreen.
        hideLoading();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideSystemBars();
    }

    private void exitFullscreenVideo() {
        if (customView == null) return;

        View fullscreenView = customView;
        // Cleared before the callback fires. If the callback leads back to onHideCustomView, this
        // method then returns at its first check.
        customView = null;

        if (contentRoot != null) {
            contentRoot.removeView(fullscreenView);
        }

        if (customViewCallback != null) {
            WebChromeClient.CustomViewCallback callback = customViewCallback;
            customViewCallback = null;
            // The field is nulled before the call, so the callback fires only once.
            callback.onCustomViewHidden();
        }

        setRequestedOrientation(orientationBeforeFullscreen);
        orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        showSystemBars();
        // Padding is restored at once from the cached insets. A new dispatch is then requested
        // because the bars just reappeared and their sizes may differ.
        applySafeAreaInsets();
        if (contentRoot != null) {
            ViewCompat.requestApplyInsets(contentRoot);
        }
    }

    /**
     * The controller is fetched again if it was not available during setup.
     */
    private void hideSystemBars() {
        if (insetsController == null) {
            insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        }
        if (insetsController != null) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void showSystemBars() {
        if (insetsController == null) {
            insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        }
        if (insetsController != null) {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private boolean isHttpOrHttps(Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isIntentUri(Uri uri) {
        return uri != null && "intent".equalsIgnoreCase(uri.getScheme());
    }

    private boolean isBlankUri(Uri uri) {
        // A null URI counts as blank, so callers treat it as something not to open.
        if (uri == null) return true;
        String raw = uri.toString();
        return raw.isEmpty() || "about:blank".equalsIgnoreCase(raw);
    }

    /**
     * Returns false only for null or blank URIs. Every other outcome, including failures shown as
     * toasts, returns true, so callers treat the link as consumed.
     */
    private boolean openExternalUrl(Uri uri) {
        if (uri == null || isBlankUri(uri)) return false;

        try {
            if (isIntentUri(uri)) {
                // Parsing uses the intent: scheme format. Component and selector are cleared so
                // the system resolves the intent only by its action, data and categories, and a
                // link cannot name a specific activity. The browsable category and the dropped
                // URI-grant flags keep it to browsable activities, without access grants.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    // If nothing handles the intent, a URL from its "browser_fallback_url" extra
                    // is opened instead. If that launch also fails, the outer catch shows the
                    // toast.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
                        Uri fallbackUri = Uri.parse(fallbackUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                        return true;
                    }

                    Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            // Other schemes, and web URLs arriving from popups, are opened with a plain VIEW
            // intent.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    private void destroyPopup(WebView popupWebView) {
        if (popupWebView == null) return;

        // Posted to the main looper, so teardown runs after the current WebView callback has
        // returned instead of inside it.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                popupWebView.stopLoading();
                popupWebView.loadUrl("about:blank");
                popupWebView.setWebChromeClient(null);
                popupWebView.setWebViewClient(null);
                popupWebView.removeAllViews();
                popupWebView.destroy();
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Runs before uiHandler is cleared below, because the cancel needs the handler.
        cancelPendingLoadingHide();

        // The video view is detached without firing its callback. The callback reference is
        // dropped right after.
        if (customView != null && contentRoot != null) {
            contentRoot.removeView(customView);
            customView = null;
        }
        customViewCallback = null;

        if (backPressedCallback != null) {
            backPressedCallback.remove();
            backPressedCallback = null;
        }

        // The loading WebView is torn down before its parent overlay is removed from the root.
        if (loadingWebView != null) {
            try {
                loadingWebView.stopLoading();
                loadingWebView.loadUrl("about:blank");
                loadingWebView.setWebChromeClient(null);
                loadingWebView.setWebViewClient(null);
                loadingWebView.removeAllViews();
                loadingWebView.destroy();
            } catch (Exception ignored) {
            }
            loadingWebView = null;
        }

        if (loadingOverlay != null && contentRoot != null) {
            try {
                contentRoot.removeView(loadingOverlay);
            } catch (Exception ignored) {
            }
            loadingOverlay = null;
        }

        if (uiHandler != null) {
            // Passing null drops every pending show and hide runnable, so none of them run against
            // views released here.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (contentRoot != null) {
            // Detaches the insets listener, so the root no longer calls back into this activity.
            ViewCompat.setOnApplyWindowInsetsListener(contentRoot, null);
        }

        // The superclass is destroyed last, after this activity's own views and callbacks are
        // released.
        super.onDestroy();
    }
}
