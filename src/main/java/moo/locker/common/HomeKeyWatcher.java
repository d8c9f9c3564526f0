/*
 * Wraps a receiver, registered at runtime, for the close-system-dialogs broadcast and forwards its
 * reasons to one listener. Call setListener and register before events are expected, and call
 * unregister when done. The listener field is read at each broadcast, so it can be replaced or set
 * to null at any time.
 */
package moo.locker.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import moo.locker.listener.HomeKeyListener;

/**
 * Reports a home key press as onHomePressed and opening recent apps as onRecentAppsPressed,
 * judged by the reason extra of the close-system-dialogs broadcast.
 */
public class HomeKeyWatcher {
    private HomeKeyListener listener;
    private Context context;
    private IntentFilter filter;
    private ReasonReceiver receiver;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    /**
     * Each call stores a new receiver in the field, so unregister removes only the receiver from
     * the latest call. An IllegalArgumentException during registration is ignored, and the watcher
     * then reports nothing.
     */
    public void register() {
        try {
            receiver = new ReasonReceiver();
            context.registerReceiver(receiver, filter);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Does nothing before the first register. The field is not cleared, so a second call gets
     * IllegalArgumentException for a receiver that is no longer registered, and that exception is
     * ignored.
     */
    public void unregister() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    class ReasonReceiver extends BroadcastReceiver {

        final String reasonKey = "reason";
        final String globalActionsKey = "globalactions";
        final String recentAppsKey = "recentapps";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // A broadcast with no reason extra is ignored.
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        // Only the homekey and recentapps reasons reach the listener; any other
                        // reason is logged and dropped.
                        if (reason.equals(homeKeyValue)) {
                            listener.onHomePressed();
                        } else if (reason.equals(recentAppsKey)) {
                            listener.onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }
}
