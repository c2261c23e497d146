/*
 * Points the HTTP proxy at the stub server and runs two command-line downloads into a freshly
 * deleted folder. The HD run leaves no download entry at all, while the SD run finishes, and its
 * file must hold exactly the bytes the stub serves.
 */
package code;

import static code.DownloadTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * One download from the command line (-p PID -d DIR -hd true|false): HD is refused on the FREE licence.
 */
public class DownloadCommandLineTest {

    @Test
    public void commandLineDownloadsSdAndRefusesHd() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", TestSupport.STUB_PORT + "");
        File dir = new File("cli-downloads").getAbsoluteFile();
        // Deleting the folder first ensures that a file left by an earlier run can't satisfy the
        // final comparison.
        TestSupport.delete(dir);

        AppController hd = new AppController();
        hd.startStandalone(new String[] {"-p", "b00e0005", "-d", dir.getPath(), "-hd", "true"});
        assertNull(hd.findDownload("b00e0005", true));

        AppController app = new AppController();
        app.startStandalone(new String[] {"-p", "b00e0009", "-d", dir.getPath(), "-hd", "false"});
        // startStandalone returns before the file is complete, so the test polls for FINISHED.
        waitFor(() -> app.findDownload("b00e0009", false).getState() == DownloadState.FINISHED);
        assertArrayEquals(served("b00e0009", 0, 240000), Files.readAllBytes(new File(dir, "The Lighthouse Keeper [b00e0009].mp4").toPath()));
    }
}
