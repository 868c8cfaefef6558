/*
 * Checks the Custompage462207 web screen by building it with Robolectric's activity controller. It
 * then calls the WebViewClient that the activity installed on its WebView directly, as a real page
 * load would. start() creates a fresh activity, optionally with a navigation-page extra, and
 * repoints the web and client fields at the new one. Outcomes are read from shadows: the last URL
 * loaded, the next activity started, the latest toast or dialog, and back-navigation counts. Each
 * test relies on setUp having already started the page with no extra.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage462207Test {
    /**
     * The page loaded when no navigation-page extra is given, or when the one given is refused.
     */
    private static final String CONTENT = "file:///android_asset/Custompage462207/index.html";
    private ActivityController<Custompage462207> controller;
    private Custompage462207 page;
    private WebView web;
    private WebViewClient client;
    private Application app;

    @Before
    public void startPage() {
        app = RuntimeEnvironment.getApplication();
        page = start(null);
    }

    /**
     * setup() takes the activity through create, start and resume; the looper idle runs posted
     * work before the views are looked up.
     */
    private Custompage462207 start(Intent intent) {
        controller = Robolectric.buildActivity(Custompage462207.class, intent).setup();
        page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        web = page.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
        return page;
    }

    /**
     * Takes the next started activity off the application's queue, or returns null when none was
     * started; the tests use that null to prove that nothing was launched.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appStartsOnLauncherScreenWithNavigation() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        String[] screens = app.getResources().getStringArray(R.array.activity_000_classes);
        // The launcher activity must be the first entry of activity_000_classes.
        assertEquals(screens[0], launcher.activityInfo.name);
        assertEquals("Web Page", page.getSupportActionBar().getTitle().toString());

        ListView navigation = page.findViewById(R.id.navigation_list);
        // The navigation list has one row per screen, and this page is the last row.
        assertEquals(screens.length, navigation.getCount());
        assertEquals("Web Page", navigation.getItemAtPosition(screens.length - 1));
        navigation.performItemClick(null, 0, 0);
        assertEquals(screens[0], nextStarted().getComponent().getClassName());
    }

    @Test
    public void opensContentOrValidNavigationPage() {
        assertEquals(CONTENT, shadowOf(web).getLastLoadedUrl());
        // Turned, the screen is made anew and its WebView takes back the page it had.
        shadowOf(web).pushEntryToHistory("https://example.com/news");
        // Recreation builds a new activity, so web is looked up again; client still refers to the
        // old view.
        web = controller.recreate().get().findViewById(R.id.webView1);
        assertEquals("https://example.com/news", web.getUrl());

        // A path with ".." that stays inside the page's asset folder is accepted and loaded as
        // given, without normalising.
        start(new Intent().putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/sub/../index.html"));
        assertEquals("file:///android_asset/Custompage462207/sub/../index.html", shadowOf(web).getLastLoadedUrl());

        // A path that climbs out of the app's assets is refused and the content page loads.
        start(new Intent().putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/../../x.html"));
        assertEquals(CONTENT, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsCurrentPageWithProgress() {
        client.onPageStarted(web, "https://example.com/news", null);
        // The refresh item's expanded action view stands for the progress shown between page start
        // and page finish.
        assertTrue(MenuItemCompat.isActionViewExpanded(page.refreshMenuItem));
        client.onPageFinished(web, "https://example.com/news");
        assertFalse(MenuItemCompat.isActionViewExpanded(page.refreshMenuItem));

        // about:blank, shown after an error, is never taken as the page to reload.
        client.onPageStarted(web, "about:blank", null);
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void telOpensDialerAndWebLinksStayInView() {
        // Returning true means the WebView does not load the link itself; spaces and parentheses
        // are stripped from the number, so "+1 (555) 0100" dials "+15550100".
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+1 (555) 0100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // false leaves a web link to load inside the view, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertNull(nextStarted());
    }

    @Test
    public void externalSchemesOpenAppOrToastWhenNone() {
        assertTrue(client.shouldOverrideUrlLoading(web, "geo:0,0?q=studio"));
        assertEquals("geo:0,0?q=studio", nextStarted().getDataString());

        // From here Robolectric only resolves activities that are really registered, so no mail
        // client is found and the toast appears instead.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:studio@example.com"));
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherSchemesGoToBrowserThroughIntentLinks() {
        // The link's scheme parameter rebuilds the address, https plus host and path, which is
        // opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://example.com/show#Intent;scheme=https;package=com.example;end"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/show", view.getDataString());

        // An intent link that carries no address can't be opened: the page's toast names it.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;action=x;end"));
        // The toast names the whole intent link that failed.
        assertEquals(app.getString(R.string.failed_to_open_url, "intent:#Intent;action=x;end"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalLinksOpenTheAppsScreen() {
        // The host names the screen, and the path is passed on as the navigation-page extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Custompage462207/index.html"));
        Intent screen = nextStarted();
        assertEquals(Custompage462207.class.getName(), screen.getComponent().getClassName());
        assertEquals("/index.html", screen.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://NoSuchScreen"));
        assertNull(nextStarted());
        // For an unknown screen only the host appears in the toast.
        assertEquals(app.getString(R.string.failed_to_open_url, "NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMainPageOffersRetry() {
        client.onPageStarted(web, "https://example.com/news", null);
        // The error's URL matches the page that was started, so it counts as a failure of the main
        // page: about:blank is loaded and a retry dialog shown.
        client.onReceivedError(web, -2, "host lookup", "https://example.com/news");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the URL that failed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());

        // A failing sub-resource of the page shows nothing.
        client.onReceivedError(web, -2, "host lookup", "https://cdn.example.com/x.js");
        // The latest dialog is still the old one, so no new dialog was made for this error.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backWalksWebHistory() {
        // With history available, Back goes back inside the WebView instead of finishing the
        // screen.
        shadowOf(web).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After the page's renderer died, Back no longer reaches the destroyed view.
        client.onRenderProcessGone(web, null);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void downloadIsHandedToViewer() {
        // The URL becomes the started intent's data and the MIME type its type; the user agent,
        // the empty content disposition and the length of 10 are not checked.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = nextStarted();
        assertEquals("https://example.com/a.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());
    }
}
