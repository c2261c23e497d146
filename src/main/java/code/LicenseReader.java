/*
 * Parses a licence XML stream with dom4j and copies the trimmed text of each child element into a
 * new License. Any failure, such as unreadable XML, a missing or unknown type, or a bad date,
 * becomes a LicenseException.
 */
package code;

import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the licence model of a licence file:
 * &lt;license&gt;&lt;name/&gt;&lt;owner/&gt;&lt;contact/&gt;&lt;version/&gt;&lt;type&gt;REGISTERED&lt;/type&gt;
 * &lt;expiry&gt;yyyy-MM-dd&lt;/expiry&gt;&lt;systemId/&gt;&lt;/license&gt; (expiry optional).
 */
public class LicenseReader {

    /**
         * @return the licence the xml describes.
         * @throws LicenseException when the content is not such a licence.
         */
    public static License read(InputStream in) throws LicenseException {
        try {
            Document document = new SAXReader().read(in);
            Element root = document.getRootElement();
            // A root other than license is rejected before any field is read.
            if (!"license".equals(root.getName())) {
                throw new LicenseException("Not a license: " + root.getName());
            }
            License license = new License();
            license.setName(root.elementTextTrim("name"));
            license.setOwner(root.elementTextTrim("owner"));
            license.setContact(root.elementTextTrim("contact"));
            license.setVersion(root.elementTextTrim("version"));
            // valueOf needs the exact constant name; a missing type element gives null and an
            // unknown one an IllegalArgumentException, both wrapped below as "Invalid license".
            license.setType(LicenseType.valueOf(root.elementTextTrim("type")));
            license.setSystemId(root.elementTextTrim("systemId"));
            // elementTextTrim returns null for an absent element; a missing or empty expiry leaves
            // none, so isExpired reports false.
            String expiry = root.elementTextTrim("expiry");
            if (expiry != null && expiry.length() > 0) {
                license.setExpiry(new SimpleDateFormat("yyyy-MM-dd").parse(expiry));
            }
            return license;
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException("Invalid license: " + e.getMessage());
        }
    }
}
