/*
 * Holds one channel as ChannelLoader builds it and writes it back as a channel element with its
 * four fields as attributes of the same names. createRootElement gives the channels element that a
 * list of them goes under.
 */
package code;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A channel of the catalogue (channels.xml): its id, title, type (tv or radio) and feed url.
 */
public class Category implements XmlSerializable
{
    private String id;
    private String title;
    private String type;
    private String url;

    public Category(String id, String title, String type, String url)
    {
        this.id = id;
        this.title = title;
        this.type = type;
        this.url = url;
    }

    public String getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public Element getElement()
    {
        Element el = DocumentFactory.getInstance().createElement("channel");
        el.addAttribute("id", id);
        el.addAttribute("title", title);
        el.addAttribute("type", type);
        el.addAttribute("url", url);
        return el;
    }

    /**
     * Returns a new element on each call; it carries none of this channel's values.
     */
    public Element createRootElement()
    {
        return DocumentFactory.getInstance().createElement("channels");
    }
}
