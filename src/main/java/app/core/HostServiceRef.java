package app.core;

/**
 * Marks the host service a player connection belongs to.
 */
public interface HostServiceRef {
}
