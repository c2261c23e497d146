package code;

// SKELETON: to be completed under its issue
public class Series implements XmlSerializable {
    public Series(org.dom4j.Element el, String thumbDir) {}
    public String getId() { return null; }
    public String getTitle() { return null; }
    public boolean isHd() { return false; }
    public void setEnabled(boolean enabled) {}
    public void refresh() {}
    public void removeEpisode(String pid) {}
    public org.dom4j.Element getElement() { return org.dom4j.DocumentFactory.getInstance().createElement("series"); }
    public org.dom4j.Element createRootElement() { return org.dom4j.DocumentFactory.getInstance().createElement("seriesList"); }
}
