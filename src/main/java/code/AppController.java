/*
 * Runs a programme-download application: startApplication, or startStandalone for a single
 * command-line download, loads the license, channels, categories and configuration, then starts
 * the HTTP server, restores saved downloads, scans the download folder and starts background
 * threads. After startup, the web handler, tray and download tasks call back into the public
 * methods here. These methods change the shared downloads list of DownloadTask objects while
 * holding the list's own lock, and persist settings through the DownloadConfig. Each dt.start()
 * call here comes right after enforceDownloadQuota and the queue-size rules. Tasks report back
 * through notifyDownloadStarted and updateDownloadState, which re-balance the queue. User messages
 * go to the local tray, or in service mode to the TrayService client.
 */
package code;

import java.awt.Desktop;
import java.awt.TrayIcon.MessageType;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

import uk.co.r2x.idownload.main.IDownloadTray;

/**
 * Central controller behind the ApplicationControl interface. One instance is built, started once
 * with startApplication or startStandalone, and then serves the HTTP handler, tray, download
 * manager and download tasks. Most public methods dereference config, so they are only usable
 * after startup has loaded it.
 */
public class AppController implements ApplicationControl
{
    /**
     * Stays null until startHttpServer runs, which is why shutdown checks it before stopping the
     * server.
     */
    private HttpServer httpServer;
    /**
     * Raw list of DownloadTask objects, at most one per PID and HD pair when added through
     * addProgrammeInternal or restoreDownloads. Each add and remove here happens while holding the
     * list's own monitor.
     */
    ArrayList            downloads;
    /**
     * Null until loadConfig or startStandalone assigns it. Getters such as getLicense and the list
     * methods fail before then.
     */
    DownloadConfig       config;
    /**
     * Set only by startStandalone. It selects the standalone branch of addProgrammeInternal, which
     * skips thumbnails, proxy settings and config persistence.
     */
    private boolean      standalone;
    /**
     * Becomes true only at the end of a successful startApplication and false at the end of
     * shutdown(boolean).
     */
    boolean        running;
    /**
     * Set at the start of shutdown(boolean) and never cleared. Once it is set, startDownload and
     * startQueuedDownloads return at once, the folder scan stops, and updateDownloadState stops
     * messaging and re-queuing.
     */
    boolean        shuttingDown;
    /**
     * Created only in NO_SERVICE mode by initTray(false). showMessage dereferences it in that
     * mode.
     */
    private IDownloadTray tray;
    /**
     * Chosen by startApplication and left null in standalone mode. With null, showMessage sends
     * nothing and shutdown() falls through to shutdown(true).
     */
    private ServiceMode serviceMode;
    /**
     * Tray link created by startTrayServer in service modes. It is used to forward messages,
     * config changes, launches and mail requests.
     */
    private TrayService serviceClient;
    /**
     * Created by startDownloadManager. The series, pause, resume and check-interval methods
     * dereference it, so they need a full startApplication.
     */
    private DownloadManager downloadManager;
    /**
     * Static, but assigned in the constructor, so it stays null until the first instance exists.
     */
    static Logger    log;
    // Main Application API
    public AppController()
    {
        // getClass() names the logger after the runtime class, so a subclass logs under its own
        // name.
        log = Logger.getLogger(getClass());
        downloads = new ArrayList();
    }
    
    /**
     * Startup runs in dependency order. The license comes first because loadConfig stores it, the
     * config is needed by the HTTP server, restore, scan and thumbnail steps, and the tray must
     * exist before showMessage is called at the end. A BindException or SocketException anywhere
     * in the try is taken to mean another instance holds the port. In that case the browser is
     * pointed at that instance and this one shuts down.
     */
    public void startApplication(ServiceMode serviceMode) throws Exception
    {
        this.serviceMode = serviceMode;
        // success decides whether the finally block opens the browser. alreadyRunning decides
        // whether it shuts this instance down.
        boolean success = false; 
        boolean alreadyRunning = false;
        try
        {
            
            // load license
            License license = loadLicense(true);
            // loadLicense(true) is lenient: a missing or invalid license file gives a default
            // License carrying an error message instead of an exception.
            log.info(license);
            
            // load channels
            log.info("Loading Channels...");
            loadChannels();
            
            // load system tray (use service if in service mode)
            log.info("Loading System Tray...");
            // Without a service, the tray lives in this process. Otherwise a tray server thread is
            // started for a separate tray program, and on Windows that program is registered to
            // start at logon.
            if (serviceMode == ServiceMode.NO_SERVICE)
            {
                initTray(false);
            }
            else
            {
                startTrayServer();
                registerStartup();
            }
            
            // load configuration
            log.info("Loading Config...");
            // Must follow loadLicense, because loadConfig attaches that license to the new config.
            loadConfig(license);

            // load categories (through the proxy of the config)
            log.info("Loading Categories...");
            loadCategories();

            // start HTTP server
            log.info("Starting HTTP Server...");
            // Opening the server socket is the most likely source of the BindException handled
            // below when the configured port is already taken.
            startHttpServer();
            
            // restore all downloads from config
            restoreDownloads();
            
            // setup download manager integration
            startDownloadManager();
            
            // setup sync thread
            startSyncThread();
            
            // look in download folder for downloads that aren't in config file
            log.info("Synchronising Media Library...");
            // Runs after restoreDownloads so the pending tasks already exist. Files whose PID the
            // config knows are then skipped. The thumbnail cleanup that follows checks
            // config.hasEpisode, so it must run after this scan adds the new episodes, or their
            // thumbnails would be deleted.
            scanDownloadFolder();
            
            // remove un-used thumbnails from cache
            cleanThumbnailCache();            
            
            // done!
            success = true;
            // Only reached when every step above has returned without an exception.
            log.info("Ready...");
            this.running = true;
            // Free licenses get a notice: the stored license error if loadLicense recorded one,
            // otherwise the upgrade prompt. A background FreeNoticeTask is started as well.
            if (license.getType() == LicenseType.FREE)
            {
                if (license.getErrorMessage() != null)
                {
                    showMessage(license.getErrorMessage(), MessageType.ERROR);
                }
                else
                {
                    showMessage("This is a FREE version of iDownload... Please purchase a license " +
                    		"to remove all annoyances and to unlock all features...", MessageType.INFO);
                }
                
                // start background task for free licences
                Thread thread = new Thread(new FreeNoticeTask(this));
                // Daemon thread, so the notice task never keeps the JVM alive after shutdown.
                thread.setDaemon(true);
                thread.start();
            }
            else
            {
                showMessage(license.toString(), MessageType.INFO);
            }
        }
        catch (UnknownHostException uhe)
        {
            uhe.printStackTrace();
            // UnknownHostException is an IOException but not a SocketException, so it reaches this
            // branch and is rethrown with a connectivity hint.
            log.error("Unable to Connect to BBC iPlayer... Please Check your Internet settings...");
            throw uhe;
        }
        catch (BindException e)
        {
            // BindException is a subclass of SocketException, so it must be caught first. Both
            // branches treat the failure as a running instance, and neither rethrows.
            e.printStackTrace();
            alreadyRunning = true;
            success = true;
            log.info("Found an instance of iDownload already running... Connecting...");
        }
        catch (SocketException se)
        {
            se.printStackTrace();
            alreadyRunning = true;
            success = true;
            log.info("Found an instance of iDownload already running... Connecting...");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("Failed to Start iDownload... " + e.getMessage());
            throw e;
        }
        catch (Throwable e)
        {
            // Catches Error types that the Exception branch does not, logs them and rethrows them
            // unchanged.
            e.printStackTrace();
            log.error("Failed to Start iDownload... " + e.getMessage());
            throw e;
        }
        finally
        {
            // Runs both after a clean start and when another instance was found. In the second
            // case the browser opens on the port from the config loaded before the HTTP server
            // failed.
            if (success && serviceMode == ServiceMode.NO_SERVICE)
            {
                try{
                    log.info("Loading User Interface...");
                    // openWebInterface does nothing when the Desktop API or browsing is
                    // unsupported. Failures here are logged and never abort startup.
                    openWebInterface();
                }catch(Throwable t){
                    t.printStackTrace();
                    log.error("Unable to load UI interface... Go to your browser and try http://localhost:[port]/ : " + t.getMessage());
                }
            }
            if (alreadyRunning)
            {
                // In NO_SERVICE mode this calls shutdown(true), stopping any tasks, the tray and
                // the tray server this partial instance created.
                shutdown();
            }
        }
    }
    
    /**
     * One-shot mode driven by arguments. "-d" gives the download directory, "-hd" gives true or
     * false, and "-p" gives the PID, each read from the next argument. For args
     * {"-p","b00abcd1","-hd","true"}, pid is b00abcd1, hd is true and the directory is "". No
     * config file, HTTP server or tray is involved, and every failure is logged rather than
     * thrown.
     */
    public void startStandalone(String[] args)
    {
        try
        {
            standalone = true;

            // parse
            List argList = Arrays.asList(args);
            // Left empty when "-d" is absent, and passed to DownloadConfig unchanged.
            String downloadDir = "";
            boolean hd = false;
            if (argList.contains("-d"))
            {
                downloadDir = (String)argList.get(argList.indexOf("-d")+1);
            }
            if (argList.contains("-hd"))
            {
                // Boolean.parseBoolean yields true only for "true" in any case. Any other value,
                // such as "yes", gives false.
                hd = Boolean.parseBoolean((String)argList.get(argList.indexOf("-hd")+1));
            }

            // load license
            License license = loadLicense(true);
            log.info(license);
            
            log.info("Loading Channels...");
            loadChannels();
            
            log.info("Loading Categories...");
            loadCategories();

            // configure
            config = new DownloadConfig();
            // The license must be on the config because addProgrammeInternal reads it to refuse HD
            // downloads on a free license.
            config.setLicense(license);
            config.setDownloadDir(downloadDir);
            log.info("Using Download Directory: " + config.getDownloadDir());

            // add downloads
            String pid = (String)argList.get(argList.indexOf("-p")+1);
            // The PID comes from the argument after "-p". If "-p" is absent, indexOf returns -1,
            // so the first argument is used as the PID.
            log.info("Adding Download PID : " + pid);
            addProgramme(pid, hd);
            
            // start!
            log.info("Starting Download PID : " + pid);
            // Standalone tasks are not auto-started by addProgrammeInternal, so the download is
            // started explicitly here.
            startProgramme(pid, hd);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            log.error("Failed to start in standalone mode... " + e.getMessage());
        }
    }
    /**
     * Reflects the running field: true after a completed startApplication until shutdown(boolean)
     * finishes.
     */
    public boolean isRunning()
    {
        return running;
    }

    // License methods
    private License loadLicense(boolean lenient) throws Exception
    {
        // Starts from a default License and replaces it only when the license file exists, its
        // signature verifies, it has not expired and its system id matches. Each failure stores an
        // error message on the default license. Non-lenient calls then throw an Exception with
        // that message, and lenient calls log it, except the expired case, which only stores it.
        // Only LicenseException is caught, so I/O errors from opening the zip propagate in both
        // modes.
        License license = new License();
        license.setName(TextUtils.decode(""));
        license.setOwner(TextUtils.decode(""));
        license.setContact(TextUtils.decode(""));
        license.setVersion(TextUtils.decode(""));
        File licenseFile = new File(TextUtils.decode(""));
        if (licenseFile.exists())
        {
            try
            {
                // load zip file
                ZipFile zipFile = new ZipFile(licenseFile);
                // Both zip entries are looked up by name with a leading "/" prefixed.
                ZipEntry modelEntry = zipFile.getEntry("/"+TextUtils.decode(""));
                ZipEntry signatureEntry = zipFile.getEntry("/"+TextUtils.decode(""));
                // The first stream of the model entry is consumed by the signature check.
                // LicenseReader.read later gets a fresh stream of the same entry, so it reads from
                // the start.
                InputStream modelStream = zipFile.getInputStream(modelEntry);
                InputStream signatureStream = zipFile.getInputStream(signatureEntry);
                
                // check file signature
                if (SignatureVerifier.verify(modelStream, (int)modelEntry.getSize(), signatureStream, (int)signatureEntry.getSize()))
                {
                    // check license
                    License fileLicense = LicenseReader.read(zipFile.getInputStream(modelEntry));
                    // Expiry is checked before the system id, so an expired license for another
                    // machine reports only the expiry message.
                    boolean expired = fileLicense.isExpired();
                    boolean validSystem = LicenseCrypto.isValidSystemId(fileLicense.getSystemId());
                    if (expired)
                    {
                        license.setErrorMessage(TextUtils.decode(""));
                        if (!lenient)
                        {
                            throw new Exception(license.getErrorMessage());
                        }
                    }
                    else if (!validSystem)
                    {
                        license.setErrorMessage(TextUtils.decode(""));
                        if (!lenient)
                        {
                            throw new Exception(license.getErrorMessage());
                        }
                        else
                        {
                            log.error(license.getErrorMessage());
                        }
                    }
                    else
                    {
                        // The only path where the license read from the file replaces the default.
                        license = fileLicense;
                    }
                }
                else
                {
                    license.setErrorMessage(TextUtils.decode(""));
                    if (!lenient)
                    {
                        throw new Exception(license.getErrorMessage());
                    }
                    else
                    {
                        log.error(license.getErrorMessage());
                    }
                }
            }
            catch (LicenseException e)
            {
                license.setErrorMessage(TextUtils.decode(""));
                if (!lenient)
                {
                    throw new Exception(license.getErrorMessage());
                }
                else
                {
                    log.error(license.getErrorMessage());
                }
            }
        }
        else
        {
            license.setErrorMessage(TextUtils.decode(""));
            if (!lenient)
            {
                throw new Exception(license.getErrorMessage());
            }
            else
            {
                log.error(license.getErrorMessage());
            }
        }
        // Never null: either the verified file license or the default carrying an error message.
        return license;
    }

    // Startup methods
    private void loadChannels() throws DocumentException
    {
        // The channel list returned here is discarded; the call only makes startup fail with a
        // DocumentException if the channels cannot be loaded.
        ChannelLoader.loadChannels();
    }

    private void loadCategories() throws IOException, DocumentException
    {
        CategoryLoader.loadCategories();
    }

    /**
     * Uses getConfig(), so it must run after loadConfig. The manager is started at once, and
     * pause, resume and the series methods depend on it.
     */
    private void startDownloadManager()
    {
        downloadManager = new DownloadManager(this, getConfig());
        downloadManager.start();
    }

    /**
     * The sync thread receives this controller and is started without keeping a reference, so
     * nothing here stops it.
     */
    private void startSyncThread()
    {
        LibrarySyncThread thread = new LibrarySyncThread(this);
        thread.start();
    }
    
    /**
     * Deletes cached images whose PID is neither a known episode nor a known series. The PID is
     * derived from the file name by stripping ".jpg", "_big" and "_small"; for example
     * "b00abcd1_small.jpg" gives "b00abcd1". When the folder is missing it is created instead. The
     * results of delete are not checked.
     */
    private void cleanThumbnailCache()
    {
        // get thumbnail folder
        String thumbnailFolder = new File(config.getGuiLocation()).getParent() + "/thumbnails/";
        File thumbnailDir = new File(thumbnailFolder);
        if (thumbnailDir.exists())
        {
            // loop through files in the cache
            File[] thumbnails = thumbnailDir.listFiles();
            for (File thumbnail : thumbnails)
            {
                // extract pid from file name
                String name = thumbnail.getName();
                // replace removes every occurrence of each marker, wherever it appears in the
                // name.
                String pid = name.replace(".jpg","").replace("_big","").replace("_small","");

                // check if a download or series exists for this pid
                if (!config.hasEpisode(pid) &&
                    !config.hasSeries(pid))
                {
                    // delete it!
                    thumbnail.delete();
                }
            }
        }
        else
        {
            thumbnailDir.mkdirs();
        }
    }

    // List methods
    public ArrayList listProgrammes() throws IOException, DocumentException
    {
        // The thumbnail folder is "thumbnails" beside the GUI file; for a GUI at
        // /app/ui/index.html it is /app/ui/thumbnails/. The four list methods pass that same path
        // to ProgrammeFactory.
        return ProgrammeFactory.listProgrammes(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
    }

    public ArrayList listSeries() throws IOException, DocumentException
    {
        return ProgrammeFactory.listSeries(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
    }
    
    public ArrayList listEpisodes() throws IOException, DocumentException
    {
        return ProgrammeFactory.listEpisodes(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
    }

    public ArrayList listCategories() throws IOException, DocumentException
    {
        return ProgrammeFactory.listCategories(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
    }

    /**
     * In WINDOWS_SERVICE mode the service is stopped by running a stop batch file from the working
     * directory, and an Exception is thrown if that file is missing. DAEMON_SERVICE does nothing.
     * NO_SERVICE and the null standalone mode shut down in process.
     */
    public void shutdown() throws Exception
    {
        if (serviceMode == ServiceMode.WINDOWS_SERVICE)
        {
            File batFile = new File("./iDownloadService-stop.bat");
            if (!batFile.exists())
            {
                throw new Exception("Unable to shutdown... iDownload is running as a service... Cannot find shutdown batch file: " + batFile.getAbsolutePath());
            }
            IplayerUtils.runBatchFile("./iDownloadService-stop.bat");
        }
        else if (serviceMode == ServiceMode.DAEMON_SERVICE)
        {
            // do nothing
        }
        else
        {
            shutdown(true);
        }
    }

    /**
     * The order matters. The shuttingDown flag is set first, so task callbacks stop starting new
     * work. The download manager is stopped and awaited before individual tasks, and the HTTP
     * server after them. With stopService true and a tray present the tray is closed; otherwise
     * the tray server is stopped instead.
     */
    public void shutdown(boolean stopService)
    {
        log.info("Shutting Down iDownload...");
        shuttingDown = true;
        if (downloadManager != null)
        {
            downloadManager.stop();
            // waitForStop blocks until the manager has stopped, so it cannot queue new tasks while
            // they are being stopped below.
            downloadManager.waitForStop();
        }
        for (Iterator i = downloads.iterator(); i.hasNext(); )
        {
            DownloadTask dt = (DownloadTask)i.next();
            if (dt.isRunning())
            {
                dt.stop();
                dt.waitForStop();
            }
        }
        try
        {
            // Errors stopping the server are only logged, so tray cleanup and the final
            // running=false still happen.
            if (httpServer != null && httpServer.isRunning())
            {
                httpServer.shutdown();
            }
        }
        catch (Exception e)
        {
            log.warn("Error Stopping HTTP Server... " + e.getMessage());
        }
        if (stopService && tray != null)
        {
            tray.close();
        }
        else
        {
            stopTrayServer();
        }
        log.info("Shutdown Complete");
        running = false;
    }

    public DownloadConfig getConfig()
    {
        return config;
    }
    
    public License getLicense()
    {
        // Reads the license through config, so it fails before loadConfig or startStandalone has
        // set one.
        return config.getLicense();
    }

    /**
     * Copies the chosen file to a fixed path in the working directory, ignoring a CopyException,
     * then reloads the license strictly with loadLicense(false). If loading throws, setLicense is
     * never reached and the config keeps its previous license.
     */
    public void addLicenseFile(String fileName) throws Exception
    {
        try
        {
            IplayerUtils.copyFile(new File(fileName), new File("./iDownload.license"));
        }
        catch (CopyException e)
        {
            
        }
        config.setLicense(loadLicense(false));
        log.info(config.getLicense());
        showMessage(config.getLicense().toString(), MessageType.INFO);
    }

    /**
     * The old unfinished downloads are cleared first because deleteProgramme builds file paths
     * from config.getDownloadDir(). After setDownloadDir, those paths would point into the new
     * folder. The new folder is then scanned for programme files the config does not know.
     */
    public void changeDownloadDirectory(String directory) throws Exception
    {
        // drop unfinished downloads of the old directory
        clearUnfinishedDownloads(false);
        
        config.setDownloadDir(directory);
        config.save();
        
        // sync with service if active
        if (serviceMode == ServiceMode.WINDOWS_SERVICE || serviceMode == ServiceMode.DAEMON_SERVICE)
        {
            // Service modes forward the whole updated config to the tray client so both sides use
            // the same settings.
            this.serviceClient.sendCommand("config", config);
        }
        
        // re-scan download directory
        log.info("Loading Exsiting Downloads...");
        scanDownloadFolder();
    }

    /**
     * Persists the finish options and pushes them to every existing task, so running downloads use
     * the new settings when they finish. Note the argument order differs: setFinishSettings takes
     * move before copy.
     */
    public void updateSettings(String finishedDirectory, 
                               boolean copyOnFinish, 
                               boolean moveOnFinish, 
                               boolean enableFinishedHD) throws IOException
    {
        config.setFinishedDir(finishedDirectory);
        config.setMoveFinished(moveOnFinish);
        config.setCopyFinished(copyOnFinish);
        config.setFinishedHD(enableFinishedHD);
        config.save();
        
        // sync with service if active
        if (serviceMode == ServiceMode.WINDOWS_SERVICE || serviceMode == ServiceMode.DAEMON_SERVICE)
        {
            this.serviceClient.sendCommand("config", config);
        }
        
        // sync changes to downloads
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                dt.setFinishSettings(finishedDirectory, moveOnFinish, copyOnFinish, enableFinishedHD);
            }
        }
    }

    /**
     * With useSystemProxy, the explicit server, port and credentials are left as stored and only
     * the system proxy is applied. Tasks receive proxy values through setProxy when
     * addProgrammeInternal or restoreDownloads creates them.
     */
    public void updateProxySettings(String server, 
                                    String port, 
                                    String username, 
                                    String password, 
                                    boolean useSystemProxy) throws IOException, URISyntaxException
    {
        config.setUseSystemProxy(useSystemProxy);
        if (useSystemProxy)
        {
            config.applySystemProxy();
        }
        else
        {
            config.setProxyServer(server);
            config.setProxyPort(port);
            config.setProxyUsername(username);
            config.setProxyPassword(password); 
            config.applyProxySettings();
        }
        config.save();
    }

    /**
     * A queue size of 0 or less means no concurrency limit; see hasConcurrencyLimit.
     */
    public void updateMaxDownloads(int maxDownloads, boolean autoStart) throws IOException, 
                                                                               InvalidKeyException, 
                                                                               NoSuchAlgorithmException, 
                                                                               BadPaddingException, 
                                                                               IllegalBlockSizeException, 
                                                                               NoSuchPaddingException
    {
        config.setQueueSize(maxDownloads);
        config.setAutoStart(autoStart);
        config.save();
        // The manager is paused while the queue is re-balanced for the new limit. The finally
        // block resumes it only if it was running before, so an exception from
        // refreshDownloadQueue cannot leave a previously active manager paused, and a paused one
        // stays paused.
        boolean wasPaused = downloadManager.isPaused();
        downloadManager.pause();
        try
        {
            refreshDownloadQueue();
        }
        finally
        {
            if (!wasPaused)
            {
                downloadManager.resume();
            }
        }
    }
    
    public void setMinimumDiskSpace(long size) throws IOException, 
                                                      InvalidKeyException, 
                                                      NoSuchAlgorithmException, 
                                                      BadPaddingException, 
                                                      IllegalBlockSizeException, 
                                                      NoSuchPaddingException
    {
        config.setMinDiskSpace(size);
        config.save();
        // Applied at once: with a limit set, low space stops all running downloads, and enough
        // space with nothing running starts queued ones.
        checkMinimumDiskSpace();
    }
    
    public void addProgramme(String pid, boolean hd) throws Exception
    {
        addProgrammeInternal(pid, null, hd);
    }

    /**
     * Adds a DownloadTask for a PID and HD pair unless the pair is already pending or in the
     * library. The only exception is an episode passed in from the library scan, which the scan
     * has just put into the config. Any failure is rethrown with a "Please check the PID" prefix.
     */
    private void addProgrammeInternal(String pid, EpisodeDownload ed, boolean hd) throws Exception
    {
        // skip known programmes unless they were found by the library scan
        if (isProgrammeKnown(pid, hd) || hasProgramme(pid, hd))
        {
            // scanDownloadFolder calls config.addEpisode before this method, so its episodes would
            // otherwise be rejected as known; the fromLibraryScan flag lets them through.
            if (ed != null && ed.isFromLibraryScan())
            {
                // episodes found by the library scan may be added again
            }
            else
            {
                return;
            }
        }

        // standalone mode
        if (standalone)
        {
            try
            {
                // check if this is enabled
                License license = getConfig().getLicense();
                // HD downloads need a non-free license in standalone mode. The check sits inside
                // the try, so its message is wrapped like any other failure.
                if (hd && license.getType() == LicenseType.FREE)
                {
                    throw new Exception("Downloading High Definition Video is only available with a REGISTERED License...");
                }
                
                // fetch episode details
                if (ed == null)
                {
                    // Standalone tasks fetch episode details with no thumbnail path and are never
                    // saved to the config.
                    ed = ProgrammeFactory.fetchEpisode(pid, null, hd);
                }

                // create download task and add to queue
                DownloadTask dt = new DownloadTask(this, 
                                                   config.getDownloadDir(),
                                                   config.getFinishedDir(), 
                                                   config.isMoveFinished(), 
                                                   config.isCopyFinished(), 
                                                   config.isFinishedHD(),
                                                   ed);
                // enableStandaloneMode is only applied in this branch. Proxy settings are not set
                // here, unlike application mode.
                dt.enableStandaloneMode();
                addDownload(dt);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new Exception("Please check the PID and try again... " + e.getMessage());
            }
        }

        // application mode
        else
        {
            try
            {
                // ensure the thumbnail folder exists
                File thumbnailFolder = new File(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
                if (!thumbnailFolder.exists())
                {
                    thumbnailFolder.mkdirs();
                }
                // Absolute thumbnail path handed to fetchEpisode, which can store images there for
                // the UI.
                String path = thumbnailFolder.getAbsolutePath();
                
                // see if we already have this episode info (from library sync!)
                if (ed == null)
                {
                    ed = ProgrammeFactory.fetchEpisode(pid, path, hd);
                }
                
                // check the system date
                if (System.currentTimeMillis() + (1000l*60*60*25) < ed.getDate().getTime())
                {
                    // Rejects episodes dated more than 25 hours (90,000,000 ms) ahead of the local
                    // clock. With the clock at 10:00 on day 1, an episode dated 12:00 on day 2 is
                    // 26 hours ahead and fails, while one at 10:00 on day 2 passes.
                    throw new Exception("Please check your system time...");
                }
                
                // create download task and add to queue
                DownloadTask dt = new DownloadTask(this, 
                                                   config.getDownloadDir(),
                                                   config.getFinishedDir(), 
                                                   config.isMoveFinished(), 
                                                   config.isCopyFinished(), 
                                                   config.isFinishedHD(),
                                                   ed);
                dt.setProxy(config.getProxyServer(), 
                      config.getProxyPort(), 
                      config.getProxyUsername(), 
                      config.getProxyPassword());
                addDownload(dt);

                // add to saved downloads
                if (!ed.isFromLibraryScan())
                {
                    // User-added episodes are saved with the flag true. Scan-found episodes were
                    // already added by the scan, so only their flag is cleared, which keeps a
                    // later add of the same PID from passing the known-programme check.
                    config.addEpisode(ed, true);
                }
                else
                {
                    ed.setFromLibraryScan(false);
                }

                // start download if auto start is enabled
                if (config.isAutoStart())
                {
                    // Goes through startDownload, so the queue limit and quota still apply when
                    // auto start is on.
                    startProgramme(pid, hd);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new Exception("Please check the PID and try again... " + e.getMessage());
            }
        }
    }

    public void startProgramme(String pid, boolean hd) throws InvalidKeyException, 
                                                              NoSuchAlgorithmException, 
                                                              BadPaddingException, 
                                                              IllegalBlockSizeException, 
                                                              NoSuchPaddingException
    {
        // A plain start never resets a STOPPED task, so a stopped download may be restarted.
        startDownload(pid, hd, false);
    }

    /**
     * With a queue limit, the task starts only if fewer than queueSize tasks are RUNNING, it is
     * not running, and it is QUEUED, READY, ERROR, or STOPPED with reset false. For example, with
     * a limit of 2 and 2 running, a READY task is marked QUEUED instead. Without a limit, any task
     * that is not running is started. enforceDownloadQuota throws before dt.start() when the
     * license forbids it.
     */
    public void startDownload(String pid, boolean hd, boolean reset) throws InvalidKeyException, 
                                                                            NoSuchAlgorithmException, 
                                                                            BadPaddingException, 
                                                                            IllegalBlockSizeException, 
                                                                            NoSuchPaddingException
    {
        if (shuttingDown)
        {
            return;
        }
        
        // grab download task
        DownloadTask dt = findDownload(pid, hd);

        // check if there is a concurrency limit
        if (hasConcurrencyLimit())
        {
            // check if we have room to start now!
            int runningCount = countRunningDownloads();
            if (runningCount < config.getQueueSize() &&
                !dt.isRunning() && 
                (dt.getState() == DownloadState.QUEUED ||
                 dt.getState() == DownloadState.READY || 
                 dt.getState() == DownloadState.ERROR ||
                (dt.getState() == DownloadState.STOPPED && !reset)))
            {
                // enforce premium limits!
                enforceDownloadQuota();
                
                // start the download and any queued downloads!
                dt.start();
                runningCount++;
                dt.notifyStarted();
            }
            else
            {
                // check if state should be stopped or queued
                if (!dt.isRunning() && 
                    dt.getState() != DownloadState.ERROR && 
                    dt.getState() != DownloadState.FINISHED && 
                    dt.getState() != DownloadState.STOPPED)
                {
                    // Only idle tasks outside ERROR, FINISHED and STOPPED become QUEUED, so
                    // refreshDownloadQueue starts them when a slot frees. A STOPPED task refused
                    // here stays STOPPED.
                    dt.setState(DownloadState.QUEUED);
                }
            }
        }
        else
        {
            // no hassle here, just start this!
            if (!dt.isRunning())
            {
                // enforce premium limits!
                enforceDownloadQuota();
                
                // go for it!
                dt.start();
            }
        }
    }
    
    /**
     * Walks every task once. With a limit, waiting tasks (QUEUED or READY and not running) start
     * while slots remain. Tasks that do not fit are demoted to QUEUED, and a running one is
     * stopped first. The count is taken before the lock and updated locally as tasks start or
     * stop.
     */
    public void startQueuedDownloads() throws InvalidKeyException, 
                                              NoSuchAlgorithmException, 
                                              BadPaddingException, 
                                              IllegalBlockSizeException, 
                                              NoSuchPaddingException
    {
        if (shuttingDown)
        {
            return;
        }
        
        // grab running count
        int runningCount = countRunningDownloads();
        
        // check all download tasks
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                // Unlike startDownload, ERROR and STOPPED tasks are not considered waiting here,
                // so this method never restarts them.
                boolean waiting = !dt.isRunning() &&
                                  (dt.getState() == DownloadState.QUEUED || dt.getState() == DownloadState.READY);

                // check if there is a concurrency limit
                if (hasConcurrencyLimit())
                {
                    // check if we can start a download that waits to start
                    if (runningCount < config.getQueueSize() && waiting)
                    {
                        // enforce premium limits!
                        enforceDownloadQuota();

                        // go for it!
                        dt.start();
                        runningCount++;
                        // An exception from enforceDownloadQuota ends the loop, leaving later
                        // tasks unprocessed.
                        dt.notifyStarted();
                    }
                    else if (runningCount >= config.getQueueSize() + (dt.isRunning() ? 1 : 0) &&
                             (dt.getState() != DownloadState.FINISHED && dt.getState() != DownloadState.ERROR && dt.getState() != DownloadState.STOPPED) )
                    {
                        // starting would exceed the running count, or running exceeds it, so queue and/or stop it
                        if (dt.isRunning())
                        {
                            dt.stop();
                            dt.waitForStop();
                            // Running tasks carry a +1 in the threshold above, so a running task
                            // is stopped only when the count exceeds the limit. With a limit of 2
                            // and a count of 3, the first running task is stopped and the count
                            // drops to 2; the next running task then stays, since 2 is below 3.
                            runningCount--;
                        }
                        dt.setState(DownloadState.QUEUED);
                    }
                }
                else
                {
                    // no hassle here, just start this if it waits to start!
                    if (waiting)
                    {
                        // enforce premium limits!
                        enforceDownloadQuota();
                        
                        // go for it!
                        dt.start();
                    }
                }
            }
        }
    }
    
    /**
     * A running task is stopped and awaited. A QUEUED task becomes STOPPED, which the queue passes
     * never start, because they only pick QUEUED or READY tasks.
     */
    public void stopDownload(String pid, boolean hd)
    {
        DownloadTask dt = findDownload(pid, hd);
        if (dt.isRunning())
        {
            dt.stop();
            dt.waitForStop();
        }
        else if (dt.getState() == DownloadState.QUEUED)
        {
            dt.setState(DownloadState.STOPPED);
        }
    }
    
    /**
     * Running tasks are collected under the list lock but stopped outside it, so the lock is not
     * held while waitForStop blocks. Queued tasks are marked STOPPED so queue passes leave them.
     */
    public void stopAllDownloads()
    {
        ArrayList running = new ArrayList();
        synchronized (downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                if (dt.isRunning())
                {
                    running.add(dt);
                }
                else if (dt.getState() == DownloadState.QUEUED)
                {
                    dt.setState(DownloadState.STOPPED);
                }
            }
        }
        for (Iterator i = running.iterator(); i.hasNext(); )
        {
            DownloadTask dt = (DownloadTask)i.next();
            dt.stop();
            dt.waitForStop();
        }
    }
    
    /**
     * The whole cancellation holds the list lock. deleteProgramme and removeDownload lock the same
     * monitor again, which works because Java monitors are reentrant. Finished episodes are left
     * alone. Library removal happens only when requested and the episode reports itself removable.
     */
    public void cancelDownload(String pid, boolean hd, boolean removeFromLibrary) throws Exception
    {
        synchronized(downloads)
        {
            // see if this download exists
            DownloadTask dt = findDownload(pid, hd);
            if (dt != null)
            {
                if (dt.isRunning())
                {
                    dt.stop();
                    dt.waitForStop();
                }
                EpisodeDownload ed = config.getEpisode(pid, hd);
                if (!ed.isFinished())
                {
                    deleteProgramme(pid, ed.isHd(), removeFromLibrary && ed.isRemovable());
                }
            }
        }
    }
    
    /**
     * Stops every running task and records its key. Outside the lock it then deletes each
     * programme whose config entry is unfinished, and finally drops FINISHED tasks from the list.
     * Keys whose episode is no longer in the config are skipped.
     */
    public void clearUnfinishedDownloads(boolean removeFromLibrary) throws Exception
    {
        // get download tasks (and stop any running ones)
        List keys = new ArrayList();
        synchronized (downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                
                // stop task if needed
                if (dt.isRunning())
                {
                    dt.stop();
                    dt.waitForStop();
                }
                
                // add to the list of tasks to check
                keys.add(new ProgrammeKey(dt.getPid(), dt.getEpisode().isHd()));
            }
        }
        
        // delete every programme that has not finished
        for (Iterator i = keys.iterator(); i.hasNext(); )
        {
            ProgrammeKey key = (ProgrammeKey)i.next();
            EpisodeDownload ed = config.getEpisode(key.getPid(), key.isHd());
            if (ed != null && !ed.isFinished())
            {
                deleteProgramme(key.getPid(), ed.isHd(), removeFromLibrary);
            }
        }
        removeFinishedDownloads();
    }

    /**
     * Removing by index shifts later elements left, so i is decremented to re-examine the same
     * index. For [FINISHED, FINISHED, RUNNING], index 0 is removed twice and the RUNNING task
     * stays.
     */
    public void removeFinishedDownloads()
    {
        // can only remove downloads that have finished
        synchronized(downloads)
        {
            for (int i = 0; i < downloads.size(); i++)
            {
                DownloadTask dt = (DownloadTask)downloads.get(i);
                if (dt.getState() == DownloadState.FINISHED)
                {
                    downloads.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Returns the episode object of each task, in list order, as a new list built under the lock.
     */
    public ArrayList getDownloadStatuses()
    {
        ArrayList statuses = new ArrayList();
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                statuses.add(dt.getEpisode());
            }
        }
        return statuses;
    }
    
    /**
     * Returns the config's library episodes directly rather than a copy built here.
     */
    public List getAllProgrammes()
    {
        return config.getLibraryEpisodes();
    }

    /**
     * Collects each task's current DownloadStatus under the lock; getStatusSummary and
     * getStatusDetails total these.
     */
    public ArrayList getDownloadStats()
    {
        ArrayList stats = new ArrayList();
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                stats.add(dt.getStatus());
            }
        }
        return stats;
    }

    /**
     * Always fetches fresh details through ProgrammeFactory rather than reading the config, using
     * the shared thumbnail folder.
     */
    public EpisodeDownload fetchProgramme(String pid, boolean hd) throws Exception
    {
        return ProgrammeFactory.fetchEpisode(pid,
                                             new File(config.getGuiLocation()).getParent() + "/thumbnails/",
                                             hd);
    }
    
    public List getChannels() throws DocumentException
    {
        // Reloads the channels on every call; nothing here caches them.
        return ChannelLoader.loadChannels();
    }
    
    public List getCategories() throws IOException, DocumentException
    {
        return CategoryLoader.loadCategories();
    }
    
    /**
     * An empty programmeId means no programme filter, and seriesId is only looked at when a
     * programme id is given. For ("cat","p1","",""), the folder is resolved and the leaf stays
     * null.
     */
    public ArrayList searchProgrammes(String categoryId, String programmeId, String seriesId, String episodeId) throws IOException, ParseException, DocumentException
    {
        // build selectedPath and selectedLeaf
        Category selectedPath = ChannelLoader.findById(categoryId);
        CategoryNode selectedLeaf = null;
        CategoryNode selectedFolder = null;
        if (!programmeId.equals(""))
        {
            selectedFolder = findProgrammeById(programmeId);
            if (!seriesId.equals(""))
            {
                selectedLeaf = findChildById(selectedFolder, seriesId);
            }
        }
        
        // get category results
        return ProgrammeFactory.search(selectedPath, selectedFolder, selectedLeaf, true, episodeId);
    }

    // offline mode methods
    public void enableOfflineMode()
    {
        // Sets a static flag on ProgrammeFactory, so it affects every caller of the factory.
        // Nothing here turns it off again.
        ProgrammeFactory.offlineMode = true;
    }

    // media player methods
    public MediaSource openMedia(String programmePath, String subtitlePath) throws Exception
    {
        // openMedia and openMediaHd differ only in the HD flag passed to createMediaSource.
        return createMediaSource(programmePath, subtitlePath, false);
    }

    public MediaSource openMediaHd(String programmePath, String subtitlePath) throws Exception
    {
        return createMediaSource(programmePath, subtitlePath, true);
    }

    /**
     * The file is deleted before anything else. If deletion fails, the Exception is thrown before
     * the task or config entry is touched, so the entry survives to be retried. A missing file or
     * empty filename counts as already deleted.
     */
    public void deleteProgramme(String pid, boolean hd, boolean removeFromLibrary) throws Exception
    {
        EpisodeDownload ed = config.getEpisode(pid, hd);
        if (ed != null)
        {
            boolean fullyDeleted = true;

            // delete programme file
            File programmeFile = new File(config.getDownloadDir() + "/" + ed.getFilename());
            if (programmeFile != null && !ed.getFilename().equals("") && programmeFile.exists())
            {
                fullyDeleted = programmeFile.delete();
            }

            // report any errors
            if (!fullyDeleted)
            {
                throw new Exception("Unable to delete programme file: " + programmeFile.getAbsolutePath());
            }

            // stop and delete downloader
            if (findDownload(pid, hd) != null)
            {
                // Removes the task from the list without stopping it. Callers such as
                // cancelDownload and clearUnfinishedDownloads stop running tasks first.
                removeDownload(pid, hd);
            }

            // delete entry from config
            config.removeEpisode(pid, hd, removeFromLibrary);
        }
    }

    /**
     * Opens a finished programme file with the system's associated application. A missing episode,
     * an unfinished download, or an absent file each throws with its own message. In service mode
     * the absolute path is sent to the tray client, which opens it instead.
     */
    public void launchProgramme(String pid, boolean hd) throws Exception
    {
        EpisodeDownload ed = config.getEpisode(pid, hd);
        if (ed != null)
        {
            File programmeFile = new File(config.getDownloadDir() + "/" + ed.getFilename());
            if (ed.isFinished() && programmeFile.exists())
            {
                if (serviceMode == ServiceMode.NO_SERVICE)
                {
                    if (Desktop.isDesktopSupported())
                    {
                        try
                        {
                            Desktop.getDesktop().open(programmeFile.getCanonicalFile());
                        }
                        catch (Exception dpe)
                        {
                            // If the Desktop API fails on Windows, the file is handed to the
                            // Windows shell; on other systems the original exception propagates.
                            if (IplayerUtils.isWindows())
                            {
                                openWithWindowsShell(programmeFile);
                            }
                            else
                            {
                                throw dpe;
                            }
                        }
                    }
                    else if (!Desktop.isDesktopSupported() && IplayerUtils.isWindows())
                    {
                        openWithWindowsShell(programmeFile);
                    }
                    else
                    {
                        throw new Exception("Unable to launch media, Launching not supported...");
                    }
                }
                else
                {
                    serviceClient.sendCommand("launchProgramme", programmeFile.getAbsolutePath());
                }
            }
            else
            {
                throw new Exception("Unable to launch media, The program has not finished downloading...");
            }
        }
        else
        {
            throw new Exception("Unable to launch media, The program does not exist...");
        }
    }

    // opens a file with its associated Windows application, passing the path as a single argument
    private static void openWithWindowsShell(File file) throws IOException
    {
        // Passing the canonical path as a separate ProcessBuilder argument avoids any command-line
        // string building or quoting.
        new ProcessBuilder("explorer", file.getCanonicalPath()).start();
    }

    public DiskSpace getDiskSpace()
    {
        // DiskSpace is built for the current download directory, with the configured minimum
        // attached so callers can compare against it.
        DiskSpace space = new DiskSpace(config.getDownloadDir());
        space.setMinimum(config.getMinDiskSpace());
        return space;
    }

    /**
     * Any failure, including creating the thumbnail folder, is replaced by a generic "Unable to
     * Find Series" exception that does not carry the original cause.
     */
    public ArrayList findSeries(String seriesId) throws Exception
    {
        // retrieve from factory
        try
        {
            // ensure the thumbnail folder exists
            File thumbnailFolder = new File(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
            if (!thumbnailFolder.exists())
            {
                thumbnailFolder.mkdirs();
            }
            
            return ProgrammeFactory.findSeries(seriesId, thumbnailFolder.getAbsolutePath());
        }
        catch(Exception e)
        {
            throw new Exception("Unable to Find Series for " + seriesId);
        }
    }
    
    /**
     * Builds a seriesList document. Each series element from the download manager gets the element
     * of every episode the config holds for that series ID and HD flag appended to it.
     */
    public Document getSeriesXml()
    {
        Element root = DocumentFactory.getInstance().createElement("seriesList");
        for (Iterator i = downloadManager.getSeriesList().iterator(); i.hasNext(); )
        {
            Series series = (Series)i.next();
            Element child = series.getElement();
            for (Iterator e = config.getSeriesEpisodes(series.getId(), series.isHd()).iterator(); e.hasNext(); )
            {
                EpisodeDownload ed = (EpisodeDownload)e.next();
                child.add(ed.getElement());
            }
            root.add(child);
        }
        return DocumentFactory.getInstance().createDocument(root);
    }
    
    public void addSeries(String seriesId, boolean hd) throws IOException, ParseException, DocumentException
    {
        downloadManager.addSeries(seriesId, hd);
    }
    
    /**
     * Resolves a PID to its series by fetching the episode. It adds that series with the same HD
     * flag and returns the series ID, or returns null when the fetch returns null.
     */
    public String addSeriesByPid(String pid, boolean hd) throws Exception
    {
        // ensure the thumbnail folder exists
        File thumbnailFolder = new File(new File(config.getGuiLocation()).getParent() + "/thumbnails/");
        if (!thumbnailFolder.exists())
        {
            thumbnailFolder.mkdirs();
        }
        String path = thumbnailFolder.getAbsolutePath();
        EpisodeDownload ed = ProgrammeFactory.fetchEpisode(pid, path, hd);
        if (ed != null)
        {
            addSeries(ed.getSeriesId(), hd);
            return ed.getSeriesId();
        }
        else
        {
            return null;
        }
    }

    /**
     * With deleteProgrammes, finished episodes are deleted and unfinished ones cancelled, both
     * keeping their library entries. Otherwise each episode is only detached from the series. In
     * both cases the series is then removed from the download manager.
     */
    public void removeSeries(String seriesId, boolean hd, boolean deleteProgrammes) throws Exception
    {
        // synchronise
        for (Iterator i = config.getSeriesEpisodes(seriesId, hd).iterator(); i.hasNext(); )
        {
            EpisodeDownload ed = (EpisodeDownload)i.next();
            if (deleteProgrammes)
            {
                if (ed.isFinished())
                {
                    // delete if finished
                    deleteProgramme(ed.getPid(), ed.isHd(), false);
                }
                else
                {
                    // cancel otherwise
                    cancelDownload(ed.getPid(), ed.isHd(), false);
                }
            }
            else
            {
                // detach from series
                ed.setInSeries(false);
            }
        }

        downloadManager.removeSeries(seriesId, hd);
    }
    
    public List getSortOptions()
    {
        // Despite the name, the options are the CheckInterval enum constants.
        return Arrays.asList(CheckInterval.values());
    }
    
    public void setSortOrder(String sortOrder)
    {
        // The name is upper-cased before valueOf, so "daily" matches a DAILY constant; a name with
        // no matching constant makes valueOf throw IllegalArgumentException.
        downloadManager.setCheckInterval(CheckInterval.valueOf(sortOrder.toUpperCase()));
    }
    
    public void pauseDownloads()
    {
        downloadManager.pause();
    }
    
    public void clearQueue()
    {
        downloadManager.clearQueue();
    }
    
    public void resumeDownloads()
    {
        downloadManager.resume();
    }
    
    public boolean areDownloadsActive()
    {
        // True while the download manager is not paused.
        return !downloadManager.isPaused();
    }
    
    public void setSeriesEnabled(String seriesId, boolean hd, boolean enabled) throws IOException
    {
        // Enables or disables one series by ID and HD flag, then saves the config at once.
        config.getSeries(seriesId, hd).setEnabled(enabled);
        config.save();
    }
    
    public void updateProgrammeState(String pid, boolean hd)
    {
        config.updateEpisodeState(pid, hd);
    }
    
    /**
     * Linear search of the library for an exact PID and HD match. The same PID in the other
     * quality does not count.
     */
    public boolean hasProgramme(String pid, boolean hd)
    {
        for (Iterator i = config.getLibraryEpisodes().iterator(); i.hasNext(); )
        {
            EpisodeDownload ed = (EpisodeDownload)i.next();
            if (ed.getPid().equals(pid) && ed.isHd()== hd)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds request info and a message. On WINDOWS_SERVICE with a connected, running tray, the
     * message is sent through the tray. On NO_SERVICE it is mailed directly. Every other case,
     * including DAEMON_SERVICE, throws.
     */
    public void requestLicense(String user, String organisation, String email) throws Exception
    {
        // generate license info
        String info = LicenseCrypto.createRequestInfo(user, organisation, email, TextUtils.decode(""));

        // send mail notification
        String licenseMessage = "iDownload License Request Submitted Successfully...\n\n" +
                                "If you do not recieve your license file within the next 48 Hours please contact support@licensing.example...\n\n" +
                                "Thank You\n\n\n" +
                                "========== iDownload License Information ==========\n\n" + info;
        
        // send using service if GUI isn't shown!
        if (serviceMode == ServiceMode.WINDOWS_SERVICE && serviceClient.connected && serviceClient.isTrayRunning())
        {
            this.serviceClient.sendCommand("mailRequest", licenseMessage, email);
        }
        else if (serviceMode == ServiceMode.NO_SERVICE)
        {
            sendLicenseMail(licenseMessage, email);
        }
        else
        {
            throw new Exception("Unable to send request as iDownload is Running as a Service... Please make sure the System Tray is Running...");
        }
    }

    /**
     * Mails the license request message to email. The tray of a service sends it here for
     * the service.
     */
    void sendLicenseMail(String licenseMessage, String email) throws Exception
    {
        new LicenseEmailSender(TextUtils.decode(""), 
                               TextUtils.decode(""), 
                               TextUtils.decode(""),
                               email, 
                               "", 
                               TextUtils.decode(""), 
                               TextUtils.decode(""), 
                               "Northwind Licensing", 
                               TextUtils.decode(""), 
                               licenseMessage, 
                               "", 
                               "", 
                               false,
                               true,
                               false,
                               false).send();
    }
    
    /**
     * Produces the same request info that requestLicense mails, without sending anything.
     */
    public String getLicenseRequestInfo(String user, String organisation, String email) throws LicenseException, 
                                                                                            InvalidKeyException, 
                                                                                            NoSuchAlgorithmException, 
                                                                                            BadPaddingException, 
                                                                                            IllegalBlockSizeException, 
                                                                                            NoSuchPaddingException
    {
        // build the license request info
        return LicenseCrypto.createRequestInfo(user, organisation, email, TextUtils.decode(""));
    }
    
    /**
     * Commands only act on non-free licenses; with a FREE license they are ignored without a
     * message. The type selects programme or series, each in SD or HD, and any other type does
     * nothing. Every outcome, including exceptions, is reported through showMessage.
     */
    public void handleCommand(String type, String url)
    {
        if (config.getLicense().getType() != LicenseType.FREE)
        {
            // The URL is lower-cased before extraction, so the PID found is lower case.
            String pid = extractProgrammeId(url.toLowerCase());
            if (pid != null)
            {
                if (type.equals("programme"))
                {
                    try
                    {
                        // add, fetch and notify
                        addProgramme(pid, false);
                        // A second fetch gets the title for the message. A null result is reported
                        // as a failure even though the add has already happened.
                        EpisodeDownload ed = fetchProgramme(pid, false);
                        if (ed != null)
                        {
                            showMessage("Programme " + ed.getTitle() + " Added...", MessageType.INFO);
                        }
                        else
                        {
                            showMessage("Failed to Add Programme " + pid, MessageType.ERROR);
                        }
                    }
                    catch (Exception e)
                    {
                        showMessage("Failed to Add Programme " + pid + " " + e.getMessage(), MessageType.ERROR);
                    }
                }
                else if (type.equals("series"))
                {
                    try
                    {
                        String seriesId = addSeriesByPid(pid, false);
                        if (seriesId != null)
                        {
                            Series series = config.getSeries(seriesId, false);
                            showMessage(series.getTitle() + " Series Added...", MessageType.INFO);
                        }
                        else
                        {
                            showMessage("Failed to Add Series For Programme " + pid, MessageType.ERROR);
                        }
                    }
                    catch (Exception e)
                    {
                        showMessage("Failed to Add Series For Programme " + pid + " " + e.getMessage(), MessageType.ERROR);
                    }
                }
                else if (type.equals("programmeHD"))
                {
                    try
                    {
                        // add, fetch and notify
                        addProgramme(pid, true);
                        EpisodeDownload ed = fetchProgramme(pid, true);
                        if (ed != null)
                        {
                            showMessage("Programme " + ed.getTitle() + " (HD) Added...", MessageType.INFO);
                        }
                        else
                        {
                            showMessage("Failed to Add Programme (HD) " + pid, MessageType.ERROR);
                        }
                    }
                    catch (Exception e)
                    {
                        showMessage("Failed to Add Programme (HD) " + pid + " " + e.getMessage(), MessageType.ERROR);
                    }
                }
                else if (type.equals("seriesHD"))
                {
                    try
                    {
                        String seriesId = addSeriesByPid(pid, true);
                        if (seriesId != null)
                        {
                            Series series = config.getSeries(seriesId, true);
                            showMessage(series.getTitle() + " Series (HD) Added...", MessageType.INFO);
                        }
                        else
                        {
                            showMessage("Failed to Add Series (HD) For Programme " + pid, MessageType.ERROR);
                        }
                    }
                    catch (Exception e)
                    {
                        showMessage("Failed to Add Series (HD) For Programme " + pid + " " + e.getMessage(), MessageType.ERROR);
                    }
                }
            }
            else
            {
                showMessage("Failed to Find Programme ID in " + url, MessageType.ERROR);
            }
        }
    }
    
    /**
     * Takes the 8 characters starting at the first "b00" in the URL. For
     * ".../episode/b00abcd1/show" it returns "b00abcd1". If fewer than 8 characters remain from
     * that point, or there is no "b00", it returns null.
     */
    private String extractProgrammeId(String url)
    {
        String pid = null;

        // find start
        if (url.contains("b00"))
        {
            int start = url.indexOf("b00");
            // Guarantees substring(start, start+8) stays in range. For "x/b00ab", start is 2 and
            // the length is 7, so 7 >= 10 fails and null is returned.
            if (url.length() >= start+8)
            {
                // extract full id
                int end = start+8;
                pid = url.substring(start, end);
            }
        }

        // done!
        return pid;
    }

    // Status API
    public void notifyDownloadStarted(String pid, String programme, String programmeFile, boolean hd, long size)
    {
        // Task callback when a download begins: it shows a message and records the file name and
        // size in the config.
        showMessage(pid + " - " + programme + "... " + "Started", MessageType.INFO);
        config.markStarted(pid, programmeFile, hd, size);
    }

    /**
     * Task callback for state changes. FINISHED is recorded in the config, and the entry is
     * dropped from the library if its file is gone. Under a free or expired license, finishing
     * also records the time and stops everything. ERROR and STOPPED only change the message.
     * Unless shutting down, the message is shown and the queue re-balanced to fill freed slots.
     */
    public void updateDownloadState(String pid, String programme, String programmeFile, boolean hd,
                                    long size, DownloadState state) throws InvalidKeyException, 
                                                                           NoSuchAlgorithmException, 
                                                                           BadPaddingException, 
                                                                           IllegalBlockSizeException, 
                                                                           NoSuchPaddingException
    {
        String status = pid + " - " + programme + "... ";
        MessageType messageType = MessageType.INFO;
        switch (state)
        {
            case FINISHED:
                status += "Finished";
                config.markFinished(pid, programmeFile, hd, size);
                // markFinished runs first, so an episode whose file is missing ends up removed
                // from the library with the flag true.
                if (!new File(getConfig().getDownloadDir() + "/" + programmeFile).exists())
                {
                    config.removeEpisode(pid, hd, true);
                }

                // enforce premium limits
                License license = getConfig().getLicense();
                if (license.getType() == LicenseType.FREE || license.isExpired())
                {
                    // The recorded time makes enforceDownloadQuota refuse further starts later
                    // that day. stopAllDownloads halts the other running downloads at once.
                    recordDownloadTime();
                    stopAllDownloads();
                }
                break;
            case ERROR:
                messageType = MessageType.ERROR;
                status += "Failed";
                break;
            case STOPPED:
                messageType = MessageType.WARNING;
                status += "Stopped";
                break;
        }
        if (!shuttingDown)
        {
            showMessage(status, messageType);
            refreshDownloadQueue();
        }
        
        // hint garbage collector when the last task ends
        if (countRunningDownloads() == 0)
        {
            // countRunningDownloads counts tasks in the RUNNING state, so this runs once no task
            // is in that state.
            System.gc();
        }
    }

    public void checkDiskSpace() throws InvalidKeyException, 
                                        NoSuchAlgorithmException, 
                                        BadPaddingException, 
                                        IllegalBlockSizeException, 
                                        NoSuchPaddingException
    {
        // Public entry point for the same check setMinimumDiskSpace runs.
        checkMinimumDiskSpace();
    }
    
    /**
     * Signals refusal by throwing rather than returning, so a caller's dt.start() is skipped. An
     * expired license gives a generic "Unable to start Download". A free license with a recorded
     * download on the same day of the year also throws. sneakyThrow lets these checked exceptions
     * escape even though the method does not declare Exception.
     */
    final void enforceDownloadQuota() throws InvalidKeyException, 
                                             NoSuchAlgorithmException, 
                                             BadPaddingException, 
                                             IllegalBlockSizeException, 
                                             NoSuchPaddingException
    {
        try
        {
            // check for valid license
            License license = getConfig().getLicense();
            if (license.isExpired())
            {
                try
                {
                    // The inner exception is caught at once and replaced, so callers only see the
                    // generic message.
                    throw new Exception(TextUtils.decode(""));
                }
                catch (Exception e2)
                {
                    throw new Exception("Unable to start Download");
                }
            }

            // enforce premium limits!
            if (license.getType() == LicenseType.FREE)
            {
                long last = getLastDownloadTime();
                // 0 means no recorded time, or an unreadable one (see getLastDownloadTime), so the
                // first download is never blocked.
                if (last != 0l)
                {
                    // get current times as calendar objects
                    long now = System.currentTimeMillis();

                    Calendar lastTimeStamp = Calendar.getInstance();
                    lastTimeStamp.setTime(new Date(last));

                    Calendar currentTimeStamp = Calendar.getInstance();
                    currentTimeStamp.setTime(new Date(now));

                    // now check for same day!
                    if (lastTimeStamp.get(Calendar.DAY_OF_YEAR) == currentTimeStamp.get(Calendar.DAY_OF_YEAR))
                    {
                        // Only DAY_OF_YEAR is compared, not the year. With last and now both on
                        // day 45 the start is refused; on day 46 it is allowed.
                        throw new Exception(TextUtils.decode(""));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Reads the encoded time from the per-user Preferences node of this class's package under the
     * key "pref". A missing value, or any decode or parse failure, returns 0.
     */
    private long getLastDownloadTime()
    {
        try
        {
            String value = Preferences.userNodeForPackage(getClass()).get("pref", null);
            if (value == null){ return 0l;}
            return Long.parseLong(TextUtils.decode(value));
        }
        catch (Exception e)
        {
            return 0l;
        }
    }
    
    private void recordDownloadTime()
    {
        try
        {
            // Stores the current time in milliseconds, encoded with TextUtils, in the same node
            // and key that getLastDownloadTime reads.
            Preferences.userNodeForPackage(getClass()).put("pref", TextUtils.encode(System.currentTimeMillis() + ""));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void clearPreferences()
    {
        try
        {
            // Removes every key in the package's Preferences node, including the recorded download
            // time.
            Preferences.userNodeForPackage(getClass()).clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the category list on each call and matches only top-level node IDs. It returns null
     * when none matches.
     */
    private CategoryNode findProgrammeById(String id) throws IOException, DocumentException
    {
        List programmeList = CategoryLoader.loadCategories();
        for (Iterator i = programmeList.iterator(); i.hasNext(); )
        {
            CategoryNode channelNode = (CategoryNode)i.next();
            if (channelNode.getId().equals(id))
            {
                return channelNode;
            }
        }
        return null;
    }
    
    /**
     * Searches only the direct children of parent and returns null when no ID matches.
     */
    private CategoryNode findChildById(CategoryNode parent, String id)
    {
        List seriesList = parent.getChildren();
        for (Iterator i = seriesList.iterator(); i.hasNext(); )
        {
            CategoryNode seriesNode = (CategoryNode)i.next();
            if (seriesNode.getId().equals(id))
            {
                return seriesNode;
            }
        }
        return null;
    }

    /**
     * With a limit, queued tasks start while fewer than queueSize tasks are running. RUNNING tasks
     * are stopped and re-queued while more than queueSize are running. When the limit is lowered
     * from 3 to 1 with three running, the first two are stopped and the third keeps running.
     * Without a limit, every idle QUEUED task is started.
     */
    private void refreshDownloadQueue() throws InvalidKeyException, 
                                                NoSuchAlgorithmException, 
                                                BadPaddingException, 
                                                IllegalBlockSizeException, 
                                                NoSuchPaddingException
    {
        // check if there is a concurrency limit
        if (hasConcurrencyLimit())
        {
            // check if there are any queued downloads
            int runningCount = countRunningDownloads();
            synchronized (downloads)
            {
                for (Iterator i = downloads.iterator(); i.hasNext(); )
                {
                    DownloadTask dt = (DownloadTask)i.next();
                    // The count changes as the loop starts or stops tasks, so later tasks see the
                    // updated number. When it equals queueSize, tasks are left as they are.
                    if (runningCount < config.getQueueSize())
                    {
                        // check if queued state
                        if (dt.getState() == DownloadState.QUEUED)
                        {
                            // enforce premium limits!
                            enforceDownloadQuota();

                            // start the download and any queued downloads!
                            dt.start();
                            runningCount++;
                        }
                    }
                    else if (runningCount > config.getQueueSize())
                    {
                        // check if running state
                        if (dt.getState() == DownloadState.RUNNING)
                        {
                            // stop and queue it
                            dt.stop();
                            dt.waitForStop();
                            // The task is marked QUEUED after it stops, so a later pass can start
                            // it again when a slot frees.
                            dt.setState(DownloadState.QUEUED);
                            runningCount--;
                        }
                    }
                }
            }
        }
        else
        {
            // no hassle here, just start this!
            synchronized (downloads)
            {
                for (Iterator i = downloads.iterator(); i.hasNext(); )
                {
                    DownloadTask dt = (DownloadTask)i.next();
                    if (dt.getState() == DownloadState.QUEUED && !dt.isRunning())
                    {
                        // enforce premium limits!
                        enforceDownloadQuota();
                        
                        // go for it!
                        dt.start();
                    }
                }
            }
        }
    }

    /**
     * Runs only with a minimum set. Low space stops all downloads if any are running. Enough space
     * with none running starts waiting downloads. Low space with nothing running changes nothing.
     */
    private void checkMinimumDiskSpace() throws InvalidKeyException, 
                                                NoSuchAlgorithmException, 
                                                BadPaddingException, 
                                                IllegalBlockSizeException, 
                                                NoSuchPaddingException
    {
        // see if we have a limit
        if (hasDiskSpaceLimit())
        {
            int running = countRunningDownloads();
            if (isDiskSpaceLow())
            {
                if (running > 0)
                {
                    log.info("Minimum Disk Space Reached... Stopping All Downloads...");
                    stopAllDownloads();
                }
            }
            else if (running == 0)
            {
                startQueuedDownloads();
            }
        }
    }

    private boolean isDiskSpaceLow()
    {
        if (config.getMinDiskSpace() > 0)
        {
            // isBelow compares free space in the download directory with the configured minimum;
            // the positive check above skips building DiskSpace when no limit is set.
            return new DiskSpace(config.getDownloadDir()).isBelow(config.getMinDiskSpace());
        }
        return false;
    }
    
    /**
     * Counts by state RUNNING rather than by isRunning(), so the queue decisions follow the state
     * the tasks report.
     */
    private int countRunningDownloads()
    {
        int count = 0;
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                if (dt.getState() == DownloadState.RUNNING)
                {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean hasConcurrencyLimit()
    {
        // Zero or a negative queue size means unlimited concurrent downloads.
        return config.getQueueSize() > 0;
    }
    
    private boolean hasDiskSpaceLimit()
    {
        // Zero or a negative minimum disables the disk-space check.
        return config.getMinDiskSpace() > 0;
    }

    private MediaSource createMediaSource(String programmePath, String subtitlePath, boolean hd) throws Exception
    {
        // An empty path yields a MediaSource with a null file; the third constructor argument is
        // true in both cases.
        if (programmePath.equals(""))
        {
            return new MediaSource(null, hd, true, subtitlePath);
        }
        return new MediaSource(new File(programmePath), hd, true, subtitlePath);
    }

    // Private API
    private void startHttpServer() throws IOException
    {
        // create and start server
        httpServer = new HttpServer(config.getPort(), 
                                    config.getGuiLocation(), 
                                    new uk.co.r2x.idownload.main.HttpRequestHandler(this));
        // The server takes the configured port, the GUI file location and a request handler bound
        // to this controller. A port already in use surfaces as the BindException handled in
        // startApplication.
        httpServer.start();
    }

    /**
     * Returns the first task matching both PID and HD flag, or null. Several callers dereference
     * the result without a null check, so they expect the task to exist.
     */
    public DownloadTask findDownload(String pid, boolean hd)
    {
        synchronized(downloads)
        {
            for (Iterator i = downloads.iterator(); i.hasNext(); )
            {
                DownloadTask dt = (DownloadTask)i.next();
                if (dt.getPid().equals(pid) && dt.getEpisode().isHd() == hd)
                {
                    return dt;
                }
            }
        }
        return null;
    }
    
    /**
     * Appends under the list lock so concurrent traversals do not see a list being changed.
     */
    private void addDownload(DownloadTask dt)
    {
        synchronized (downloads)
        {
            downloads.add(dt);
        }
    }
    
    /**
     * Removes only the first matching task; break ends the loop after the removal.
     */
    private void removeDownload(String pid, boolean hd)
    {
        synchronized(downloads)
        {
            for (int i = 0; i < downloads.size(); i++)
            {
                DownloadTask dt = (DownloadTask)downloads.get(i);
                if (dt.getPid().equals(pid) && dt.getEpisode().isHd() == hd)
                {
                    downloads.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Checks pending episodes in the config. Together with hasProgramme, which checks the library,
     * it decides whether addProgrammeInternal treats a PID as known.
     */
    private boolean isProgrammeKnown(String pid, boolean hd)
    {
        for (Iterator i = config.getPendingEpisodes().iterator(); i.hasNext(); )
        {
            EpisodeDownload ed = (EpisodeDownload)i.next();
            if (ed.getPid().equals(pid) && ed.isHd() == hd)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads config.xml from the working directory. If loading fails, defaults are set and saved:
     * the working directory as the download folder, a GUI file beside it, and port 9999. A failed
     * save is only logged. The license is attached afterwards in both paths because it is not read
     * from the config.
     */
    private void loadConfig(License license)
    {
        // load config
        config = new DownloadConfig("config.xml");
        try
        {
            config.load();
        }
        catch (Exception e)
        {
            log.warn("Unable to load config.xml... " + e.getMessage());
            log.info("Using default settings...");
            try
            {
                config.setDownloadDir(new File("").getAbsolutePath());
                config.setGuiLocation(new File("iDownloadUI.html").getAbsolutePath());
                config.setPort(9999);
                config.save();
            }
            catch (Exception e2)
            {
                log.error("Failed to create default config... " + e2.getMessage());
            }
        }

        // setup values that are not read from config
        config.setLicense(license);
    }

    /**
     * Creates a task for each pending episode that has none yet, with the current folder, finish
     * and proxy settings, and starts it through the queue rules when auto start is on. Failures
     * are logged per episode, so one bad entry does not stop the rest. Library episodes whose
     * files are missing are then removed from the config without the library flag.
     */
    private void restoreDownloads()
    {
        // add all pending and failed downloads
        for (Iterator i = config.getPendingEpisodes().iterator(); i.hasNext(); )
        {
            EpisodeDownload ed = (EpisodeDownload)i.next();
            try
            {
                // check if task exists already
                if (findDownload(ed.getPid(), ed.isHd()) == null)
                {
                    // create download task and add to queue
                    DownloadTask dt = new DownloadTask(this, 
                                                       config.getDownloadDir(),
                                                       config.getFinishedDir(), 
                                                       config.isMoveFinished(), 
                                                       config.isCopyFinished(), 
                                                       config.isFinishedHD(),
                                                       ed);
                    dt.setProxy(config.getProxyServer(), 
                          config.getProxyPort(), 
                          config.getProxyUsername(), 
                          config.getProxyPassword());
                    addDownload(dt);

                    // start pending downloads
                    if (config.isAutoStart())
                    {
                        try
                        {
                            startProgramme(ed.getPid(), ed.isHd());
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                            log.error(e2.getMessage());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.error("Failed to Add Unstarted Programme: " + ed.getPid() + e.getMessage());
            }
        }

        // mark missing files as deleted
        for (Iterator i = config.getLibraryEpisodes().iterator(); i.hasNext(); )
        {
            EpisodeDownload ed = (EpisodeDownload)i.next();
            // The file path is the download directory plus the stored filename, the same form
            // deleteProgramme and launchProgramme use.
            File programmeFile = new File(config.getDownloadDir() + "/" + ed.getFilename());
            if (!programmeFile.exists())
            {
                // mark as deleted
                config.removeEpisode(ed.getPid(), ed.isHd(), false);
            }
        }
    }

    /**
     * Finds programme files in the download folder whose PID the config lacks, fetches their
     * details, adds them to the config unsaved and creates tasks for them through
     * addProgrammeInternal. The config is saved once after the loop, and a save failure is only
     * logged.
     */
    private void scanDownloadFolder()
    {
        // look for any programmes with no details
        File downloadDir = new File(config.getDownloadDir());
        File[] files = downloadDir.listFiles(new ProgrammeFileFilter());
        for (int i = 0; files != null && i < files.length; i++)
        {
            // grab file info
            File file = files[i];
            String name = file.getName();
            // The PID is the text between the last "[" and the last "]" of the file name; "Show
            // [b00abcd1].mp4" gives "b00abcd1".
            String pid = name.substring(name.lastIndexOf("[")+1, name.lastIndexOf("]"));

            // check if we know this programme
            try
            {
                // Checked for each file, so a shutdown during a long scan stops further network
                // fetches.
                if (shuttingDown)
                {
                    break;
                }
                else
                {
                    if (!config.hasEpisode(pid))
                    {
                        EpisodeDownload ed = ProgrammeFactory.fetchEpisodeForFile(pid, 
                                                                new File(config.getGuiLocation()).getParent() + "/thumbnails/",
                                                                name);
                        // The flag lets addProgrammeInternal accept this episode even though the
                        // next line puts it in the config; addEpisode with false is the form used
                        // for scan results.
                        ed.setFromLibraryScan(true);
                        config.addEpisode(ed, false);
    
                        // add a download entry for it
                        addProgrammeInternal(pid, ed, ed.isHd());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.error("Failed to Add " + file.getName() + " : " + e.getMessage());
            }
        }

        // save config
        try
        {
            config.save();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("Unable to save config file... " + e.getMessage());
        }
    }

    public void openWebInterface() throws IOException, URISyntaxException
    {
        if (Desktop.isDesktopSupported())
        {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE))
            {
                String hostName = InetAddress.getLocalHost().getHostName();
                desktop.browse(new URI("http://" + hostName + ':' + config.getPort() + "/"));
            }
        }
    }

    public void openDownloadFolder() throws IOException
    {
        if (Desktop.isDesktopSupported())
        {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.OPEN))
            {
                // Opens the canonical form of the download folder, and does nothing when the
                // Desktop API or the OPEN action is unsupported.
                desktop.open(new File(config.getDownloadDir()).getCanonicalFile());
            }
        }
    }

    public void openUrl(String url) throws IOException, URISyntaxException
    {
        if (Desktop.isDesktopSupported())
        {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE))
            {
                // The URL is parsed as a URI first, so a malformed one throws URISyntaxException
                // before the browser is asked.
                desktop.browse(new URI(url));
            }
        }
    }

    /**
     * NO_SERVICE goes to the local tray, and the service modes forward to the tray client when one
     * exists. Standalone mode has a null serviceMode, so its messages are dropped.
     */
    public void showMessage(String message, MessageType type)
    {
        if (this.serviceMode == ServiceMode.NO_SERVICE)
        {
            tray.displayMessage(message, type);
        }
        else if (this.serviceMode == ServiceMode.WINDOWS_SERVICE || this.serviceMode == ServiceMode.DAEMON_SERVICE)
        {
            if (this.serviceClient != null)
            {
                this.serviceClient.sendCommand("displayBallonMessage", message, type);
            }
        }
    }

    /**
     * Returns "System Idle..." unless some task is RUNNING. Total and remaining are summed over
     * all tasks, while rate and the count cover only RUNNING ones. The rate is multiplied by 1000
     * before formatSize. Two running tasks with rates 100 and 50 give "2 | " followed by
     * formatSize(150000) + "/s | ", then remaining and total. The rate segment is omitted when the
     * sum is 0.
     */
    public String getStatusSummary()
    {
        String status = "System Idle...";
        ArrayList stats = getDownloadStats();
        if (countRunningDownloads() > 0)
        {
            long total = 0;
            long remaining = 0;
            long rate = 0;
            int activeCount = 0;
            for (Iterator i = stats.iterator(); i.hasNext(); )
            {
                DownloadStatus ds = (DownloadStatus)i.next();
                total += ds.getTotal();
                remaining += ds.getRemaining();
                if (ds.getState() == DownloadState.RUNNING)
                {
                    rate += ds.getRate();
                    activeCount++;
                }
            }
            status = "" + activeCount + " | ";
            if (rate != 0){ status += IplayerUtils.formatSize(rate*1000) + "/s | ";}
            status += IplayerUtils.formatSize(remaining) + " | ";
            status += IplayerUtils.formatSize(total);
        }
        return status;
    }
    
    /**
     * Same totals as getStatusSummary, laid out as labelled lines for running count, rate,
     * remaining and total; the rate line is omitted when the summed rate is 0.
     */
    public String getStatusDetails()
    {
        String status = "System Idle...";
        ArrayList stats = getDownloadStats();
        if (countRunningDownloads() > 0)
        {
            long total = 0;
            long remaining = 0;
            long rate = 0;
            int activeCount = 0;
            for (Iterator i = stats.iterator(); i.hasNext(); )
            {
                DownloadStatus ds = (DownloadStatus)i.next();
                total += ds.getTotal();
                remaining += ds.getRemaining();
                if (ds.getState() == DownloadState.RUNNING)
                {
                    rate += ds.getRate();
                    activeCount++;
                }
            }
            status = "Running: " + activeCount;
            if (rate != 0){ status += "\nRate: " + IplayerUtils.formatSize(rate*1000) + "/s";}
            status += "\nRemaining: " + IplayerUtils.formatSize(remaining);
            status += "\nTotal: " + IplayerUtils.formatSize(total);
        }
        return status;
    }

    public boolean isShuttingDown()
    {
        // Once true it stays true for the life of this instance.
        return shuttingDown;
    }

    /**
     * false creates the in-process tray, true starts the tray server; startApplication only calls
     * this with false and starts the server itself in service modes.
     */
    private void initTray(boolean isService) throws IOException
    {
        if (!isService)
        {
            tray = new IDownloadTray(this);
        }
        else
        {
            startTrayServer();
        }
    }

    private void startTrayServer() throws IOException
    {
        // start tray service
        log.info("Initialising System Tray...");
        // The TrayService runs on a daemon thread named "trayServer", so it does not keep the JVM
        // alive; stopTrayServer shuts it down.
        serviceClient = new TrayService(this);
        Thread trayServerThread = new Thread(serviceClient, "trayServer");
        trayServerThread.setDaemon(true);
        trayServerThread.start();
        log.info("System Tray Initialised Successfully...");
    }
    
    private void registerStartup()
    {
        // Runs only on Windows. It writes a value to the machine-wide Run key that points at the
        // tray executable in the working directory, so Windows launches the tray at each user
        // logon.
        if (System.getProperty("os.name").toLowerCase().startsWith("win"))
        {
            RegistryUtils.setValue(-2147483646, //HKEY_LOCAL_MACHINE
                                   "Software\\Microsoft\\Windows\\CurrentVersion\\Run", 
                                   "iDownloadTray", 
                                   new File("").getAbsolutePath() + "\\iDownloadTray.exe");
        }
    }

    private void stopTrayServer()
    {
        if (serviceClient != null)
        {
            // Does nothing when no tray server was started, as in NO_SERVICE mode.
            serviceClient.shutdown();
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw
        // without a throws clause. Erasure makes the cast unchecked, so the original throwable
        // propagates unchanged, checked or not. The RuntimeException return type lets callers
        // write "throw sneakyThrow(t)", so the compiler knows that path ends.
        throw (T) thrown;
    }
}
