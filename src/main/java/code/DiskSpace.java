package code;

import java.io.File;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Free space of the download folder against the minimum that is set.
 */
public class DiskSpace implements XmlSerializable {

    private File dir;
    private long minimum;

    public DiskSpace(String dir) {
        this.dir = new File(dir);
    }

    public void setMinimum(long minimum) {
        this.minimum = minimum;
    }

    /**
         * @return the bytes free in the folder.
         */
    public long getFree() {
        return dir.getUsableSpace();
    }

    /**
         * @return true when less than the given bytes are free.
         */
    public boolean isBelow(long bytes) {
        return getFree() < bytes;
    }

    public Element getElement() {
        Element el = DocumentFactory.getInstance().createElement("diskSpace");
        el.addAttribute("free", getFree() + "");
        el.addAttribute("total", dir.getTotalSpace() + "");
        el.addAttribute("minimum", minimum + "");
        return el;
    }

    public Element createRootElement() {
        return DocumentFactory.getInstance().createElement("diskSpaces");
    }
}
