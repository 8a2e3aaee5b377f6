/*
 * Dialog button listener that calls the manager's unlockListener.onSelected(1) when notifyServer
 * is true. Otherwise the click does nothing.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogConfirmListener  implements DialogInterface.OnClickListener {
    public final int kind;
    public final BillingManager owner;
    /**
     * Fixed at construction. A false value turns every click into a no-op.
     */
    public final boolean notifyServer;

    public DialogConfirmListener(BillingManager owner, boolean notify, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.notifyServer = notify;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Case 0 and the default branch run the same code, so kind does not change the outcome.
        switch (this.kind) {
            case 0:
                BillingManager manager = (BillingManager) this.owner;
                if (this.notifyServer) {
                    manager.unlockListener.onSelected(1);
                }
                break;
            default:
                BillingManager billingManager = (BillingManager) this.owner;
                if (this.notifyServer) {
                    billingManager.unlockListener.onSelected(1);
                }
                break;
        }
    }
}
