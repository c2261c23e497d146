package code;

import java.io.Serializable;

/**
 * 
 * Messages between the service and its tray: a command name and its arguments.
 * 
 */
public class MessageFactory {

    /** Name of the message a tray sends when it leaves. */
    public static final String DISCONNECT = "disconnect";

    /**
         * @param sessionId the tray's session.
         * @return the message that tells the service the tray leaves.
         */
    public static Message createDisconnectMessage(int sessionId) {
        return new Message(DISCONNECT, new Object[] {sessionId});
    }

    /**
         * @param name the command.
         * @param args its arguments (serializable).
         * @return the command message.
         */
    public static Message createCommandMessage(String name, Object... args) {
        return new Message(name, args);
    }

    /**
     * A command and its arguments.
     */
    public static class Message implements Serializable {

        private String name;
        private Object[] args;

        private Message(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public String getName() {
            return name;
        }

        public Object[] getArgs() {
            return args;
        }
    }
}
