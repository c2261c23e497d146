/*
 * Checks three IplayerUtils helpers that the download code uses. Feed dates must parse and format
 * in UTC whatever the JVM's default zone is. A zipped folder must unzip with its nested subfolders
 * under the folder's name. A command's exit code must be read only after the process ends.
 */
package code;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The helpers of IplayerUtils that the jobs rest on: feed dates, zip files and commands.
 */
public class IplayerUtilsTest {

    @Test
    public void feedDatesAreReadAndWrittenInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one that is not UTC and is restored in finally, so later
        // tests in the same JVM see the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Date date = IplayerUtils.parseDate("2010-03-01T19:30:00Z");
            assertEquals(1267471800000L, date.getTime());
            // Formatting the parsed date through EpisodeDownload's element must give back the same
            // string, so formatting also uses UTC.
            assertEquals("2010-03-01T19:30:00Z", new EpisodeDownload("b00e0001", "t", "", date, false).getElement().attributeValue("date"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void zipsToABareFileNameAndUnzipsFilesOfSubfolders() throws Exception {
        File dir = new File("zip-test").getAbsoluteFile();
        TestSupport.delete(dir);
        new File(dir, "a/b").mkdirs();
        Files.write(new File(dir, "a/b/c.txt").toPath(), "deep".getBytes(StandardCharsets.UTF_8));
        IplayerUtils.zipFiles("zip-test.zip", dir.getPath());
        IplayerUtils.unzipFile("zip-test.zip", new File(dir, "out").getPath());
        // Entries are stored under the zipped folder's name, so unzipping into "out" recreates
        // zip-test/a/b/c.txt below it.
        assertEquals("deep", new String(Files.readAllBytes(new File(dir, "out/zip-test/a/b/c.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void commandExitCodeIsReadOnceTheCommandEnds() throws Exception {
        File script = new File("exit-late.sh").getAbsoluteFile();
        // The script closes its output before sleeping and exiting with 3, so end of output comes
        // a second before the exit; getting 3 back shows runBatchFile waits for the process to end
        // rather than stopping at end of stream.
        Files.write(script.toPath(), "#!/bin/sh\nexec >&-\nsleep 1\nexit 3\n".getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        assertEquals(3, IplayerUtils.runBatchFile(script.getPath()));
    }
}
