package com.welnora.nuk_project.campursarijawa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and sets up the action bar: hidden unless isToolbarEnabled, with Up only when a parent screen
 * named by getParentClassNamesArray is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up, so the action bar read next
        // belongs to that layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // This is null when the theme gives the screen no action bar; then nothing more is set up.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when one of the parent class names resolves to an activity.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's layout is set up by then, so the screen can colour its controls like the
     * toolbar. The toolbar takes the theme's colorPrimary; its text colour is left to the screen
     * (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's controls are coloured only after its layout exists, which onCreate
        // guarantees.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Colours of the toolbar, -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens Up may go to, first match wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Screen labels for analytics; this app sends none.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called when an ad load held back earlier may run; the screens reload their ad row.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens' onCreateOptionsMenu ends here after inflating their own menu. The base adds no
     * common items, whatever showCommonItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the first parent screen this app declares.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Returns null when no listed parent resolves.
        return ActivityHelper.findParent(this);
    }

    public static class ActivityHelper {
        /**
         * True when the activity has a parent screen to go Up to. themeName is the screen's style
         * family ("material" for every screen here); it does not change the answer.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Screens not based on AndromoActivity are never reachable.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        static Intent findParent(AndromoActivity activity) {
            // The array's order matters: the first name that resolves is used, even when later
            // names would also resolve.
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                // A name that does not resolve to an activity in this package is skipped.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            // This is reached on an empty array or when no name resolves.
            return null;
        }
    }
}
