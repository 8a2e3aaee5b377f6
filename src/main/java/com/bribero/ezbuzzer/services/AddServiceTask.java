/*
 * Registers a freshly built player GATT service on the service's GATT server, if one exists. A
 * refused Bluetooth permission is logged instead of being thrown.
 */
package com.bribero.ezbuzzer.services;

import android.bluetooth.BluetoothGattServer;

import app.core.AnalyticsLogger;

public final class AddServiceTask implements Runnable {
    public final PlayerService service;

    public AddServiceTask(PlayerService s)
    {
        this.service = s;
    }

    @Override
    public final void run()
    {
		BluetoothGattServer s = service.gattServer;
        if (s != null)
        {
            try{
                s.addService(PlayerService.createPlayerService());
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP1");
            }
        }
    }
}
