/*
 * Sets every setting and adds two episodes through one DownloadConfig, then reads the same file
 * through a second instance and compares. The second test checks that series are keyed by both id
 * and HD flag.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Test;

/**
 * config.xml: what DownloadConfig saves, it loads again.
 */
public class DownloadConfigTest {

    @Test
    public void saveThenLoadKeepsSettingsAndLibrary() throws Exception {
        File downloads = new File("cfg-downloads").getAbsoluteFile();
        downloads.mkdirs();
        // No save call is made: the test expects each setter and add to have written cfg-test.xml
        // before the second instance loads it.
        DownloadConfig config = new DownloadConfig("cfg-test.xml");
        config.setDownloadDir(downloads.getPath());
        config.setGuiLocation("iDownloadUI.html");
        config.setPort(9876);
        config.setQueueSize(3);
        config.setAutoStart(false);
        config.setMinDiskSpace(12345);
        config.setFinishedDir("finished");
        config.setCopyFinished(true);
        config.setCheckInterval(CheckInterval.HOUR_6);
        EpisodeDownload done = new EpisodeDownload("b00cfg01", "Done", "b00ser01", new Date(0), false);
        config.addEpisode(done, false);
        // Marking b00cfg01 finished with size 100 moves it into the library, which is why the
        // loaded copy counts one library episode and one pending.
        config.markFinished("b00cfg01", "Done [b00cfg01].mp4", false, 100);
        config.addEpisode(new EpisodeDownload("b00cfg02", "Pending", "", new Date(0), true), true);

        DownloadConfig loaded = new DownloadConfig("cfg-test.xml");
        loaded.load();
        assertEquals(9876, loaded.getPort());
        assertEquals(3, loaded.getQueueSize());
        assertFalse(loaded.isAutoStart());
        assertEquals(12345, loaded.getMinDiskSpace());
        assertEquals("finished", loaded.getFinishedDir());
        assertTrue(loaded.isCopyFinished());
        assertEquals(CheckInterval.HOUR_6, loaded.getCheckInterval());
        assertEquals(downloads.getPath(), loaded.getDownloadDir());

        assertEquals(1, loaded.getLibraryEpisodes().size());
        EpisodeDownload ed = loaded.getEpisode("b00cfg01", false);
        assertEquals("Done [b00cfg01].mp4", ed.getFilename());
        assertEquals(100, ed.getFileSize());
        assertEquals("b00ser01", ed.getSeriesId());
        assertEquals(1, loaded.getPendingEpisodes().size());
        assertTrue(loaded.hasEpisode("b00cfg02", true));
        // Episodes are looked up by pid together with the HD flag, so the same pid with the other
        // flag is not found.
        assertFalse(loaded.hasEpisode("b00cfg02", false));
    }

    @Test
    public void seriesOfOneIdInBothListsAreKeptApart() throws Exception {
        DownloadConfig config = new DownloadConfig("cfg-series.xml");
        // Two series share one id and differ only in the HD flag; both must be stored side by
        // side.
        Series sd = new Series("b00ser01", "SD", false, "");
        Series hd = new Series("b00ser01", "HD", true, "");
        config.addSeries(sd);
        config.addSeries(hd);
        // assertSame requires the very object that was added, not an equal copy.
        assertSame(hd, config.getSeries("b00ser01", true));
        config.removeSeries("b00ser01", true);
        // Removing the HD series must leave the SD one with the same id in place.
        assertNull(config.getSeries("b00ser01", true));
        assertSame(sd, config.getSeries("b00ser01", false));
    }
}
