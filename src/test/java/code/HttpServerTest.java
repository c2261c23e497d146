/*
 * Starts one program for the class and checks the page server over real HTTP. A GET serves the
 * page and a thumbnail written after start, paths that climb out of the page folder with encoded
 * slashes get 404, and a POSTed form carrying an XML request is answered with the service's XML.
 * TestSupport.get returns the status code, a space, and then the body, as in "200 image-bytes".
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page job: HttpServer and SessionThread serving the page, its resources and the
 * service requests of the program as it starts.
 */
public class HttpServerTest {

    private static AppController app;

    @BeforeClass
    public static void startProgram() throws Exception {
        TestSupport.prepare(1, false);
        app = TestSupport.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        // Shuts down the one program started in @BeforeClass once all tests in the class have run.
        app.shutdown();
    }

    @Test
    public void servesThePageAndTheResourcesBesideIt() throws Exception {
        String page = TestSupport.get("/");
        assertTrue(page, page.startsWith("200 ") && page.toLowerCase().contains("<html"));

        // Written after the server started, so the assertion shows that resources are read from
        // disk at request time.
        Files.write(new File("thumbnails/b00test1.jpg").toPath(), "image-bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals("200 image-bytes", TestSupport.get("/thumbnails/b00test1.jpg"));
    }

    @Test
    public void refusesPathsOutsideThePageFolder() throws Exception {
        // %2F is an encoded slash, so the decoded path would climb above the page folder; the
        // response must be 404, not the file.
        assertTrue(TestSupport.get("/..%2Fpom.xml").startsWith("404 "));
        assertTrue(TestSupport.get("/thumbnails/..%2F..%2Fpom.xml").startsWith("404 "));
    }

    @Test
    public void postedFormRequestReachesTheServiceAndComesBack() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestSupport.HTTP_PORT + "/").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The form field "xml" carries the URL-encoded request element; the response body is the
        // raw XML primitive with no wrapping.
        String body = "xml=" + URLEncoder.encode("<request serviceName=\"getStatusSummary\"/>", "UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        assertEquals("<primitive value=\"System Idle...\"/>", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
