package code;

// SKELETON: to be completed under its issue
public class ServerSettings {
    public String getHost() { return "localhost"; }
    public int getPort() { return 0; }
    public int getSessionId() { return 0; }
}
