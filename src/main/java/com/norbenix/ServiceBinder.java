/*
 * Binder holding the BlueDUNService it was created with, reachable by package code through
 * service.
 */
package com.norbenix;

import android.os.Binder;

public final class ServiceBinder extends Binder {

    public ServiceBinder(final BlueDUNService s) {
        service = s;
    }

    final BlueDUNService service;

}
