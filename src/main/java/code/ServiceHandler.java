/*
 * Runs in the tray process as a Netty handler for the service's messages: each
 * MessageFactory.Message has a name that picks an action and args that carry its values. Balloon
 * text goes to the tray icon, paths open with the desktop's default program, and mail requests and
 * configs go to AppController. A failed action is logged and shown as an error balloon while the
 * link stays open; only link errors close the channel.
 */
package code;

import java.awt.Desktop;
import java.awt.TrayIcon.MessageType;
import java.io.File;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import uk.co.r2x.idownload.main.IDownloadTray;

/**
 * 
 * The tray process's end of the link: carries out the commands the service sends.
 * 
 */
public class ServiceHandler extends SimpleChannelHandler {

    private AppController app;
    private IDownloadTray tray;
    private Logger log = Logger.getLogger(getClass());

    /**
         * @param app the tray's application, given the service's config for the tray menu.
         * @param tray the tray that shows the service's messages.
         */
    public ServiceHandler(AppController app, IDownloadTray tray) {
        this.app = app;
        this.tray = tray;
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        MessageFactory.Message message = (MessageFactory.Message) e.getMessage();
        String name = message.getName();
        Object[] args = message.getArgs();
        try {
            // Names are compared exactly, so the sender must use the same spelling,
            // displayBallonMessage included; an unknown name is silently ignored.
            if ("displayBallonMessage".equals(name)) {
                tray.displayMessage((String) args[0], (MessageType) args[1]);
            } else if ("launchProgramme".equals(name)) {
                Desktop.getDesktop().open(new File((String) args[0]));
            } else if ("mailRequest".equals(name)) {
                app.sendLicenseMail((String) args[0], (String) args[1]);
            } else if ("config".equals(name)) {
                // A wrong argument type or too few arguments throws inside the try, so it is
                // reported like any other failed action.
                app.config = (DownloadConfig) args[0];
                log.info("Received Config...");
            }
        } catch (Exception ex) {
            log.error("Unable to carry out " + name + "... " + ex.getMessage());
            tray.displayMessage("Unable to carry out " + name + "... " + ex.getMessage(), MessageType.ERROR);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("Service Link Error... " + e.getCause());
        e.getChannel().close();
    }
}
