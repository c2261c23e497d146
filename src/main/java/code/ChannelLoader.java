/*
 * Reads the channels.xml resource from the classpath on every call and turns each channel element
 * into a Category. The feed url of each Category is built from the feeds base url and the channel
 * id. findById searches a freshly loaded list.
 */
package code;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Loads the TV and radio channels shipped in the channels.xml resource.
 */
public class ChannelLoader
{
    public static List loadChannels() throws DocumentException
    {
        List channels = new ArrayList();
        Element root = IplayerUtils.parseXmlStream(ChannelLoader.class.getResourceAsStream("/channels.xml")).getRootElement();
        for (Iterator i = root.elements("channel").iterator(); i.hasNext(); )
        {
            Element el = (Element)i.next();
            // No url attribute is read from the resource. The feed url is always feedsBaseUrl + id
            // + "/list", so an id of abc gives <base>abc/list.
            channels.add(new Category(el.attributeValue("id"), el.attributeValue("title"),
                                      el.attributeValue("type"), IplayerUtils.feedsBaseUrl + el.attributeValue("id") + "/list"));
        }
        return channels;
    }

    /**
     * @return the channel of this id, null when there is none.
     */
    public static Category findById(String id) throws DocumentException
    {
        // The resource is reloaded and parsed on every lookup, and the first matching id wins.
        for (Iterator i = loadChannels().iterator(); i.hasNext(); )
        {
            Category channel = (Category)i.next();
            if (channel.getId().equals(id))
            {
                return channel;
            }
        }
        return null;
    }
}
