package code;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A category of the catalogue, or a sub-category of one: its id, title and children.
 */
public class CategoryNode implements XmlSerializable
{
    private String id;
    private String title;
    private List children = new ArrayList();

    /**
     * Reads a category element of the feeds with its child categories.
     */
    public CategoryNode(Element el)
    {
        id = el.attributeValue("id");
        title = el.attributeValue("title", "");
        for (Iterator i = el.elements("category").iterator(); i.hasNext(); )
        {
            children.add(new CategoryNode((Element)i.next()));
        }
    }

    public String getId()
    {
        return id;
    }

    public List getChildren()
    {
        return children;
    }

    public Element getElement()
    {
        Element el = DocumentFactory.getInstance().createElement("category");
        el.addAttribute("id", id);
        el.addAttribute("title", title);
        for (Iterator i = children.iterator(); i.hasNext(); )
        {
            el.add(((CategoryNode)i.next()).getElement());
        }
        return el;
    }

    public Element createRootElement()
    {
        return DocumentFactory.getInstance().createElement("categories");
    }
}
