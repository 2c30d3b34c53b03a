// Stand-in for the ad service, which is not rebuilt here: it shows no ad. The ad layout is hidden,
// so the screen keeps that space for its own content.
package com.garvevik.gorilla;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
