package code;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Keeps the library in step with the download folder while the program runs: now and then
 * checks the free disk space and refreshes the state of every library episode.
 */
public class LibrarySyncThread extends Thread
{
    private static final long INTERVAL = 10000;

    private AppController app;
    private Logger log = Logger.getLogger(getClass());

    public LibrarySyncThread(AppController app)
    {
        super("librarySync");
        this.app = app;
        setDaemon(true);
    }

    public void run()
    {
        while (!app.isShuttingDown())
        {
            try
            {
                Thread.sleep(INTERVAL);
                if (app.isRunning() && !app.isShuttingDown())
                {
                    app.checkDiskSpace();
                    for (Iterator i = app.getAllProgrammes().iterator(); i.hasNext(); )
                    {
                        EpisodeDownload ed = (EpisodeDownload)i.next();
                        app.updateProgrammeState(ed.getPid(), ed.isHd());
                    }
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (Throwable t)
            {
                log.warn("Library Sync Failed... " + t.getMessage());
            }
        }
    }
}
