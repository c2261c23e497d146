/*
 * Serves one connection per thread. run reads the header bytes and splits out the method, path,
 * headers and parameters. It reads a POST body by its declared length, passes everything to
 * HttpServer.handleRequest and streams back the HttpResponse. Byte counts for both directions are
 * reported to the server as they pass. The socket is closed in every case, which is also how the
 * client learns that the response has ended.
 */
package code;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Handles one HTTP request of the HttpServer: reads it, hands it to the server and
 * writes the response back.
 */
public class SessionThread extends Thread {

    private Socket socket;
    private HttpServer server;
    private Logger log = Logger.getLogger(getClass());

    public SessionThread(Socket socket, HttpServer server) {
        super("HTTPSession");
        this.socket = socket;
        this.server = server;
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String header = readHeader(in);
            String[] lines = header.split("\r\n");
            // A request line with fewer than two words, such as an empty header, ends the thread
            // with no response.
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) {
                return;
            }
            String method = requestLine[0];
            String uri = requestLine[1];
            Properties parms = new Properties();
            Properties headers = new Properties();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Header names are lower-cased so the later content-length lookup matches any
                    // casing; a repeated header keeps its last value.
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            // The query is split off before the path is decoded, so an encoded %3F in the path
            // stays part of it: /a%3Fb?x=1 gives parms x=1 and path /a?b.
            int query = uri.indexOf('?');
            if (query >= 0) {
                decodeParms(uri.substring(query + 1), parms);
                uri = uri.substring(0, query);
            }
            uri = URLDecoder.decode(uri, "UTF-8");
            String postLine = "";
            if (method.equalsIgnoreCase("POST")) {
                // Without a content-length the body is taken as empty; readNBytes may return fewer
                // bytes if the stream ends early.
                int length = Integer.parseInt(headers.getProperty("content-length", "0"));
                byte[] body = in.readNBytes(length);
                server.addBytesReceived(body.length);
                postLine = new String(body, StandardCharsets.UTF_8);
                // Body pairs are stored after query pairs, so a name present in both takes the
                // body's value.
                decodeParms(postLine, parms);
            }
            HttpResponse response = server.handleRequest(uri, method, parms, headers, header, postLine);
            sendResponse(response);
        } catch (Exception e) {
            log.warn("Error Handling HTTP Request: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
         * Reads the request line and headers, up to the blank line.
         */
    private String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            buffer.write(c);
            byte[] b = buffer.toByteArray();
            int n = b.length;
            // Stops at the first blank line (CRLF CRLF), leaving any body unread in the stream for
            // run.
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        server.addBytesReceived(buffer.size());
        return buffer.toString("UTF-8").trim();
    }

    /**
         * URL-decodes name=value pairs into the properties.
         */
    private void decodeParms(String parms, Properties p) throws IOException {
        for (String pair : parms.split("&")) {
            int sep = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped; URLDecoder also turns '+' into
            // a space, so a=1+2 stores a as "1 2".
            if (sep > 0) {
                p.put(URLDecoder.decode(pair.substring(0, sep), "UTF-8"), URLDecoder.decode(pair.substring(sep + 1), "UTF-8"));
            }
        }
    }

    private void sendResponse(HttpResponse response) throws IOException {
        OutputStream out = socket.getOutputStream();
        // No Content-Length is sent; under HTTP/1.0 with Connection: close, the end of the body is
        // marked by closing the socket in run.
        String head = "HTTP/1.0 " + response.getStatus() + "\r\nContent-Type: " + response.getMimeType()
                + "\r\nConnection: close\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        out.write(headBytes);
        server.addBytesSent(headBytes.length);
        InputStream data = response.getData();
        if (data != null) {
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = data.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    server.addBytesSent(len);
                }
            } finally {
                data.close();
            }
        }
        out.flush();
    }
}
