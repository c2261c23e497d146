/*
 * Builds and sends one plain-text mail from settings fixed at construction. send turns the SMTP
 * settings into JavaMail session properties, fills a MimeMessage with sender, recipients, subject
 * and body, then hands it to Transport. Host and port are set only when they are non-empty. The
 * auth flag decides whether Transport is given the user and password. send only reads the fields
 * and never changes them.
 */
package code;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a licence request by mail over SMTP (JavaMail). An empty host or port falls
 * back to JavaMail's defaults: this machine, port 25.
 */
public class LicenseEmailSender {

    private String host;
    private String port;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String replyTo;
    private String fromName;
    private String subject;
    private String body;
    private String user;
    private String password;
    private boolean auth;
    private boolean sendPartial;
    private boolean startTls;
    private boolean debug;

    public LicenseEmailSender(String host, String port, String from, String to, String cc, String bcc,
            String replyTo, String fromName, String subject, String body, String user, String password,
            boolean auth, boolean sendPartial, boolean startTls, boolean debug) {
        this.host = host;
        this.port = port;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.replyTo = replyTo;
        this.fromName = fromName;
        this.subject = subject;
        this.body = body;
        this.user = user;
        this.password = password;
        this.auth = auth;
        this.sendPartial = sendPartial;
        this.startTls = startTls;
        this.debug = debug;
    }

    /**
         * Sends the mail.
         */
    public void send() throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        if (!isEmpty(host)) {
            props.put("mail.smtp.host", host);
        }
        if (!isEmpty(port)) {
            props.put("mail.smtp.port", port);
        }
        // These three flags are always written, as "true" or "false", so they replace any default
        // the session would otherwise use.
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.sendpartial", String.valueOf(sendPartial));
        props.put("mail.smtp.starttls.enable", String.valueOf(startTls));
        // getInstance builds a new session from these properties on each call, not the shared
        // default session.
        Session session = Session.getInstance(props);
        session.setDebug(debug);

        MimeMessage message = new MimeMessage(session);
        // With no from address, getLocalAddress derives one from the session and the local user
        // and host; it can return null, and then no From header is set.
        InternetAddress sender = isEmpty(from) ? InternetAddress.getLocalAddress(session) : new InternetAddress(from);
        if (sender != null) {
            if (!isEmpty(fromName)) {
                // setPersonal can throw UnsupportedEncodingException, which send declares.
                sender.setPersonal(fromName);
            }
            message.setFrom(sender);
        }
        // parse takes a comma-separated list, so to, cc, bcc and replyTo may each hold several
        // addresses; to is parsed with no emptiness check, unlike the optional fields below.
        message.setRecipients(RecipientType.TO, InternetAddress.parse(to));
        if (!isEmpty(cc)) {
            message.setRecipients(RecipientType.CC, InternetAddress.parse(cc));
        }
        if (!isEmpty(bcc)) {
            message.setRecipients(RecipientType.BCC, InternetAddress.parse(bcc));
        }
        if (!isEmpty(replyTo)) {
            message.setReplyTo(InternetAddress.parse(replyTo));
        }
        message.setSubject(subject);
        message.setText(body);
        message.setSentDate(new Date());
        // Only with auth is the login given to Transport; otherwise no credentials are passed.
        if (auth) {
            Transport.send(message, user, password);
        } else {
            Transport.send(message);
        }
    }

    /**
     * null and "" count as empty; text made only of spaces does not.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
