package com.syrato.widget;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.cache.R;

import com.syrato.app.BaseActivity;

/**
 * Drives the navigation drawer of a BaseActivity: the action bar toggle, the Menu key, and the
 * entries of the drawer list, whose item ids are the menu ids handed to handleMenuItem.
 */
public class ActivityDelegate {

    private final BaseActivity activity;
    private final DrawerLayout drawerLayout;
    private final ListView drawer;
    private final ActionBarDrawerToggle toggle;

    /**
     * The list adapter must be a MenuEntry; it is handed to onMenuChanged each time the drawer
     * opens, so entries that depend on the activity's state are brought up to date.
     */
    public ActivityDelegate(BaseActivity activity, DrawerLayout drawerLayout, ListView drawer) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawer = drawer;

        toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The cast requires the drawer's adapter to be a MenuEntry. Any other adapter
                // throws ClassCastException each time the drawer opens.
                ActivityDelegate.this.activity.onMenuChanged((MenuEntry) ActivityDelegate.this.drawer.getAdapter());
            }
        };
        drawerLayout.addDrawerListener(toggle);

        drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the item is handled, whatever the handler does next.
                ActivityDelegate.this.drawerLayout.closeDrawer(ActivityDelegate.this.drawer);
                // The id is MenuEntry.getItemId, which is the entry's int code, so narrowing it
                // back loses nothing.
                ActivityDelegate.this.activity.handleMenuItem((int) id);
            }
        });
    }

    public void onPostCreate() {
        // Brings the toggle's icon in line with whether the drawer is open. It belongs after the
        // activity's state has been restored.
        toggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle must see configuration changes to keep its icon in step with the drawer.
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * True when the item was the home button, which opens or closes the drawer.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return toggle.onOptionsItemSelected(item);
    }

    /**
     * The Menu key opens or closes the drawer; other keys are left to the activity.
     */
    public boolean onKeyDown(int keyCode) {
        // Returning false leaves other keys to the activity. Returning true below consumes the
        // Menu key.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
        return true;
    }
}
