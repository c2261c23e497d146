package code;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Shared set-up of the tests: a fresh working directory with config.xml pointing the
 * program's proxy at the iPlayer stand-in, and requests to the program's page.
 */
public class TestSupport {

    static {
        // each test JVM is a new user of its own: its download record starts empty
        try {
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Port of the iPlayer stand-in (stubs/iplayer_stub.py), started by .ci/run. */
    public static final int STUB_PORT = Integer.getInteger("stub.port", 8118);

    /** Port of the program's HTTP server in tests. */
    public static final int HTTP_PORT = Integer.getInteger("http.port", 9990);

    /**
         * Clears the working directory's config.xml, downloads/ and thumbnails/, ships the page
         * beside them and writes a config.xml. Returns the download folder.
         */
    public static File prepare(int queueSize, boolean autoStart) throws Exception {
        File downloads = new File("downloads").getAbsoluteFile();
        delete(downloads);
        delete(new File("thumbnails"));
        downloads.mkdirs();
        File page = new File(System.getProperty("basedir", "../.."), "iDownloadUI.html");
        if (page.exists()) {
            Files.copy(page.toPath(), new File("iDownloadUI.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String xml = "<idownload><library/><config port=\"" + HTTP_PORT + "\" downloadDir=\"" + downloads.getPath()
                + "\" guiLocation=\"iDownloadUI.html\" proxyServer=\"localhost\" proxyPort=\"" + STUB_PORT
                + "\" queueSize=\"" + queueSize + "\" autoStart=\"" + autoStart + "\"/></idownload>";
        Files.write(new File("config.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return downloads;
    }

    /**
         * Starts the desktop program (headless: the tray logs its messages) in the working directory.
         */
    public static AppController start() throws Exception {
        AppController app = new AppController();
        app.startApplication(ServiceMode.NO_SERVICE);
        return app;
    }

    /**
         * Sends a service request to the program's page; returns "status body".
         */
    public static String request(String serviceName, String... params) throws Exception {
        StringBuilder xml = new StringBuilder("<request serviceName=\"" + serviceName + "\">");
        for (String p : params) {
            xml.append("<param>").append(p).append("</param>");
        }
        xml.append("</request>");
        return get("/?xml=" + URLEncoder.encode(xml.toString(), "UTF-8"));
    }

    /**
         * GETs a path of the program's HTTP server; returns "status body".
         */
    public static String get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + HTTP_PORT + path).openConnection();
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return con.getResponseCode() + " " + body;
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
