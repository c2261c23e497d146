package code;

// SKELETON: to be completed under its issue
public class DownloadManager {
    public DownloadManager(AppController app, DownloadConfig config) {}
    public void start() {}
    public void stop() {}
    public void waitForStop() {}
    public void pause() {}
    public void resume() {}
    public boolean isPaused() { return false; }
    public void clearQueue() {}
    public void addSeries(String seriesId, boolean hd) throws java.io.IOException, java.text.ParseException, org.dom4j.DocumentException {}
    public void removeSeries(String seriesId, boolean hd) {}
    public java.util.List getSeriesList() { return new java.util.ArrayList(); }
    public void setCheckInterval(CheckInterval interval) {}
}
