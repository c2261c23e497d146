/*
 * Holds one episode as read from a feed or the library and writes it as an episode element. The
 * element constructor reads back every attribute that getElement writes, so a round trip keeps
 * them. The exceptions are removable, which comes from the caller, and fromLibraryScan, which is
 * not written and reads back as false. Missing text attributes read as "", missing numbers as 0,
 * and a missing or unparseable date as the epoch.
 */
package code;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A programme episode: its catalogue details and the state of its download, as kept
 * in the library of config.xml.
 */
public class EpisodeDownload implements XmlSerializable, Serializable {

    private String pid;
    private String title;
    /**
     * These "" defaults are written as empty attributes when no value was set.
     */
    private String seriesId = "";
    private String seriesTitle = "";
    private String channel = "";
    private String description = "";
    /**
     * The first constructor replaces this default with its date argument.
     */
    private Date date = new Date();
    private long duration;
    private boolean hd;
    private String filename = "";
    private long fileSize;
    private boolean finished;
    private boolean inSeries;
    private boolean fromLibraryScan;
    /**
     * True unless the element constructor is given false.
     */
    private boolean removable = true;
    private long updatedTime;
    private long completedTime;
    private String thumbnail = "";

    public EpisodeDownload(String pid, String title, String seriesId, Date date, boolean hd) {
        this.pid = pid;
        this.title = title;
        // A null series id is stored as "".
        this.seriesId = seriesId == null ? "" : seriesId;
        this.date = date;
        this.hd = hd;
    }

    /**
         * Reads an episode written by getElement().
         * @param el the episode element.
         * @param thumbDir the folder of the page, which holds thumbnails/.
         * @param removable whether the episode may be removed from the library.
         */
    public EpisodeDownload(Element el, String thumbDir, boolean removable) {
        pid = el.attributeValue("pid");
        title = el.attributeValue("title", "");
        seriesId = el.attributeValue("seriesId", "");
        seriesTitle = el.attributeValue("seriesTitle", "");
        channel = el.attributeValue("channel", "");
        description = el.attributeValue("description", "");
        try {
            date = IplayerUtils.parseDate(el.attributeValue("date"));
        } catch (ParseException | NullPointerException e) {
            date = new Date(0);
        }
        duration = Long.parseLong(el.attributeValue("duration", "0"));
        // A missing attribute, or any text but "true" in any letter case, gives false.
        hd = Boolean.parseBoolean(el.attributeValue("hd"));
        filename = el.attributeValue("filename", "");
        fileSize = Long.parseLong(el.attributeValue("fileSize", "0"));
        finished = Boolean.parseBoolean(el.attributeValue("finished"));
        inSeries = Boolean.parseBoolean(el.attributeValue("inSeries"));
        updatedTime = Long.parseLong(el.attributeValue("updatedTime", "0"));
        completedTime = Long.parseLong(el.attributeValue("completedTime", "0"));
        thumbnail = el.attributeValue("thumbnail", "");
        // A thumbnail whose file is absent under thumbDir is dropped. thumbnails/a.jpg under /x is
        // kept only if /x/thumbnails/a.jpg exists.
        if (!thumbnail.equals("") && !new File(thumbDir, thumbnail).exists()) {
            thumbnail = "";
        }
        this.removable = removable;
    }

    public Element getElement() {
        Element el = DocumentFactory.getInstance().createElement("episode");
        el.addAttribute("pid", pid);
        el.addAttribute("title", title);
        el.addAttribute("seriesId", seriesId);
        el.addAttribute("seriesTitle", seriesTitle);
        el.addAttribute("channel", channel);
        el.addAttribute("description", description);
        // Written with formatDate, so the element constructor can read it back with parseDate.
        el.addAttribute("date", IplayerUtils.formatDate(date));
        el.addAttribute("duration", duration + "");
        el.addAttribute("hd", hd + "");
        el.addAttribute("filename", filename);
        el.addAttribute("fileSize", fileSize + "");
        el.addAttribute("finished", finished + "");
        el.addAttribute("inSeries", inSeries + "");
        el.addAttribute("updatedTime", updatedTime + "");
        el.addAttribute("completedTime", completedTime + "");
        el.addAttribute("thumbnail", thumbnail);
        return el;
    }

    public Element createRootElement() {
        return DocumentFactory.getInstance().createElement("episodes");
    }

    public String getPid() {
        return pid;
    }

    public String getTitle() {
        return title;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isHd() {
        return hd;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        // A null filename is stored as "", the value the constructors treat as no file.
        this.filename = filename == null ? "" : filename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isInSeries() {
        return inSeries;
    }

    public void setInSeries(boolean inSeries) {
        this.inSeries = inSeries;
    }

    public boolean isFromLibraryScan() {
        return fromLibraryScan;
    }

    public void setFromLibraryScan(boolean fromLibraryScan) {
        this.fromLibraryScan = fromLibraryScan;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    /**
         * @return the thumbnail path relative to the page, "" when there is none.
         */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
