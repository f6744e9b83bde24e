/*
 * Background task that sends one broadcast with action com.norbenix.intent.MANAGE. The broadcast
 * carries an int extra "state": 1 when the stored boolean is true, 3 when it is false. Sending
 * from doInBackground keeps the sendBroadcast call off the thread that executes the task.
 */
package com.norbenix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

final class StateBroadcastTask
        extends AsyncTask<Object, Object, Object> {
    /**
     * Prepare the broadcast.
     *
     * @param state
     *            The new state
     * @param context
     *            The application Context
     */
    StateBroadcastTask(final WidgetStateImpl p, final boolean state, final Context context) {
        super();
        parent = p;
        this.state = state;
        this.context = context;
    }

    final WidgetStateImpl parent;
    /**
     * Broadcast the new state.
     *
     * @param params
     *            The optional arguments to the asynchronous task. Ignored
     * @return The result of the task. Ignored
     */
    @Override
    protected final Object doInBackground(final Object... params) {
        // The two checks are mutually exclusive, so exactly one broadcast goes out per execution;
        // e.g. a false state sends state=3.
        Intent i;
        if (state) {
            i = new Intent("com.norbenix.intent.MANAGE");
            i.setAction("com.norbenix.intent.MANAGE");
            i.putExtra("state", 1);
            context.sendBroadcast(i);
        }

        if (!state) {
            i = new Intent("com.norbenix.intent.MANAGE");
            i.setAction("com.norbenix.intent.MANAGE");
            i.putExtra("state", 3);
            context.sendBroadcast(i);
        }
        return null;
    }

    /**
     * The new state.
     */
    private final boolean state;
    /**
     * The application Context.
     */
    private final Context context;
}
