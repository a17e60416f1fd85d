package com.welnora.nuk_project.campursarijawa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: this build has no ad network, so no ad is ever shown and the ad row
 * (contentAdLayout) stays hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows no ad; hides the ad row.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing was loaded, so nothing to reset.
     */
    public static void reset() {
    }
}
