/*
 * For kind 1, writes one log line naming the tag, decoded as UTF-8 text, and the player link it
 * went to, as given by describe(true). Other kinds do nothing.
 */
package androidx.fragment.app;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner, a and b.
 */
public final class TagLogTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object a;
    public final Object b;

    public TagLogTask(int kind, Object owner, Object a, Object b) {
        this.kind = kind;
        this.owner = owner;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 1: Bluetooth link.
            case 1:
                // The second step after the ads tag only records it in the log.
                android.util.Log.i("HostService", "Tag " + new String((byte[]) b, java.nio.charset.StandardCharsets.UTF_8)
                        + " sent to " + ((ble.gatt.GattConnection) a).describe(true));
                break;
            default:
                break;
        }
    }
}
