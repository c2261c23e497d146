package code;

/**
 * How the application runs: on the desktop with its own tray, or as a service
 * whose tray is a separate process.
 */
public enum ServiceMode {
    NO_SERVICE, WINDOWS_SERVICE, DAEMON_SERVICE
}
