/*
 * Feeds a pending write back into a GattConnection from its main handler. Opcode 0 appends it to
 * the queue's tail and then tries to start the next operation. Any other opcode hands it straight
 * to processNextOperation, ahead of the queue.
 */
package ble.gatt;

import com.bribero.ezbuzzer.services.HostService;

public final class GattDispatchTask implements Runnable {
    public final int opcode;
    public final GattConnection connection;
    public final HostService.PendingWrite operation;

    public GattDispatchTask(GattConnection gattConnection, HostService.PendingWrite pendingWrite, int opcode) {
        this.opcode = opcode;
        this.connection = gattConnection;
        this.operation = pendingWrite;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0: {
                GattConnection gattConnection = this.connection;
                HostService.PendingWrite pendingWrite = this.operation;
                // The write-retry path in processNextOperation posts this opcode, so a retried
                // write waits behind operations already queued.
                gattConnection.operationQueue.add(pendingWrite);
                gattConnection.processNextOperation(null);
                break;
            }
            case 1: 
            default: {
                this.connection.processNextOperation(this.operation);
            }
        }
    }
}
