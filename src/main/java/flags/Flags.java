/*
 * Holds one shared constant flag set to Boolean.FALSE.
 */
package flags;

public final class Flags {
    public static final Boolean disabled = Boolean.FALSE;
}
