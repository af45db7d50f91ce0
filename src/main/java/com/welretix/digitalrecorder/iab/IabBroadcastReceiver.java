/*
 * Forwards one broadcast action to a listener: refreshInventory runs only when the action matches,
 * and any other action is ignored.
 */
package com.welretix.digitalrecorder.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the Play Store reports changed purchases.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void refreshInventory();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the constant on the left, a null action gives false instead of throwing.
        if ("com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) {
            listener.refreshInventory();
        }
    }
}
