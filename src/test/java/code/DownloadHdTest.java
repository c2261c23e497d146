package code;

import static code.DownloadTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The HD download job: the stream that the HD playlist names, pulled from the RTMP stand-in
 * (nginx-rtmp, stubs/nginx-rtmp.conf, playing the FLV that stubs/media.py writes) by rtmpdump.
 */
public class DownloadHdTest {

    @Test
    public void hdProgrammeDownloadsThroughRtmpdump() throws Exception {
        TestSupport.prepare(1, true);
        AppController app = TestSupport.start();
        app.addProgramme("b00e0005", true);
        waitFor(() -> state(app, "b00e0005", true) == DownloadState.FINISHED);
        File file = file("Old Stones - Abbeys [b00e0005].flv");
        assertArrayEquals(Files.readAllBytes(new File("/tmp/idownload-rtmp/b00e0005.flv").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals("true", libraryEntry("b00e0005").attributeValue("hd"));
        assertEquals("true", libraryEntry("b00e0005").attributeValue("finished"));
    }
}
