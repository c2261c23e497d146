/*
 * Carries a snapshot of one download as DownloadTask.getStatus builds it. It writes that snapshot
 * as a status element, with each field in plain string form and the state by its enum name.
 * createRootElement gives the statuses element that a list goes under.
 */
package code;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Progress of one download: bytes in all, bytes still to come, rate (KB/s) and state.
 */
public class DownloadStatus implements XmlSerializable {

    private String pid;
    private String title;
    private boolean hd;
    private DownloadState state;
    private long total;
    private long remaining;
    private long rate;

    public DownloadStatus(String pid, String title, boolean hd, DownloadState state, long total, long remaining, long rate) {
        this.pid = pid;
        this.title = title;
        this.hd = hd;
        this.state = state;
        // Per getStatus, total is the full size when known, otherwise the bytes so far. remaining
        // is 0 once the state is FINISHED, and rate is in KB/s.
        this.total = total;
        this.remaining = remaining;
        this.rate = rate;
    }

    public long getTotal() {
        return total;
    }

    public long getRemaining() {
        return remaining;
    }

    public long getRate() {
        return rate;
    }

    public DownloadState getState() {
        return state;
    }

    public Element getElement() {
        Element el = DocumentFactory.getInstance().createElement("status");
        el.addAttribute("pid", pid);
        el.addAttribute("title", title);
        el.addAttribute("hd", hd + "");
        el.addAttribute("state", state.name());
        el.addAttribute("total", total + "");
        el.addAttribute("remaining", remaining + "");
        el.addAttribute("rate", rate + "");
        return el;
    }

    public Element createRootElement() {
        return DocumentFactory.getInstance().createElement("statuses");
    }
}
