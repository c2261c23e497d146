package code;

// SKELETON: to be completed under its issue
public class DownloadTask {
    private EpisodeDownload episode;
    private DownloadState state = DownloadState.READY;
    public DownloadTask(AppController app, String downloadDir, String finishedDir, boolean move, boolean copy, boolean finishedHD, EpisodeDownload episode) { this.episode = episode; }
    public void start() {}
    public void stop() {}
    public void waitForStop() {}
    public boolean isRunning() { return false; }
    public DownloadState getState() { return state; }
    public void setState(DownloadState state) { this.state = state; }
    public String getPid() { return episode.getPid(); }
    public EpisodeDownload getEpisode() { return episode; }
    public DownloadStatus getStatus() { return new DownloadStatus(episode.getPid(), episode.getTitle(), episode.isHd(), state, 0, 0, 0); }
    public void notifyStarted() {}
    public void setFinishSettings(String finishedDir, boolean move, boolean copy, boolean finishedHD) {}
    public void setProxy(String server, String port, String user, String password) {}
    public void enableStandaloneMode() {}
}
