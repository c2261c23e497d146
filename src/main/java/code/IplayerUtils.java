package code;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The class is abstract and holds only static members, so it is never instantiated.
 */
public abstract class IplayerUtils
{
	/** Name for guidanceprompt */
	public static final String guidanceName = "guidanceprompt";

	public static final String guidanceFormParams = "form=guidanceprompt&isOver16=1";
	
	/** The 'CoreMedia' user agent */
	public static final String coreMediaUserAgent = "Apple iPhone v1.1.1 CoreMedia v1.0.0.3A110a";
	
	/** The authorisation request url */
	public static final String streamingAuthUrl = "http://www.bbc.co.uk/mediaselector/3/auth/iplayer_streaming_http_mp4";
	
	/** The mediaselector url */
	public static final String mediaSelectorUrl = "http://www.bbc.co.uk/mediaselector/4/mtis/stream";
	
	/** The download url */
	public static final String streamingDownloadUrl = "http://download.iplayer.bbc.co.uk/iplayer_streaming_http_mp4";
	
	/** The base url for episodes */
	public static final String episodeMobileUrl = "http://www.bbc.co.uk/mobile/iplayer/episode";
	
	/** iPhone Safari user agent */
	public static final String safariUserAgent = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_1_2 like Mac OS X; en-us)"+
										"AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7D11 Safari/528.16";
	
	/** The playlist formats */
	public static final String playlistFormats[] = ("default original signed audiodescribed opensubfilenamed shortened lengthened other").split(" ");
	
	/** The bbc playlist url */
	public static final String playlistUrl = "http://www.bbc.co.uk/iplayer/playlist/";
	
	/** The iplayer metafiles for episode url */
	public static final String metafilesEpisodeUrl = "http://www.bbc.co.uk/iplayer/metafiles/episode/";

	/** The base feeds iplayer url */
	public static final String feedsBaseUrl = "http://feeds.bbc.co.uk/iplayer/";

	/** The iplayer feeds for episode url */
	public static final String feedsEpisodeUrl = feedsBaseUrl +"episode/";

	/** The Tv channel list url */
	public static final String tvListUrl = feedsBaseUrl +"tv/list";

	/** The Radio channel list url */
	public static final String radioListUrl = feedsBaseUrl +"radio/list";

	/** The Tv highlights url */
	public static final String tvHighlightsUrl = feedsBaseUrl +"highlights/tv/";

	/** The Radio highlights url */
	public static final String radioHighlightsUrl = feedsBaseUrl +"highlights/radio/";

	/** The TV Most Popular programmes url */
	public static final String tvPopularUrl = feedsBaseUrl +"popular/tv";

	/** The Radio Most Popular programmes url */
	public static final String radioPopularUrl = feedsBaseUrl +"popular/radio";

	/** The categories list */
	public static final String categoriesListUrl = feedsBaseUrl +"categories/list";

	/** The programmes by category url */
	public static final String programmeSetUrl = feedsBaseUrl +"programme_set";
	
	/** The station logos URL */
	public static final String stationLogosUrl = "http://www.bbc.co.uk/iplayer/r18179/img/station_logos/";

	
	/** Maximum size in bytes: 800 * 2560 = 2,048,000 bytes */
	public static final long maxSizeBytes = 800 * 2560;
	
	public static final String encodedTokenA = "0FHFksvdvgQXUYO8WC/EUQ==";
	
	public static final String encodedTokenB = "giUS9K99BdK4VgulQeLtWPSyeLZkbh5cif2pLCDBitw=";
	
	public static final String encodedTokenC = "ycP+1maoDUcHOTwniCV6LA==";
	
	public static final String encodedTokenD = "wDpNOh1Rbq9977gQUvQmJy3NeVnTJeQCNzuqsgdA1HY=";
	
	public static final String version = "1kD8pyhOLe7IrX7ltTgrSA==";
	
	public static final String encodedTokenE = "Jx87HXy8Lc/I8hHcPl1oWQXN3x/yVwSsLxQHRqlGYkoMh4CiuHIf/q54jY/GK7x4HU6XGGBzWzWsa69evCIQjg==";
	
	public static final String encodedTokenF = "BegJLpi0JWvQcZWt3kFNlRvQ3bwhzO60NZLwkTcnxesG+qZgA9J05NwUsHFUDb/WjrQWxJMMq8Wkq13uzNpfTXlppwnYn0pOEDPfURrYGja8sBrOMMLpwkJc7sryWvB57I0oHV53SPZcqc6mK+oGY5s++IYpiiGEturJjFWmtwvCY+YfSFQrvce94aebLryo";
	
	public static final String encodedTokenG = "u27dhox3zXzicqO1x1oDrAXN3x/yVwSsLxQHRqlGYkoMh4CiuHIf/q54jY/GK7x4HU6XGGBzWzWsa69evCIQjg==";
	
	public static final String encodedTokenH = "n3YTmWldTDiulrJvMlMASw==";
	
	public static final String signature = "B2TcBZhNhJRLpy6e3yvLzA==";
	
	public static final String encodedTokenI = "k+eEtIlwKKBcVCGDmS6YSg==";
	
	public static final String encodedTokenJ = "Jx87HXy8Lc/I8hHcPl1oWZwUwrGHFNl5p/C/Z9yii96/8hnsrxbbzOv9hIaEtOt0SFRiPaqW5M9HuwLWEcGehYyOLMyc2HY2yFp5NGxWv+jJcH7zBK/LjiSWIWw0Jp+U";
	
	public static final String encodedTokenK = "zz4SmFKHwXR+S657tGd1eDg6fsToEiAMZm0y7g/Nqqk=";
	
	public static final String encodedTokenL = "ljbvQi2/hStIHvlF6sMyPgkPiYO3Y0caXfHjbJpNs5e0k6M/Ao28Kbth9oPkoRR68jRLXIBGGqoaYDsWpxQkeiCgdEDm/l80WuqXrTGapu6PQtjJ6d/dmj5dCC8JKlDOL+8j2IO9ahb7PynTWbenrg==";

	/**
	 * Format a duration (in milli-seconds) to show the length of time in Months, Weeks, Days, Hours, Minutes and Seconds
	 */
	public static String formatDuration(long millis)
	{
		StringBuilder s = new StringBuilder();

		// A month here is counted as exactly four weeks (28 days), not a calendar month.
		// millisInWeek is 604,800,000 and fits in an int, but four of them make 2,419,200,000,
		// which is past Integer.MAX_VALUE; the 4L below forces long arithmetic so that value does
		// not overflow.
		int millisInWeek = 
			(24 * 60 * 60 * 1000) * 7;

		long millisInMonth = 
			millisInWeek * 4L;

		int months = 0;
		int weeks = 0;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		// Create Months
		months = (int) (millis / millisInMonth);
		// The unbraced inner if/else belongs to this if, so nothing is appended when months is 0.
		if (months > 0)
		if (months == 1)
			s.append(months + " Month, ");
		else
			s.append(months + " Months, ");

		// keep track of remaining milliseconds
		millis = millis % millisInMonth;

		// Create Weeks
		weeks = (int) (millis / millisInWeek);
		if (weeks > 0)
		{
			if (weeks == 1)
				s.append(weeks + " Week, ");
			else
				s.append(weeks + " Weeks, ");
		}

		// keep track of remaining milliseconds
		millis = millis % millisInWeek;

		// Create days
		days = (int) (millis / (24 * 60 * 60 * 1000));

		if (days > 0)
		{
			if (days == 1)
			{
				s.append(days + " Day, ");
			}
			else
				s.append(days + " Days, ");
		}

		// keep track of remaining milliseconds
		millis = millis % (24 * 60 * 60 * 1000);

		// Create hours
		hours = (int) (millis / (60 * 60 * 1000));
		if (hours > 0)
		{
			if (hours == 1)
			{
				s.append(hours + " Hour, ");
			}
			else
				s.append(hours + " Hours, ");
		}

		// keep track of remaining milliseconds
		millis = millis % (60 * 60 * 1000);

		// Create minutes
		minutes = (int) (millis / (60 * 1000));
		if (minutes > 0)
		{
			if (minutes == 1)
			{
				s.append(minutes + " Minute, ");
			}
			else
				s.append(minutes + " Minutes, ");
		}

		// Create seconds
		millis = millis % (60 * 1000);
		// Any leftover below one second is dropped, and units that come out as zero are skipped.
		// For example, 90,061,000 ms gives "1 Day, 1 Hour, 1 Minute, 1 Second", and 3,600,000 ms
		// gives "1 Hour". Zero or negative input gives an empty string.
		seconds = (int) (millis / (1000));
		if (seconds > 0)
		{
			if (seconds == 1)
				s.append(seconds + " Second");
			else
				s.append(seconds + " Seconds");
		}

		// Sort off any trailing escape spaces
		String output = s.toString().trim();

		// Remove trailing coma
		if (output.length() > 1)
		{
			// set output 1 character from the end
			if (output.charAt(output.length() - 1) == ',')
			{
				// Return the substring
				output = output.substring(0, output.length() - 1);
			}
		}

		return output;
	}

	/**
	 * Turn off external entity and external DTD loading on the reader
	 */
	private static void disableExternalEntities(SAXReader reader)
	{
		// If the parser rejects a feature, the exception is swallowed and parsing goes on with the
		// parser's defaults.
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException ignore)
		{
			// The underlying parser does not support these features
		}
	}

	/**
	 * Parse a string into dom4j xml Document object
	 */
	@SuppressWarnings("unchecked")
	public static Document parseXmlString(String xmlString) 
			throws DocumentException
	{
		// Remove the crossdomain.xml reference from the content
		xmlString = xmlString.replace("/crossdomain.xml", "");

		// Declare
		SAXReader reader = null;
		
		// This will produce the dom4j document root
		Document docRoot = null;

		try
		{
			reader = new SAXReader();

			// This must be called before read() so that the parser has the features turned off
			// when it parses.
			disableExternalEntities(reader);

			docRoot = reader.read(new InputSource(new StringReader(xmlString)));
		}
		finally
		{
			// Handlers are reset after every parse, whether or not it failed.
			if(reader != null)
				reader.resetHandlers();
		}

		return docRoot;
	}

	/**
	 * Parse a inputStream into dom4j xml Document object
	 */
	@SuppressWarnings("unchecked")
	public static Document parseXmlStream(InputStream inputStream) 
			throws DocumentException
	{
		// Declare
		SAXReader reader = null;
		
		Document dom = null;

		try
		{
			reader = new SAXReader();

			disableExternalEntities(reader);

			dom = reader.read(inputStream);
		}
		finally
		{
			if(reader != null)
				reader.resetHandlers();
			
			// The caller's stream is always closed here, even when parsing fails, so it cannot be
			// read again afterwards.
			if(inputStream != null)
				try{inputStream.close();}catch (IOException ignore){}
		}

		return dom;
	}

	/**
	 * Parse a file into a dom4j xml Document object
	 */
	@SuppressWarnings("unchecked")
	public static Document parseXmlFile(String fileName) 
			throws DocumentException
	{
		// Declare
		SAXReader reader = null;

		try
		{
			reader = new SAXReader();

			disableExternalEntities(reader);

			// This returns from inside try; the finally block still resets the handlers after the
			// read.
			return reader.read(new File(fileName));
		}
		finally
		{
			if(reader != null)
				reader.resetHandlers();	
		}
	}
	
	/**
	 * Write a dom4j Document out to a xml format file
	 */
	public static void writeXmlFile(Document xml, String filePath)
			throws IOException
	{
		// Declare
		XMLWriter writer = null;

		try
		{
			// Format the XML
			OutputFormat format = OutputFormat.createPrettyPrint();
			
			// FileWriter writes with the platform default character encoding.
			writer = new XMLWriter( new FileWriter(filePath), format );

			// Write the doc out to the file
			writer.write(xml);
		}
		finally
		{
			if(writer != null)
				writer.close();
		}
	}

	/** 
	 * Convert a string to a date object
	 * <p> In format: <code>yyyy-MM-dd'T'HH:mm:ss'Z'</code>
	 */
	public static Date parseDate(String d) throws ParseException
	{
		return createDateFormat().parse(d);
	}

	/** 
	 * Convert a date object to a string, in the format that parseDate reads
	 */
	public static String formatDate(Date d)
	{
		return createDateFormat().format(d);
	}

	private static SimpleDateFormat createDateFormat()
	{
		// A new SimpleDateFormat is made on each call because that class keeps mutable state and
		// cannot be shared between threads. The 'Z' marks UTC, so the time is in UTC.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
	
	/**
	 * Copy an object using streams
	 */
	public static Object copy(Object obj) throws IOException, ClassNotFoundException
	{
		// Declare
		ObjectOutputStream outObj = null;
		ObjectInputStream inObj = null;

		try
		{
			// Create streams
			ByteArrayOutputStream outByteObj = new ByteArrayOutputStream(10240);

			// obj, and everything it refers to, must be Serializable, or writeObject throws
			// NotSerializableException. The result is a deep copy that shares no objects with obj.
			outObj = new ObjectOutputStream(outByteObj);

			// Write the object out to the byte array
			outObj.writeObject(obj);

			// ObjectOutputStream buffers block data internally. It must be flushed before
			// toByteArray(), or the copy could be read from incomplete bytes.
			outObj.flush();

			byte[] bArray = outByteObj.toByteArray();

			// Create the input streams
			ByteArrayInputStream inByteObj = new ByteArrayInputStream(bArray);

			inObj = new ObjectInputStream(inByteObj);

			return inObj.readObject();
		}
		finally
		{
			if(outObj != null)
				outObj.close();

			if(inObj != null)
				inObj.close();
		}
	}
	
	/**
	 * Format bytes as suitable unit: KB MB GB TB
	 */
	public static String formatSize(long bytes)
	{
		// Declare
		String out = "";
		
		// Get formatter
		DecimalFormat df = new DecimalFormat("##0.##");
		
		// Get suitable unit
		if(bytes < getUnitBytes("KB"))
		{
			df = new DecimalFormat("##0");
			
			// Values below 1 KB are shown as whole bytes; negative values also end up in this
			// branch.
			out = df.format((double)bytes) + " bytes";
		}
		else if(bytes < getUnitBytes("MB"))
		{
			df = new DecimalFormat("##0");
			
			// KB values are rounded to whole numbers with DecimalFormat's default half-even
			// rounding, so 1,536 bytes (1.5 KB) gives "2 KB".
			out = df.format((double)bytes / getUnitBytes("KB")) + " KB";
		}
		else if(bytes < getUnitBytes("GB"))
			out = df.format((double)bytes / getUnitBytes("MB")) + " MB";
		else if(bytes < getUnitBytes("TB"))
			out = df.format((double)bytes / getUnitBytes("GB")) + " GB";
		else
			out = df.format((double)bytes / getUnitBytes("TB")) + " TB";
		
		return out;
	}

	/**
	 * Get the number of bytes in a unit
	 */
	public static long getUnitBytes(String unit)
	{
		// Units are binary powers of 1024. Any unit not matched here, TB included, returns 1024^4,
		// and a null unit throws NullPointerException.
		if(unit.equalsIgnoreCase("bytes"))
			return 1;
		else if(unit.equalsIgnoreCase("KB"))
			return 1024;
		else if(unit.equalsIgnoreCase("MB"))
			return 1048576;
		else if(unit.equalsIgnoreCase("GB"))
			return 1073741824;
		else
			return 1099511627776L;
	}
	
	/**
	 * Get a stack trace string for debugging
	 */
	public static String getStackTraceString()
	{
		StringBuffer outString = new StringBuffer();
		
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		// Skip the getStackTrace and this method's frames
		for (int i = 2; i < stackTrace.length; i++)
		{
			StackTraceElement stackElem = stackTrace[i];
			
			String className = stackElem.getClassName();
			
			String methodName = stackElem.getMethodName();
			
			int lineNumber = stackElem.getLineNumber();

			outString.append(className + "."+methodName+":"+lineNumber+"\n");
		}
		
		return outString.toString();
	}
	
	/**
	 * Get the running thread names for debugging
	 */
	public static String getThreadNames()
	{
		StringBuffer outString = new StringBuffer();
		
		Thread[] tArray = new Thread[Thread.activeCount()];
		
		int count = Thread.enumerate(tArray);
		
		for(int i = 0; i < count; i++)
		{
			Thread t = tArray[i];
			
			outString.append(t.getName() + "\n");
		}
		
		return outString.toString();
	}
	
	/**
	 * Zip up a file / file tree
	 */
	public static void zipFiles(String targetFile, String... source) 
			throws IOException
	{
		// Declare
		ZipOutputStream out = null;

		File targetZipFile = new File(targetFile);
		try
		{
			// Create all parent directories
			createParentDirectories(targetZipFile);
			
			// Create the outputStream
			out = new ZipOutputStream(new FileOutputStream(targetZipFile));

			for(String path: source)
			{
				// Add files to the zip file
				addToZip(out, new File(path),
						new File(targetFile).getAbsoluteFile().getParentFile().getAbsolutePath());
			}
		}
		finally
		{
			if(out != null)
			{
				try{out.close();}catch (Exception ignore){}
			}
		}
	}
	
	/**
	 * Add file to zip file
	 */
	private static void addToZip(ZipOutputStream out, 
			File source, String targetRoot) throws IOException
	{
		// Check how we go about adding files
		if(source.isDirectory())
		{
			// Adding a directory to the zip
			for(File file: source.listFiles())
				addToZip(out, file, targetRoot);
		}
		else
		{
			// Write file to zip
			addFileToZip(source.getAbsolutePath(), targetRoot, out);
		}
	}
	
	/**
	 * Add a file to zip file
	 */
	private static void addFileToZip(String filePath, String targetRoot,
			ZipOutputStream out)
			throws IOException
	{
		// Declare
		FileInputStream in = null;

		try
		{
			File file = new File(filePath);
			
			// Create file input stream
			in = new FileInputStream(file);
			
			// Create zip entry
			String zipName = getZipEntryName(file, targetRoot);

			ZipEntry e = new ZipEntry(zipName);

			// Set time
			e.setTime(file.lastModified());

			// Create new entry
			out.putNextEntry(e);

			// Write to stream
			byte[] buf = new byte[1024];

			int size;

			// With a 1024-byte buffer, a read returns 0 or -1 only at end of file, so the loop
			// stops there.
			while((size=in.read(buf)) > 0)
				out.write(buf, 0, size);
		}
		finally
		{
			// Close the input stream
			if(in != null)
				in.close();
		}
	}
	
	/**
	 * Get the relative path file name for the zip entry
	 */
	private static String getZipEntryName(File file, String targetRoot)
	{
		// Backslashes become forward slashes so that Windows paths give zip-style names. The entry
		// name is whatever follows the first occurrence of root. For example, root C:/out and file
		// C:/out/a/b.txt give "/a/b.txt".
		String path = file.getAbsolutePath().replaceAll("\\\\", "/");
		
		String root = targetRoot.replaceAll("\\\\", "/");
		
		int rootIndex = path.indexOf(root);
		
		return path.substring(rootIndex + root.length());
	}
	
	/**
	 * Unzip a file to a directory source
	 */
	public static void unzipFile(String filePath, String targetDir)
			throws IOException
	{
		// Declare
		ZipInputStream in = null;
				
		try
		{
			// Create stream to resource
			in = new ZipInputStream(new FileInputStream(filePath));

			ZipEntry entry = null;
			
			// Loop each entry
			while((entry=in.getNextEntry()) != null)
			{
				// Get the entry's input stream
				extractEntry(in, entry, targetDir);
			}
		}
		finally
		{
			if(in != null)
			{
				try{in.close();}catch (Exception ignore){}
			}
		}
	}
	
	/**
	 * Extract a zip entry
	 */
	private static void extractEntry(ZipInputStream in, ZipEntry entry, String targetDir)
			throws IOException
	{
		// Declare
		BufferedOutputStream out = null;

		try
		{
			// Name
			File entryFile = new File(targetDir + "/" + entry.getName());

			// Make sure the entry stays within the target directory
			if(!isWithinDirectory(new File(targetDir + "/"), entryFile))
				throw new IOException("Zip entry is outside of the target directory: " + entry.getName());

			// Check it's not a directory
			if(!entry.isDirectory())
			{
				createParentDirectories(entryFile);
				out = new BufferedOutputStream(new FileOutputStream(entryFile));

				// Output the bytes
				copyStream(in, out);
			}
			else
			{
				// Make the directory
				entryFile.mkdirs();
			}
		}
		finally
		{
			if(out != null)
				out.close();
		}
	}
	
	/**
	 * Check that a file resolves to a location inside the given directory
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		
		String filePath = file.getCanonicalPath();
		
		if(filePath.equals(dirPath))
			return true;
		
		// The separator is appended before the prefix test so that a sibling such as "/tmp/out2"
		// does not count as inside "/tmp/out". Canonical paths resolve ".." and links first, so an
		// entry named "../x" fails this test.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		
		return filePath.startsWith(prefix);
	}
	
	/**
	 * Copy all data from input to output
	 */
	private static void copyStream(InputStream in, OutputStream out)
			throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		// ZipInputStream returns -1 at the end of the current entry, so this copies exactly one
		// entry and leaves the stream at the next one.
		while((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
	}
	
	/**
	 * Create all parent directories for a file
	 */
	public static void createParentDirectories(File dest)
	{
		// Check if this is a directory input
		if(dest.isDirectory())
		{
			// Make directories
			dest.mkdirs();
		}
		else
		{
			File destParent = dest.getParentFile();
			
			// Check if not null
			if(destParent != null)
				destParent.mkdirs();
		}
	}
	
	/**
	 * Copy a file from input -> dest
	 */
	@SuppressWarnings("unused")
	public static void copyFile(File input, File dest)
			throws CopyException, IOException
	{
        // FileOutputStream empties its target when it opens. Copying a file onto itself would
        // therefore wipe the source before it is read, so the same-file case is refused first.
        if(input.getCanonicalPath().equals(dest.getCanonicalPath()))
        	throw new CopyException("Unable to copy: Source file and target file are the same...");

        // Declare
		FileInputStream inFile = null;

		FileOutputStream outFile = null;

        try
        {
			inFile = new FileInputStream(input);

			outFile = new FileOutputStream(dest);

			int size;

			byte[] buffer = new byte[1024];

			while ((size = inFile.read(buffer)) > 0)
				outFile.write(buffer, 0, size);

			outFile.flush();
        }
		finally
		{
			if (inFile != null)
			{
				try{inFile.close();}catch(Exception ignore){}
			}

			if (outFile != null)
			{
				try{outFile.close();}catch(Exception ignore){}
			}
		}
	}
	
	/**
	 * Get the file content as string (must have small content)
	 */
	public static String getFileContent(String file)
	throws IOException
	{
		BufferedReader in = null;

		// Declare
		StringBuilder fileContent = new StringBuilder();

		try
		{
			// Declare
			in = new BufferedReader(new FileReader(file));

			String str = "";

			// Read content
			while ((str = in.readLine()) != null)
				fileContent.append(str + '\n');

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch(IOException ignore){}
		}

		return fileContent.toString();
	}

	/**
	 * Write text data to file
	 */
	public static void writeFileContent(String file, String content) throws IOException
	{
		// Declare
		BufferedWriter bWriter = null;

		try
		{
			bWriter = new BufferedWriter(new FileWriter(file));

			// Append the content
			bWriter.append(content);

			bWriter.flush();
		}
		finally
		{
			if (bWriter != null)
				bWriter.close();
		}
	}
	
	/**
	 * Invalid filename characters and replace them with spaces: 
	 * <code>\ / : * ? " < > | _ [ ] ` @ # $ % ^ & ( ) { }
	 */
	public static String sanitizeFileName(String fName)
	{
		// Remove invalid filename symbols
		fName = fName.replaceAll("/[^-a-zA-Z0-9]/", "")		// Remove extra
		.replaceAll(" ", "_")		// With space replace with _ so that we can remove the excess space (so that we get singles)
		.replaceAll("\\\\", "_")	// Backslash
		.replaceAll("\\/", "_")	 	// Forward Slash
		.replaceAll("\\:", " -")   	// Colon
		.replaceAll("\\*", "_")	 	// Asterisk
		.replaceAll("\\?", "_")	 	// Question
		.replaceAll("\\\"", "_")	// Speech mark
		.replaceAll("\\<", "_")		// less than
		.replaceAll("\\>", "_") 	// greater than
		.replaceAll("\\|", "_")		// Pipe
		.replaceAll("\\@", "_")		// At
		.replaceAll("\\#", "_")		// Hash
		.replaceAll("\\$", "_")		// Dollar
		.replaceAll("\\%", "_")		// Percent
		.replaceAll("\\^", "_")		// Caret
		.replaceAll("\\&", "_")		// Ampersand
		.replaceAll("\\(", "_")		// Open Brace
		.replaceAll("\\)", "_")		// Close Brace
		.replaceAll("\\{", "_")		// Open Curly Brace
		.replaceAll("\\}", "_")		// Close Curly Brace
		.replaceAll("\\[", "_")		// Open Bracket
		.replaceAll("\\]", "_")		// Close Bracket
		.replaceAll("\\;", "_")		// Semicolon
		.replaceAll("\\\u00ac", "_")		// Not
		.replaceAll("\\`", "_")		// Backtick
		.replaceAll("\\+", "_")		// Plus
		.replaceAll("\\=", "_")		// Equal
		.replaceAll("\\~", "_")		// Tilde
		.replaceAll("\\,", "_")		// Comma
		.replaceAll("\\.", "_")		// Full stop
		.replaceAll("\\!", "_")		// Exclamation
		.replaceAll("\\_", " ");	// Back with spaces

		StringBuffer buffer = new StringBuffer();

		char[] strArray = fName.toCharArray();

		boolean emptySpace = false;

		// Loop each character to find regular spaces and compare w/ previous so we can remove repeats
		for(int i = 0; i < strArray.length; i++)
		{
			char c = strArray[i];

			// Check if it's an empty space
			if(c == ' ')
			{
				// Only the first space of a run is kept.
				if(emptySpace == false)
				{
					emptySpace = true;

					buffer.append(c);
				}
			}
			else
			{
				buffer.append(c);

				emptySpace = false;
			}
		}

		// Return the filename
		return buffer.toString();
	}
	
	/**
	 * Parse a value and convert to correct type
	 */
	public static Object parseValue(String value, Class classType)
	{
		if(classType.equals(int.class))
			return Integer.parseInt(value);
		else if(classType.equals(double.class))
			return Double.parseDouble(value);
		else if(classType.equals(long.class))
			return Long.parseLong(value);
		else if(classType.equals(float.class))
			return Float.parseFloat(value);
		else if(classType.equals(byte.class))
			return Byte.parseByte(value);
		else if(classType.equals(boolean.class))
			return Boolean.parseBoolean(value);
		else if(classType.equals(short.class))
			return Short.parseShort(value);
		else if(classType.equals(char.class))
			return value.charAt(0);
		else
			// A string object value
			return value;
	}
	
	/**
	 * Check if a service is installed
	 */
	public static boolean isServiceInstalled(String serviceName)
	{
		try
		{
			// This uses the Windows "sc" tool. On any exception, such as the command being
			// missing, the method returns false.
			String cmd = "sc query " + serviceName;
			
			String info = runCommandOutput(cmd);
			
			// Check for empty
			if(info.length() == 0 || info.contains("FAILED"))
				return false;
			else
				return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Run a command line command
	 */
	public static String runCommandOutput(String commands) throws IOException
	{
		// Declare
		InputStream input = null;
		
		try
		{
			StringBuffer buffer = new StringBuffer();
			
			// Only standard output is read, until the process closes it.
			Process process = startCommand(commands);
			
			input = process.getInputStream();

			int c = -1;
			
			while ((c = input.read()) != -1)
				buffer.append((char) c);

			return buffer.toString();
		}
		finally
		{
			if(input != null)
				input.close();
		}
	}
	
	/**
	 * Start a command line command. The command is split on whitespace, so an argument that
	 * contains spaces cannot be passed as one piece. Standard error is discarded so that the
	 * process never blocks on it.
	 */
	private static Process startCommand(String commands) throws IOException
	{
		return new ProcessBuilder(commands.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}
	
	/**
	 * Run a command line command - returns the command exit code
	 */
	public static int runBatchFile(String commands) throws IOException
	{
		// Declare
		InputStream input = null;
		Process process;
		
		StringBuffer buffer = new StringBuffer();
		try
		{
			process = startCommand(commands);
			
			// Get the input stream for the process
			input = process.getInputStream();

			int c = -1;
			
			// Read into buffer
			while ((c = input.read()) != -1)
				buffer.append((char) c);

			// The exit value is read once the process has ended.
			try
			{
				return process.waitFor();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while running " + commands);
			}
		}
		finally
		{
			if(input != null)
				input.close();
			
			// Whatever output was collected is logged, even when an exception is thrown.
			if(buffer.length() > 0)
				Logger.getLogger("rootLogger").info(buffer);
		}
	}
	
	/**
	 * Fetch a bbc iplayer hd stream if available of the program id
	 */
	@SuppressWarnings("unchecked")
	public static HdStream fetchHdStream(String programmeId) throws Exception
	{	
		// Fetch the playlist
		Document asxDom = fetchXmlDocument(playlistUrl +programmeId);
		
		// Check null
		if(asxDom == null)
			throw new Exception("No HD Content Available for "+programmeId);

		// Get the <item> nodes
		List<Element> itemsList = asxDom.getRootElement().elements("item");
		
		// Check for no items
		if(itemsList.size() == 0)
			throw new Exception("No HD Content Available for "+programmeId);
		
		// Load the identifier values if available
		ArrayList<String> idList = new ArrayList<String>();
		
		for(int i = 0; i < itemsList.size(); i++)
		{
			String id = itemsList.get(i).attributeValue("identifier");
			
			if(id != null)
				// Load into the list
				idList.add(id);
		}
		
		// Get the HD stream identification
		Random random = new Random();
		
		String hdMediaSelectUrl = null;
		
		// Use the first identifier only
		for(int i = 0; i < idList.size(); i++)
		{
			// The loop body ends with break, so only the first identifier is used. The random
			// number from 0 to 999,999 makes each request URL different.
			hdMediaSelectUrl = mediaSelectorUrl + "/" + idList.get(i) +
					"?" + random.nextInt(1000000);
			break;
		}
		
		if(hdMediaSelectUrl == null)
			throw new Exception("No HD Content Available for "+programmeId);

		// Fetch and parse the hdMediaSelectUrl
		Document mediaSelectorDoc = fetchXmlDocument(hdMediaSelectUrl);

		// Check null
		if(mediaSelectorDoc == null)
			throw new Exception("No HD Content Available for "+programmeId);

		// <media> node
		Element mediaNode = null;
		
		// Get the first HD media element
		for(Element mediaElement: mediaSelectorDoc.getRootElement().elements("media"))
		{
			// Get the service
			String service = mediaElement.attributeValue("service");
			
			if(service != null && service.equals("iplayer_streaming_h264_flv_hd"))
			{
				mediaNode = mediaElement;
				break;
			}
		}
		
		if(mediaNode == null)
			throw new Exception("No HD Content Available For "+programmeId);
		
		// Get the connection element
		Element connElement = null;
		
		for(Element e: mediaNode.elements("connection"))
		{
			String application = e.attributeValue("application");
			
			// Unlike the media loop above, this one keeps going, so the last matching connection
			// element wins.
			if(application != null && application.equals("iplayertok"))
				connElement = e;
		}
		
		if(connElement == null)
			throw new Exception("No HD Content Available For "+programmeId);
		
		// Parse the connection element values
		final String application = connElement.attributeValue("application");

		final String server = connElement.attributeValue("server");

		final String akamaiIdentifier = connElement.attributeValue("identifier");

		final String metaAuthString = connElement.attributeValue("authString");

		// Parse the bitrate value out of the media element
		final int mp4BitRate = Integer.parseInt(mediaNode.attributeValue("bitrate"));

		// Have the necessary media info within the <connection> element to build the url
		return new HdStream(server, application +"?"+ metaAuthString, akamaiIdentifier, mp4BitRate);
	}
	
	/**
	 * Fetch a programme xml DOM Document from the bbc iplayer url
	 */
	public static Document fetchXmlDocument(String fetchUrl) 
			throws IOException, DocumentException
	{
		// Fetch url connection
		HttpURLConnection con = (HttpURLConnection) new URL(fetchUrl).openConnection();
		
		// Check response content and parse
		if(con.getResponseCode() == 200)
			return parseXmlStream(con.getInputStream());
		
		return null;
	}
	
	/**
	 * Fetch a programme xml content from the bbc iplayer url
	 */
	public static String fetchUrlContent(String fetchUrl) 
			throws IOException
	{
		// Fetch url connection
		URLConnection urlConnection = new URL(fetchUrl).openConnection();
		
		// Add user agent for safari
		urlConnection.addRequestProperty("User-Agent", safariUserAgent);
		
		// Accept any content type
		urlConnection.addRequestProperty("Accept", "*/*");
		
		HttpURLConnection con = (HttpURLConnection) urlConnection;
		
		// Check response content and parse
		if(con.getResponseCode() == 200)
			return readStreamText(con.getInputStream());
		
		return null;
	}
	
	/**
	 * Read the stream to finish from any http connections
	 */
	public static String readStreamText(InputStream inStream) throws IOException
	{
		// A null stream gives null. Otherwise the text is read as UTF-8, and the stream is always
		// closed.
		if(inStream != null)
		{
			// Create the stream reader
			BufferedReader inStreamBuffered;
			
			StringBuilder builder = new StringBuilder();
			
			try
			{
				// Get the content and parse
				inStreamBuffered = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
				
				String line = null;
				
				// Line endings are normalised, and every line, including the last, ends with "\n".
				while((line = inStreamBuffered.readLine()) != null)
					builder.append(line).append("\n");
			}
			finally
			{
				inStream.close();
			}
			
			return builder.toString();
		}
		
		return null;
	}
	
	/**
	 * Check if the operating system is Windows
	 */
	public static boolean isWindows()
	{
		// Matches any os.name that starts with "win", ignoring case.
		return System.getProperty("os.name").toLowerCase().startsWith("win");
	}
	
	/**
	 * Get a file path string for the operating system
	 */
	public static String getFilePathString(File file)
	{
		String absoluteName = file.getAbsolutePath();
		
		String pathString = "";
		
		// Walks from the file up to the root. A name containing a space is wrapped in quotes, and
		// each directory name is followed by "/".
		while(file != null)
		{
			String name = file.getName();
			
			if(name.contains(" "))
				name = "\"" + name + "\"";
			
			if(file.isDirectory())
				pathString = name + "/" + pathString;
			else
				pathString = name;
			
			file = file.getParentFile();
		}
		
		int driveNameIndex = absoluteName.indexOf("\\");
		
		// The drive prefix is the text before the first backslash of the absolute path. For
		// example, C:\My Files\a.txt becomes C:/"My Files"/a.txt.
		pathString = absoluteName.substring(0, driveNameIndex) + pathString;
		
		return pathString;
	}
	
}
