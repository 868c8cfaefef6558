/*
 * Gives every screen a common start: the subclass's setContentView() routes through the overriding
 * setContentView(int), which wraps the layout in a drawer listing the parent screens when those
 * are reachable. onCreate then sets up the action bar from what that step left behind, reports no
 * toolbar colours, and schedules onDelayedAdLoad for a second later; onDestroy drops that pending
 * call. On drawer screens the drawer toggle handles menu clicks first. On detail screens without a
 * drawer, the up button finishes the screen.
 */
package com.mivorio.dev137436.app222557;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: sets the screen's layout, its toolbar and title, and, when the parent
 * screens are reachable, a navigation drawer that lists the screens of R.array.activity_000_classes.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay before onDelayedAdLoad runs, so the screen shows before any ad work starts. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created with the activity, so it runs on the main thread; onDestroy clears everything posted
     * to it.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by setContentView(int) when isParentReachable() is true, and null otherwise; every
     * use either checks for null or runs only after it is set.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    public static class ThemeChecker {
        /** True when the app's theme is the named one, e.g. "material" for AppTheme.material. */
        public boolean isTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            // Zero means the application declares no theme, and looking up resource id 0 would
            // throw, so it counts as no match.
            if (theme == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(theme);
            // Matches the whole entry name or its last dotted part, ignoring case: for an entry
            // "AppTheme.Material", "material" matches and "theme" does not.
            return name.equalsIgnoreCase(themeName) || name.toLowerCase().endsWith("." + themeName.toLowerCase());
        }
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the toolbar's colours are known; -1 means none, so the screen uses its theme's. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the action bar setup below, because it may create the drawer, and a
        // non-null drawerLayout is what turns on the up arrow for drawer screens.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || drawerLayout != null);
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
        // Screens that override the hook get -1 for both colours right away, because no swatch is
        // worked out here.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed call is skipped when the screen is already closing, and a call still
                // pending at onDestroy is removed outright.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after restored state is applied, so the toggle's icon matches whether the
            // drawer came back open.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the delayed ad call so it never reaches a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Puts the screen's layout into the navigation drawer when the parent screens are reachable. */
    @Override
    public void setContentView(int layoutResID) {
        if (!isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        // The drawer layout becomes the window content, and the screen's own layout is inflated
        // into its content area and attached at once.
        super.setContentView(R.layout.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_content), true);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(drawerToggle);

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The simple class name picks the title string: "com.example.FooActivity" gives
            // "FooActivity", looked up as FooActivity_activity_title; with no such string the bare
            // simple name is shown.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleRes = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            titles[i] = titleRes != 0 ? getString(titleRes) : simpleName;
        }
        ListView list = (ListView) findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes on every tap, but choosing the screen already shown starts
                // nothing.
                drawerLayout.closeDrawer(GravityCompat.START);
                if (!classNames[position].equals(MivorioActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(MivorioActivity.this, classNames[position]));
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Ignores the inflater and the flag and defers to the standard one-argument menu creation.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On drawer screens the toggle consumes the home tap first, so the finish-on-up rule below
        // applies only where there is no drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
