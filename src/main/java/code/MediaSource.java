package code;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The bytes of a programme file, or of its subtitle file when there is no programme,
 * for the HttpServer to stream to the page.
 */
public class MediaSource extends FilterInputStream {

    /**
         * @param file the programme file, or null.
         * @param hd whether the programme is the HD version.
         * @param streaming whether the source is streamed to the page.
         * @param subtitlePath the subtitle file, read when there is no programme file.
         */
    public MediaSource(File file, boolean hd, boolean streaming, String subtitlePath) throws IOException {
        super(new FileInputStream(file != null ? file : new File(subtitlePath)));
    }
}
