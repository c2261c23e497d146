package uk.co.r2x.idownload.main;

import code.AppController;

// SKELETON: to be completed under its issue
public class IDownloadTray {
    public IDownloadTray(AppController app) throws java.io.IOException {}
    public void displayMessage(String message, java.awt.TrayIcon.MessageType type) {}
    public void close() {}
}
