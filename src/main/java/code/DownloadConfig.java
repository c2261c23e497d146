package code;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * 
 * Container object that manages download and server configuration. Persists
 * download info and settings to an xml file.
 * 
 */
public class DownloadConfig implements XmlSerializable, Serializable {

    private String configPath;
    private int port;
    private int queueSize = 1;
    private String downloadDir;
    private String finishedDir = "";
    private String guiLocation;
    private String proxyServer;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private long minDiskSpace = 0;
    private boolean autoStart = true;
    private boolean copyFinished;
    private boolean moveFinished;
    private boolean finishedHD;
    private boolean useSystemProxy;
    private transient ArrayList episodes;
    private transient ArrayList series;
    private CheckInterval checkInterval = CheckInterval.MIN_30;
    private License notifier;

    private transient Logger log = Logger.getLogger(getClass());

    public DownloadConfig() {
        episodes = new ArrayList();
        series = new ArrayList();
    }

    /**
         * @param configPath the location of the xml config file.
         */
    public DownloadConfig(String configPath) {
        this.configPath = configPath;
        episodes = new ArrayList();
        series = new ArrayList();
    }

    /**
         * Load the download config from the xml file.
         * @throws DocumentException
         */
    public void load() throws IOException, URISyntaxException, DocumentException {

        File configFile = new File(configPath);
        Document doc = IplayerUtils.parseXmlFile(configFile.getAbsolutePath());
        Element configEl = doc.getRootElement().element("config");

        port = Integer.parseInt(configEl.attributeValue("port"));
        File dir = new File(configEl.attributeValue("downloadDir"));
        if (dir.exists()) {
            downloadDir = dir.getAbsolutePath();
        } else {
            throw new FileNotFoundException("Unable to locate download directory..." + dir.getAbsolutePath());
        }

        String finishedDir = configEl.attributeValue("finishedDir");
        if (finishedDir != null && !finishedDir.equals("")) {
            this.setFinishedDir(finishedDir);
        }

        String copyFinished = configEl.attributeValue("copyFinished");
        if (copyFinished != null && !copyFinished.equals("")) {
            this.setCopyFinished(Boolean.parseBoolean(copyFinished));
        }

        String finishedHD = configEl.attributeValue("finishedHD");
        if (finishedHD != null && !finishedHD.equals("")) {
            this.setFinishedHD(Boolean.parseBoolean(finishedHD));
        }

        String moveFinished = configEl.attributeValue("moveFinished");
        if (moveFinished != null && !moveFinished.equals("")) {
            this.setMoveFinished(Boolean.parseBoolean(moveFinished));
        }

        guiLocation = new File(configEl.attributeValue("guiLocation")).getAbsolutePath();
        proxyServer = configEl.attributeValue("proxyServer");
        proxyPort = configEl.attributeValue("proxyPort");
        proxyUsername = configEl.attributeValue("proxyUsername");
        proxyPassword = configEl.attributeValue("proxyPassword");

        String useSystemProxy = configEl.attributeValue("useSystemProxy");
        if (useSystemProxy != null) {
            if (useSystemProxy.equalsIgnoreCase("true")) {
                this.useSystemProxy = true;
            }
        }

        String autoStart = configEl.attributeValue("autoStart");
        if (autoStart != null) {
            this.autoStart = Boolean.parseBoolean(autoStart);
        }

        String queueSize = configEl.attributeValue("queueSize");
        if (queueSize != null) {
            this.queueSize = Integer.parseInt(queueSize);
        }

        String minDiskSpace = configEl.attributeValue("minDiskSpace");
        if (minDiskSpace != null) {
            this.minDiskSpace = Long.parseLong(minDiskSpace);
        }

        Element historyEl = doc.getRootElement().element("library");

        File currDir = new File(new File(this.getGuiLocation()).getParent());
        if (!currDir.exists()) {
            currDir.mkdirs();
        }

        String dirPath = currDir.getAbsolutePath();

        // retrieve episodes
        Iterator iter = historyEl.elements("episode").iterator();
        while (iter.hasNext()) {
            Element el = (Element) iter.next();
            episodes.add(new EpisodeDownload(el, dirPath, true));
        }

        // retrieve series
        iter = historyEl.elements("series").iterator();
        while (iter.hasNext()) {
            Element el = (Element) iter.next();
            this.series.add(new Series(el, dirPath));
        }

        // Check Interval
        String checkInterval = configEl.attributeValue("checkInterval");
        if (checkInterval != null) {
            this.checkInterval = CheckInterval.valueOf(checkInterval.toUpperCase());
        }

        // Apply Proxy Settings
        if (this.useSystemProxy) {
            applySystemProxy();
        } else {
            applyProxySettings();
        }

        // Save Config to Apply Updates Made During Load
        this.save();
    }

    /**
         * System proxy specified, retrieve and use default Java System Proxies
         * 
         * @throws URISyntaxException
         */
    public void applySystemProxy() throws URISyntaxException {
        System.setProperty("java.net.useSystemProxies", "true");

        Proxy proxy;
        Iterator iter = ProxySelector.getDefault().select(new URI("http://www.bbc.co.uk/")).iterator();
        while (iter.hasNext()) {
            proxy = (Proxy) iter.next();

            InetSocketAddress isa = (InetSocketAddress) proxy.address();
            if (isa != null) {
                proxyServer = isa.getHostName();
                proxyPort = isa.getPort() + "";
                break;
            } else {
                proxyServer = "";
                proxyPort = "";
            }
        }

        proxyUsername = "";
        proxyPassword = "";

        applyProxySettings();
    }

    /**
         * Use configured Proxy settings in the config file.
         */
    public void applyProxySettings() {
        if (proxyServer != null && !proxyServer.equals("") && proxyPort != null && !proxyPort.equals("")) {
            Properties p = System.getProperties();
            p.put("http.proxyHost", proxyServer);
            p.put("http.proxyPort", proxyPort);

            if (proxyUsername != null && !proxyUsername.equals("") && proxyPassword != null) {
                Authenticator.setDefault(new ProxyAuthenticator(proxyUsername, proxyPassword));
            }
            System.setProperties(p);
            log.info("Using Proxy Server: " + proxyServer + ":" + proxyPort);
        } else {
            Properties p = System.getProperties();
            p.put("http.proxyHost", "");
            p.put("http.proxyPort", "");
            System.setProperties(p);
        }
    }

    /**
         * Save the config settings and download history to the xml file.
         */
    public void save() throws IOException {
        if (configPath != null) {
            // create doc
            Element configEl = DocumentFactory.getInstance().createElement("config");

            configEl.addAttribute("port", port + "");
            configEl.addAttribute("downloadDir", downloadDir);
            configEl.addAttribute("finishedDir", finishedDir);
            configEl.addAttribute("finishedHD", finishedHD + "");
            configEl.addAttribute("guiLocation", guiLocation);
            if (proxyServer != null && proxyPort != null) {
                configEl.addAttribute("proxyServer", proxyServer);
                configEl.addAttribute("proxyPort", proxyPort);
                if (proxyUsername != null && proxyPassword != null) {
                    configEl.addAttribute("proxyUsername", proxyUsername);
                    configEl.addAttribute("proxyPassword", proxyPassword);
                }
            }
            if (useSystemProxy) {
                configEl.addAttribute("useSystemProxy", useSystemProxy + "");
            }
            configEl.addAttribute("queueSize", queueSize + "");
            configEl.addAttribute("minDiskSpace", minDiskSpace + "");
            configEl.addAttribute("autoStart", autoStart + "");
            configEl.addAttribute("copyFinished", copyFinished + "");
            configEl.addAttribute("moveFinished", moveFinished + "");
            configEl.addAttribute("checkInterval", checkInterval.name());

            Element root = DocumentFactory.getInstance().createElement("idownload");

            Element historyEl = root.addElement("library");

            // add episode download history
            Iterator iter;
            synchronized (episodes) {
                iter = episodes.iterator();
                while (iter.hasNext()) {
                    historyEl.add(((EpisodeDownload) iter.next()).getElement());
                }
            }

            // add series
            synchronized (this.series) {
                iter = this.series.iterator();
                while (iter.hasNext()) {
                    historyEl.add(((Series) iter.next()).getElement());
                }
            }

            root.add(configEl);

            Document doc = DocumentFactory.getInstance().createDocument(root);
            IplayerUtils.writeXmlFile(doc, configPath);
        }
    }

    /**
         * Retrieve the location of the xml config file
         * @return the file location of the xml config file
         */
    public String getConfigPath() {
        return configPath;
    }

    /**
         * Retrieve the configured download directory.
         * @return the current download directory.
         */
    public String getDownloadDir() {
        return downloadDir;
    }

    /**
         * Set the download directory.
         * @param dir
         */
    public void setDownloadDir(String dir) {
        downloadDir = new File(dir).getAbsolutePath();
    }

    /**
         * Retrieve the finished dir. Dir that episodes get copied or moved to once
         * finished.
         * @return
         */
    public String getFinishedDir() {
        return finishedDir;
    }

    /**
         * @param finishedDir the dir that finished episodes get copied or moved to.
         */
    public void setFinishedDir(String finishedDir) {
        this.finishedDir = finishedDir;
    }

    /**
         * Should the downloaded episode be copied to a finished dir.
         * @return
         */
    public boolean isCopyFinished() {
        return copyFinished;
    }

    /**
         * @param copyFinished
         */
    public void setCopyFinished(boolean copyFinished) {
        this.copyFinished = copyFinished;
    }

    /**
         * Should the downloaded episode be moved to a finished dir.
         * @return
         */
    public boolean isMoveFinished() {
        return moveFinished;
    }

    /**
         * @param moveFinished
         */
    public void setMoveFinished(boolean moveFinished) {
        this.moveFinished = moveFinished;
    }

    /**
         * Get the location of the gui dir.
         * @return the location of the gui dir.
         */
    public String getGuiLocation() {
        return guiLocation;
    }

    /**
         * Set the location of the gui dir.
         * @param loc
         */
    public void setGuiLocation(String loc) {
        guiLocation = new File(loc).getAbsolutePath();
    }

    /**
         * @return the port that the server is running on.
         */
    public int getPort() {
        return port;
    }

    /**
         * @param port the port for the server.
         */
    public void setPort(int port) {
        this.port = port;
    }

    /**
         * Get the configured proxy port.
         * @return the port used for the proxy server
         */
    public String getProxyPort() {
        return proxyPort;
    }

    /**
         * Since the proxy port is retrieved as a string it must be set as
         * string.
         * @param proxyPort the port to use for the proxy server.
         */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
         * @return the proxy server location.
         */
    public String getProxyServer() {
        return proxyServer;
    }

    /**
         * Set the location for the proxy server.
         * @param proxyServer
         */
    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
         * @return the password used for the proxy server.
         */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
         * @param proxyPassword the password to use for the proxy
         */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
         * @return the username to use for the proxy.
         */
    public String getProxyUsername() {
        return proxyUsername;
    }

    /**
         * @param proxyUsername the username to use for the proxy.
         */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
         * @return the minimum disk space setting.
         */
    public long getMinDiskSpace() {
        return minDiskSpace;
    }

    /**
         * @param minDiskSpace the minimum disk space setting.
         */
    public void setMinDiskSpace(long minDiskSpace) {
        this.minDiskSpace = minDiskSpace;
    }

    /**
         * @return the size of the download queue.
         */
    public int getQueueSize() {
        return queueSize;
    }

    /**
         * @param queueSize the size of the download queue.
         */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
         * @return should the server start downloads automatically.
         */
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
         * @param autoStart should the server start downloads automatically.
         */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
         * @return is auto start enabled.
         */
    public boolean isAutoStartEnabled() {
        return autoStart;
    }

    /**
         * @param useSystemProxy should the system proxy be used for connecting.
         */
    public void setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
    }

    /**
         * @return the current interval that the download manager is checking for
         *         new series episodes.
         */
    public CheckInterval getCheckInterval() {
        return checkInterval;
    }

    /**
         * @param checkInterval the interval that the download manager should check for 
         * new series episodes.
         */
    public void setCheckInterval(CheckInterval checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
         * @return if the finished dir is the HD version.
         */
    public boolean isFinishedHD() {
        return finishedHD;
    }

    /**
         * @param finishedHD if the finished dir is the HD version.
         */
    public void setFinishedHD(boolean finishedHD) {
        this.finishedHD = finishedHD;
    }

    /**
         * Add a new download episode to the history list.
         * @param episode
         */
    public void addEpisode(EpisodeDownload episode, boolean save) {
        // the series are looked up before the episodes are locked, as addSeries() locks them the other way round
        episode.setInSeries(hasSeries(episode.getSeriesId(), episode.isHd()));
        synchronized (episodes) {
            episodes.add(episode);
        }
        try {
            if (save) {
                save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Unable to upate config file... " + ex.getMessage());
        }
    }

    /**
         * Updates the dl info of this episode.
         * @param pid
         * @param filename
         * @param hd
         * @param fileSize
         */
    public void markStarted(String pid, String filename, boolean hd, long fileSize) {
        EpisodeDownload ep = getEpisode(pid, hd);
        if (ep != null) {
            ep.setUpdatedTime(System.currentTimeMillis());
            ep.setFilename(filename);
            ep.setFileSize(fileSize);
            try {
                save();
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Unable to upate config file... " + ex.getMessage());
            }
        }
    }

    /**
         * Set this episode to finished.
         * @param pid
         * @param filename
         * @param hd
         * @param fileSize
         */
    public void markFinished(String pid, String filename, boolean hd, long fileSize) {
        EpisodeDownload ep = getEpisode(pid, hd);
        if (ep != null) {
            ep.setCompletedTime(System.currentTimeMillis());
            ep.setFinished(true);
            ep.setFilename(filename);
            ep.setFileSize(fileSize);
            try {
                save();
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Unable to upate config file... " + ex.getMessage());
            }
        }
    }

    /**
         * Remove a episode from the history list.
         * 
         * @param pid the pid of the episode to remove.
         * @param hd if it is the HD version
         */
    public void removeEpisode(String pid, boolean hd, boolean updateSeries) {
        synchronized (episodes) {
            EpisodeDownload ep;
            Series series;
            for (int i = 0; i < episodes.size(); i++) {
                ep = (EpisodeDownload) episodes.get(i);
                if (ep.getPid().equals(pid) && ep.isHd() == hd) {
                    episodes.remove(i);
                    if (ep.isInSeries() && updateSeries) {
                        series = getSeries(ep.getSeriesId(), hd);
                        if (series != null) {
                            series.removeEpisode(pid);
                        }
                    }
                    break;
                }
            }
        }

        try {
            save();
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Unable to upate config file... " + ex.getMessage());
        }
    }

    /**
         * Retrieve an episode for this pid.
         * @param pid
         * @param hd
         * @return
         */
    public EpisodeDownload getEpisode(String pid, boolean hd) {
        synchronized (episodes) {
            Iterator iter = episodes.iterator();
            EpisodeDownload ep;
            while (iter.hasNext()) {
                ep = (EpisodeDownload) iter.next();
                if (ep.getPid().equals(pid) && ep.isHd() == hd) {
                    return ep;
                }
            }
        }
        return null;
    }

    /**
         * @param pid
         * @param hd
         * @return true if the history has this episode
         */
    public boolean hasEpisode(String pid, boolean hd) {
        return getEpisode(pid, hd) != null;
    }

    /**
         * Retrieve an episode for this pid.
         * @param pid
         * @return
         */
    public EpisodeDownload getEpisodeByPid(String pid) {
        synchronized (episodes) {
            Iterator iter = episodes.iterator();
            EpisodeDownload ep;
            while (iter.hasNext()) {
                ep = (EpisodeDownload) iter.next();
                if (ep.getPid().equals(pid)) {
                    return ep;
                }
            }
        }
        return null;
    }

    /**
         * And can use this method to see if the episode has already been downloaded.
         * @param pid
         * @return true if the episode has been downloaded.
         */
    public boolean hasEpisode(String pid) {
        return getEpisodeByPid(pid) != null;
    }

    /**
         * @return all the episodes in the history.
         */
    public List getEpisodes() {
        return episodes;
    }

    /**
         * @return a list of all the episodes that have been finished.
         */
    public List getLibraryEpisodes() {
        List list = new ArrayList();
        synchronized (episodes) {
            Iterator iter = episodes.iterator();
            EpisodeDownload ep;
            while (iter.hasNext()) {
                ep = (EpisodeDownload) iter.next();
                if (ep.isFinished()) {
                    list.add(ep);
                }
            }
        }
        return list;
    }

    /**
         * @return a list of all the episodes that have not been finished.
         */
    public List getPendingEpisodes() {
        List list = new ArrayList();
        synchronized (episodes) {
            Iterator iter = episodes.iterator();
            EpisodeDownload ep;
            while (iter.hasNext()) {
                ep = (EpisodeDownload) iter.next();
                if (!ep.isFinished()) {
                    list.add(ep);
                }
            }
        }
        return list;
    }

    /**
         * Gets all the episodes in the SD or HD version that belong to the
         * series with this id.
         * @param seriesId
         * @param hd
         * @return
         */
    public List getSeriesEpisodes(String seriesId, boolean hd) {
        List list = new ArrayList();
        synchronized (episodes) {
            Iterator iter = episodes.iterator();
            EpisodeDownload ep;
            while (iter.hasNext()) {
                ep = (EpisodeDownload) iter.next();
                if (ep.getSeriesId().equals(seriesId) && ep.isHd() == hd) {
                    list.add(ep);
                }
            }
        }
        return list;
    }

    /**
         * Drops a finished episode whose file is gone, else refreshes its size.
         * @param pid
         * @param hd
         */
    public void updateEpisodeState(String pid, boolean hd) {
        EpisodeDownload ep = getEpisode(pid, hd);
        if (ep != null && ep.isFinished()) {
            File file = new File(downloadDir, ep.getFilename());
            if (ep.getFilename().equals("") || !file.exists()) {
                removeEpisode(pid, hd, false);
            } else if (file.length() != ep.getFileSize()) {
                ep.setFileSize(file.length());
                try {
                    save();
                } catch (Exception ex) {
                    log.error("Unable to upate config file... " + ex.getMessage());
                }
            }
        }
    }

    /**
         * Add a new series check to the info.
         * @param ser
         */
    public void addSeries(Series ser) {
        // don't add dups
        if (!hasSeries(ser.getId(), ser.isHd())) {
            synchronized (this.series) {
                this.series.add(ser);

                // mark the episodes of this series
                EpisodeDownload ep;
                synchronized (episodes) {
                    Iterator iter = episodes.iterator();
                    while (iter.hasNext()) {
                        ep = (EpisodeDownload) iter.next();
                        if (ep.getSeriesId().equals(ser.getId())) {
                            ep.setInSeries(true);
                        }
                    }
                }

                try {
                    save();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.error("Unable to upate config file... " + ex.getMessage());
                }
            }
        }
    }

    /**
         * Remove this series by id.
         * @param seriesId
         * @param hd
         */
    public void removeSeries(String seriesId, boolean hd) {
        synchronized (this.series) {
            for (int i = 0; i < series.size(); i++) {
                if (((Series) this.series.get(i)).getId().equals(seriesId) && ((Series) this.series.get(i)).isHd() == hd) {
                    this.series.remove(i);
                    try {
                        save();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        log.error("Unable to upate config file... " + ex.getMessage());
                    }
                    break;
                }
            }
        }
    }

    /**
         * Check to see if we have been checking for episodes from this series.
         * @param seriesId
         * @return true if we are configured to check this series.
         */
    public boolean hasSeries(String seriesId) {
        synchronized (this.series) {
            Iterator iter = this.series.iterator();
            Series ser;
            while (iter.hasNext()) {
                ser = (Series) iter.next();
                if (ser.getId().equals(seriesId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
         * Check to see if we have been checking for episodes from this series.
         * @param seriesId
         * @param hd
         * @return true if we are configured to check this series.
         */
    public boolean hasSeries(String seriesId, boolean hd) {
        synchronized (this.series) {
            Iterator iter = this.series.iterator();
            Series ser;
            while (iter.hasNext()) {
                ser = (Series) iter.next();
                if (ser.getId().equals(seriesId) && ser.isHd() == hd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
         * @return a list of series being checked for.
         */
    public ArrayList getSeries() {
        return this.series;
    }

    /**
         * Get the series info for this id.
         * 
         * @param seriesId
         * @param hd
         * @return the series object for this id.
         */
    public Series getSeries(String seriesId, boolean hd) {
        Iterator iter = this.series.iterator();
        Series ser;
        while (iter.hasNext()) {
            ser = (Series) iter.next();
            if (ser.getId().equals(seriesId) && ser.isHd() == hd) {
                return ser;
            }
        }
        return null;
    }

    /**
         * Refresh this series and save the config.
         * @param seriesId
         * @param hd
         */
    public void refreshSeries(String seriesId, boolean hd) {
        Series ser = getSeries(seriesId, hd);
        if (ser != null) {
            ser.refresh();
            try {
                save();
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Unable to upate config file... " + ex.getMessage());
            }
        }
    }

    /**
         * @return the license.
         */
    public License getLicense() {
        return notifier;
    }

    /**
         * @param notifier the license.
         */
    public void setLicense(License notifier) {
        this.notifier = notifier;
    }

    /*
         * (non-Javadoc)
         * @see code.XmlSerializable#getElement()
         */
    public Element getElement() {
        Element element = DocumentFactory.getInstance().createElement("config");
        element.addAttribute("port", port + "");
        element.addAttribute("downloadDir", downloadDir);
        element.addAttribute("finishedDir", finishedDir);
        element.addAttribute("moveFinished", moveFinished + "");
        element.addAttribute("copyFinished", copyFinished + "");
        element.addAttribute("finishedHD", finishedHD + "");
        element.addAttribute("guiLocation", guiLocation);
        element.addAttribute("proxyServer", proxyServer);
        element.addAttribute("proxyPort", proxyPort);
        element.addAttribute("proxyUsername", proxyUsername);
        element.addAttribute("proxyPassword", proxyPassword);
        element.addAttribute("useSystemProxy", useSystemProxy + "");
        element.addAttribute("queueSize", queueSize + "");
        element.addAttribute("minDiskSpace", minDiskSpace + "");
        element.addAttribute("autoStart", autoStart + "");
        element.addAttribute("checkInterval", checkInterval.name());

        return element;
    }

    /*
         * (non-Javadoc)
         * @see code.XmlSerializable#createRootElement()
         */
    public Element createRootElement() {
        return DocumentFactory.getInstance().createElement("configs");
    }

}
