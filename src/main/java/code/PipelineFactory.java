package code;

// SKELETON: to be completed under its issue
public class PipelineFactory implements org.jboss.netty.channel.ChannelPipelineFactory {
    public PipelineFactory(ServerSettings settings, ServiceHandler handler) {}
    public org.jboss.netty.channel.ChannelPipeline getPipeline() { return org.jboss.netty.channel.Channels.pipeline(); }
}
