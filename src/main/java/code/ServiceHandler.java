package code;

// SKELETON: to be completed under its issue
public class ServiceHandler extends org.jboss.netty.channel.SimpleChannelHandler {
}
