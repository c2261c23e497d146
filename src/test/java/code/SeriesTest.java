/*
 * Drives series following through AppController, and each test runs on a fresh program. Its start
 * method has TestSupport.prepare write a new config.xml, edits that text to add series entries and
 * extra config attributes, and then starts the program; the @After method shuts it down. The work
 * runs on the program's own threads, so the tests poll through waitFor. Where a test asserts that
 * something did not happen, it first sleeps a while so that a wrong result has time to show.
 */
package code;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The series job through AppController against the iPlayer stand-in (series b00s0001:
 * b00e0001-3, b00s0002: b00e0004-5), then the rules of the download manager.
 */
public class SeriesTest {

    private AppController app;

    @After
    public void stop() {
        if (app != null) {
            app.shutdown(true);
        }
    }

    private void start(String series) throws Exception {
        start(series, false, "");
    }

    private void start(String series, boolean autoStart, String settings) throws Exception {
        TestSupport.prepare(1, autoStart);
        File config = new File("config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The replacements match the exact text prepare writes, an empty library element and the
        // config element closing just before the root; if that text changes, both calls silently
        // do nothing.
        Files.write(config.toPath(), xml.replace("<library/>", "<library>" + series + "</library>")
                .replace("/></idownload>", settings + "/></idownload>").getBytes(StandardCharsets.UTF_8));
        app = TestSupport.start();
    }

    private int episodes(String seriesId) {
        return app.getConfig().getSeriesEpisodes(seriesId, false).size();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 polls 100 ms apart, about 20 seconds; the final call is asserted, so a timeout
        // fails the test instead of letting it go on.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void followsSeriesAddedByPidAndRemovesIt() throws Exception {
        start("");
        // Given an episode pid, the series it belongs to is added and its id returned.
        assertEquals("b00s0001", app.addSeriesByPid("b00e0002", false));
        waitFor(() -> episodes("b00s0001") == 3);
        String xml = app.getSeriesXml().asXML();
        assertTrue(xml, xml.contains("id=\"b00s0001\"") && xml.contains("title=\"Harbour Lane\""));
        assertTrue(xml, xml.contains("<episode pid=\"b00e0001\"") && xml.contains("<episode pid=\"b00e0003\""));

        // without its programmes: they stay in the library, out of the series
        app.removeSeries("b00s0001", false, false);
        assertTrue(app.getConfig().getSeries().isEmpty());
        assertEquals(3, episodes("b00s0001"));
        assertFalse(app.getConfig().getEpisode("b00e0001", false).isInSeries());

        // with its programmes: they go too
        app.addSeries("b00s0002", false);
        waitFor(() -> episodes("b00s0002") == 2);
        app.removeSeries("b00s0002", false, true);
        assertEquals(0, episodes("b00s0002"));
        assertFalse(app.hasProgramme("b00e0004", false));
        assertTrue(app.getConfig().getSeries().isEmpty());
    }

    @Test
    public void skipsDisabledSeriesAndTakenEpisodes() throws Exception {
        // Three entries: a disabled series, an enabled one that lists b00e0001 as already taken,
        // and a second, disabled HD entry for the same series id.
        start("<series id=\"b00s0002\" title=\"Old Stones\" hd=\"false\" enabled=\"false\" lastChecked=\"0\"/>"
                + "<series id=\"b00s0001\" title=\"Harbour Lane\" hd=\"false\" enabled=\"true\" lastChecked=\"0\">"
                + "<taken pid=\"b00e0001\"/></series><series id=\"b00s0001\" title=\"Harbour Lane\" hd=\"true\" enabled=\"false\"/>");
        // At least two, since the taken episode must not be among them; the pause then gives it
        // time to appear if it were wrongly queued.
        waitFor(() -> episodes("b00s0001") >= 2);
        Thread.sleep(1000);
        assertNull(app.getConfig().getEpisode("b00e0001", false));
        assertEquals(0, episodes("b00s0002"));

        // the HD follow of a series is apart from its SD one
        app.removeSeries("b00s0001", true, false);
        String xml = app.getSeriesXml().asXML();
        // Only the HD entry went: the SD entry is still there, and no entry has hd="true" followed
        // by enabled.
        assertTrue(xml, xml.contains("id=\"b00s0001\" title=\"Harbour Lane\" hd=\"false\"") && !xml.contains("hd=\"true\" enabled"));
    }

    @Test
    public void keepsFinishedEpisodeThatLeftTheDownloadFolder() throws Exception {
        File finished = new File("finished").getAbsoluteFile();
        TestSupport.delete(finished);
        start("<series id=\"b00s0002\" title=\"Old Stones\" hd=\"false\" enabled=\"true\" lastChecked=\"0\"/>",
                true, " finishedDir=\"" + finished + "\" moveFinished=\"true\"");
        waitFor(() -> finished.list() != null && finished.list().length == 1);
        String moved = finished.list()[0];
        // The moved file's name carries the pid between its first pair of square brackets.
        String pid = moved.substring(moved.indexOf('[') + 1, moved.indexOf(']'));
        // Once moved, the episode is gone from the config, so the config alone no longer shows it
        // was taken.
        waitFor(() -> app.getConfig().getEpisode(pid, false) == null);

        // started again with the series due at once: the moved episode is not queued again
        app.shutdown(true);
        File config = new File("config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Setting every lastChecked to 0 makes the series due as soon as the program starts again.
        Files.write(config.toPath(), xml.replaceAll("lastChecked=\"\\d+\"", "lastChecked=\"0\"").getBytes(StandardCharsets.UTF_8));
        app = TestSupport.start();
        // A lastChecked above 0 shows that the check after the restart has run.
        waitFor(() -> app.getConfig().getSeries("b00s0002", false).getLastChecked() > 0);
        Thread.sleep(1000);
        assertNull(app.getConfig().getEpisode(pid, false));
    }

    @Test
    public void pauseHoldsTheQueueAndClearQueueEmptiesIt() throws Exception {
        start("");
        app.pauseDownloads();
        assertFalse(app.areDownloadsActive());
        app.addSeries("b00s0001", false);
        // The series check runs while downloads are paused; lastChecked rising shows it finished,
        // and the zero count below shows its episodes were held back.
        waitFor(() -> app.getConfig().getSeries("b00s0001", false).getLastChecked() > 0);
        Thread.sleep(1000);
        assertEquals(0, episodes("b00s0001"));
        app.resumeDownloads();
        assertTrue(app.areDownloadsActive());
        waitFor(() -> episodes("b00s0001") == 3);

        app.pauseDownloads();
        app.addSeries("b00s0002", false);
        waitFor(() -> app.getConfig().getSeries("b00s0002", false).getLastChecked() > 0);
        // Clearing while still paused drops whatever that check held, so resuming adds nothing.
        app.clearQueue();
        app.resumeDownloads();
        Thread.sleep(1500);
        assertEquals(0, episodes("b00s0002"));
    }
}
