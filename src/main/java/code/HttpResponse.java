package code;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A reply of the HttpServer: status, mime type and body.
 */
public class HttpResponse {

    private String status;
    private String mimeType;
    private InputStream data;

    /**
         * @param overrideResponse send the reply as "200 OK" whatever its status, body kept.
         */
    public HttpResponse(String status, String mimeType, InputStream data, boolean overrideResponse) {
        this.status = overrideResponse ? "200 OK" : status;
        this.mimeType = mimeType;
        this.data = data;
    }

    public HttpResponse(String status, String mimeType, String text, boolean overrideResponse) {
        this(status, mimeType, new ByteArrayInputStream(String.valueOf(text).getBytes(StandardCharsets.UTF_8)), overrideResponse);
    }

    public HttpResponse(String status, boolean overrideResponse) {
        this(status, "text/plain", "", overrideResponse);
    }

    public String getStatus() {
        return status;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getData() {
        return data;
    }
}
