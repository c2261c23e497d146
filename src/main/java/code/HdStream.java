package code;

/**
 * The RTMP stream of an HD programme: server, application url and play path.
 */
public class HdStream {

    private String server;
    private String url;
    private String playpath;

    public HdStream(String server, String url, String playpath, int bitrate) {
        this.server = server;
        this.url = url;
        this.playpath = playpath;
    }

    public String getServer() {
        return server;
    }

    public String getUrl() {
        return url;
    }

    public String getPlaypath() {
        return playpath;
    }
}
