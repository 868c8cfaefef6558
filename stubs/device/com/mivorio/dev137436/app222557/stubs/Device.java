package com.mivorio.dev137436.app222557.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 *   back | screen | quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ManagedDialogs.class)
public class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Dialog lastDialog;
    private String lastToast;
    /** The app's services as a device runs them: one instance each, which gets both its starts and its binds. */
    private final Map<String, Service> services = new HashMap<>();
    /** Binds not yet taken from Robolectric's list of started services, where it puts them too. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private int startId;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        answerBinds();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                playingMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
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
                // Background work (network, tasks) runs in real time meanwhile, a tenth of the time waited.
                for (long waited = 0; waited < Double.parseDouble(arg) * 1000; waited += 100) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    runStartedServices();
                }
                break;
            case "back":
                if (lastDialog != null && lastDialog.isShowing()) {
                    lastDialog.cancel();
                    break;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "screen":
                break;
            default:
                System.out.println("? tap | long | menu | nav | link | wait | back | screen | quit");
        }
    }

    /** Runs what is due, then follows what the screen did: started services and screens, finished screens. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 5 || runStartedServices(); round++) {
            // A moment for background threads to report, as on a device.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("* started intent: " + started.toUri(0));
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
            System.out.println("  web page: " + shadowOf(web).getLastLoadedUrl());
        }
        System.out.println("  menu: " + titles(optionsMenu(activity)));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("* toast: " + toast);
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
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
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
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

    /** Gives each started service its intent; false when none was started. */
    private boolean runStartedServices() throws Exception {
        boolean ran = false;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!binds.remove(new Intent.FilterComparison(started)) && started.getComponent() != null) {
                service(started.getComponent()).onStartCommand(started, 0, ++startId);
                ran = true;
            }
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private Service service(ComponentName component) throws ClassNotFoundException {
        Service service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName())).create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /**
     * Robolectric answers a bind with no service unless told one beforehand; here every bind gets the device's
     * instance of its service, through the table Robolectric looks binds up in.
     */
    private void answerBinds() throws ReflectiveOperationException {
        Field table = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        table.setAccessible(true);
        table.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Intent.FilterComparison, Object>() {
            @Override
            public Object getOrDefault(Object key, Object none) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                binds.add((Intent.FilterComparison) key);
                try {
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                            intent.getComponent(), service(intent.getComponent()).onBind(intent));
                } catch (ClassNotFoundException e) {
                    return none;
                }
                return get(key);
            }
        });
    }

    /** How long the device plays a source: a file as long as its bytes last at 128 kbit/s, a stream with no length on end. */
    private static int playingMillis(String source) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return length > 0 ? (int) (length / 16) : Integer.MAX_VALUE;
        } catch (Exception e) {
            // An asset or local file.
            return 30000;
        }
    }

    /**
     * Activity dialogs as Android manages them: Robolectric's own showDialog prepares a dialog only the first time,
     * and its removeDialog leaves the dialog on screen.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Bundle.class, args));
        }

        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
        }

        @Implementation
        protected void removeDialog(int id) {
            Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
        }
    }
}
