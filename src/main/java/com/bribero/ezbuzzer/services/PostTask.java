/*
 * When run, posts an OwnerTask made from this task and the value 7 onto the host service's
 * main-thread handler.
 */
package com.bribero.ezbuzzer.services;

import androidx.activity.OwnerTask;

public final class PostTask implements Runnable {
    public final HostService host;

    public PostTask(final HostService hs) {
        host = hs;
    }

    @Override
    public final void run() {
        host.handler.post(new OwnerTask(this, 7));
    }
}
