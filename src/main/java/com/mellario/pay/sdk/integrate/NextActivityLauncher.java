/*
 * Runnable that IntegrateActivity posts with a delay to open GameOpenActivity later through
 * startNextActivity.
 */
package com.mellario.pay.sdk.integrate;

final class NextActivityLauncher implements Runnable {
    final IntegrateActivity activity;

    NextActivityLauncher(IntegrateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.startNextActivity("cn.cmgame.billing.api.GameOpenActivity");
    }
}
