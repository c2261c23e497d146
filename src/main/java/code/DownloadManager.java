/*
 * Runs one daemon thread that loops through checkSeries, then addQueued, then sleeps until the
 * soonest series is due or until wake() is called by stop, resume, addSeries or setCheckInterval.
 * Episodes that are found but not yet taken wait in a shared queue of {Series, pid} pairs. That
 * queue is guarded by synchronizing on the list, and the config's series and episode lists are
 * locked the same way while they are copied or scanned. Call start before stop, and waitForStop
 * after stop to join the thread.
 */
package code;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Follows the series in the config: each check interval, and at once after a series
 * is added, it fetches the episodes of every enabled series, queues the new ones and
 * adds them to the downloads unless it is paused.
 */
public class DownloadManager implements Runnable {

    private AppController app;
    private DownloadConfig config;
    /**
     * Holds pending {Series, pid} pairs in the order they were found. Every access locks this
     * list, because other threads clear it and remove from it while the worker adds and takes.
     */
    private List queue = new ArrayList();
    private volatile boolean paused;
    private volatile boolean running;
    /**
     * Set by wake() under this object's monitor and cleared after each wait. A wake that comes
     * while a pass is running is therefore kept, and the next loop skips its wait.
     */
    private boolean wake;
    private Thread thread;

    private Logger log = Logger.getLogger(getClass());

    public DownloadManager(AppController app, DownloadConfig config) {
        this.app = app;
        this.config = config;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "DownloadManager");
        // As a daemon, this thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // Clearing running before waking means the wait ends at once and the loop exits at its
        // next test.
        running = false;
        wake();
    }

    public void waitForStop() {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
         * Holds the queued episodes: series are still checked, but nothing is added.
         */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Wakes the loop so queued episodes are added now rather than at the next interval.
        wake();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
         * Drops the queued episodes; they count as taken and are not queued again.
         */
    public void clearQueue() {
        synchronized (queue) {
            Iterator iter = queue.iterator();
            while (iter.hasNext()) {
                Object[] item = (Object[]) iter.next();
                ((Series) item[0]).addEpisode((String) item[1], null);
            }
            // Each dropped pid is first recorded on its series with a null download, as the doc
            // above describes.
            queue.clear();
        }
        save();
    }

    /**
         * Follows this series and checks it at once.
         * @param seriesId
         * @param hd
         */
    public void addSeries(String seriesId, boolean hd) throws IOException, ParseException, DocumentException {
        // A series already followed with the same hd flag is left as is, and no check is started.
        // The same id can be followed once in SD and once in HD.
        if (config.hasSeries(seriesId, hd)) {
            return;
        }
        // The episodes are fetched here only for the title and thumbnail. If the fetch throws, the
        // exception propagates and nothing is added.
        List episodes = findSeries(seriesId);
        String title = seriesId;
        String thumbnail = "";
        if (!episodes.isEmpty()) {
            EpisodeDownload first = (EpisodeDownload) episodes.get(0);
            // An empty series title falls back to the id: id abc with title "" gives the title
            // abc.
            title = first.getSeriesTitle().equals("") ? seriesId : first.getSeriesTitle();
            thumbnail = first.getThumbnail();
        }
        config.addSeries(new Series(seriesId, title, hd, thumbnail));
        wake();
    }

    public void removeSeries(String seriesId, boolean hd) {
        // Queued pairs of this series are dropped first. addQueued also skips any pair whose
        // series is no longer in the config.
        synchronized (queue) {
            Iterator iter = queue.iterator();
            while (iter.hasNext()) {
                Series series = (Series) ((Object[]) iter.next())[0];
                if (series.getId().equals(seriesId) && series.isHd() == hd) {
                    iter.remove();
                }
            }
        }
        config.removeSeries(seriesId, hd);
    }

    public List getSeriesList() {
        return config.getSeries();
    }

    public void setCheckInterval(CheckInterval interval) {
        config.setCheckInterval(interval);
        // The interval is saved, then the loop is woken so the new interval governs the next wait.
        save();
        wake();
    }

    public void run() {
        log.info("Download Manager Started...");
        while (running) {
            // Checking runs even while paused; only addQueued honours the pause.
            long next = checkSeries();
            addQueued();
            synchronized (this) {
                try {
                    // The wait is skipped when a wake came during the pass. The 1000 ms floor
                    // keeps a due time of zero from becoming wait(0), which would wait until
                    // notified.
                    if (!wake && running) {
                        wait(Math.max(next, 1000));
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop the same way stop does.
                    running = false;
                }
                wake = false;
            }
        }
        log.info("Download Manager Stopped...");
    }

    private synchronized void wake() {
        wake = true;
        notifyAll();
    }

    /**
         * Gives every series the downloads of its taken episodes in the library, then checks
         * every enabled series that is due and queues its new episodes.
         * @return the time until the next series is due (ms).
         */
    private long checkSeries() {
        // With HOUR_1 the interval is 3,600,000 ms. A series checked 20 minutes ago is due in
        // 2,400,000 ms, and next becomes the smallest such wait, or the whole interval when none
        // is pending.
        long interval = config.getCheckInterval().getMillis();
        long next = interval;
        // Iterates a copy, so other threads can add or remove series during the slow network
        // checks.
        Iterator iter = copySeries().iterator();
        while (iter.hasNext() && running) {
            Series series = (Series) iter.next();
            // Library downloads whose pid the series already holds are attached to it, filling in
            // the download for pids recorded without one.
            synchronized (config.getEpisodes()) {
                Iterator eds = config.getSeriesEpisodes(series.getId(), series.isHd()).iterator();
                while (eds.hasNext()) {
                    EpisodeDownload download = (EpisodeDownload) eds.next();
                    if (series.hasEpisode(download.getPid())) {
                        series.addEpisode(download.getPid(), download);
                    }
                }
            }
            // A disabled series still has its downloads linked above but is never fetched.
            if (!series.isEnabled()) {
                continue;
            }
            long due = series.getLastChecked() + interval - System.currentTimeMillis();
            if (due > 0) {
                next = Math.min(next, due);
                continue;
            }
            try {
                Iterator eps = findSeries(series.getId()).iterator();
                while (eps.hasNext()) {
                    String pid = ((EpisodeDownload) eps.next()).getPid();
                    synchronized (queue) {
                        // A pid is queued only when the series does not hold it and the same
                        // Series object has not queued it already. The test and the add share one
                        // lock.
                        if (!series.hasEpisode(pid) && !isQueued(series, pid)) {
                            log.info("Queued " + pid + " of series " + series.getTitle());
                            queue.add(new Object[] {series, pid});
                        }
                    }
                }
            } catch (Exception e) {
                // A failed check is logged, and the loop still goes on to refreshSeries and the
                // next series.
                log.warn("Unable to check series " + series.getId() + "... " + e.getMessage());
            }
            config.refreshSeries(series.getId(), series.isHd());
        }
        return next;
    }

    /**
         * Adds the queued episodes to the downloads unless paused, and marks each one
         * that is in the library as taken, with its download.
         */
    private void addQueued() {
        // Takes one pair at a time under the lock and does the slow add outside it. Pausing or
        // stopping ends the loop after the current item.
        while (running && !paused) {
            Object[] item;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                item = (Object[]) queue.remove(0);
            }
            Series series = (Series) item[0];
            String pid = (String) item[1];
            // Pairs of a series removed since queuing are discarded.
            if (!config.getSeries().contains(series)) {
                continue;
            }
            try {
                // A failed add is only logged.
                app.addProgramme(pid, series.isHd());
            } catch (Exception e) {
                log.warn("Unable to add " + pid + "... " + e.getMessage());
            }
            // The pid is recorded as taken only when the library holds the episode after the add.
            // Otherwise the pair is gone from the queue and, not being held by the series, may be
            // queued again at its next check.
            EpisodeDownload download = config.getEpisode(pid, series.isHd());
            if (download != null) {
                series.addEpisode(pid, download);
                save();
            }
        }
    }

    private boolean isQueued(Series series, String pid) {
        Iterator iter = queue.iterator();
        while (iter.hasNext()) {
            Object[] item = (Object[]) iter.next();
            // Compares the Series object by identity, not by equality.
            if (item[0] == series && item[1].equals(pid)) {
                return true;
            }
        }
        return false;
    }

    private List copySeries() {
        synchronized (config.getSeries()) {
            // The copy is made under the list's lock so it is never taken mid-change.
            return new ArrayList(config.getSeries());
        }
    }

    private List findSeries(String seriesId) throws IOException {
        File thumbnailFolder = new File(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
        thumbnailFolder.mkdirs();
        try {
            return ProgrammeFactory.findSeries(seriesId, thumbnailFolder.getAbsolutePath());
        } catch (IOException e) {
            // IOExceptions pass through as they are; any other exception is wrapped with the
            // series id.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to find series " + seriesId + "... " + e.getMessage(), e);
        }
    }

    private void save() {
        try {
            config.save();
        } catch (IOException e) {
            // A failed save is only logged, and the in-memory state stays as changed.
            log.error("Unable to update config file... " + e.getMessage());
        }
    }
}
