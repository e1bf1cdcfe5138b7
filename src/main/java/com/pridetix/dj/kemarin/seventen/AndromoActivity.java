package com.pridetix.dj.kemarin.seventen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the action bar, with Up shown only when a
 * parent screen can be reached.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Passed as the body text colour when the action bar gives none.
     */
    private static final int COLOR_UNDEFINED = -1;

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Null when the theme has no action bar; then neither visibility nor Up is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // A detail screen always has a parent to go back to
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            // Only screens that handle their own window colour tint the status bar with the
            // theme's primary colour.
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist now, so its colours follow the action bar's
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), COLOR_UNDEFINED);
        }
        // Ads wait until the screen has been laid out
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the screen has begun closing, so no ads are asked
                // for then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the action bar's colours once they are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * A screen's menu, inflated with the given inflater, goes on to the platform; this base adds
     * no items of its own, whatever the last argument asks.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen, and only when onCreate showed Up for the same reason.
        if ((item.getItemId() == android.R.id.home) && (isDetailActivity() || isParentReachable())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether one of a screen's parent screens is part of this app. The style name is the
     * caller's theme family; every family checks the same way.
     */
    public static class ParentChecker {

        /**
         * True at the first parent class name declared in this app's manifest; an empty array
         * gives false. style is not read.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException when no such activity is declared in this
                    // package.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }
}
