/*
 * Bridges the service and the widget: handleIntent folds each STATE broadcast's byte extra into
 * one of widget states 0 to 5 through setState, and applyState hands a start or stop request to a
 * StateBroadcastTask.
 */
package com.norbenix;

import android.content.Context;
import android.content.Intent;

/**
 * The widget's state source: follows the service's STATE broadcasts and asks the service to start
 * or stop.
 */
final class WidgetStateImpl extends StateController {

    @Override
    protected final void applyState(final Context context, final boolean state) {
        // The controller, the requested flag and the context all go to the task, which is executed
        // straight away.
        new StateBroadcastTask(this, state, context).execute();
    }

    /**
     * Service states 0 idle, 1 internet test, 2 opening the channel, 3 waiting for a client,
     * 4 client accepted, 5 modem, 6 LCP, 7 IPCP, 8 connected, 9 stopping become the widget states
     * that BlueDUNWidget draws.
     */
    @Override
    public final void handleIntent(final Intent intent) {
        switch (intent.getByteExtra("state", (byte) 0)) {
            case 1:
            case 2:
                setState((byte) 1);
                break;
            case 3:
                setState((byte) 3);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setState((byte) 2);
                break;
            case 8:
                setState((byte) 4);
                break;
            case 9:
                setState((byte) 5);
                break;
            // Anything outside 1 to 9, including a broadcast without the extra, which reads as 0,
            // shows as widget state 0.
            default:
                setState((byte) 0);
                break;
        }
    }
}
