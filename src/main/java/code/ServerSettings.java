package code;

/**
 * 
 * Where a tray process finds the service, and the session it speaks for.
 * 
 */
public class ServerSettings {

    private String host;
    private int port;
    private int sessionId;

    /**
         * @param host the service's host.
         * @param port the service's tray port.
         * @param sessionId the tray's session (0 sends no disconnect message).
         */
    public ServerSettings(String host, int port, int sessionId) {
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getSessionId() {
        return sessionId;
    }
}
