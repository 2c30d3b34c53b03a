package com.garvevik.gorilla;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, and shows the
 * toolbar (the action bar) with the screen's title when the screen enables it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent screen of the given name.
     */
    static class ParentHelper {
        /**
         * True when the manifest names a parent activity for this one whose name ends with the
         * given name.
         */
        boolean isReachable(Activity activity, String parentName) {
            String parent = NavUtils.getParentActivityName(activity);
            return parent != null && parent.endsWith(parentName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Lays out the screen; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleColor);

    /**
     * Called when a delayed ad may be loaded; subclasses load theirs after calling this.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu a subclass has filled. True shows the menu; hideWhenEmpty hides
     * a menu that has no visible item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
        return !hideWhenEmpty || menu.hasVisibleItems();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
