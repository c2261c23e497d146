package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.TrayIcon.MessageType;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.co.r2x.idownload.main.IDownloadTray;

/**
 * The service's tray link (job 13): a tray process connects, is sent the config and the
 * service's messages, and its disconnect message ends the link.
 */
public class TrayLinkTest {

    @Test
    public void trayReceivesCommandsUntilItDisconnects() throws Exception {
        AppController service = new AppController();
        service.config = new DownloadConfig();
        service.config.setPort(4321);
        TrayService server = new TrayService(service);
        server.run();
        try {
            // no tray yet: the service's messages are only logged
            assertFalse(server.isTrayRunning());
            server.sendCommand("displayBallonMessage", "nobody listens", MessageType.INFO);

            final List shown = new ArrayList();
            AppController trayApp = new AppController();
            IDownloadTray tray = new IDownloadTray(trayApp) {
                public void displayMessage(String message, MessageType type) {
                    shown.add(message + " " + type);
                }
            };
            final ServerConnection link = new ServerConnection(new ServerSettings("localhost", TrayService.PORT, 7),
                    new ServiceHandler(trayApp, tray));
            Thread linkThread = new Thread(() -> {
                try {
                    link.connect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            linkThread.start();

            for (int i = 0; i < 100 && (trayApp.getConfig() == null || !server.connected); i++) {
                Thread.sleep(50);
            }
            assertEquals(4321, trayApp.getConfig().getPort());
            assertTrue(server.isTrayRunning());

            server.sendCommand("displayBallonMessage", "Started: a programme", MessageType.INFO);
            for (int i = 0; i < 100 && shown.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals("[Started: a programme INFO]", shown.toString());

            // the tray leaves: the service closes the link, so connect() returns
            link.disconnect();
            linkThread.join(5000);
            assertFalse(linkThread.isAlive());
            assertFalse(server.connected);
            assertFalse(server.isTrayRunning());
        } finally {
            server.shutdown();
        }
    }
}
