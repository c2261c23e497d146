package code;

// SKELETON: to be completed under its issue
public class ChannelLoader {
    public static java.util.List loadChannels() throws org.dom4j.DocumentException { return new java.util.ArrayList(); }
    public static Category findById(String id) { return null; }
}
