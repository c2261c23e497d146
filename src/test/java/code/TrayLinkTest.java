/*
 * Exercises both ends of the tray link in one JVM. One end is a TrayService built around a
 * service-side AppController. The other is a ServerConnection whose ServiceHandler drives a
 * tray-side AppController and an IDownloadTray that records messages instead of showing them.
 * connect() blocks for the life of the link, so it runs on its own thread while the test polls
 * shared state. The second test checks that a connection refused at once leaves no I/O threads
 * behind.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.TrayIcon.MessageType;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.co.r2x.idownload.main.IDownloadTray;

/**
 * The service's tray link: a tray process connects, is sent the config and the
 * service's messages, and its disconnect message ends the link.
 */
public class TrayLinkTest {

    @Test
    public void trayReceivesCommandsUntilItDisconnects() throws Exception {
        AppController service = new AppController();
        service.config = new DownloadConfig();
        // A distinctive port value lets the tray side prove that it received this config.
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

            // Up to 100 waits of 50 ms, about five seconds, until the tray has its config and the
            // service marks the link connected.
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
            // The join is bounded at five seconds, so a hanging link fails the assertion below
            // instead of blocking the test run.
            linkThread.join(5000);
            assertFalse(linkThread.isAlive());
            assertFalse(server.connected);
            assertFalse(server.isTrayRunning());
        } finally {
            // Shutting the server down in finally frees TrayService.PORT even when an assertion
            // fails.
            server.shutdown();
        }
    }

    /**
     * Counts live threads whose names begin with the New I/O prefix that Netty gives its I/O
     * threads.
     */
    private static int nettyThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            count += t.getName().startsWith("New I/O") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void failedConnectReleasesItsThreads() throws Throwable {
        int port;
        // Binding port 0 yields a free port; closing the socket at once leaves nothing listening
        // there, so connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            new ServerConnection(new ServerSettings("localhost", port, 7), new ServiceHandler(new AppController(), null)).connect();
        } catch (ConnectException expected) {
        }
        // The threads may end shortly after the failure, so this waits up to five seconds before
        // requiring that none are left.
        for (int i = 0; i < 50 && nettyThreads() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, nettyThreads());
    }
}
