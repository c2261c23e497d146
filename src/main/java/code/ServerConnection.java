/*
 * Opens a Netty client connection to the host and port from the settings, through a pipeline built
 * from the settings and the handler. connect blocks its calling thread until the channel closes,
 * then releases the connection's thread pools. disconnect writes only to an open channel stored by
 * connect, so it has effect only while connect is blocked on another thread.
 */
package code;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 
 * Client connection that sets up a pipeline for the connection.
 * 
 */
public class ServerConnection {

    private ServerSettings settings;
    private Channel channel;
    private ServiceHandler handler;

    /**
         * @param settings
         * @param handler
         */
    public ServerConnection(ServerSettings settings, ServiceHandler handler) {
        this.settings = settings;
        this.handler = handler;
    }

    /**
         * Waits until connection closes
         */
    public void connect() throws Throwable {
        // Each connect call creates a new cached thread pool that serves as both the boss and
        // worker executor.
        ClientBootstrap bootstrap = createBootstrap(Executors.newCachedThreadPool(), settings);

        // Start the connection attempt.
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(settings.getHost(), settings.getPort()));
        future.awaitUninterruptibly();
        // On failure the executors are released before the cause is rethrown, so a failed attempt
        // leaves no pool threads running.
        if (!future.isSuccess()) {
            bootstrap.getFactory().releaseExternalResources();
            throw future.getCause();
        }
        this.channel = future.getChannel();
        // Blocks until the channel is closed by the peer or another caller; only then are
        // resources released.
        channel.getCloseFuture().awaitUninterruptibly();
        bootstrap.getFactory().releaseExternalResources();
        channel.close();
    }

    /**
         * Optionally sends a disconnect message.
         */
    public void disconnect() {
        if (channel != null && channel.isOpen()) {
            // A session id of 0 sends no disconnect message; the write itself does not close the
            // channel.
            if (settings.getSessionId() != 0) {
                channel.write(MessageFactory.createDisconnectMessage(settings.getSessionId()));
            }
        }
    }

    private ClientBootstrap createBootstrap(Executor executor, ServerSettings settings) {
        NioClientSocketChannelFactory factory = new NioClientSocketChannelFactory(executor, executor);
        ClientBootstrap bootstrap = new ClientBootstrap(factory);
        bootstrap.setPipelineFactory(new PipelineFactory(settings, handler));
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);

        return bootstrap;
    }
}
