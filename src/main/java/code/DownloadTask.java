/*
 * Each task owns one episode and a file name that is fixed in the constructor. start spawns a
 * worker thread running run, which takes the SD or HD route and then finish, and sets state and
 * running together under the task's monitor before notifying waiters. stop only raises a flag and
 * kills any rtmpdump process, and the worker notices the flag inside its read loops. The worker
 * reports FINISHED and ERROR itself but never a stop; waitForStop, called after stop, reports the
 * stop on the caller's thread.
 */
package code;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Downloads one programme on a thread of its own: SD by the mobile route of the iPlayer
 * (episode page, guidance prompt, auth token, media bytes resumed by Range) into
 * "<title> [pid].mp4", HD by the RTMP stream that IplayerUtils.fetchHdStream names, pulled
 * by rtmpdump into "<title> [pid].flv". When done the file is copied or moved to the finished
 * folder as set; every end is reported to the AppController.
 */
public class DownloadTask implements Runnable
{
    /**
     * Captures the quoted value of the first identifier attribute in the episode page; that value
     * is the media id.
     */
    private static final Pattern MEDIA_ID = Pattern.compile("identifier=\"([^\"]+)\"");
    /**
     * Captures the number inside a parenthesised percentage of an rtmpdump output line, so
     * "(12.5%)" gives 12.5.
     */
    private static final Pattern PERCENT = Pattern.compile("\\(([0-9.]+)%\\)");
    private static Logger log = Logger.getLogger(DownloadTask.class);

    private AppController app;
    private String downloadDir;
    private String finishedDir;
    private boolean move;
    private boolean copy;
    private boolean finishedHD;
    private EpisodeDownload episode;
    private String fileName;
    private Proxy proxy;
    private boolean standalone;

    private volatile DownloadState state;
    private volatile boolean running;
    private volatile boolean stopRequested;
    /**
     * Set by run when it ends STOPPED and cleared by the waitForStop that reports it, so each stop
     * is reported once.
     */
    private boolean stopUnreported;
    /**
     * The file length when the run stopped, passed on to the stop report.
     */
    private long stoppedSize;
    /**
     * Volatile, so stop on another thread sees the running rtmpdump process and can destroy it.
     */
    private volatile Process process;
    private volatile long total;
    private volatile long downloaded;
    /**
     * Bytes and start time of the current run, reset by start, so in SD bytes resumed from an
     * earlier run do not raise the rate.
     */
    private volatile long runBytes;
    private volatile long runStart;
    /**
     * Time of the last console print, used to space prints at least 500 ms apart.
     */
    private long lastPrint;

    public DownloadTask(AppController app, String downloadDir, String finishedDir, boolean move, boolean copy,
                        boolean finishedHD, EpisodeDownload episode)
    {
        this.app = app;
        this.downloadDir = downloadDir;
        this.episode = episode;
        setFinishSettings(finishedDir, move, copy, finishedHD);
        // A finished episode with a known file keeps its name and starts FINISHED, so start does
        // nothing. Any other episode gets a fresh name, which is also written back to it: a title
        // the sanitizer leaves as News with pid p1 gives "News [p1].mp4" in SD.
        if (episode.isFinished() && !episode.getFilename().equals(""))
        {
            fileName = episode.getFilename();
            state = DownloadState.FINISHED;
        }
        else
        {
            fileName = IplayerUtils.sanitizeFileName(episode.getTitle()) + " [" + episode.getPid() + "]"
                    + (episode.isHd() ? ".flv" : ".mp4");
            episode.setFilename(fileName);
            state = DownloadState.READY;
        }
        // Initial status values before any run: the library's size and the length of any part file
        // already in the download folder.
        total = episode.getFileSize();
        File file = new File(downloadDir, fileName);
        downloaded = file.exists() ? file.length() : 0;
    }

    public synchronized void start()
    {
        // A second start while running, or any start once finished, is ignored.
        if (running || state == DownloadState.FINISHED || episode.isFinished())
        {
            return;
        }
        running = true;
        // Clears an earlier stop request, so a restarted task runs through.
        stopRequested = false;
        state = DownloadState.RUNNING;
        runBytes = 0;
        runStart = System.currentTimeMillis();
        new Thread(this, "download-" + getPid()).start();
    }

    public void stop()
    {
        // The flag is set under the monitor, so it cannot come after run has cleared running; a
        // task that is not running ignores stop.
        synchronized (this)
        {
            if (!running)
            {
                return;
            }
            stopRequested = true;
        }
        // The field is read once because the worker sets it to null after rtmpdump exits.
        // Destroying the process ends the HD read loop.
        Process p = process;
        if (p != null)
        {
            p.destroy();
        }
    }

    /**
     * Waits until the task has stopped, then reports the stop. The report is made here, on the
     * caller's thread, as callers may hold the download list that the report goes through.
     */
    public void waitForStop()
    {
        synchronized (this)
        {
            while (running)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // On interrupt it returns without reporting and leaves stopUnreported set, so
                    // a later call can still report the stop.
                    return;
                }
            }
            // Only a run that ended STOPPED leaves a report pending, since FINISHED and ERROR were
            // reported by the worker.
            if (!stopUnreported)
            {
                return;
            }
            stopUnreported = false;
        }
        // The report is made outside the monitor.
        report(stoppedSize, DownloadState.STOPPED);
    }

    public boolean isRunning()
    {
        return running;
    }

    public DownloadState getState()
    {
        return state;
    }

    public void setState(DownloadState state)
    {
        this.state = state;
    }

    public String getPid()
    {
        return episode.getPid();
    }

    public EpisodeDownload getEpisode()
    {
        return episode;
    }

    public DownloadStatus getStatus()
    {
        // With total 0 and 3 MB on disk, size is 3 MB and remaining is 0. With total 10 MB and 4
        // MB on disk, remaining is 6 MB, or 0 once FINISHED.
        long size = total > 0 ? total : downloaded;
        long remaining = state == DownloadState.FINISHED ? 0 : Math.max(0, size - downloaded);
        long rate = 0;
        if (running)
        {
            // bytes per millisecond is KB/s
            rate = runBytes / Math.max(1, System.currentTimeMillis() - runStart);
        }
        return new DownloadStatus(getPid(), episode.getTitle(), episode.isHd(), state, size, remaining, rate);
    }

    public void notifyStarted()
    {
        // Reports only while a run is in progress.
        if (running)
        {
            app.notifyDownloadStarted(getPid(), episode.getTitle(), fileName, episode.isHd(), total);
        }
    }

    public void setFinishSettings(String finishedDir, boolean move, boolean copy, boolean finishedHD)
    {
        this.finishedDir = finishedDir;
        this.move = move;
        this.copy = copy;
        this.finishedHD = finishedHD;
    }

    public void setProxy(String server, String port, String user, String password)
    {
        // Both server and port are needed; otherwise the proxy is cleared. The port must parse as
        // an int. Credentials go to the JVM-wide default Authenticator, so they apply to the whole
        // process.
        if (server != null && !server.equals("") && port != null && !port.equals(""))
        {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server, Integer.parseInt(port)));
            if (user != null && !user.equals("") && password != null)
            {
                java.net.Authenticator.setDefault(new ProxyAuthenticator(user, password));
            }
        }
        else
        {
            proxy = null;
        }
    }

    public void enableStandaloneMode()
    {
        // In this mode, progress and the final result are printed to the console.
        standalone = true;
    }

    public void run()
    {
        DownloadState result;
        File file = new File(downloadDir, fileName);
        long size = 0;
        try
        {
            // The download folder is created when it is missing.
            IplayerUtils.createParentDirectories(file);
            if (episode.isHd())
            {
                downloadHd(file);
            }
            else
            {
                downloadSd(file);
            }
            // The size is taken before finish, which may move the file away.
            size = file.length();
            // After a stop, finish is skipped and the part file stays in the download folder.
            if (stopRequested)
            {
                result = DownloadState.STOPPED;
            }
            else
            {
                finish(file);
                result = DownloadState.FINISHED;
            }
        }
        catch (Exception e)
        {
            // An exception after a stop, such as one from a destroyed process or a dropped
            // connection, counts as STOPPED and is not logged.
            result = stopRequested ? DownloadState.STOPPED : DownloadState.ERROR;
            if (!stopRequested)
            {
                log.error("Download Failed: " + getPid() + " " + e.getMessage());
            }
        }
        // notifyAll releases any waitForStop blocked on running.
        synchronized (this)
        {
            state = result;
            running = false;
            stopUnreported = result == DownloadState.STOPPED;
            stoppedSize = size;
            notifyAll();
        }
        // Stopped outcomes are left for waitForStop to report.
        if (result != DownloadState.STOPPED)
        {
            report(size, result);
        }
    }

    private void report(long size, DownloadState result)
    {
        if (standalone)
        {
            System.out.println();
            System.out.println(episode.getTitle() + " [" + getPid() + "]: " + result);
        }
        try
        {
            app.updateDownloadState(getPid(), episode.getTitle(), fileName, episode.isHd(), size, result);
        }
        catch (Throwable t)
        {
            log.warn("Unable to update download state: " + getPid() + " " + t.getMessage());
        }
    }

    // the mobile route: episode page (past the guidance prompt), auth token, then the media bytes
    private void downloadSd(File file) throws Exception
    {
        String pageUrl = IplayerUtils.episodeMobileUrl + "/" + getPid();
        String page = fetchText(pageUrl, null);
        // If the page holds the guidance prompt, the same url is posted with the guidance form to
        // get the episode page.
        if (page.contains(IplayerUtils.guidanceName))
        {
            page = fetchText(pageUrl, IplayerUtils.guidanceFormParams);
        }
        Matcher m = MEDIA_ID.matcher(page);
        if (!m.find())
        {
            throw new Exception("No Media Available for " + getPid());
        }
        String mediaId = m.group(1);
        // A random number from 0 to 999999 is appended as the query of the auth url.
        String auth = fetchText(IplayerUtils.streamingAuthUrl + "/" + mediaId + "?" + new Random().nextInt(1000000), null);
        String token = IplayerUtils.parseXmlString(auth).getRootElement().elementTextTrim("token");

        // The length of an existing part file is the resume offset.
        long offset = file.exists() ? file.length() : 0;
        HttpURLConnection con = open(IplayerUtils.streamingDownloadUrl + "/" + mediaId + "?token="
                + URLEncoder.encode(token, "UTF-8"));
        con.setRequestProperty("User-Agent", IplayerUtils.coreMediaUserAgent);
        if (offset > 0)
        {
            con.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int code = con.getResponseCode();
        String range = con.getHeaderField("Content-Range");
        if (code == 416 && range != null && range.endsWith("/" + offset))
        {
            // the part file is already complete
            total = offset;
            downloaded = offset;
            return;
        }
        // A 200 means the whole file is sent from the start, so the offset drops to 0 and the part
        // is overwritten rather than appended to.
        if (code == 200)
        {
            offset = 0;
        }
        else if (code != 206)
        {
            throw new IOException("Download Refused: HTTP " + code);
        }
        // A 30 MB part plus a 206 with a Content-Length of 70 MB gives a total of 100 MB and
        // downloaded 30 MB. An unknown length is -1, which makes total one less than the offset.
        total = offset + con.getContentLengthLong();
        downloaded = offset;
        InputStream in = con.getInputStream();
        OutputStream out = new FileOutputStream(file, offset > 0);
        try
        {
            byte[] buffer = new byte[8192];
            int len;
            // The stop flag is checked before each read of up to 8 KB.
            while (!stopRequested && (len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
                downloaded += len;
                runBytes += len;
                printProgress();
            }
        }
        finally
        {
            out.close();
            // On a stop the connection is disconnected; otherwise the stream is closed.
            if (stopRequested)
            {
                con.disconnect();
            }
            else
            {
                in.close();
            }
        }
        // A body that ends short without a stop is an error, and the part file stays in the
        // download folder.
        if (!stopRequested && downloaded < total)
        {
            throw new IOException("Download Incomplete: " + downloaded + " of " + total + " bytes");
        }
    }

    // the RTMP stream named by the HD playlist, pulled by rtmpdump (from the start: the stream is not seekable)
    private void downloadHd(File file) throws Exception
    {
        HdStream stream = IplayerUtils.fetchHdStream(getPid());
        // rtmpdump's errors are merged into its output, and that output is read to the end.
        // Reading it tracks progress and keeps the process from blocking on a full pipe.
        process = new ProcessBuilder("rtmpdump", "-r", "rtmp://" + stream.getServer() + "/" + stream.getUrl(),
                                     "-y", stream.getPlaypath(), "-o", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        // A stop that came before the process existed found nothing to destroy, so the process is
        // destroyed here.
        if (stopRequested)
        {
            process.destroy();
        }
        Reader output = new InputStreamReader(process.getInputStream());
        StringBuilder line = new StringBuilder();
        String last = "";
        int c;
        while ((c = output.read()) != -1)
        {
            // Either \r or \n ends a line, so progress lines redrawn with \r are seen one at a
            // time.
            if (c != '\r' && c != '\n')
            {
                line.append((char)c);
                continue;
            }
            if (line.length() > 0)
            {
                last = line.toString();
                downloaded = file.length();
                // runBytes is set to the file length, so the rate is the whole file over the time
                // since start.
                runBytes = downloaded;
                Matcher m = PERCENT.matcher(last);
                double percent = m.find() ? Double.parseDouble(m.group(1)) : 0;
                // The total is estimated only when no size is known: 20 MB on disk at 25% gives 80
                // MB. Later lines leave that estimate in place.
                if (total <= 0 && percent > 0)
                {
                    total = (long)(downloaded * 100 / percent);
                }
                printProgress();
            }
            line.setLength(0);
        }
        int exit = process.waitFor();
        process = null;
        downloaded = file.length();
        // After a stop the exit code is ignored. Otherwise a non-zero exit is an error, with the
        // last output line as the reason.
        if (!stopRequested && exit != 0)
        {
            throw new IOException("rtmpdump failed (" + exit + "): " + last);
        }
        // The final file length becomes the total.
        total = downloaded;
    }

    private void finish(File file) throws Exception
    {
        // The copy applies only with copy or move set and a non-empty finished folder, and for HD
        // only when finishedHD is set. Otherwise the file stays in the download folder.
        if ((copy || move) && finishedDir != null && !finishedDir.equals("") && (!episode.isHd() || finishedHD))
        {
            File dest = new File(finishedDir, fileName);
            IplayerUtils.createParentDirectories(dest);
            IplayerUtils.copyFile(file, dest);
            // For a move the copy is made first and the original deleted after. If the delete
            // fails, a CopyException is thrown, leaving the file in both folders.
            if (move && !file.delete())
            {
                throw new CopyException("Unable to move: " + file.getAbsolutePath());
            }
        }
    }

    private HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection)(proxy != null ? new URL(url).openConnection(proxy)
                                                                  : new URL(url).openConnection());
        // Both connecting and each read give up after 30 seconds.
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        return con;
    }

    // GETs a page, or POSTs the form when one is given
    private String fetchText(String url, String form) throws IOException
    {
        HttpURLConnection con = open(url);
        con.setRequestProperty("User-Agent", IplayerUtils.safariUserAgent);
        con.setRequestProperty("Accept", "*/*");
        if (form != null)
        {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Any status but 200 is a failure.
        if (con.getResponseCode() != 200)
        {
            throw new IOException("Unable to fetch " + url + ": HTTP " + con.getResponseCode());
        }
        return IplayerUtils.readStreamText(con.getInputStream());
    }

    private void printProgress()
    {
        long now = System.currentTimeMillis();
        // Prints only in standalone mode and at most every 500 ms; the leading \r rewrites the
        // same console line.
        if (standalone && now - lastPrint >= 500)
        {
            lastPrint = now;
            DownloadStatus status = getStatus();
            long percent = total > 0 ? downloaded * 100 / total : 0;
            System.out.print("\r" + episode.getTitle() + ": " + percent + "% of "
                    + IplayerUtils.formatSize(status.getTotal()) + " at " + status.getRate() + " KB/s   ");
        }
    }
}
