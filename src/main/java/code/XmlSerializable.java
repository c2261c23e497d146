package code;

import org.dom4j.Element;

/**
 * An object that HttpServer and DownloadConfig can write out as xml.
 */
public interface XmlSerializable {

    /**
         * @return this object as an xml element.
         */
    Element getElement();

    /**
         * @return the root element of a collection of these objects.
         */
    Element createRootElement();
}
