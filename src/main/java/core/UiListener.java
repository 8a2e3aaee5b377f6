package core;

/**
 * Marks the screen the host service reports to; HostService.uiListener holds it and casts it back
 * to HostActivity.
 */
public interface UiListener {
}
