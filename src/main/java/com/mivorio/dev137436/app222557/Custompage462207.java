/*
 * Hosts a WebView page with JavaScript, DOM storage and cookies enabled. onCreate loads a bundled
 * asset page named by an intent extra, or else restores saved WebView state, or else loads a URL
 * from a string resource. PageChromeClient grows storage quotas and runs the location permission
 * flow, keeping the pending callback and origin in fields until onRequestPermissionsResult
 * consumes them. PageWebViewClient tracks the current URL and loading state for the refresh item,
 * sends non-web schemes to other apps, and blanks the view with a retry dialog when the main page
 * fails to load.
 */
package com.mivorio.dev137436.app222557;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage462207 extends MivorioActivity {
    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeHelper;
    /**
     * Fine and coarse location are always requested together, under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions;

    static {
        Custompage462207.themeHelper = new MivorioActivity.ThemeChecker();
        Custompage462207.locationPermissions = new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};
    }

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location request from a page is refused at once.
     */
    private boolean geolocationEnabled;
    /**
     * Set while a system or rationale dialog is open, so the answer can reach the page later;
     * onRequestPermissionsResult invokes it and resets both to null.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can still show the
     * loading state.
     */
    private boolean pageLoading;
    /**
     * True between onResume and onPause; the load-error dialog is shown only while this is set.
     */
    private boolean resumed;
    /**
     * Last non-blank URL whose load started; refresh and retry reload it, and load errors are
     * acted on only when the failing URL equals it.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so callers check it before use.
     */
    MenuItem refreshMenuItem;
    /**
     * Set to null after the renderer process is lost, which is why the lifecycle, key and menu
     * paths null-check it.
     */
    WebView webView;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled;
    int appStringRes;
    private int lastIndex;
    /**
     * When true, ordinary links go through UrlClassifier; when false, sms links go to other apps
     * and ordinary links load in the WebView.
     */
    private boolean useCustomUrlHandling;

    public Custompage462207() {
        // -1 means the app name has not been looked up yet; onCreate replaces it once.
        this.appStringRes = -1;
        this.lastIndex = -1;
        this.useCustomUrlHandling = true;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
	    this.geoCallback = null;
        this.geoOrigin = null;
    }

    private static boolean isAssetUrl(final String url) {
        final String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        int depth = 0;
        // Backslashes become slashes first, so "..\" segments are counted the same way as "../".
        for (final String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                depth--;
                if (depth < 1) {
                    return false;
                }
            } else if (segment.length() > 0 && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failure inside it is ignored, and nothing runs while the WebView is null.
     */
    private void invokeWebViewMethod(final String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {}
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage462207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the "material" theme.
        return Custompage462207.themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.appStringRes == -1) {
            this.appStringRes = AppInfo.getAppNameResId(this);
        }
        this.setToolbarTitle(R.string.Custompage462207_activity_title);
        // The sync manager must exist before getInstance is called in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are set before any loadUrl below, so the first load already goes through
        // their handlers.
        this.webView.setWebChromeClient(new Custompage462207.PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new Custompage462207.PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cookie call is also limited to API 21 and above.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Lets pages in this WebView set and read cookies for other sites.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are switched on only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons are always hidden, while pinch zoom follows zoomEnabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are passed to another app as a VIEW intent carrying the reported MIME type; if
        // no app takes that type, the URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                    final String mType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mType);
                try {
                    Custompage462207.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(Custompage462207.this.webView.getContext(), url);
                }
            }
        });
        // getStringExtra gives null when the extra is absent, which the check below allows for.
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev137436.app222557.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")
                && isAssetUrl("file:///android_asset/Custompage462207" + navigationPage)) {
            this.webView.loadUrl("file:///android_asset/Custompage462207" + navigationPage);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(this.getString(R.string.Custompage462207_webview_content));
        }
        // Places an ad in the content layout; onDelayedAdLoad repeats this same call later.
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page load callbacks can expand and collapse it later.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the loading state is applied here.
        if (this.pageLoading) {
            this.updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Web history is walked back before the activity handles Back.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Loading currentUrl returns to the last real page even while about:blank is shown
            // after an error, because onPageStarted never stores about:blank.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the WebView; onResume forwards the matching resume.
        this.invokeWebViewMethod("onPause");
        // Cookie sync is stopped here and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the location request from the chrome client with a pending callback is handled
        // here; anything else goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A grant needs a non-empty result array with every entry PERMISSION_GRANTED. An empty
        // array, as from an interrupted request, counts as denial.
        int granted = 0;
        checkResults:
        {
            if (grantResults.length > 0) {
                for (final int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = 0;
                        break checkResults;
                    }
                }
                granted = 1;
            }
        }
        // The last argument is false, so the WebView does not keep the decision and will prompt
        // again on a later request.
        this.geoCallback.invoke(this.geoOrigin, granted != 0, false);
        // Cleared so a later result with no pending prompt goes to the superclass.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        if (this.webView != null) {
            // Saves the back and forward list that onCreate restores when no asset page is
            // requested.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Handles browser chrome events for the page: storage quota requests and location prompts.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota,
                final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String geoOrigin, final GeolocationPermissions.Callback geoCallback) {
            if (Custompage462207.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage462207.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(
                        Custompage462207.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the page gets its grant at once and
                    // nothing is stored.
                    geoCallback.invoke(geoOrigin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listener.
                    Custompage462207.this.geoCallback = geoCallback;
                    Custompage462207.this.geoOrigin = geoOrigin;
                    // Without a need for rationale the system dialog is shown directly; otherwise
                    // an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage462207.this, "android.permission.ACCESS_FINE_LOCATION")
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage462207.this,
                            "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Custompage462207.this, Custompage462207.locationPermissions, 1);
                    } else {
                        final String message = Custompage462207.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // The negative button denies and the positive one asks the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Custompage462207.this.geoCallback.invoke(Custompage462207.this.geoOrigin, false, false);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Custompage462207.this, Custompage462207.locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };
                        // Cancelling with Back or by touching outside denies the request, the same
                        // as the No button.
                        new AlertDialog.Builder(Custompage462207.this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Custompage462207.this.geoCallback.invoke(Custompage462207.this.geoOrigin, false, false);
                            }
                        }).create().show();
                    }
                }
            } else {
                geoCallback.invoke(geoOrigin, false, false);
            }
        }
    }

    /**
     * Follows each page load and decides whether a URL loads in the WebView or is handed to
     * another app.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client handled or handed off; when about:blank arrives with custom
         * handling off, it lets the previous link be reopened.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Acts only when the failing URL is currentUrl, so failures of subresources are ignored.
         * The view is blanked, and the retry dialog appears only while the activity is resumed and
         * not finishing. Retry can still reach the page because currentUrl is not replaced by
         * about:blank.
         */
        private void handleLoadError(final WebView webView, final String failingUrl) {
            if (Custompage462207.this.currentUrl != null && Custompage462207.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage462207.this.resumed && !Custompage462207.this.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Custompage462207.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, int which) {
                            if (Custompage462207.this.currentUrl != null) {
                                webView.loadUrl(Custompage462207.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URL before trying; any failure to build or start the intent shows a toast
         * and returns false.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.buildIntent(uri, scheme);
                Custompage462207.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Custompage462207.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app handles the URL itself and the WebView must not load it, false
         * when the WebView should load it. Checks run in order: internal links, tel, sms (custom
         * handling off only), mailto, geo, market, vnd.youtube, then the plain or the classifier
         * branch.
         */
        private boolean handleUrlOverride(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UrlClassifier.isInternalLink(uri)) {
                // Internal links count as handled even when opening fails; only a toast reports
                // the failure.
                if (!IntentHelper.openInternalLink(Custompage462207.this, uri)) {
                    Toast.makeText(Custompage462207.this.getApplicationContext(), Custompage462207.this.getString(R.string.failed_to_open_url, new Object[] {UrlClassifier.getDisplayName(uri)}),
                            Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in, without placing the
                // call.
                this.launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UrlClassifier.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Custompage462207.this.useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (!Custompage462207.this.useCustomUrlHandling) {
                // The webkit asset base URL is left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // A blank page in this mode replays the previous step: if lastUrl had a listed
                // scheme such as tel, that link is handled again; otherwise lastUrl is reloaded in
                // the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    final Uri lastUri = Uri.parse(this.lastUrl);
                    boolean handedOff = false;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        handedOff = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                    }
                    if (handedOff) {
                        this.handleUrlOverride(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                this.lastUrl = url;
                return false;
            }
            // Classifier mode: URLs the classifier accepts load in the WebView; others are
            // converted and opened outside. A missing app gives a toast, but the URL still counts
            // as handled.
            String externalUrl = null;
            Uri externalUri = null;
            openExternally:
            {
                try {
                    if (UrlClassifier.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                } catch (Exception ex) {
                    // An exception from classifying or converting skips the open attempt and goes
                    // straight to the failure messages below.
                    break openExternally;
                }
                try {
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Custompage462207.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // falls through to the failure message below
                }
            }
            // The toast names the converted URI when conversion succeeded, and the original one
            // otherwise.
            if (UrlClassifier.shouldLoadInWebView(uri)) {
                Toast.makeText(Custompage462207.this.getApplicationContext(), Custompage462207.this.getString(R.string.failed_to_open_url, new Object[] {UrlClassifier.toDisplayText(UrlClassifier.getDisplayName(uri))}), Toast.LENGTH_SHORT).show();
            } else {
                if (externalUri != null) {
                    Toast.makeText(Custompage462207.this.getApplicationContext(), Custompage462207.this.getString(R.string.failed_to_open_url, new Object[] {UrlClassifier.getDisplayName(externalUri)}),
                            Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                Toast.makeText(Custompage462207.this.getApplicationContext(), Custompage462207.this.getString(R.string.failed_to_open_url, new Object[] {UrlClassifier.getDisplayName(uri)}), Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Records the URL, then starts the given action; a messageResId of 0 makes a failure
         * silent apart from the false result.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int messageResId) {
            this.lastUrl = uri.toString();
            try {
                Custompage462207.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception ex) {
                if (messageResId != 0) {
                    Toast.makeText(Custompage462207.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Clears the loading state and collapses the refresh item that onPageStarted expanded.
            Custompage462207.this.pageLoading = false;
            if (Custompage462207.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Custompage462207.this.refreshMenuItem);
            }
            // Writes the cookies of the finished page to storage.
            CookieSyncManager.getInstance().sync();
            // The blank page comes from error handling; clearing history here leaves canGoBack
            // false, so Back in onKeyDown cannot return to the failed page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
            // about:blank is skipped so that refresh and retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                Custompage462207.this.currentUrl = url;
            }
            Custompage462207.this.pageLoading = true;
            Custompage462207.this.updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            this.handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest,
                final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // This overload also fires for subresources, which handleLoadError filters by
            // comparing against currentUrl.
            this.handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        /**
         * Returning true keeps the app process alive after the renderer is lost; the WebView is
         * destroyed and the field set to null, so later callers skip it.
         */
        @Override
        public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            if (Custompage462207.this.webView != null) {
                Custompage462207.this.webView.destroy();
                Custompage462207.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // Both overloads share handleUrlOverride; this one takes the URL from the request.
            return this.handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is recorded and reported as handled, so nothing loads.
            if (url != null && !url.equals("")) {
                return this.handleUrlOverride(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
