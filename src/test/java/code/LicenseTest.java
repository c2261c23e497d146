/*
 * Checks the licensing paths of one running program that all its tests share: it is started once,
 * and each test calls AppController directly and then inspects the mail on disk, the request text,
 * the licence state or the quota check. The request test finds its own mail by a unique address
 * and polls the mail folder, since delivery happens on its own time. The expiry test swaps an
 * expired licence into the shared config and puts the original back in finally, so the other tests
 * still see the FREE licence in whatever order JUnit runs them.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence jobs: the program runs FREE, a request goes by mail to the local mail
 * stand-in (aiosmtpd on localhost:25 writing the Maildir given by -Dmail.dir,
 * default /tmp/maildir), no licence file passes, an expired licence stops downloads.
 */
public class LicenseTest {

    private static AppController app;

    @BeforeClass
    public static void startProgram() throws Exception {
        TestSupport.prepare(1, false);
        app = TestSupport.start();
    }

    private static String systemIdIn(String text) {
        // The id runs up to the first whitespace; the assertion's message is the whole text, so a
        // failure shows what was searched.
        Matcher m = Pattern.compile("System ID: (\\S+)").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void requestIsMailedWithThisMachinesId() throws Exception {
        // The timestamp makes the address unique, so mail left in the folder by earlier runs
        // cannot satisfy the match.
        String email = "user" + System.nanoTime() + "@example.test";
        app.requestLicense("A User", "An Org", email);
        File inbox = new File(System.getProperty("mail.dir", "/tmp/maildir"), "new");
        // Up to 50 passes with 100 ms sleeps, about five seconds, for the mail to arrive;
        // listFiles gives null while the folder does not exist yet.
        for (int tries = 0; tries < 50; tries++) {
            File[] mails = inbox.listFiles();
            for (int i = 0; mails != null && i < mails.length; i++) {
                String mail = new String(Files.readAllBytes(mails[i].toPath()), StandardCharsets.UTF_8);
                if (mail.contains("Email: " + email)) {
                    assertTrue(mail, mail.contains("To: " + email));
                    assertTrue(LicenseCrypto.isValidSystemId(systemIdIn(mail)));
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no mail for " + email + " in " + inbox);
    }

    @Test
    public void requestTextHoldsThisMachinesIdAndNeedsAnEmail() throws Exception {
        String info = app.getLicenseRequestInfo("A User", "", "user@example.test");
        assertTrue(LicenseCrypto.isValidSystemId(systemIdIn(info)));
        // The same extraction on a fixed sample must give an id that is rejected, so the check
        // above does not pass for just any token.
        assertTrue(!LicenseCrypto.isValidSystemId(systemIdIn("System ID: 0123abcd")));
        try {
            app.getLicenseRequestInfo("A User", "", "");
            fail("empty email taken");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().length() > 0);
        }
    }

    @Test
    public void noLicenseFilePasses() throws Exception {
        File file = File.createTempFile("any", ".license");
        Files.write(file.toPath(), "<license><type>REGISTERED</type></license>".getBytes(StandardCharsets.UTF_8));
        try {
            app.addLicenseFile(file.getPath());
            fail("licence file taken");
        } catch (Exception e) {
            // refused
        }
        // After the refusal the licence is still FREE, so a refused file changes nothing.
        assertEquals(LicenseType.FREE, app.getLicense().getType());
        assertTrue(app.getLicense().toString().startsWith("License: FREE"));
    }

    @Test
    public void expiredLicenseRefusesDownloads() throws Exception {
        License free = app.getLicense();
        // With the FREE licence the quota check passes here, so the failure below comes from the
        // expiry alone.
        app.enforceDownloadQuota();
        License expired = new License();
        // 86400000 ms is 24 hours, so the expiry lies one day in the past.
        expired.setExpiry(new Date(System.currentTimeMillis() - 86400000L));
        app.getConfig().setLicense(expired);
        try {
            app.enforceDownloadQuota();
            fail("download allowed on an expired licence");
        } catch (Exception e) {
            assertEquals("Unable to start Download", e.getMessage());
        } finally {
            app.getConfig().setLicense(free);
        }
    }
}
