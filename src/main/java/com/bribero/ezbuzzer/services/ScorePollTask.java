/*
 * Each run reschedules itself 2000 ms later on the host's main-thread handler, then sends every
 * player in state 4 an RSSI message carrying its averageRssi.
 */
package com.bribero.ezbuzzer.services;

import java.nio.ByteBuffer;

import ble.gatt.GattConnection;

public final class ScorePollTask implements Runnable {
    public final HostService host;

    public ScorePollTask(final HostService hs) {
        host = hs;
    }

    @Override
    public final void run() {
        // Rescheduling comes first, so polling continues even when players is null; stopAll ends
        // it by removing pollTask from the handler.
        host.handler.postDelayed(host.pollTask, 2000L);
        if (host.players == null)
            return;
        for (GattConnection c : host.players.values()) {
            if (c.state == 4) {
                // Send RSSI.
                byte[] message = new byte[HostService.RSSI_TAG.length + 4];
                // RSSI is followed by a 4-byte big-endian int, with an average of 0 sent as 70; an
                // average of -60 gives FF FF FF C4.
                byte[] rssiBytes = ByteBuffer.allocate(4).putInt(
                        c.averageRssi() == 0 ? 70 : c.averageRssi()).array();
                // Tag, Rssi
                System.arraycopy(HostService.RSSI_TAG, 0, message, 0, HostService.RSSI_TAG.length);
                System.arraycopy(rssiBytes, 0, message, HostService.RSSI_TAG.length, 4);
                host.sendPacket(c, 1, PlayerService.MESSAGE_CHARACTERISTIC,
                        null, message);
            }
        }
    }
}
