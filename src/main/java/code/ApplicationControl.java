package code;

/**
 * What the start class asks of the application.
 */
public interface ApplicationControl {

    void startApplication(ServiceMode serviceMode) throws Exception;

    void startStandalone(String[] args);

    void shutdown() throws Exception;
}
