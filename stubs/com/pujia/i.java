/*
 * Stand-in for an obfuscated third-party activity helper that no package registry serves (see
 * README, "Stand-ins"). The game screen creates one and forwards its lifecycle to it; it does
 * nothing here.
 */
package com.pujia;

import android.app.Activity;
import android.support.v4.app.a;

public class i {

    public i(Activity activity, boolean enabled, a mode) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
