package code;

// SKELETON: to be completed under its issue
public class LicenseEmailSender {
    public LicenseEmailSender(String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12, boolean a13, boolean a14, boolean a15, boolean a16) {}
    public void send() throws Exception {}
}
