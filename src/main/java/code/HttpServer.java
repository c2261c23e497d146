package code;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * 
 * Used to receive service requests over http.
 */
public class HttpServer implements Runnable {

    // Bytes sent and received from clients
    private long bytesReceived;
    private long bytesSent;

    private int port;

    private volatile boolean running;

    private ServerSocket serverSocket;

    private File rootDir;

    // object for which to make service calls to
    private Object serviceObject;

    private Logger log = Logger.getLogger(getClass());

    /**
         * @param port the port for the server to listen on.
         * @param serverDirPath the path of the resource served for the root uri.
         * @param serviceObject the object whose annotated methods are called as services.
         * @throws IOException
         */
    public HttpServer(int port, String serverDirPath, Object serviceObject) throws IOException {
        this.port = port;
        this.rootDir = new File(serverDirPath);
        this.serviceObject = serviceObject;

        bind();
    }

    /**
         * Binds the server socket to the configured port.
         * 
         * @throws IOException
         */
    private void bind() throws IOException {
        try {
            serverSocket = new ServerSocket(this.getPort());
        } catch (BindException e) {
            throw e;
        }
    }

    /**
         * Starts server listening.
         */
    public void start() {
        Thread thread = new Thread(this, "HTTPServer");
        thread.start();

        log.info("HTTP Server Started Successfully on Port " + port);
    }

    /**
         * Shuts down, rebinds and restarts the server.
     * @throws IOException 
         */
    public void restart() throws IOException {
        log.info("Restarting HTTP Server... Please wait while the server goes down...");

        shutdown();
        bind();
        start();
    }

    /**
         * method used to block until server is started.
         */
    public synchronized void awaitStart() {
        while (!running) {
            try {
                wait();
            } catch (final Exception ignore) {
            }
        }
    }

    /**
         * Set to running and release block.
         */
    private synchronized void markRunning() {
        running = true;
        notifyAll();
    }

    public void run() {
        ServerSocket socket = serverSocket;
        markRunning();

        while (running && !socket.isClosed()) {
            try {
                // wait for connection and then accept
                Socket connection = socket.accept();

                // launch service handling
                SessionThread thread = new SessionThread(connection, this);
                thread.start();

                // accept throws once the socket is closed during shutdown
            } catch (final IOException e) {
                if (running) {
                    log.info("Error Attempting To Create HTTPSession", e);
                }
            }
        }
    }

    /**
         * Shutdown the server.
         */
    public void shutdown() throws IOException {
        running = false;
        // break out of accept method and cause exception to be thrown
        serverSocket.close();
        serverSocket = null;

        log.info("HTTP Server Shutdown on Port " + port + "...");
    }

    /**
         * @return if the server is running.
         */
    public boolean isRunning() {
        return running;
    }

    /**
         * @param bytes
         */
    public void addBytesReceived(int bytes) {
        this.bytesReceived += bytes;
    }

    /**
         * @param bytes
         */
    public void addBytesSent(int bytes) {
        this.bytesSent += bytes;
    }

    /**
         * @return bytes received by this server.
         */
    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
         * @return bytes sent by this server to clients.
         */
    public long getBytesSent() {
        return bytesSent;
    }

    /**
         * Serves a resource, or invokes the annotated service named in the xml
         * parameter.
         */
    public HttpResponse handleRequest(String uri, String method, Properties parms, Properties headers, String header, String postLine) {
        String xml = parms.getProperty("xml");

        // may be a request for an actual resource, if so get it from the servers
        // directory
        if (xml == null) {
            if (uri.equals("/")) {
                try {
                    // return html for the page
                    return new HttpResponse("200 OK", "text/html", rootDir.toURI().toURL().openConnection().getInputStream(),
                            false);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("Error Attempting to Send Login Response");
                    return new HttpResponse("404 Not Found", "text/plain", e.getMessage(), false);
                }
            } else {
                // serve up resource
                try {
                    File file = new File(this.rootDir.getParentFile() + "/" + uri);
                    // refuse paths that resolve outside the resource directory
                    String rootPath = new File(this.rootDir.getParentFile() + "/").getCanonicalPath();
                    if (!rootPath.endsWith(File.separator)) {
                        rootPath = rootPath + File.separator;
                    }
                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                        return new HttpResponse("404 Not Found", "text/plain", "Resource Not Found", false);
                    }
                    return new HttpResponse("200 OK", "application/octet-stream", file.toURI().toURL().openConnection().getInputStream(),
                            false);
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("Error Attempting to Retrieve Resource");
                    return new HttpResponse("404 Not Found", "text/plain", e.getMessage(), false);
                }
            }
        }

        Document doc = null;
        // parse xml
        try {
            doc = IplayerUtils.parseXmlString(xml);
        } catch (DocumentException e) {
            e.printStackTrace();
            log.error("Error Reading XML Request Document");
            return new HttpResponse("500 Internal Server Error", "text/plain", e.getMessage(), false);
        }

        // retrieve the service to call
        Element root = doc.getRootElement();
        String sessionIdValue = root.attributeValue("sessionId");
        int sessionId = 0;
        if (sessionIdValue != null && !sessionIdValue.equals("")) {
            sessionId = Integer.parseInt(sessionIdValue);
        }
        String serviceName = root.attributeValue("serviceName");
        String overrideResponseString = root.attributeValue("overrideResponse");
        boolean overrideResponse = false;
        if (overrideResponseString != null) {
            overrideResponse = Boolean.parseBoolean(overrideResponseString);
        }

        List paramElements = root.elements("param");

        String[] params = new String[paramElements.size()];
        for (int i = 0; i < paramElements.size(); i++) {
            Element param = (Element) paramElements.get(i);
            params[i] = param.getData().toString();
        }

        // find the annotated service method
        Method service = null;
        Service anno = null;
        Method[] methods = this.serviceObject.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            service = methods[i];
            if (service.isAnnotationPresent(Service.class)) {
                anno = service.getAnnotation(Service.class);
                if (anno.serviceName().equals(serviceName)) {
                    break;
                }
            }
            service = null;
        }

        // service was not found, respond with an error message
        if (service == null) {
            return new HttpResponse("404 Not Found", "text/plain",
                    "The Requested Service " + serviceName + " was Not Found", overrideResponse);
        }

        // convert params to objects
        Object[] typedParams = convertParams(service, params);

        Object result = null;
        try {
            // invoke the service and retrieve the result
            result = service.invoke(serviceObject, typedParams);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            String mess = e.getTargetException().getMessage();
            log.error(mess);
            return new HttpResponse("500 Internal Server Error", "text/plain", mess, overrideResponse);
        } catch (Exception e) {
            e.printStackTrace();
            String mess = e.getMessage();
            log.error("Error Invoking Service " + service.getName() + " : " + mess);
            return new HttpResponse("500 Internal Server Error", "text/plain", mess, overrideResponse);
        }

        HttpResponse response;

        // convert results to xml
        if (result != null) {
            String xmlResults = null;

            if (anno.primitive().equalsIgnoreCase("TRUE")) {
                xmlResults = toPrimitiveXml(result);
            } else {
                if (result instanceof InputStream) {
                    return new HttpResponse("200 OK", "application/octet-stream", (InputStream) result, false);
                }
                // sync on the result while the xml is generated, falls back to
                // converting a copy if that fails
                synchronized (result) {
                    try {
                        xmlResults = toXml(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.error("HTTP Server : Error Attempting To Convert Result Object To XML");
                        try {
                            Object copy = IplayerUtils.copy(result);
                            xmlResults = toXml(copy);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            log.error("HTTP Server : Error Attempting to copy result, Failed To retrieve result for Service :" + serviceName);
                        }
                    }
                }
            }

            if (xmlResults != null) {
                response = new HttpResponse("200 OK", "text/xml", xmlResults, overrideResponse);
            } else {
                response = new HttpResponse("500 Internal Server Error", "text/plain", "Request GET, No Results Returned",
                        overrideResponse);
            }
        } else {
            response = new HttpResponse("200 OK", overrideResponse);
        }

        return response;
    }

    /**
         * Convert the object to an xml string.
         * @param obj
         * @return
         */
    private String toXml(Object obj) {
        String xml;
        if (obj instanceof Collection) {
            Element rootEl = null;

            try {
                Collection collection = (Collection) obj;

                // If it's a collection set correct root elements
                if (collection.size() < 1) {
                    // No results
                    rootEl = DocumentFactory.getInstance().createElement("NO_RESULTS");
                }
                Iterator iter = collection.iterator();
                XmlSerializable serial;
                while (iter.hasNext()) {
                    serial = (XmlSerializable) iter.next();
                    if (rootEl == null) {
                        rootEl = serial.createRootElement();
                    }
                    rootEl.add(serial.getElement());
                }
            } catch (ConcurrentModificationException e) {
                throw e;
            }

            xml = rootEl.asXML();
        } else if (obj instanceof XmlSerializable) {
            // else just create a single element
            xml = ((XmlSerializable) obj).getElement().asXML();
        } else if (obj instanceof Document) {
            xml = ((Document) obj).asXML();
        } else if (obj != null) {
            xml = obj.toString();
        } else {
            // null
            xml = null;
        }
        return xml;
    }

    /**
         * Only for single primitive types.
         * @param obj
         * @return
         */
    private String toPrimitiveXml(Object obj) {
        String xml;

        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;

            // else just create primitive elements
            Element rootEl = DocumentFactory.getInstance().createElement("primitives");
            Element primEl;
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                primEl = DocumentFactory.getInstance().createElement("primitive");
                primEl.addAttribute("value", iterator.next().toString());
                rootEl.add(primEl);
            }
            xml = rootEl.asXML();
        } else {
            // else just create a single element
            Element primEl = DocumentFactory.getInstance().createElement("primitive");
            primEl.addAttribute("value", obj.toString());
            xml = primEl.asXML();
        }

        return xml;
    }

    private Object[] convertParams(Method m, String[] params) {
        Object[] typedParams;
        Class[] types = m.getParameterTypes();

        // invalid # of params passed in
        if (types.length != params.length) {
            return new Object[0];
        }

        typedParams = new Object[params.length];

        for (int i = 0; i < params.length; i++) {
            typedParams[i] = IplayerUtils.parseValue(params[i], types[i]);
        }
        return typedParams;
    }

    /**
         * @return the port that the server is running on.
         */
    public int getPort() {
        return port;
    }

    /**
         * @return the servers file resource directory.
         */
    public File getRootDir() {
        return rootDir;
    }

    /**
         * @param rootDir set the resource dir.
         */
    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
         * @return the host name of the machine the server is running on.
         */
    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            log.error("Error Retrieving Host Name");
        }
        return "";
    }
}
