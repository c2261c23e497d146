package code;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

/**
 * 
 * Pipeline of the link between the service and its tray: serialized messages
 * in both directions, handed to the handler.
 * 
 */
public class PipelineFactory implements ChannelPipelineFactory {

    private ChannelHandler handler;

    /**
         * @param settings the connection settings.
         * @param handler the handler of the messages received.
         */
    public PipelineFactory(ServerSettings settings, ChannelHandler handler) {
        this.handler = handler;
    }

    public ChannelPipeline getPipeline() {
        return Channels.pipeline(new ObjectEncoder(),
                new ObjectDecoder(ClassResolvers.softCachingResolver(getClass().getClassLoader())),
                handler);
    }
}
