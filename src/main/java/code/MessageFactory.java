package code;

// SKELETON: to be completed under its issue
public class MessageFactory {
    public static Object createDisconnectMessage(int sessionId) { return null; }
}
