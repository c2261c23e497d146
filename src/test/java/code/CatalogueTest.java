/*
 * Starts one program for the whole class with queue size 1 and auto-start off, then checks
 * browsing: channels, categories, searches with each filter, one programme fetched with its
 * thumbnail, a series, and the stored listings. It also checks the exact messages for unknown ids,
 * and offline mode, in which nothing may reach the network. Offline mode and the proxy port are
 * global settings, so @After restores both before the next test.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browsing the catalogue through AppController against the iPlayer stand-in (stubs/catalogue.json).
 */
public class CatalogueTest {

    /**
     * Shared by every test in the class, so state one test leaves behind is visible to the next.
     */
    private static AppController app;

    @BeforeClass
    public static void startProgram() throws Exception {
        TestSupport.prepare(1, false);
        app = TestSupport.start();
    }

    @After
    public void online() {
        // Resets the static flag and points the proxy back at the stub port, so a test that runs
        // after the offline test still reaches the network.
        ProgrammeFactory.offlineMode = false;
        System.setProperty("http.proxyPort", "" + TestSupport.STUB_PORT);
    }

    /**
     * Reads each item's XML element and takes its "pid" attribute for episodes and its "id"
     * attribute for anything else, joined by spaces; an empty list gives "".
     */
    private static String ids(List list) {
        StringBuilder s = new StringBuilder();
        for (Object o : list) {
            s.append(((XmlSerializable) o).getElement().attributeValue(o instanceof EpisodeDownload ? "pid" : "id")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void browseTheCatalogue() throws Exception {
        assertEquals("bbc_one bbc_two bbc_radio_four", ids(app.getChannels()));
        List categories = app.getCategories();
        assertEquals("drama factual comedy", ids(categories));
        assertEquals("drama_crime drama_soaps", ids(((CategoryNode) categories.get(0)).getChildren()));

        // a channel and a category, then a sub-category, then one episode of them
        assertEquals("b00e0003 b00e0006 b00e0002 b00e0001", ids(app.searchProgrammes("bbc_one", "drama", "", "")));
        // Adding the sub-category narrows the four drama results to three: b00e0006 drops out.
        assertEquals("b00e0003 b00e0002 b00e0001", ids(app.searchProgrammes("bbc_one", "drama", "drama_soaps", "")));
        // A pid as the fourth filter gives just that programme.
        assertEquals("b00e0002", ids(app.searchProgrammes("bbc_one", "drama", "", "b00e0002")));
        // With empty category, sub-category and pid filters, a search returns all of the channel's
        // programmes.
        assertEquals("b00e0010 b00e0009", ids(app.searchProgrammes("bbc_radio_four", "", "", "")));

        EpisodeDownload ed = app.fetchProgramme("b00e0005", true);
        assertEquals("Old Stones: Abbeys", ed.getTitle());
        assertEquals("b00s0002", ed.getSeriesId());
        assertEquals("How the abbeys rose and fell.", ed.getDescription());
        // The flag passed to fetchProgramme comes back as isHd() on the episode.
        assertTrue(ed.isHd());
        assertEquals("thumbnails/b00e0005.jpg", ed.getThumbnail());
        // The thumbnail path is relative to the working directory, and the file must have been
        // downloaded with content.
        assertTrue(new File("thumbnails/b00e0005.jpg").length() > 0);

        ArrayList series = app.findSeries("b00s0001");
        assertEquals("b00e0003 b00e0002 b00e0001", ids(series));
        assertEquals("Harbour Lane", ((EpisodeDownload) series.get(0)).getSeriesTitle());
        assertTrue(new File("thumbnails/b00e0001.jpg").exists());

        assertEquals("b00e0003 b00e0011 b00e0012 b00e0006 b00e0002 b00e0010 b00e0009", ids(app.listProgrammes()));
        assertEquals("b00s0001 b00s0002", ids(app.listSeries()));
        assertEquals("b00e0003 b00e0012 b00e0010", ids(app.listEpisodes()));
    }

    @Test
    public void unknownPidIsAnError() throws Exception {
        try {
            app.fetchProgramme("b00zzzzz", false);
            fail("no error for an unknown pid");
        } catch (Exception e) {
            // The exact wording is asserted, so changing either message text breaks this test.
            assertEquals("Programme b00zzzzz not found...", e.getMessage());
        }
        try {
            app.findSeries("b00zzzzz");
            fail("no error for an unknown series");
        } catch (Exception e) {
            assertEquals("Unable to Find Series for b00zzzzz", e.getMessage());
        }
    }

    @Test
    public void offlineModeMakesNoRequest() throws Exception {
        app.enableOfflineMode();
        // any request would now fail to connect
        System.setProperty("http.proxyPort", "1");
        // With every request failing, categories come back empty while the three channels are
        // still returned, so the channels need no request.
        assertEquals(0, app.getCategories().size());
        assertEquals(0, app.listEpisodes().size() + app.searchProgrammes("bbc_one", "", "", "").size());
        assertEquals(3, app.getChannels().size());
        try {
            app.fetchProgramme("b00e0001", false);
            fail("fetched in offline mode");
        } catch (Exception e) {
            assertEquals("Unable to fetch programme b00e0001 in offline mode...", e.getMessage());
        }
        // The file name alone gives the episode: the title is the part before " [pid]", and this
        // .flv name yields an episode that is both HD and finished.
        EpisodeDownload ed = ProgrammeFactory.fetchEpisodeForFile("b00e0005", null, "Old Stones - Abbeys [b00e0005].flv");
        assertEquals("Old Stones - Abbeys", ed.getTitle());
        assertTrue(ed.isHd() && ed.isFinished());
        assertEquals("Old Stones - Abbeys [b00e0005].flv", ed.getFilename());
    }
}
