package code;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * 
 * The service's end of the link to its tray process: a local server that the
 * tray connects to, and the commands sent to it.
 * 
 */
public class TrayService extends SimpleChannelHandler implements Runnable {

    /** Local port that tray processes connect to. */
    public static final int PORT = 9998;

    public boolean connected;

    private AppController app;
    private ServerBootstrap bootstrap;
    private Channel serverChannel;
    private Channel tray;
    private Logger log = Logger.getLogger(getClass());

    /**
         * @param app the application whose config the tray is sent.
         */
    public TrayService(AppController app) {
        this.app = app;
    }

    /**
         * Starts listening for the tray.
         */
    public void run() {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new PipelineFactory(null, this));
        try {
            serverChannel = bootstrap.bind(new InetSocketAddress("localhost", PORT));
            log.info("Tray Server Listening on Port " + PORT + "...");
        } catch (ChannelException e) {
            log.error("Unable to start Tray Server on Port " + PORT + "... " + e.getMessage());
        }
    }

    /**
         * @return if the tray's link is open.
         */
    public boolean isTrayRunning() {
        return tray != null && tray.isConnected();
    }

    /**
         * Sends a command to the tray, or logs it when no tray is connected.
         * @param name the command.
         * @param args its arguments (serializable).
         */
    public void sendCommand(String name, Object... args) {
        if (isTrayRunning()) {
            tray.write(MessageFactory.createCommandMessage(name, args));
        } else {
            log.info("No System Tray Connected... " + name + ": " + Arrays.asList(args));
        }
    }

    /**
         * Closes the tray's link and stops listening.
         */
    public void shutdown() {
        if (tray != null) {
            tray.close().awaitUninterruptibly();
        }
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
            bootstrap.releaseExternalResources();
        }
        connected = false;
        log.info("Tray Server Shutdown...");
    }

    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        tray = e.getChannel();
        connected = true;
        log.info("System Tray Connected...");
        sendCommand("config", app.getConfig());
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        MessageFactory.Message message = (MessageFactory.Message) e.getMessage();
        if (MessageFactory.DISCONNECT.equals(message.getName())) {
            connected = false;
            log.info("System Tray Disconnected... Session " + message.getArgs()[0]);
            e.getChannel().close();
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("Tray Link Error... " + e.getCause());
        e.getChannel().close();
    }
}
