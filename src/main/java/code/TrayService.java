package code;

// SKELETON: to be completed under its issue
public class TrayService implements Runnable {
    public boolean connected;
    public TrayService(AppController app) {}
    public void run() {}
    public boolean isTrayRunning() { return false; }
    public void sendCommand(String name, Object... args) {}
    public void shutdown() {}
}
