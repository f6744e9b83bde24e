/*
 * Base for widget or plugin controllers that caches a single byte state. start maps that cache to
 * a boolean for the subclass's applyState. Subclasses keep the cache current through setState and
 * react to Intents in handleIntent.
 */
package com.norbenix;

import android.content.Context;
import android.content.Intent;

/**
 * State Controller base class. Subclasses should perform the specific interactions required by the widget or plugin.
 *
 */
abstract class StateController
{
    /**
     * Use cached state.
     */
    private byte state = 0;

    /**
     * Get the State Controller's widget or plugin state.
     *
     * @return State
     */
    public final int getState() {
        // Widens the cached byte to int; the value is whatever a subclass last passed to setState,
        // 0 initially.
        return state;
    }

    /**
     * Set the State Controller's widget or plugin state.
     *
     * @param state New state
     */
    protected final void setState(final byte state) {
        this.state = state;
    }

    /**
     * Start State Controller activity.
     *
     * @param context Context
     */
    public final void start(final Context context) {
        // Passes true only when the cached state is 0; e.g. after setState((byte) 2), start calls
        // applyState(context, false).
        applyState(context, state == 0);
    }

    /**
     * Set the widget or plugin state, implemented by subclasses.
     * 
     * @param context The application context
     * @param state The new Widget or Plugin state
     */
    protected abstract void applyState(final Context context, final boolean state);
    /**
     * 
     * Handle Intents, implemented by subclasses.
     * 
     * 
     * @param intent The received Intent that relates to this widget or plugin control.
     */
    public abstract void handleIntent(final Intent intent);
}
