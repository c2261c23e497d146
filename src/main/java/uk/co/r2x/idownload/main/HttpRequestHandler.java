/*
 * Exposes AppController to the web page. Every method is marked @Service and only forwards its
 * arguments, in the same order, to the AppController method of the same name, returning its
 * result. Per the Service annotation, HttpServer finds a method by its serviceName, so that
 * string, not the Java name, is what requests depend on. Nothing here catches or changes anything:
 * exceptions from AppController propagate to the caller, and results pass through as returned.
 */
package uk.co.r2x.idownload.main;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

import code.AppController;
import code.DiskSpace;
import code.EpisodeDownload;
import code.License;
import code.MediaSource;
import code.Service;

/**
 * The services of the web page: each @Service method hands its request on to the
 * AppController method of the same name, with the same parameters.
 */
public class HttpRequestHandler {

    /**
     * The one controller every service forwards to; this class holds no other state, so any thread
     * safety for concurrent requests rests with AppController.
     */
    private AppController app;

    /**
     * app must be non-null: no method checks it, so a null here fails only at the first service
     * call, with a NullPointerException.
     */
    public HttpRequestHandler(AppController app) {
        this.app = app;
    }

    // catalogue

    @Service(serviceName = "getChannels")
    public List getChannels() throws Exception {
        return app.getChannels();
    }

    @Service(serviceName = "getCategories")
    public List getCategories() throws Exception {
        return app.getCategories();
    }

    @Service(serviceName = "listProgrammes")
    public ArrayList listProgrammes() throws Exception {
        return app.listProgrammes();
    }

    @Service(serviceName = "listSeries")
    public ArrayList listSeries() throws Exception {
        return app.listSeries();
    }

    @Service(serviceName = "listEpisodes")
    public ArrayList listEpisodes() throws Exception {
        return app.listEpisodes();
    }

    @Service(serviceName = "listCategories")
    public ArrayList listCategories() throws Exception {
        return app.listCategories();
    }

    /**
     * The four ids pass on by position in the order category, programme, series, episode; all are
     * Strings, so swapping two here would still compile and search by the wrong field.
     */
    @Service(serviceName = "searchProgrammes")
    public ArrayList searchProgrammes(String categoryId, String programmeId, String seriesId, String episodeId) throws Exception {
        return app.searchProgrammes(categoryId, programmeId, seriesId, episodeId);
    }

    /**
     * Returns the EpisodeDownload object itself, not a plain value, so primitive keeps its
     * default.
     */
    @Service(serviceName = "fetchProgramme")
    public EpisodeDownload fetchProgramme(String pid, boolean hd) throws Exception {
        return app.fetchProgramme(pid, hd);
    }

    @Service(serviceName = "findSeries")
    public ArrayList findSeries(String seriesId) throws Exception {
        return app.findSeries(seriesId);
    }

    // downloads

    @Service(serviceName = "addProgramme")
    public void addProgramme(String pid, boolean hd) throws Exception {
        // pid and hd together name one download, as ProgrammeKey pairs them, so every pid-taking
        // service here also needs the hd flag to pick which version is meant.
        app.addProgramme(pid, hd);
    }

    @Service(serviceName = "startProgramme")
    public void startProgramme(String pid, boolean hd) throws Exception {
        app.startProgramme(pid, hd);
    }

    @Service(serviceName = "startDownload")
    public void startDownload(String pid, boolean hd, boolean reset) throws Exception {
        app.startDownload(pid, hd, reset);
    }

    @Service(serviceName = "getDownloadStatuses")
    public ArrayList getDownloadStatuses() {
        return app.getDownloadStatuses();
    }

    @Service(serviceName = "getDownloadStats")
    public ArrayList getDownloadStats() {
        return app.getDownloadStats();
    }

    /**
     * primitive is "true" on every service returning a String or boolean, and on getSortOptions;
     * the other list, object and void services keep the default "false".
     */
    @Service(serviceName = "getStatusSummary", primitive = "true")
    public String getStatusSummary() {
        return app.getStatusSummary();
    }

    @Service(serviceName = "getStatusDetails", primitive = "true")
    public String getStatusDetails() {
        return app.getStatusDetails();
    }

    @Service(serviceName = "stopDownload")
    public void stopDownload(String pid, boolean hd) {
        app.stopDownload(pid, hd);
    }

    @Service(serviceName = "stopAllDownloads")
    public void stopAllDownloads() {
        app.stopAllDownloads();
    }

    @Service(serviceName = "cancelDownload")
    public void cancelDownload(String pid, boolean hd, boolean removeFromLibrary) throws Exception {
        app.cancelDownload(pid, hd, removeFromLibrary);
    }

    @Service(serviceName = "clearUnfinishedDownloads")
    public void clearUnfinishedDownloads(boolean removeFromLibrary) throws Exception {
        app.clearUnfinishedDownloads(removeFromLibrary);
    }

    @Service(serviceName = "removeFinishedDownloads")
    public void removeFinishedDownloads() {
        app.removeFinishedDownloads();
    }

    @Service(serviceName = "startQueuedDownloads")
    public void startQueuedDownloads() throws Exception {
        app.startQueuedDownloads();
    }

    @Service(serviceName = "updateMaxDownloads")
    public void updateMaxDownloads(int maxDownloads, boolean autoStart) throws Exception {
        // maxDownloads is an int with no range check here, so zero or a negative count reaches
        // AppController unchanged; whatever builds the call must supply an int, not the request's
        // text.
        app.updateMaxDownloads(maxDownloads, autoStart);
    }

    // library

    @Service(serviceName = "getAllProgrammes")
    public List getAllProgrammes() {
        return app.getAllProgrammes();
    }

    @Service(serviceName = "deleteProgramme")
    public void deleteProgramme(String pid, boolean hd, boolean removeFromLibrary) throws Exception {
        app.deleteProgramme(pid, hd, removeFromLibrary);
    }

    @Service(serviceName = "launchProgramme")
    public void launchProgramme(String pid, boolean hd) throws Exception {
        // Shares its name with the launchProgramme command that ServiceHandler carries out in the
        // tray process; that is a separate message channel, and this service takes pid and hd
        // rather than a path.
        app.launchProgramme(pid, hd);
    }

    @Service(serviceName = "openMedia")
    public MediaSource openMedia(String programmePath, String subtitlePath) throws Exception {
        return app.openMedia(programmePath, subtitlePath);
    }

    @Service(serviceName = "openMediaHd")
    public MediaSource openMediaHd(String programmePath, String subtitlePath) throws Exception {
        return app.openMediaHd(programmePath, subtitlePath);
    }

    @Service(serviceName = "hasProgramme", primitive = "true")
    public boolean hasProgramme(String pid, boolean hd) {
        return app.hasProgramme(pid, hd);
    }

    @Service(serviceName = "updateProgrammeState")
    public void updateProgrammeState(String pid, boolean hd) {
        app.updateProgrammeState(pid, hd);
    }

    // series

    @Service(serviceName = "addSeries")
    public void addSeries(String seriesId, boolean hd) throws Exception {
        app.addSeries(seriesId, hd);
    }

    @Service(serviceName = "addSeriesByPid", primitive = "true")
    public String addSeriesByPid(String pid, boolean hd) throws Exception {
        // Returns a String and is marked primitive; it takes a pid where addSeries takes a
        // seriesId.
        return app.addSeriesByPid(pid, hd);
    }

    @Service(serviceName = "getSeriesXml")
    public Document getSeriesXml() {
        // Returns a whole dom4j Document rather than a list, with primitive left false.
        return app.getSeriesXml();
    }

    @Service(serviceName = "setSeriesEnabled")
    public void setSeriesEnabled(String seriesId, boolean hd, boolean enabled) throws Exception {
        app.setSeriesEnabled(seriesId, hd, enabled);
    }

    @Service(serviceName = "removeSeries")
    public void removeSeries(String seriesId, boolean hd, boolean deleteProgrammes) throws Exception {
        app.removeSeries(seriesId, hd, deleteProgrammes);
    }

    @Service(serviceName = "getSortOptions", primitive = "true")
    public List getSortOptions() {
        // A List marked primitive, unlike getChannels and getCategories, so per the Service
        // annotation its items are meant to be plain values.
        return app.getSortOptions();
    }

    @Service(serviceName = "setSortOrder")
    public void setSortOrder(String sortOrder) {
        app.setSortOrder(sortOrder);
    }

    @Service(serviceName = "pauseDownloads")
    public void pauseDownloads() {
        app.pauseDownloads();
    }

    @Service(serviceName = "resumeDownloads")
    public void resumeDownloads() {
        app.resumeDownloads();
    }

    @Service(serviceName = "clearQueue")
    public void clearQueue() {
        app.clearQueue();
    }

    @Service(serviceName = "areDownloadsActive", primitive = "true")
    public boolean areDownloadsActive() {
        return app.areDownloadsActive();
    }

    // settings

    @Service(serviceName = "changeDownloadDirectory")
    public void changeDownloadDirectory(String directory) throws Exception {
        app.changeDownloadDirectory(directory);
    }

    @Service(serviceName = "updateSettings")
    public void updateSettings(String finishedDirectory, boolean copyOnFinish, boolean moveOnFinish, boolean enableFinishedHD) throws Exception {
        // The four settings are positional; the adjacent booleans copyOnFinish and moveOnFinish
        // could be swapped without any compile error, so keep the order matched with
        // AppController.updateSettings.
        app.updateSettings(finishedDirectory, copyOnFinish, moveOnFinish, enableFinishedHD);
    }

    @Service(serviceName = "updateProxySettings")
    public void updateProxySettings(String server, String port, String username, String password, boolean useSystemProxy) throws Exception {
        // port is taken as a String, so its text reaches AppController unparsed; the proxy
        // password is also passed on as given.
        app.updateProxySettings(server, port, username, password, useSystemProxy);
    }

    @Service(serviceName = "setMinimumDiskSpace")
    public void setMinimumDiskSpace(long size) throws Exception {
        // size gets no range or unit check here.
        app.setMinimumDiskSpace(size);
    }

    @Service(serviceName = "getDiskSpace")
    public DiskSpace getDiskSpace() {
        return app.getDiskSpace();
    }

    @Service(serviceName = "checkDiskSpace")
    public void checkDiskSpace() throws Exception {
        app.checkDiskSpace();
    }

    @Service(serviceName = "enableOfflineMode")
    public void enableOfflineMode() {
        app.enableOfflineMode();
    }

    // licence

    @Service(serviceName = "getLicense")
    public License getLicense() {
        return app.getLicense();
    }

    @Service(serviceName = "requestLicense")
    public void requestLicense(String user, String organisation, String email) throws Exception {
        app.requestLicense(user, organisation, email);
    }

    @Service(serviceName = "getLicenseRequestInfo", primitive = "true")
    public String getLicenseRequestInfo(String user, String organisation, String email) throws Exception {
        // Takes the same three fields as requestLicense but returns a String, marked primitive,
        // instead of returning nothing.
        return app.getLicenseRequestInfo(user, organisation, email);
    }

    @Service(serviceName = "addLicenseFile")
    public void addLicenseFile(String fileName) throws Exception {
        app.addLicenseFile(fileName);
    }

    @Service(serviceName = "handleCommand")
    public void handleCommand(String type, String url) {
        // type and url go on exactly as received; nothing here checks either.
        app.handleCommand(type, url);
    }

    // desktop

    @Service(serviceName = "openDownloadFolder")
    public void openDownloadFolder() throws Exception {
        app.openDownloadFolder();
    }

    @Service(serviceName = "shutdown")
    public void shutdown() throws Exception {
        // Forwards the stop request with no argument; what stops, and in what order, is up to
        // AppController.
        app.shutdown();
    }
}
