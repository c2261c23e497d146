package code;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Loads the categories, with their sub-categories, from the iPlayer category list feed.
 */
public class CategoryLoader
{
    /**
     * @return the list of CategoryNode, empty in offline mode.
     */
    public static List loadCategories() throws IOException, DocumentException
    {
        List categories = new ArrayList();
        if (ProgrammeFactory.offlineMode)
        {
            return categories;
        }
        Document doc = IplayerUtils.fetchXmlDocument(IplayerUtils.categoriesListUrl);
        if (doc == null)
        {
            throw new IOException("Unable to load the categories from " + IplayerUtils.categoriesListUrl);
        }
        for (Iterator i = doc.getRootElement().elements("category").iterator(); i.hasNext(); )
        {
            categories.add(new CategoryNode((Element)i.next()));
        }
        return categories;
    }
}
