/*
 * Turns XML feeds into lists of EpisodeDownload objects and CategoryNode series, and builds single
 * episodes by pid. The feed-based list methods go through fetchEpisodes, which gets a document
 * through fetchFeed and maps each episode element with createEpisode. createEpisode also downloads
 * a thumbnail into thumbDir, once per pid. The static offlineMode flag is read on each call: feed
 * lists come back empty, fetches by id throw, and fetchEpisodeForFile builds the episode from the
 * file name and date instead. Feed failures surface as IOException, and one bad date in a list
 * feed fails the whole list.
 */
package code;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Builds episodes and lists of them from the iPlayer feeds (the urls of IplayerUtils).
 * In offline mode no request is made: lists are empty and only episodes found on disk are built.
 */
public class ProgrammeFactory
{
    /**
     * Shared by all the static methods; it logs only thumbnail download failures.
     */
    private static final Logger log = Logger.getLogger(ProgrammeFactory.class);

    /** When set, no network request is made */
    public static boolean offlineMode;

    /**
     * The most popular TV and radio episodes.
     */
    public static ArrayList listProgrammes(String thumbDir) throws IOException, DocumentException
    {
        // TV entries come first, then radio; duplicates are not removed here, unlike in
        // listSeries.
        ArrayList list = fetchEpisodes(IplayerUtils.tvPopularUrl, thumbDir);
        list.addAll(fetchEpisodes(IplayerUtils.radioPopularUrl, thumbDir));
        return list;
    }

    /**
     * The series of the TV and radio channels, as nodes (id, title).
     */
    public static ArrayList listSeries(String thumbDir) throws IOException, DocumentException
    {
        ArrayList list = new ArrayList();
        ArrayList ids = new ArrayList();
        String[] urls = {IplayerUtils.tvListUrl, IplayerUtils.radioListUrl};
        // The !offlineMode test ends the loop before any request, so offline mode gives an empty
        // list.
        for (int u = 0; u < urls.length && !offlineMode; u++)
        {
            for (Iterator c = fetchFeed(urls[u]).getRootElement().elements("channel").iterator(); c.hasNext(); )
            {
                for (Iterator i = ((Element)c.next()).elements("series").iterator(); i.hasNext(); )
                {
                    CategoryNode series = new CategoryNode((Element)i.next());
                    // A series listed under several channels, or in both feeds, is kept once at
                    // its first position; ids mirrors list so that contains compares ids, not
                    // nodes.
                    if (!ids.contains(series.getId()))
                    {
                        ids.add(series.getId());
                        list.add(series);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The TV and radio highlights.
     */
    public static ArrayList listEpisodes(String thumbDir) throws IOException, DocumentException
    {
        ArrayList list = fetchEpisodes(IplayerUtils.tvHighlightsUrl, thumbDir);
        list.addAll(fetchEpisodes(IplayerUtils.radioHighlightsUrl, thumbDir));
        return list;
    }

    /**
     * The categories with their sub-categories.
     */
    public static ArrayList listCategories(String thumbDir) throws IOException, DocumentException
    {
        // Copies the loaded categories into a new list the caller may change; offline mode does
        // not stop this call, and thumbDir is not used.
        return new ArrayList(CategoryLoader.loadCategories());
    }

    /**
     * Fetches the details of an episode, saving its thumbnail as thumbDir/pid.jpg when thumbDir is given.
     */
    public static EpisodeDownload fetchEpisode(String pid, String thumbDir, boolean hd) throws Exception
    {
        if (offlineMode)
        {
            throw new Exception("Unable to fetch programme " + pid + " in offline mode...");
        }
        // The pid is appended directly to the episode base url; a null document is reported as not
        // found.
        Document doc = IplayerUtils.fetchXmlDocument(IplayerUtils.feedsEpisodeUrl + pid);
        if (doc == null)
        {
            throw new Exception("Programme " + pid + " not found...");
        }
        // hd is passed through from the caller, and the thumbnail is saved when thumbDir is
        // non-null.
        return createEpisode(doc.getRootElement(), thumbDir, hd);
    }

    /**
     * Builds the finished episode of a programme file found in the download folder, named
     * "title [pid].mp4" (or ".flv" for HD).
     */
    public static EpisodeDownload fetchEpisodeForFile(String pid, String thumbDir, String fileName) throws Exception
    {
        File file = new File(fileName);
        String name = file.getName();
        // HD is taken from the extension alone, ignoring case: "Show [x1].FLV" counts as HD.
        boolean hd = name.toLowerCase().endsWith(".flv");
        EpisodeDownload ed;
        if (offlineMode)
        {
            // The title is the text before the last "[", trimmed: "News at Ten [x1].mp4" gives
            // "News at Ten". With no "[", lastIndexOf gives -1, Math.max raises it to 0 and the
            // title is empty. The series id is empty and the date is the file's modified time.
            ed = new EpisodeDownload(pid, name.substring(0, Math.max(name.lastIndexOf("["), 0)).trim(), "",
                                     new Date(file.lastModified()), hd);
        }
        else
        {
            ed = fetchEpisode(pid, thumbDir, hd);
        }
        // Only the bare name is stored, not the path; the size on disk and the finished flag
        // replace whatever the feed gave, online or offline.
        ed.setFilename(name);
        ed.setFileSize(file.length());
        ed.setFinished(true);
        return ed;
    }

    /**
     * The episodes of a series, with their thumbnails.
     */
    public static ArrayList findSeries(String seriesId, String thumbDir) throws Exception
    {
        if (offlineMode)
        {
            throw new Exception("Unable to find series " + seriesId + " in offline mode...");
        }
        Document doc = IplayerUtils.fetchXmlDocument(IplayerUtils.feedsBaseUrl + "series/" + seriesId);
        if (doc == null)
        {
            throw new Exception("Series " + seriesId + " not found...");
        }
        return createEpisodes(doc.getRootElement(), thumbDir);
    }

    /**
     * The episodes of a channel and/or a category (the leaf sub-category if given, else the folder),
     * only the one of episodeId unless it is empty.
     */
    public static ArrayList search(Category channel, CategoryNode folder, CategoryNode leaf, boolean newestFirst, String episodeId)
            throws IOException, ParseException, DocumentException
    {
        CategoryNode node = leaf != null ? leaf : folder;
        String url;
        if (node != null)
        {
            // A category url carries the channel as a query parameter: node "drama" with channel
            // "c1" gives programmeSetUrl + "/drama?channel=c1".
            url = IplayerUtils.programmeSetUrl + "/" + node.getId() + (channel != null ? "?channel=" + channel.getId() : "");
        }
        else
        {
            // With no category, the channel's own url is used, or the whole programme set when
            // neither is given.
            url = channel != null ? channel.getUrl() : IplayerUtils.programmeSetUrl;
        }
        // A null thumbDir means no thumbnails are fetched for search results.
        ArrayList list = fetchEpisodes(url, null);
        // episodeId must be non-null, since equals is called on it. When it is empty, the loop
        // condition stops before the first next() and every episode is kept; otherwise only those
        // whose pid matches remain.
        for (Iterator i = list.iterator(); i.hasNext() && !episodeId.equals(""); )
        {
            if (!((EpisodeDownload)i.next()).getPid().equals(episodeId))
            {
                i.remove();
            }
        }
        if (newestFirst)
        {
            Collections.sort(list, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    // Comparing b to a gives descending dates; without newestFirst the feed order
                    // is kept.
                    return ((EpisodeDownload)b).getDate().compareTo(((EpisodeDownload)a).getDate());
                }
            });
        }
        return list;
    }

    // the episodes of a feed, empty in offline mode
    private static ArrayList fetchEpisodes(String url, String thumbDir) throws IOException, DocumentException
    {
        if (offlineMode)
        {
            // A fresh empty list is returned, so callers such as listProgrammes can still addAll
            // into it.
            return new ArrayList();
        }
        return createEpisodes(fetchFeed(url).getRootElement(), thumbDir);
    }

    private static Document fetchFeed(String url) throws IOException, DocumentException
    {
        Document doc = IplayerUtils.fetchXmlDocument(url);
        if (doc == null)
        {
            // A null document from fetchXmlDocument becomes an IOException naming the url.
            throw new IOException("Unable to read the feed " + url);
        }
        return doc;
    }

    private static ArrayList createEpisodes(Element root, String thumbDir) throws IOException
    {
        ArrayList list = new ArrayList();
        for (Iterator i = root.elements("episode").iterator(); i.hasNext(); )
        {
            try
            {
                // Episodes from list feeds are always built with hd false.
                list.add(createEpisode((Element)i.next(), thumbDir, false));
            }
            catch (ParseException e)
            {
                // One bad date fails the whole list instead of skipping that episode.
                throw new IOException("Bad date in feed: " + e.getMessage());
            }
        }
        return list;
    }

    private static EpisodeDownload createEpisode(Element el, String thumbDir, boolean hd) throws ParseException
    {
        String pid = el.attributeValue("pid");
        EpisodeDownload ed = new EpisodeDownload(pid, el.attributeValue("title"), el.attributeValue("seriesId"),
                                                 IplayerUtils.parseDate(el.attributeValue("date")), hd);
        ed.setSeriesTitle(el.attributeValue("seriesTitle", ""));
        ed.setChannel(el.attributeValue("channel", ""));
        ed.setDescription(el.elementText("description") == null ? "" : el.elementText("description"));
        // A missing duration defaults to "0"; pid, title, seriesId and date have no defaults.
        ed.setDuration(Long.parseLong(el.attributeValue("duration", "0")));
        String thumbUrl = el.attributeValue("thumbnail");
        if (thumbDir != null && thumbUrl != null)
        {
            try
            {
                File thumbFile = new File(thumbDir, pid + ".jpg");
                // An existing file is reused without a request, so each pid's thumbnail is
                // downloaded at most once per folder.
                if (!thumbFile.exists())
                {
                    saveUrl(thumbUrl, thumbFile);
                }
                // The path set is the relative "thumbnails/pid.jpg", not thumbDir. It is set only
                // once the file exists or was saved; a failed download leaves it unset and still
                // returns the episode.
                ed.setThumbnail("thumbnails/" + pid + ".jpg");
            }
            catch (IOException e)
            {
                log.warn("Unable to fetch the thumbnail of " + pid + "... " + e.getMessage());
            }
        }
        return ed;
    }

    private static void saveUrl(String url, File file) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        // Only status 200 is accepted; any other code, such as a redirect that is not followed,
        // throws before the file is created.
        if (con.getResponseCode() != 200)
        {
            throw new IOException(url + ": " + con.getResponseCode());
        }
        // Parent folders are created first, so a new thumbDir need not exist yet.
        file.getParentFile().mkdirs();
        InputStream in = con.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try
        {
            // transferTo copies the whole response into the file; the finally block closes both
            // streams even when the copy fails.
            in.transferTo(out);
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
