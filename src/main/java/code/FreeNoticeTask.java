package code;

import java.awt.TrayIcon.MessageType;

/**
 * While the program runs on a FREE licence, shows the free-version notice again every
 * half hour (the first is shown at start).
 */
public class FreeNoticeTask implements Runnable {

    private static final long INTERVAL = 30 * 60 * 1000L;

    private AppController app;

    public FreeNoticeTask(AppController app) {
        this.app = app;
    }

    public void run() {
        try {
            while (true) {
                Thread.sleep(INTERVAL);
                if (!app.isRunning() || app.getLicense().getType() != LicenseType.FREE) {
                    return;
                }
                app.showMessage("This is a FREE version of iDownload... Please purchase a license "
                        + "to remove all annoyances and to unlock all features...", MessageType.INFO);
            }
        } catch (InterruptedException e) {
            // the program is ending
        }
    }
}
