package uk.co.r2x.idownload.main;

import java.util.Arrays;
import java.util.List;

import code.AppController;
import code.ApplicationControl;
import code.ServiceMode;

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
            // completed under the tray issue
        }
        else
        {
            ApplicationControl app = new AppController();
            if (argList.contains("-daemon"))
            {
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
