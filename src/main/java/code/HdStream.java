package code;

/**
 * The RTMP stream of an HD programme: server, application url, play path and bitrate.
 */
public class HdStream {

    private String server;
    private String url;
    private String playpath;
    private int bitrate;

    public HdStream(String server, String url, String playpath, int bitrate) {
        this.server = server;
        this.url = url;
        this.playpath = playpath;
        this.bitrate = bitrate;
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

    public int getBitrate() {
        return bitrate;
    }
}
