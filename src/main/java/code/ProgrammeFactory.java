package code;

// SKELETON: to be completed under its issue
public class ProgrammeFactory {
    public static boolean offlineMode;
    public static java.util.ArrayList listProgrammes(String thumbDir) throws java.io.IOException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
    public static java.util.ArrayList listSeries(String thumbDir) throws java.io.IOException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
    public static java.util.ArrayList listEpisodes(String thumbDir) throws java.io.IOException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
    public static java.util.ArrayList listCategories(String thumbDir) throws java.io.IOException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
    public static EpisodeDownload fetchEpisode(String pid, String thumbDir, boolean hd) throws Exception { throw new Exception("TODO"); }
    public static EpisodeDownload fetchEpisodeForFile(String pid, String thumbDir, String fileName) throws Exception { throw new Exception("TODO"); }
    public static java.util.ArrayList findSeries(String seriesId, String thumbDir) throws Exception { return new java.util.ArrayList(); }
    public static java.util.ArrayList search(Category channel, CategoryNode folder, CategoryNode leaf, boolean b, String episodeId) throws java.io.IOException, java.text.ParseException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
}
