/*
 * Puts an icon in the system tray whose popup menu calls back into the AppController given to the
 * constructor, and shows the program's messages as balloons on that icon. When the desktop is
 * headless, has no tray, or refuses the icon, trayIcon stays null and displayMessage writes each
 * message to the log at the level that matches its type. A menu action that throws is reported
 * through displayMessage, so the same fallback applies to it. close() removes the icon and nulls
 * the field, so any message shown after close is logged.
 */
package uk.co.r2x.idownload.main;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

import code.AppController;

/**
 * The system tray icon: its menu opens the page, opens the download folder or exits,
 * and it shows the program's messages. Where the desktop has no system tray the
 * messages are logged.
 */
public class IDownloadTray
{
    private static Logger log = Logger.getLogger(IDownloadTray.class);
    /**
     * Assigned before the tray check, so the menu actions and callers always have a controller
     * even when no icon is made.
     */
    private AppController app;
    /**
     * Null means log mode: no tray, the add failed, or close() has run; displayMessage and close
     * both branch on it.
     */
    private TrayIcon trayIcon;

    public IDownloadTray(AppController app)
    {
        this.app = app;
        // Either case returns before any AWT tray object is created.
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported())
        {
            log.info("No System Tray on this desktop... Messages will be logged...");
            return;
        }
        // The int passed to createItem is the action code its listener dispatches on: 0, 1 and 2
        // here, in menu order.
        PopupMenu menu = new PopupMenu();
        menu.add(createItem("Open iDownload", 0));
        menu.add(createItem("Open Download Folder", 1));
        menu.addSeparator();
        menu.add(createItem("Exit", 2));

        // blank placeholder art
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 16, 16);
        g.dispose();

        // The popup menu is attached to the icon, so it opens from the tray.
        trayIcon = new TrayIcon(image, "iDownload", menu);
        // Scales the 16 by 16 image to whatever icon size the tray uses.
        trayIcon.setImageAutoSize(true);
        try
        {
            SystemTray.getSystemTray().add(trayIcon);
        }
        catch (AWTException e)
        {
            log.warn("Unable to add the System Tray icon... Messages will be logged... " + e.getMessage());
            // Nulled so that later messages take the logging path instead of a balloon on an icon
            // that was never shown.
            trayIcon = null;
        }
    }

    /**
     * Builds a menu item whose listener maps the action code to a controller call: 0 opens the web
     * interface, 1 opens the download folder, and any other code, including Exit's 2, calls
     * shutdown().
     */
    private MenuItem createItem(String label, final int action)
    {
        MenuItem item = new MenuItem(label);
        item.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    if (action == 0)
                    {
                        app.openWebInterface();
                    }
                    else if (action == 1)
                    {
                        app.openDownloadFolder();
                    }
                    else
                    {
                        app.shutdown();
                    }
                }
                catch (Exception ex)
                {
                    // No action command is set on these items, so AWT returns the label, giving
                    // messages such as "Unable to Open Download Folder... " followed by the
                    // exception text.
                    log.error("Unable to " + e.getActionCommand() + "... " + ex.getMessage());
                    displayMessage("Unable to " + e.getActionCommand() + "... " + ex.getMessage(), MessageType.ERROR);
                }
            }
        });
        return item;
    }

    /**
     * With an icon the message is shown as a balloon captioned "iDownload"; without one ERROR goes
     * to error, WARNING to warn and every other type to info.
     */
    public void displayMessage(String message, MessageType type)
    {
        if (trayIcon != null)
        {
            trayIcon.displayMessage("iDownload", message, type);
        }
        else if (type == MessageType.ERROR)
        {
            log.error(message);
        }
        else if (type == MessageType.WARNING)
        {
            log.warn(message);
        }
        else
        {
            log.info(message);
        }
    }

    /**
     * Removing and then nulling makes a second call do nothing.
     */
    public void close()
    {
        if (trayIcon != null)
        {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }
}
