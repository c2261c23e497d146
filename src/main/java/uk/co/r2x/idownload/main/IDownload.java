package uk.co.r2x.idownload.main;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import code.AppController;
import code.ApplicationControl;
import code.ServerConnection;
import code.ServerSettings;
import code.ServiceHandler;
import code.ServiceMode;
import code.TrayService;

/**
 * Starts the program: the desktop application (no arguments), the background service
 * (-daemon, -service), one download from the command line (-p PID [-d DIR] [-hd true|false])
 * or the tray process of a running service (-tray).
 */
public class IDownload
{
    public static void main(String[] args) throws Throwable
    {
        List argList = Arrays.asList(args);
        if (argList.contains("-p"))
        {
            new AppController().startStandalone(args);
        }
        else if (argList.contains("-tray"))
        {
            // the tray of a running service: its exit leaves the service, and it ends with the link
            final ServerConnection[] link = new ServerConnection[1];
            AppController app = new AppController()
            {
                public void shutdown()
                {
                    link[0].disconnect();
                }
            };
            IDownloadTray tray = new IDownloadTray(app);
            link[0] = new ServerConnection(new ServerSettings("localhost", TrayService.PORT, (int)ProcessHandle.current().pid()),
                                           new ServiceHandler(app, tray));
            int status = 0;
            try
            {
                link[0].connect();
            }
            catch (Throwable t)
            {
                Logger.getLogger(IDownload.class).error("Unable to connect to the iDownload service on port " + TrayService.PORT + "... " + t);
                status = 1;
            }
            tray.close();
            System.exit(status);
        }
        else
        {
            ApplicationControl app = new AppController();
            if (argList.contains("-daemon"))
            {
                // the daemon's shutdown() leaves it running: it stops with its process
                final AppController service = (AppController)app;
                Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    public void run()
                    {
                        service.shutdown(false);
                    }
                });
                app.startApplication(ServiceMode.DAEMON_SERVICE);
            }
            else if (argList.contains("-service"))
            {
                app.startApplication(ServiceMode.WINDOWS_SERVICE);
            }
            else
            {
                app.startApplication(ServiceMode.NO_SERVICE);
            }
        }
    }
}
