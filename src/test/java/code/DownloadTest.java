/*
 * Each test writes a config through prepare, starts an AppController, drives downloads and checks
 * the files against bytes recomputed by served() and against the library entries in config.xml.
 * The static helpers are shared with the other download test classes through static import.
 * Downloads finish asynchronously, so tests poll with waitFor instead of sleeping for a fixed
 * time. @After shuts down whatever program the test started.
 */
package code;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Test;

/**
 * Downloads through AppController against the iPlayer stand-in (SD media at 100 KB/s).
 * One download may finish a day on the FREE licence: none finishes here, the classes that
 * finish one (DownloadQuotaTest, DownloadHdTest, DownloadCommandLineTest) each run in a JVM of their own.
 */
public class DownloadTest {

    /**
     * Set only by the tests; it stays null if a test fails before starting the program, which
     * stop() allows for.
     */
    private AppController app;

    @After
    public void stop() {
        if (app != null) {
            // Passes true to shutdown, unlike HttpServerTest's bare shutdown().
            app.shutdown(true);
        }
    }

    /**
     * Rewrites the config.xml that TestSupport.prepare wrote, replacing its empty "<library/>"
     * element with the given entries. If that exact text is not in the file, the replace changes
     * nothing and the library stays empty. An empty library string gives "<library></library>".
     */
    static void prepare(int queueSize, boolean autoStart, String library) throws Exception {
        TestSupport.prepare(queueSize, autoStart);
        File config = new File("config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), xml.replace("<library/>", "<library>" + library + "</library>").getBytes(StandardCharsets.UTF_8));
    }

    private void start(int queueSize, boolean autoStart) throws Exception {
        prepare(queueSize, autoStart, "");
        app = TestSupport.start();
    }

    /** The media bytes the stand-in serves for pid (stubs/media.py): SHA-256 blocks of "pid:n". */
    static byte[] served(String pid, int from, int to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: from 40, to 100 hashes blocks 1, 2 and 3 (96 bytes covering offsets 32 to 127),
        // then copies from 40 % 32 = 8 for 60 bytes, giving offsets 40 to 99.
        for (int n = from / 32; n * 32 < to; n++) {
            out.write(MessageDigest.getInstance("SHA-256").digest((pid + ":" + n).getBytes(StandardCharsets.UTF_8)));
        }
        return Arrays.copyOfRange(out.toByteArray(), from % 32, from % 32 + to - from);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then asserts one final call. An exception
     * from the condition ends the wait and fails the test.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.call());
    }

    static DownloadState state(AppController app, String pid, boolean hd) {
        // Throws NullPointerException if no download with this pid and HD flag exists; tests that
        // expect none use findDownload directly.
        return app.findDownload(pid, hd).getState();
    }

    static Element libraryEntry(String pid) throws Exception {
        // Parses config.xml from disk on every call, so it sees what the program has written. It
        // matches on pid only, not the HD flag, and returns the first match or null.
        for (Iterator i = IplayerUtils.parseXmlFile("config.xml").getRootElement().element("library").elementIterator(); i.hasNext(); ) {
            Element el = (Element) i.next();
            if (pid.equals(el.attributeValue("pid"))) {
                return el;
            }
        }
        return null;
    }

    static File file(String name) {
        return new File("downloads", name).getAbsoluteFile();
    }

    @Test
    public void stopThenStartResumesFromThePartFile() throws Exception {
        start(1, true);
        app.addProgramme("b00e0008", false);
        File file = file("Wild Estuaries [b00e0008].mp4");
        waitFor(() -> file.length() > 50000);
        app.stopDownload("b00e0008", false);
        assertEquals(DownloadState.STOPPED, state(app, "b00e0008", false));
        // The cast to int is safe because these media files are at most a few hundred kilobytes.
        int part = (int) file.length();
        assertArrayEquals(served("b00e0008", 0, part), Files.readAllBytes(file.toPath()));

        // mark the part: only a download that resumes by Range keeps the mark
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.write(0x5a);
        }
        // If the restart fetched from byte zero instead of resuming by Range, the 0x5a mark at
        // offset 0 would be overwritten.
        app.startDownload("b00e0008", false, false);
        assertEquals(DownloadState.RUNNING, state(app, "b00e0008", false));
        waitFor(() -> file.length() > part + 30000);
        app.stopDownload("b00e0008", false);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(0x5a, bytes[0]);
        // Offset 0 is excluded because it holds the mark; every later byte must match the served
        // stream.
        assertArrayEquals(served("b00e0008", 1, bytes.length), Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    @Test
    public void cancelAndClearDeleteFilesAndEntries() throws Exception {
        // Queue size 0 lets both downloads run at once, which the wait on both files needs.
        start(0, true);
        app.addProgramme("b00e0011", false);
        app.addProgramme("b00e0012", false);
        File first = file("Garden Badgers [b00e0011].mp4");
        File second = file("Quiz of the Week [b00e0012].mp4");
        waitFor(() -> first.length() > 0 && second.length() > 0);

        // The final true deletes the part file as well as the download and its library entry,
        // while the other download keeps running.
        app.cancelDownload("b00e0011", false, true);
        assertFalse(first.exists());
        assertNull(app.findDownload("b00e0011", false));
        assertNull(libraryEntry("b00e0011"));
        assertEquals(DownloadState.RUNNING, state(app, "b00e0012", false));

        app.clearUnfinishedDownloads(true);
        assertFalse(second.exists());
        assertTrue(app.getDownloadStats().isEmpty());
        assertNull(libraryEntry("b00e0012"));
    }

    @Test
    public void queueLimitHoldsSecondUntilFirstEnds() throws Exception {
        start(1, true);
        app.addProgramme("b00e0002", false);
        app.addProgramme("b00e0003", false);
        // With queue size 1 the second download waits as QUEUED.
        assertEquals(DownloadState.RUNNING, state(app, "b00e0002", false));
        assertEquals(DownloadState.QUEUED, state(app, "b00e0003", false));
        app.stopDownload("b00e0002", false);
        // Stopping the first download promotes the queued one in the same call, with no wait.
        assertEquals(DownloadState.RUNNING, state(app, "b00e0003", false));
    }

    @Test
    public void failedDownloadGoesToError() throws Exception {
        start(1, true);
        // no HD version of this programme: the HD playlist is not found
        app.addProgramme("b00e0001", true);
        waitFor(() -> state(app, "b00e0001", true) == DownloadState.ERROR);
        // A failed download keeps its library entry, but it is not marked finished.
        assertEquals("false", libraryEntry("b00e0001").attributeValue("finished"));
    }

    @Test
    public void minimumDiskSpaceAboveFreeStopsDownloads() throws Exception {
        start(1, true);
        app.addProgramme("b00e0004", false);
        waitFor(() -> file("Old Stones - Hill Forts [b00e0004].mp4").length() > 0);
        // 1L << 30 is 1073741824 bytes, so the minimum is set just over a gibibyte above the free
        // space, and the running download must stop within the call.
        app.setMinimumDiskSpace(app.getDiskSpace().getFree() + (1L << 30));
        assertEquals(DownloadState.STOPPED, state(app, "b00e0004", false));
    }

    @Test
    public void libraryRestoredAtStartScannedAndKeptInStep() throws Exception {
        String pending = "<episode pid=\"b00e0002\" title=\"Harbour Lane: Episode 2\" hd=\"false\" finished=\"false\"/>";
        String gone = "<episode pid=\"b00e0003\" title=\"Harbour Lane: Episode 3\" hd=\"false\" finished=\"true\" filename=\"gone [b00e0003].mp4\"/>";
        // Seeds the library with an unfinished entry and with a finished entry whose file does not
        // exist; at start the first becomes a READY download and the second is dropped.
        prepare(1, false, pending + gone);
        File dropped = file("Flat Share [b00e0007].mp4");
        File other = file("Quiz of the Week [b00e0012].mp4");
        Files.write(dropped.toPath(), served("b00e0007", 0, 280000));
        Files.write(other.toPath(), served("b00e0012", 0, 1000));
        app = TestSupport.start();

        assertEquals(DownloadState.READY, state(app, "b00e0002", false));
        assertNull(libraryEntry("b00e0003"));
        // The program did not download this file: updateProgrammeState finds it in the folder and
        // records it as finished with its size on disk.
        app.updateProgrammeState("b00e0007", false);
        assertEquals("280000", libraryEntry("b00e0007").attributeValue("fileSize"));
        assertEquals(DownloadState.FINISHED, state(app, "b00e0007", false));
        try (MediaSource media = app.openMedia(dropped.getPath(), "")) {
            assertArrayEquals(served("b00e0007", 0, 280000), media.readAllBytes());
        }
        // The final true also deletes the file on disk.
        app.deleteProgramme("b00e0007", false, true);
        assertFalse(dropped.exists());
        assertFalse(app.hasProgramme("b00e0007", false));

        // the sync thread's step: a library file grown or gone
        Files.write(other.toPath(), served("b00e0012", 0, 2000));
        app.updateProgrammeState("b00e0012", false);
        assertEquals("2000", libraryEntry("b00e0012").attributeValue("fileSize"));
        other.delete();
        app.updateProgrammeState("b00e0012", false);
        assertFalse(app.hasProgramme("b00e0012", false));
    }

    @Test
    public void startQueuedStartsWaitingDownloadsAndKeepsTheRunningOne() throws Exception {
        // With auto-start off, added programmes stay idle until they are started by hand.
        start(1, false);
        app.addProgramme("b00e0002", false);
        app.addProgramme("b00e0003", false);
        app.startDownload("b00e0002", false, false);
        app.stopDownload("b00e0002", false);
        // startQueuedDownloads starts the waiting b00e0003 but leaves the stopped one stopped, and
        // a second call leaves the running one as it is.
        app.startQueuedDownloads();
        assertEquals(DownloadState.STOPPED, state(app, "b00e0002", false));
        assertEquals(DownloadState.RUNNING, state(app, "b00e0003", false));
        app.startQueuedDownloads();
        assertEquals(DownloadState.RUNNING, state(app, "b00e0003", false));
    }

    @Test
    public void changingTheQueueLimitLeavesTheSeriesQueueAsItWas() throws Exception {
        start(1, true);
        // The active flag after a limit change must equal the flag before it: a paused queue stays
        // paused.
        app.updateMaxDownloads(2, true);
        assertTrue(app.areDownloadsActive());
        app.pauseDownloads();
        app.updateMaxDownloads(1, true);
        assertFalse(app.areDownloadsActive());
    }

    @Test
    public void changingTheDownloadFolderDropsThePartFilesOfTheOldOne() throws Exception {
        // The library holds an unfinished entry whose 1000-byte part file is in the old folder,
        // while a complete 280000-byte copy already sits in the new folder.
        prepare(1, false, "<episode pid=\"b00e0007\" title=\"Flat Share\" hd=\"false\" finished=\"false\"/>");
        File part = file("Flat Share [b00e0007].mp4");
        Files.write(part.toPath(), served("b00e0007", 0, 1000));
        File moved = file("moved");
        File kept = new File(moved, part.getName());
        moved.mkdirs();
        Files.write(kept.toPath(), served("b00e0007", 0, 280000));
        app = TestSupport.start();

        app.changeDownloadDirectory(moved.getPath());
        // Switching folders deletes the old part file and leaves the complete copy in the new
        // folder untouched.
        assertFalse(part.exists());
        assertEquals(280000, kept.length());
        // a folder that is not there holds no programmes
        app.changeDownloadDirectory(file("missing").getPath());
    }
}
