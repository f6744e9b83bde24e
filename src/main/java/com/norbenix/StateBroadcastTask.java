package com.norbenix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

final class StateBroadcastTask
        extends AsyncTask<Object, Object, Object> {
    /**
     * Prepare the broadcast.
     *
     * @param local_state
     *            The new state
     * @param local_context
     *            The application Context
     */
    StateBroadcastTask(final WidgetStateImpl p, final boolean local_state, final Context local_context) {
        super();
        parent = p;
        state = local_state;
        context = local_context;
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
