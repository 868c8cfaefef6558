/*
 * Unlike a device, nothing here moves on its own: after each typed command, settle runs the main
 * thread's due work and every started service, opens screens this app started and drops finished
 * ones, and only then is the screen printed. Main-thread time passes only through a wait command,
 * and background work finishes only inside awaitBackground, which wait also calls. The tests reuse
 * bindServices, runServices and awaitBackground with their own map of service instances.
 */
package com.mivorio.dev137436.app222557.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app222557.AudioCacheService;
import com.mivorio.dev137436.app222557.AudioService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device: runs the app in Robolectric, starting its launcher screen, prints what
 * the screen shows and takes the user's actions as typed lines. Nothing here is app code.
 *
 *   tap TEXT|ID           tap the view showing TEXT, or with the id name ID
 *   long ROW ITEM         long-press list row ROW (from 1) and pick context-menu ITEM
 *   menu ITEM             pick an options-menu item
 *   nav ITEM              pick a navigation item
 *   link URL              follow a link in the screen's WebView
 *   wait SECONDS          let time pass
 *   rotate                turn the device: the screen is made anew from its saved state
 *   back | screen | quit
 *
 * The app's services run in place, one instance of each: bound ones through Robolectric's binding,
 * started ones (an IntentService's onHandleIntent included) as the app starts them. Like a device,
 * it keeps the media provider and gives the media player what a URL holds: a file plays for its
 * length, a live stream until stopped, a failing URL fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Dialog lastDialog;
    private String lastToast;
    private List<String> lastNotifications = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println("[device failed] " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildContentProvider(MediaStoreStub.class).create("media");
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        bindServices(services);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            if (!stack.isEmpty()) {
                print();
            }
        }
        System.out.println("[device off]");
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(screen, intent).setup());
        settle();
    }

    private void act(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Activity activity = top();
        switch (words[0]) {
            case "tap":
                View view = find(activity.getWindow().getDecorView(), arg);
                // The screen is searched before a showing dialog, so a view behind a dialog can be
                // tapped, whereas on a device the dialog would take the touch.
                if (view == null && lastDialog != null && lastDialog.isShowing()) {
                    view = find(lastDialog.getWindow().getDecorView(), arg);
                }
                if (view == null) {
                    throw new IllegalArgumentException("nothing shows " + arg);
                }
                view.performClick();
                break;
            case "long":
                String[] rowAndItem = arg.split("\\s+", 2);
                View row = rows(activity.getWindow().getDecorView()).get(Integer.parseInt(rowAndItem[0]) - 1);
                ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
                row.createContextMenu(contextMenu);
                MenuItem picked = item(contextMenu, rowAndItem.length > 1 ? rowAndItem[1] : "");
                if (picked == null) {
                    System.out.println("context menu: " + titles(contextMenu));
                } else {
                    activity.onContextItemSelected(picked);
                }
                break;
            case "menu":
                MenuItem option = item(optionsMenu(activity), arg);
                if (option == null) {
                    throw new IllegalArgumentException("no menu item " + arg);
                }
                shadowOf(activity).clickMenuItem(option.getItemId());
                break;
            case "nav":
                AbsListView navigation = activity.findViewById(
                        activity.getResources().getIdentifier("navigation_list", "id", activity.getPackageName()));
                for (int i = 0; navigation != null && i < navigation.getCount(); i++) {
                    if (String.valueOf(navigation.getItemAtPosition(i)).equalsIgnoreCase(arg)) {
                        // The item click is made without a row view, whereas a device passes the
                        // tapped row.
                        navigation.performItemClick(null, i, i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no navigation item " + arg);
            case "link":
                WebView web = webView(activity.getWindow().getDecorView());
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) {
                    web.loadUrl(arg);
                    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                }
                break;
            case "wait":
                awaitBackground();
                // Unlike a device's clock, main-thread time moves here only by the seconds given.
                shadowOf(Looper.getMainLooper()).idleFor((long) (Double.parseDouble(arg) * 1000), TimeUnit.MILLISECONDS);
                break;
            case "back":
                if (lastDialog != null && lastDialog.isShowing()) {
                    lastDialog.cancel();
                    break;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "rotate":
                stack.set(stack.size() - 1, stack.get(stack.size() - 1).recreate());
                break;
            case "screen":
                break;
            default:
                System.out.println("? tap | long | menu | nav | link | wait | rotate | back | screen | quit");
        }
    }

    /** What the media player finds at a data source: asks an http URL for its length (none: a live stream). */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String url;
        try {
            // DataSource keeps the URL it was given in a private field and shows it nowhere else.
            Field given = DataSource.class.getDeclaredField("dataSource");
            given.setAccessible(true);
            url = (String) given.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A source that is not http gets a fixed length of 10000 ms and 100 ms of preparation,
        // whatever it holds.
        if (!url.startsWith("http")) {
            return new ShadowMediaPlayer.MediaInfo(10000, 100);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(2000);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The length is the response's Content-Length, not read from the audio; a server that
            // sends none gives -1, so the track plays as a live stream.
            long length = connection.getContentLengthLong();
            connection.disconnect();
            // 128 kbit/s is 16 bytes a millisecond; a live stream plays on and on.
            return new ShadowMediaPlayer.MediaInfo(length > 0 ? (int) (length / 16) : Integer.MAX_VALUE, 300);
        } catch (IOException e) {
            // Any failure, a timeout or refused connection included, gives the same error once
            // playback starts, not while preparing.
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 300);
            // Events fire only past the position that playback starts from, so not at 0.
            failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        }
    }

    /** The one instance of a service in services, made on first use. */
    public static Service service(Map<Class<?>, Service> services, Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** The radio screens bind the audio service with any action, and the cache service with its START. */
    public static void bindServices(Map<Class<?>, Service> services) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service(services, AudioService.class).onBind(null));
        Intent cache = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.START", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), service(services, AudioCacheService.class).onBind(cache));
    }

    /**
     * Runs what is due on the main thread and the services started meanwhile, in place: an
     * IntentService's work at once on this thread, any other service in its one instance.
     */
    public static void runServices(Map<Class<?>, Service> services) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(request.getComponent().getClassName());
            // Unlike Android, where an IntentService handles its requests one after another on its
            // own worker thread, each request here gets a new instance and runs to its end on the
            // calling thread.
            if (IntentService.class.isAssignableFrom(type)) {
                Service worker = Robolectric.buildService(type.asSubclass(Service.class), request).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, request);
                worker.onDestroy();
            } else {
                // The start id is always 1, whereas Android gives each start of a service a new
                // id.
                service(services, type).onStartCommand(request, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's background work (a track-info lookup, a cache check) finish, and takes its results. */
    public static void awaitBackground() throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task handed to a new pool thread is counted only once that thread runs it, so the
        // pool must look idle several times in a row.
        for (int i = 0, idleChecks = 0; i < 2000 && idleChecks < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            idleChecks = background.getCompletedTaskCount() >= background.getTaskCount() ? idleChecks + 1 : 0;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due and the services started meanwhile, then follows what the screen did: started screens, finished screens. */
    private void settle() throws Exception {
        runServices(services);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("* started intent: " + started.toUri(0));
            // A screen of another app is only printed, never opened.
            if (started.getComponent() != null
                    && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(started);
            }
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print() {
        Activity activity = top();
        System.out.println("==== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        printViews(root, "  ");
        List<View> rows = rows(root);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("  row " + (i + 1) + ": " + texts(rows.get(i)));
        }
        WebView web = webView(root);
        if (web != null) {
            // A WebView keeps each page it shows in its history, which saveState stores.
            WebHistoryItem shownBefore = web.copyBackForwardList().getCurrentItem();
            if (web.getUrl() != null && (shownBefore == null || !web.getUrl().equals(shownBefore.getUrl()))) {
                shadowOf(web).pushEntryToHistory(web.getUrl());
            }
            System.out.println("  web page: " + web.getUrl());
        }
        System.out.println("  menu: " + titles(optionsMenu(activity)));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("* toast: " + toast);
        }
        lastToast = toast;
        List<String> notifications = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            notifications.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        if (!notifications.equals(lastNotifications)) {
            System.out.println("* notifications: " + notifications);
        }
        lastNotifications = notifications;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownerOf(dialog) == activity) {
            System.out.println("* dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        lastDialog = dialog;
    }

    private void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view instanceof AbsListView && !isNavigation(view)
                || view instanceof RecyclerView) {
            return;
        }
        if (isNavigation(view)) {
            AbsListView navigation = (AbsListView) view;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < navigation.getCount(); i++) {
                items.add(String.valueOf(navigation.getItemAtPosition(i)));
            }
            System.out.println(indent + "navigation: " + items);
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof Button || view.isClickable() && !(view instanceof ViewGroup) && id != null) {
            System.out.println(indent + "[" + label(view, id) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (id != null ? id + ": " : "") + ((TextView) view).getText());
        } else if (view instanceof ProgressBar && id != null) {
            System.out.println(indent + id + ": " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** The screen a dialog stands over: another screen's dialog is not on this one. */
    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static String label(View view, String id) {
        return view instanceof TextView && ((TextView) view).getText().length() > 0
                ? ((TextView) view).getText().toString() : id;
    }

    private static boolean isNavigation(View view) {
        return view.getId() > 0 && view.getId() >>> 24 == 0x7f
                && "navigation_list".equals(view.getResources().getResourceEntryName(view.getId()));
    }

    private static View find(View view, String textOrId) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        boolean idMatches = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                && view.getResources().getResourceEntryName(view.getId()).equals(textOrId);
        if (idMatches || view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(textOrId)) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the screen's lists, but not the navigation's. */
    private static List<View> rows(View view) {
        List<View> rows = new ArrayList<>();
        if (view instanceof RecyclerView || view instanceof AbsListView && !isNavigation(view)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.add(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && texts(child).length() > 0) {
                    texts.add(texts(child));
                }
            }
        }
        return String.join(" | ", texts);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The options menu as the screen built it. */
    private static Menu optionsMenu(Activity activity) {
        Menu shown = shadowOf(activity).getOptionsMenu();
        return shown != null ? shown : new RoboMenu(activity);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && String.valueOf(menu.getItem(i).getTitle()).equalsIgnoreCase(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                MenuItem item = menu.getItem(i);
                titles.add(item.getTitle() + (item.isActionViewExpanded() ? " (working)" : ""));
            }
        }
        return titles;
    }
}
