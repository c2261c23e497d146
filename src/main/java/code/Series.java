package code;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A series that the download manager follows: the episodes it has already taken
 * and when it last checked for new ones, as kept in the library of config.xml.
 */
public class Series implements XmlSerializable {

    private String id;
    private String title;
    private boolean hd;
    private boolean enabled = true;
    private long lastChecked;
    private String thumbnail = "";
    private List episodes = new ArrayList();
    private Map downloads = new HashMap();

    public Series(String id, String title, boolean hd, String thumbnail) {
        this.id = id;
        this.title = title;
        this.hd = hd;
        this.thumbnail = thumbnail == null ? "" : thumbnail;
    }

    /**
         * Reads a series written by getElement().
         * @param el the series element.
         * @param thumbDir the folder of the page, which holds thumbnails/.
         */
    public Series(Element el, String thumbDir) {
        id = el.attributeValue("id");
        title = el.attributeValue("title", id);
        hd = Boolean.parseBoolean(el.attributeValue("hd"));
        enabled = Boolean.parseBoolean(el.attributeValue("enabled", "true"));
        lastChecked = Long.parseLong(el.attributeValue("lastChecked", "0"));
        thumbnail = el.attributeValue("thumbnail", "");
        if (!thumbnail.equals("") && !new File(thumbDir, thumbnail).exists()) {
            thumbnail = "";
        }
        Iterator iter = el.elements("taken").iterator();
        while (iter.hasNext()) {
            episodes.add(((Element) iter.next()).attributeValue("pid"));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHd() {
        return hd;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
         * @return when this series was last checked for new episodes (ms), 0 if never.
         */
    public long getLastChecked() {
        return lastChecked;
    }

    /**
         * Stamps the time of the last check for new episodes.
         */
    public void refresh() {
        lastChecked = System.currentTimeMillis();
    }

    /**
         * @param pid
         * @return true if this episode has already been taken from the series.
         */
    public synchronized boolean hasEpisode(String pid) {
        return episodes.contains(pid);
    }

    /**
         * Marks this episode as taken, so that it is not fetched again.
         * @param pid
         * @param download its download in the library, or null if it has none.
         */
    public synchronized void addEpisode(String pid, EpisodeDownload download) {
        if (!episodes.contains(pid)) {
            episodes.add(pid);
        }
        if (download != null) {
            downloads.put(pid, download);
        }
    }

    /**
         * Forgets this episode, so that the next check may take it again, unless its
         * download finished: a finished episode stays taken wherever its file went.
         * @param pid
         */
    public synchronized void removeEpisode(String pid) {
        EpisodeDownload download = (EpisodeDownload) downloads.remove(pid);
        if (download == null || !download.isFinished()) {
            episodes.remove(pid);
        }
    }

    public synchronized Element getElement() {
        Element el = DocumentFactory.getInstance().createElement("series");
        el.addAttribute("id", id);
        el.addAttribute("title", title);
        el.addAttribute("hd", hd + "");
        el.addAttribute("enabled", enabled + "");
        el.addAttribute("lastChecked", lastChecked + "");
        el.addAttribute("thumbnail", thumbnail);
        Iterator iter = episodes.iterator();
        while (iter.hasNext()) {
            el.addElement("taken").addAttribute("pid", (String) iter.next());
        }
        return el;
    }

    public Element createRootElement() {
        return DocumentFactory.getInstance().createElement("seriesList");
    }
}
