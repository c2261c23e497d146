package code;

import static code.DownloadTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Element;
import org.junit.Test;

/**
 * The SD download job through the page, then the FREE licence's rule: one finished download a day.
 */
public class DownloadQuotaTest {

    @Test
    public void addedProgrammeDownloadsIntoLibraryThenQuotaRefusesSecond() throws Exception {
        TestSupport.prepare(1, true);
        AppController app = TestSupport.start();
        assertEquals("200 ", TestSupport.request("addProgramme", "b00e0010", "false"));
        String stats = TestSupport.request("getDownloadStats");
        assertTrue(stats, stats.contains("pid=\"b00e0010\"") && stats.contains("state=\"RUNNING\""));
        waitFor(() -> TestSupport.request("getDownloadStats").contains("state=\"FINISHED\""));
        File file = file("Just a Quibble [b00e0010].mp4");
        assertArrayEquals(served("b00e0010", 0, 200000), Files.readAllBytes(file.toPath()));
        Element entry = libraryEntry("b00e0010");
        assertEquals("true", entry.attributeValue("finished"));
        assertEquals(file.getName(), entry.attributeValue("filename"));
        assertEquals("200000", entry.attributeValue("fileSize"));

        // one finished download a day on the FREE licence
        assertTrue(TestSupport.request("addProgramme", "b00e0009", "false").startsWith("500 "));
        assertEquals(DownloadState.READY, state(app, "b00e0009", false));
        assertFalse(file("The Lighthouse Keeper [b00e0009].mp4").exists());

        // removed from the downloads, kept in the library
        app.removeFinishedDownloads();
        assertNull(app.findDownload("b00e0010", false));
        assertTrue(app.hasProgramme("b00e0010", false));
    }
}
