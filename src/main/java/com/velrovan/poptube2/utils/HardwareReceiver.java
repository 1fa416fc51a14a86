/*
 * Turns the system's close-system-dialogs broadcast into two listener callbacks: the reason extra
 * "homekey" calls onHardwareClose, and any other reason calls onHardwareEvent. A caller sets the
 * listener and calls register before broadcasts arrive, then calls unregister on the same context
 * to pair with that register.
 */
package com.velrovan.poptube2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens to the hardware keys that close the system
 * dialogs: home closes, any other key is an event
 */

public class HardwareReceiver extends BroadcastReceiver {

    public interface Listener {
        void onHardwareEvent();

        void onHardwareClose();
    }

    private final Context context;
    private Listener listener;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no reason extra gives null here, which falls through to
        // onHardwareEvent.
        if ("homekey".equals(intent.getStringExtra("reason"))) {
            listener.onHardwareClose();
        } else {
            listener.onHardwareEvent();
        }
    }
}
