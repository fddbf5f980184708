/*
 * Reads, copies, compares, compresses and deletes local files, assembles JSP pages from a
 * template, backs up and rebuilds the local database, and sends entries to a hosted control page
 * over HTTP. The methods are static and mostly independent; several rely on the working directory,
 * creating a _backup folder there on demand for database backups, rotated logs and optimisation
 * output. Zip extraction feeds the archive comparison, which unpacks both archives into temporary
 * folders. A full optimise chains a quick repair, a backup, a forced shutdown, a restore and an
 * index rebuild, then exits the JVM.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.interconnect.HostedDbRules;
import co.obvanex.interconnect.SiteConnect;
import co.obvanex.interconnect.SiteConnectUtils;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.SFTP;
import co.obvanex.model.utils.Security;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.BOFrame;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.utils.Splash;

import com.jcraft.jsch.ChannelSftp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Has only static members and is used without instances; the comment-marker fields below are
 * mutable statics shared by every caller.
 */
public class FileHelper {

/**
 * Milliseconds in one second; stampControlFileInstruction uses it to lengthen its retry wait and
 * to report that wait in seconds.
 */
public static final int ONE_SECOND = 1000;
/**
 * Comment delimiters that isPageBlank and isPageBlank_OLD strip before looking for letters.
 */
public static String htmlCommTagStart = "<!--";
public static String htmlCommTagEnd = "-->";
//------------------------------------------------
static public Hashtable readXMLFileToHashtable(File file) throws IOException {
	// Reads the whole file as text in the platform default charset and hands it to StringHelper to
	// parse into a table; an empty file gives an empty string, not null.
	String s = readFileToString(file);
	return StringHelper.convertXMLStringToHashtable(s);
}

//------------------------------------------------
static public ArrayList<Hashtable<String,String>> readTextFileToHashtableArray(File file, String firstHeaderLabal) throws IOException {
	// Tab-separated form of the overload below.
	return readTextFileToHashtableArray(file, firstHeaderLabal, "\t");
}

//------------------------------------------------
static public ArrayList<Hashtable<String,String>> readTextFileToHashtableArray(File file, String firstHeaderLabal, String delim) throws IOException {
	// Parses a delimited text file into one map per data row, keyed by column names taken from
	// header lines. Any line starting with firstHeaderLabal is a header whose tokens are appended
	// to alHeads, so a second header line extends the list rather than replacing it. Example with
	// header 'code\tname' and row 'A1\tBolt\textra': the row becomes {code=A1, name=Bolt}, and
	// 'extra' is dropped once cnt reaches alHeads.size().
	ArrayList<Hashtable<String,String>> al = new ArrayList<>();
	ArrayList<String> alHeads = new ArrayList<>();

	FileInputStream fstream = null;
	DataInputStream in = null;
    try
    {
    	fstream = new FileInputStream(file);
     	in = new DataInputStream(fstream);
     	BufferedReader br = new BufferedReader(new InputStreamReader(in));
     	String strLine;
     	//Read File Line By Line
     	while ((strLine = br.readLine()) != null)   {
       	 	// delim is passed to String.split, so it is a regular expression and trailing empty
       	 	// fields are discarded; a row ending in empty columns maps fewer headers.
       	 	String[] tokens = strLine.split(delim);

       	 	if (strLine.startsWith(firstHeaderLabal)) {
       	 		for (String token:tokens) {
       	 			alHeads.add(token);
       	 		}
       	 	}
       	 	else {
       	 		Hashtable<String,String> ht = new Hashtable<>();
       	 		int cnt = 0;
	       	 	for (String token:tokens) {
	       	 		// Rows read before any header line find alHeads empty, produce an empty map
	       	 		// and are skipped by the size check below.
	       	 		if (cnt >= alHeads.size()) {
	       	 			break;
	       	 		}
	       	 		String hdr = alHeads.get(cnt);
	       	 		ht.put(hdr, token);
	       	 		cnt++;
	       	 	}
	       	 	if (ht.size() > 0) {
	       	 		al.add(ht);
	       	 	}
       	 	}
       	}
    }
    catch (Exception e)
    {
    	// Read failures are only printed; the caller gets the rows parsed before the failure
    	// rather than an exception.
    	e.printStackTrace();
    }
    finally {
    	// Close the input stream
    	if (fstream != null) {
    		try {
				// fstream is closed before the DataInputStream that wraps it; closing the
				// already-closed FileInputStream again through the wrapper does nothing.
				fstream.close();
			} catch (Exception e1) {}
    	}

    	if (in != null) {
    		try {
				in.close();
			} catch (Exception e1) {}
    	}
    }
    return al;
}
//------------------------------------------------
static public Hashtable<String,String> readTextFileToHashtable(File file) throws IOException {
	
	// Builds a map from a tab-separated file: the first field of each line is the key and the
	// second the value, with later fields ignored. A later line with the same cleaned key
	// overwrites the earlier value, and an empty line stores an empty value under the empty key.
	Hashtable<String,String> ht = new Hashtable<>();

	DataInputStream in = null;
    try
    {
    	FileInputStream fstream = new FileInputStream(file);
     	in = new DataInputStream(fstream);
     	BufferedReader br = new BufferedReader(new InputStreamReader(in));
     	String strLine;
     	String[] tokens;
     	//Read File Line By Line
     	while ((strLine = br.readLine()) != null)   {
       	 	tokens = strLine.split("\t");
       	 	String category = "";
       	 	String attribNames = "";
       	 	if (tokens != null && tokens.length > 0) category = tokens[0];
       	 	if (tokens != null && tokens.length > 1) attribNames = tokens[1];
       	 	
       	 	// Double quotes, apostrophes and backticks are removed from the key only; the value
       	 	// keeps them.
       	 	category = category.replace("\"", "");
       	 	category = category.replace("'", "");
       	 	category = category.replace("`", "");
			ht.put(category, attribNames);
			
       	}
    }
    catch (Exception e)
    {
    	// As in the method above, errors are printed and the map built so far is returned.
    	e.printStackTrace();
    }
    finally {
    	// Close the input stream
    	if (in != null) {
    		try {
				in.close();
			} catch (Exception e1) {}
    	}
    }
    return ht;
}

//------------------------------------------------
public static StringBuffer readFileIntoString(File file) throws IOException {
	// Accumulates the file as characters in 1024-char chunks until read returns -1; the
	// InputStreamReader has no charset argument, so bytes are decoded with the platform default.
	StringBuffer sb = new StringBuffer();
    FileInputStream fis = new FileInputStream(file);
    try {
    	InputStreamReader reader = new InputStreamReader(fis);
    	char buffer[] = new char[1024];
		while (true) {
			int bytesRead = reader.read(buffer);
			if (bytesRead == -1) break;
			sb.append(buffer, 0, bytesRead);
		}
    }
    finally {
    	fis.close();
    }
	return sb;
}
//------------------------------------------------
static public int getFileSize(File file) throws IOException {
	// Measures the size by reading the whole file and summing the count from each read, rather
	// than asking the file system.
	int totalBytesRead = 0;
    FileInputStream fis = new FileInputStream(file);
    try {
    	byte buffer[] = new byte[1024];
		while (true) {
			int bytesRead = fis.read(buffer);
			if (bytesRead == -1) break;
			totalBytesRead += bytesRead;
		}
    }
    finally {
    	fis.close();
    }
	return totalBytesRead;
}
//------------------------------------------------
static public byte[] readSmallFile(File file) throws IOException {
	// Two passes over the file: getFileSize counts the bytes, then the overload below reads them.
	return readSmallFile(file, getFileSize(file));
}
//------------------------------------------------
static public byte[] readSmallFile(File file, int fileSize) throws IOException {
	// The buffer is exactly fileSize bytes; when fileSize exceeds the file length, the tail of the
	// array stays zero, which isPageBlank later trims away.
	byte buffer[] = new byte[fileSize];
    FileInputStream fis = new FileInputStream(file);
    try {
		// One read call fills the buffer from offset 0 with at most fileSize bytes.
		fis.read(buffer, 0, fileSize);
    }
    finally {
    	fis.close();
    }
	return buffer;
}
//------------------------------------------------
public static String readFileToString(File file) throws IOException {
	StringBuffer retString = readFileIntoString(file);
	// An empty file yields an empty buffer and so an empty string.
	if (retString == null) retString = new StringBuffer("");
	return retString.toString();
}

//Copy from one filename to another
public static void fileCopy(String sourceName, String destName) throws IOException {
	// Wraps both names in File objects and delegates, so the silent return on a missing source
	// applies here too.
	File sourceFile = new File(sourceName);
	File destinationFile = new File(destName);
	fileCopy(sourceFile, destinationFile);
}
//Copy from one filename to another
public static void fileCopy(File sourceFile, File destinationFile) throws IOException {
	// Copies bytes from source to destination, overwriting an existing destination file. A null
	// argument, or a source that is missing or not a regular file, returns without copying or
	// reporting anything; the other precondition failures throw FileCopyException.
	if (sourceFile == null || destinationFile == null) return;
	String sourceName = sourceFile.getPath();
	String destName = destinationFile.getPath();

	FileInputStream source=null;
	FileOutputStream destination=null;
	try {
		if (!sourceFile.exists() || !sourceFile.isFile()) return;
		if(!sourceFile.canRead())
			throw new FileCopyException("FileCopy: source file is unreadable: "+sourceName);

		// An existing destination must be a writable regular file; a new one needs an existing,
		// writable parent directory, found by parent() so that a bare name such as out.txt is
		// checked against the working directory.
		if(destinationFile.exists()) {
			if(!destinationFile.isFile())
				throw new FileCopyException("FileCopy: destination is not a file: "+destName);

			if(!destinationFile.canWrite())
				throw new FileCopyException("FileCopy: destination file is unwriteable: "+destName);
		}
        else {
        	File parentdir = parent(destinationFile);
        	if(!parentdir.exists())
        		throw new FileCopyException("FileCopy: destination directory doesn't exist: "+destName);

        	if(!parentdir.canWrite())
        		throw new FileCopyException("FileCopy: destination directory is unwriteable: "+destName);
        }

		source = new FileInputStream(sourceFile);
		destination = new FileOutputStream(destinationFile);
       	//Just in case this is a really big file, lets read 1KB at a time.
       	byte[] buffer = new byte[1024];
       	// Streams 1 KB at a time until read returns -1, so memory use does not grow with the file
       	// size.
       	while (true) {
       		int bytesRead = source.read(buffer);
       		if (bytesRead == -1) break;
    		destination.write(buffer, 0, bytesRead);
        }
    } finally {
    	// Each stream is closed on its own and close failures are swallowed, so an exception from
    	// the copy itself is the one the caller sees.
    	if(source != null) {
        	try {
                source.close();
        	} catch(IOException e) {
        		;
        	}
        }

        if(destination != null) {
        	try {
                destination.close();
            } catch(IOException e) {
                ;
            }
        }
    }
}

//Copy the files of one directory into another
public static void dirCopy(File source, File destination) throws IOException {
	// Copies only the direct children of source. Subdirectories are passed to fileCopy, which
	// returns silently for anything that is not a regular file, so nested folders are not copied;
	// recurseCopy handles them. A non-directory source does nothing.
	if (source.isDirectory()) {
		if (!destination.exists()) {
			destination.mkdir();
		}
		// Each target path joins the destination path and the child name with a backslash.
		// listFiles is called again for the loop test and for the element on every iteration, so
		// the listing is re-read each time.
		for (int i=0;i<source.listFiles().length;i++) {
		    File childFile = source.listFiles()[i];
		    fileCopy(
		    		childFile
		    		,new File(destination.getPath() + "\\" + childFile.getName())
		    	);
		}
	}
}
//Recursively copy a file or directory
public static void recurseCopy(File source, File destination) throws IOException {
	// Mirrors a tree depth-first: each directory is created at the destination with mkdir, which
	// makes one level only, so the destination's parent must already exist; each regular file is
	// copied with fileCopy.
	if (source.isDirectory()) {
		if (!destination.exists()) {
			destination.mkdir();
		}
		for (int i=0;i<source.listFiles().length;i++) {
		    File childFile = source.listFiles()[i];
		    recurseCopy(
		    		childFile
		    		,new File(destination.getPath() + "\\" + childFile.getName())
		    	);
		}
	}
	else {
		fileCopy(
	    		source
	    		,destination
	    	);
	}
}
//Recursively list folders and files
public static void recurseList(File source) throws IOException {
	// Walks the tree depth-first and prints each regular file's absolute path with its first 13
	// characters removed.
	if (source.isDirectory()) {
		for (int i=0;i<source.listFiles().length;i++) {
		    File childFile = source.listFiles()[i];
		    recurseList(childFile);
		}
	}
	else {
		System.out.println(source.getAbsolutePath().substring(13));
	}
}
//*******************************
//*     Page Builder
//*******************************
public static void pageBuilder(
	  String title
	, String metaKeywords
	, String metaDescriptions
	, File sourceDirectory
	, File destinationFile
	, boolean isDetailPage
	, HashMap<File,String> fileCache
) throws IOException {
	// Builds one output page from sourceDirectory/template.jsp: each header include directive is
	// replaced by the included file's text plus a scriptlet setting templatePage, then the title,
	// keywords and description tags are overwritten and the remaining include paths are moved
	// under template/. Every read goes through fileCache, so a map shared across many calls reads
	// each template file from disk only once.
	String destinationFileName = destinationFile.getPath();
	FileWriter fw = null;
	String sourceFileString;

    try {
		File sourceFile = new File(sourceDirectory, "template.jsp");
		
		// The cached text has already had its whitespace removed by HTMLHelper, so the include
		// patterns below must match that processed form.
		sourceFileString = readFileFromCache(fileCache, sourceFile);
		String startTagPattern = "<%@include file=\"components/header.html\"";
        String endTagPattern = "%>";
		int endTagIndex;
		// Visits each occurrence of the header include directive; the loop ends when indexOf
		// returns -1.
		for (int startTagIndex=sourceFileString.indexOf(startTagPattern);startTagIndex > -1;startTagIndex=sourceFileString.indexOf(startTagPattern, endTagIndex+1)) {
				endTagIndex = sourceFileString.indexOf(endTagPattern, startTagIndex);
				// An opening directive with no %> after it aborts the build with FileCopyException
				// naming the template.
				if (endTagIndex == -1) throw new FileCopyException("No end tag in " + sourceFile.getAbsolutePath() + " for: " + sourceFileString.substring(startTagIndex));
				String tag = sourceFileString.substring(startTagIndex, endTagIndex+endTagPattern.length());
				// The include name is the text between the first and last double quote of the
				// directive, e.g. components/header.html.
				String fileName = tag.substring(tag.indexOf("\"")+1, tag.lastIndexOf("\""));
				if (!fileName.equalsIgnoreCase("components/componentcontroller.jsp")) {
					if (fileName.equalsIgnoreCase("components/componentcontroller.jsp")) {
						if (isDetailPage) {
							fileName = "components/stockdetail.html";
						}
						else {
							fileName = "components/stocklisting.html";
						}
					}
					// The include is resolved against sourceDirectory and must exist; a missing
					// include aborts the build rather than leaving the directive in the page.
					File includedPage = new File(sourceDirectory, fileName);
					if (!includedPage.exists()) {
						throw new FileCopyException("Included page not found in file " + sourceFile.getAbsolutePath() + " for tag " + tag);
					}
					String includedPageContent = readFileFromCache(fileCache, includedPage);

					String beforeInsert = sourceFileString.substring(0,startTagIndex);
					String afterInsert = sourceFileString.substring(endTagIndex+endTagPattern.length());
					
					// The directive, from startTagIndex through the end of %>, is replaced by the
					// included content followed by a JSP scriptlet declaring templatePage as
					// "detail" or "stocklisting" according to isDetailPage.
					sourceFileString = beforeInsert;
					sourceFileString += includedPageContent;
					sourceFileString += "<% String templatePage = \"" + (isDetailPage ? "detail" : "stocklisting") + "\"; %>";
					sourceFileString += afterInsert;
				}
			}
		// Each setTag call replaces only the first matching tag and leaves the text unchanged when
		// the tag is absent; the values are inserted exactly as given, with no HTML escaping.
		sourceFileString = setTag("<title>","</title>","<title>"+title+"</title>",sourceFile,sourceFileString);
		sourceFileString = setTag("<meta name=\"keywords\"", "\">","<meta name=\"keywords\" content=\""+metaKeywords+"\">",sourceFile,sourceFileString);
		sourceFileString = setTag("<meta name=\"description\"", "\">","<meta name=\"description\" content=\""+metaDescriptions+"\">",sourceFile,sourceFileString);
		//paths 
		sourceFileString = StringHelper.replace(sourceFileString, "<%@include file=\"headerinit.html\"%>", "<%@include file=\"template/components/headerinit.html\"%>");
		sourceFileString = StringHelper.replace(sourceFileString, "<%@include file=\"components/", "<%@include file=\"template/components/");
		//create output file
		if (destinationFile.exists()) destinationFile.delete();
		if (destinationFile.exists()) destinationFile.createNewFile();
		fw = new FileWriter(destinationFile);
		fw.write(sourceFileString.toString());
	} finally {
		// Close failures are ignored; a failure while writing still reaches the caller as
		// IOException.
		if (fw != null) {
			try{fw.close();}catch(IOException ioe){}
		}
	}
}
//------------------------------------------------
private static String setTag(String startTagPattern, String endTagPattern, String newTagContent
		, File sourceFile, String sourceFileString) throws FileCopyException {
	// Replaces the text from the first startTagPattern through the next endTagPattern, both
	// included, with newTagContent. Example: with patterns '<title>' and '</title>',
	// '<title>Old</title>' is replaced whole by newTagContent. A missing start pattern returns the
	// string unchanged; a start with no end after it throws FileCopyException.
	String beforeInsert;
	int startTagIndex;
	int endTagIndex;
	String afterInsert;
	startTagIndex = sourceFileString.indexOf(startTagPattern);
	if (startTagIndex > -1) {
			endTagIndex = sourceFileString.indexOf(endTagPattern, startTagIndex);
			if (endTagIndex == -1) throw new FileCopyException("No end tag in " + sourceFile.getAbsolutePath() + " for: " + sourceFileString.substring(startTagIndex));
			beforeInsert = sourceFileString.substring(0,startTagIndex);
			afterInsert = sourceFileString.substring(endTagIndex+endTagPattern.length());
			sourceFileString = beforeInsert;
			sourceFileString += newTagContent;
			sourceFileString += afterInsert;
		}
	return sourceFileString;
}
//------------------------------------------------
private static String readFileFromCache(HashMap<File,String> fileCache, File sourceFile) throws IOException {
	// Returns the file's text with whitespace removed by HTMLHelper, reading and storing it on the
	// first request. Later requests for an equal File key return the stored string, so changes
	// made on disk after the first read are not seen while the same map is in use.
	String sourceFileString;
	if (fileCache.containsKey(sourceFile)) { 
		sourceFileString = fileCache.get(sourceFile);
	}
	else {
		// new String(byte[]) decodes with the platform default charset.
		sourceFileString = new String(readSmallFile(sourceFile));
		sourceFileString = HTMLHelper.removeWhitespace(sourceFileString);
		fileCache.put(sourceFile, sourceFileString);
	}
	return sourceFileString;
}
//------------------------------------------------
static class FileCopyException extends IOException {
	/**
	 * A subclass of IOException, so callers of the copy and page-building methods catch it
	 * together with ordinary I/O errors; it carries only a message.
	 */
	public FileCopyException(String msg) {
		super(msg);
	}
}

//------------------------------------------------
private static File parent(File f) {
  // Returns the directory that will hold f. When getParent is null, an absolute f maps to the
  // separator root, and a relative bare name such as out.txt maps to the JVM working directory
  // from user.dir.
  String dirname = f.getParent();
  if(dirname == null) {
    if(f.isAbsolute())
        return new File(File.separator);
    else
    	return new File( System.getProperty("user.dir") );
  }
  return new File(dirname);
}
//------------------------------------------------
public static boolean deleteDir(File dir) {
	// Deletes the directory together with its contents.
	return deleteDir(dir, true);
}
//------------------------------------------------
public static boolean deleteDir(File dir, boolean removeTheDir) {
    // Null, missing or non-directory input returns false without deleting anything.
    if (dir == null) {
    	return false;
    }

    if (!dir.exists()) {
    	return false;
    }

    if (!dir.isDirectory()) {
    	return false;
    }

    File candir;
    try {
        // The canonical path is compared with the absolute path, and deletion stops when they
        // differ, as they do for a directory reached through a symbolic link or a path containing
        // '.' or '..'. In that case, or when canonicalisation fails, false is returned and nothing
        // is removed.
        candir = dir.getCanonicalFile();
    } catch (IOException e) {
        return false;
    }

    if (!candir.equals(dir.getAbsoluteFile())) {
        return false;
    }

    File[] files = candir.listFiles();

    if (files != null) {
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Each entry is first deleted directly, which succeeds for files and empty
            // directories; only a directory that could not be removed is emptied and removed by
            // the recursive call. That call's result is not checked, so the final dir.delete shows
            // whether anything was left.
            boolean notDeleted = !file.delete();

            if (notDeleted && file.isDirectory()) {
                deleteDir(file, true);
            }
        }
    }
    // With removeTheDir false the directory itself is kept, and true is returned whether or not
    // every child was deleted.
    boolean delDir = true;
    if (removeTheDir) {
    	delDir = dir.delete();
    }
    
    return delDir;
}
@SuppressWarnings({ "rawtypes", "unused" })
public static void deleteDir(SFTP sftp, ChannelSftp channel, String dir) throws Exception{
	  // Removes a remote directory tree through the SFTP helper. It changes into dir, tries to
	  // delete each listed name as a file and, when that throws, treats the name as a directory
	  // and recurses; then it goes back with cd .. and removes dir. The current remote directory
	  // must therefore be dir's parent on entry, and it is that directory again on exit. The names
	  // . and .. are skipped so the listing does not recurse upwards.
	  if (!dir.equals( "." ) && !dir.equals( ".." )) {
	    sftp.cd(channel, dir);
	    List content = sftp.dir(channel);
	    Iterator iter = content.iterator();
	    while(iter.hasNext()) {
	      String fileOrDir = null;
		  // Each listing element is cast to String, so sftp.dir must return plain names.
		  fileOrDir = (String)iter.next();
	      try{
		      sftp.deleteFile(channel, fileOrDir);
		    }catch(Exception eee){
		      deleteDir(sftp, channel, fileOrDir);
		    }
	    }
	    sftp.cd(channel, "..");
	    sftp.deleteDir(channel, dir);
	  }
	}
//------------------------------------------------
public static File createZipFile(String zipFilename, String fileLocation, Object[] files) throws IOException {
	// Writes a zip named zipFilename holding each name in files, read from fileLocation joined to
	// the name with a backslash; the entry name is the given name, so any subpath in it is kept
	// inside the archive. Elements must be Strings or the cast throws ClassCastException. Each
	// input is closed in its own finally, and the zip stream is closed even when one file fails,
	// leaving a partial archive.
	byte[] buf = new byte[1024];
	ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilename));
	try {
		for (int i=0; i<files.length; i++) {
			FileInputStream in = new FileInputStream(fileLocation + "\\" + (String)files[i]);
			try {
				// Add ZIP entry to output stream.
		    	ZipEntry ze = new ZipEntry((String)files[i]);
		        out.putNextEntry(ze);
		
				// Transfer bytes from the file to the ZIP file
				int len;
				// Copies in 1 KB chunks; read returns -1 at the end, which the > 0 test also stops
				// on.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
		        // Complete the entry
		        out.closeEntry();
			} finally {
				in.close();
			}	
		}
	} finally {
		out.close();
	}	
	return new File(zipFilename);
}
//------------------------------------------------
public static Vector extractZipFile(String extractLocation, String zipFilename, boolean overwriteFileIfAlreadyExists) throws IOException {
	// Extracts without moving existing files to a backup folder.
	return extractZipFile(extractLocation, zipFilename, overwriteFileIfAlreadyExists, null);
}
public static Vector extractZipFile(String extractLocation, String zipFilename, boolean overwriteFileIfAlreadyExists, File backupFolder) throws IOException {
	
	// Doubles as a marker: the outer catch compares each exception's message with this text to
	// decide whether to fall back to gzip extraction.
	String possibleGzipMsg = "Cannot read and contents of the zip file, could be a GZIP format.";
	
	// Collects the names of the entries actually written, or on the gzip path the base name of the
	// single output file; directory entries are not listed.
	Vector fileList = new Vector();
	try {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFilename));
		try {
			// First extract all directories
			ZipEntry entry = null;
			
			Vector directories = new Vector();
			int countElements = 0;
			// The first pass only counts entries and collects directory entries; files are read in
			// a second pass from a freshly opened stream, because ZipInputStream only moves
			// forward.
			while ((entry = in.getNextEntry()) != null) {
				countElements++;
				if (entry.isDirectory()) {
					directories.add(entry);
				}
			}
			
			// Zero entries means the data was not read as a zip, so the gzip marker exception is
			// thrown.
			if (countElements == 0) throw new IOException(possibleGzipMsg);
			
			int element = 0;
			// Cycles through the directory entries until every one has been created. extract also
			// creates missing parent directories; a full pass with no progress ends with an
			// IOException.
			int failedInRow = 0;
			// Example: with entries A, B and C where B can never be created, A and then C are
			// created and removed from the list, leaving only B; its next failure sets failedInRow
			// to 1, equal to the list size 1, and the IOException is thrown.
			while (directories.size() > 0) {
				ZipEntry dirEntry = (ZipEntry)(directories.get(element));
				// For a directory entry, extract creates the folder and its missing parents
				// without reading the stream, and returns null only if the folder still does not
				// exist.
				String dirName = extract(dirEntry, in, extractLocation);
				if (dirName != null) {
					directories.remove(element);
					failedInRow = 0;
				}
				else {
					element++;
					if (++failedInRow >= directories.size()) {
						throw new IOException("Cannot create directory " + dirEntry.getName());
					}
				}
				if (element >= directories.size()) {
					element = 0;
				}
			}
		} catch (IOException ee) {
			throw ee;
		}
		finally {
			in.close();
		}

		in = new ZipInputStream(new FileInputStream(zipFilename));
		try {
			// Then extract all files
			ZipEntry entry = null;
			// Second pass: each file entry's path is checked against extractLocation before any
			// existing file is moved or written.
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					checkEntryInside(extractLocation, entry.getName());
					File existingFile = new File(extractLocation + File.separator + entry.getName());
					// With a backupFolder, an existing file is moved there under its base name
					// before extraction; the target is then absent, so the entry is written even
					// when overwriteFileIfAlreadyExists is false.
					if (backupFolder != null && existingFile.exists()) {
						if (!backupFolder.exists()) backupFolder.mkdirs();
						existingFile.renameTo(new File(backupFolder.getAbsolutePath() + File.separator + existingFile.getName())); 
					}
					// Without a backup folder, an existing file is replaced only when
					// overwriteFileIfAlreadyExists is true; otherwise the entry is skipped and
					// left out of the returned list.
					if (overwriteFileIfAlreadyExists || !existingFile.exists()) {
						String extractName = extract(entry, in, extractLocation);
						fileList.add(extractName);
					}
				}
			}
		} catch (IOException ee) {
			throw ee;
		} finally {
			in.close();
		}
		
	} catch (IOException ee) {
		// Any other IOException, including a rejected entry path or a directory that could not be
		// created, is printed and rethrown.
		if (!possibleGzipMsg.equals(ee.getMessage())) {
			ee.printStackTrace();
			throw ee;
		}
		else {
			System.out.println("No contents detected using zip format, so trying gzip...");
			try {
				// Gzip fallback: with a null output name, extractGZipFile derives one from
				// zipFilename, and only the base name of the written file is added to the list.
				String outputFilename = extractGZipFile(zipFilename, null);
				if (outputFilename != null) {
					fileList.add(new File(outputFilename).getName());
				}				
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	return fileList;
}
//------------------------------------------------
private static void checkEntryInside(String extractLocation, String entryName) throws IOException {
	// Throws when entryName, resolved against the canonical extractLocation, lands outside it. A
	// separator is appended before the prefix test so a sibling with a longer name fails: with
	// base /data/x, the entry ../xy/f resolves to /data/xy/f, which starts with /data/x but not
	// with /data/x/, and is rejected. An entry resolving to the base itself passes.
	File base = new File(extractLocation).getCanonicalFile();
	String basePath = base.getPath();
	if (!basePath.endsWith(File.separator)) basePath += File.separator;
	String target = new File(base, entryName).getCanonicalPath();
	if (!target.equals(base.getPath()) && !target.startsWith(basePath)) {
		throw new IOException("Zip entry " + entryName + " is outside " + base.getPath());
	}
}
//------------------------------------------------
public static String extract(ZipEntry entry, ZipInputStream in, String extractLocation) throws IOException {
	// Writes one entry under extractLocation and returns its name. A directory entry creates the
	// folder and returns null only if it still does not exist afterwards; a file entry creates its
	// parent folders from the part before the last '/' and copies the entry's bytes.
	String outFilename = entry.getName();
	checkEntryInside(extractLocation, outFilename);
	if (entry.isDirectory()) {
		File dir = new File(extractLocation + File.separator + outFilename);
		if (!dir.exists()) dir.mkdirs();
		if (!dir.exists()) {
			return null;
		}
	}
	else {
		//Get subpath from file
		int lastPathIndex = outFilename.lastIndexOf("/");
		// lastPathIndex > 0 skips names with no '/' and names whose only '/' comes first, so
		// top-level files need no folder creation.
		if (lastPathIndex > 0) {
			String outFilepath = outFilename.substring(0,lastPathIndex);
			File path = new File(extractLocation + File.separator + outFilepath);
			if (!path.exists()) path.mkdirs();
		}
		// Any existing file at this path is overwritten.
		OutputStream out = new FileOutputStream(extractLocation + File.separator + outFilename);		
		try {
			// Transfer bytes from the ZIP entry to the file
			byte[] buf = new byte[2048];
	        int len;
	        // ZipInputStream.read returns -1 at the end of the current entry, not of the archive,
	        // so this copies exactly one entry and leaves the stream ready for getNextEntry.
	        while ((len = in.read(buf, 0, 2*1024)) != -1) {
	            out.write(buf, 0, len);
	        }
			out.flush();
		} finally {
			out.close();
		}
	}
	return outFilename;
	
}
//------------------------------------------------
public static String extractGZipFile(String zipname, String outputFilename) throws IOException {
	// Decompresses a gzip file into outputFilename in 8 KB chunks and returns that name.
	int sChunk = 8192;

	// With no output name, one is derived from zipname: data.gz becomes data, x.zip becomes x.fbk
	// and x.fbk becomes x_extr.fbk. String.replace changes every occurrence, not just the
	// extension, and a name containing none of the three leaves outputFilename null.
	if (outputFilename == null) {
		if (zipname.indexOf(".gz") > -1) {
			outputFilename = zipname.replace(".gz", "");
		}
		else if (zipname.indexOf(".zip") > -1) {
			outputFilename = zipname.replace(".zip", ".fbk");
		}
		else if (zipname.indexOf(".fbk") > -1) {
			outputFilename = zipname.replace(".fbk", "_extr.fbk");
		}
	}
	GZIPInputStream zipin = null;
	FileOutputStream out = null;
	byte[] buffer = new byte[sChunk];
	int length;
	try {
		zipin = new GZIPInputStream(new FileInputStream(zipname));
		out = new FileOutputStream(outputFilename);
		while ((length = zipin.read(buffer, 0, sChunk)) != -1) {
			out.write(buffer,0,length);
		}
		return outputFilename;
	} catch (IOException ee) {
		// Failures are printed and rethrown; both streams are closed in finally with close errors
		// ignored.
		ee.printStackTrace();
		throw ee;
	} finally {
		if (out != null) {
			try {out.close();} catch (Exception e) {}
		}
		if (zipin != null) {
			try {zipin.close();} catch (Exception e) {}
		}
	}
}
//------------------------------------------------
public static String createGZipFile(String inputFilename, String outputFilename) throws IOException {
	
//		encapsulating the FileOutputStream in a GZIPOutputStream,
//		the default input buffer of 512 bytes will be used.
	if (outputFilename == null && inputFilename.lastIndexOf(".") > -1) {
		// The default output name replaces the last extension with .gz, so report.txt becomes
		// report.gz; a name without a dot leaves the output name null.
		outputFilename = inputFilename.substring(0, inputFilename.lastIndexOf(".")) + ".gz";
	}
	
	BufferedWriter bufferedWriter = null;
	BufferedReader bufferedReader = null;
	try {
		// The input is copied line by line through a reader and writer using the platform default
		// charset, and every line is ended with the platform line separator. The result is
		// re-encoded text, not a byte copy: original line endings are normalised and a final
		// newline is always added.
		bufferedWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFilename))));
        bufferedReader = new BufferedReader(new FileReader(inputFilename));
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            bufferedWriter.write(line);      
            bufferedWriter.newLine();
        }
		return outputFilename;
	} catch (IOException ee) {
		ee.printStackTrace();
		throw ee;
	} finally {
		// The writer is closed first so the GZIPOutputStream underneath writes its trailer.
		if (bufferedWriter != null) {
			try {bufferedWriter.close();} catch (IOException ioe){}
		}
		if (bufferedReader != null) {
			try {bufferedReader.close();} catch (IOException ioe){}
		}
	}

}



//------------------------------------------------
//Return value - true if differences were found, otherwise false
//------------------------------------------------
public static boolean zipCompare(File fileA, File fileB) throws IOException {
	// True when zipGetDifferences reports at least one path.
	Vector differences = zipGetDifferences(fileA, fileB);
	if (differences != null && differences.size() > 0) return true;
	return false;
}
//------------------------------------------------
//Return value - paths of differing files, empty if matches
//------------------------------------------------
public static Vector zipGetDifferences(File fileA, File fileB) throws IOException {

	// Extracts both archives into the fixed folders _temp__a and _temp__b under the working
	// directory and collects the relative paths of files that differ or exist on one side only.
	Vector differentFiles = new Vector();

	//unzip both files into temporary folders
	String tempDirA = "_temp__a";
	String tempDirB = "_temp__b";

	File dirA = new File(tempDirA);
	File dirB = new File(tempDirB);

	try {
		//Delete folder if exists or create if unexists
		if (dirA.exists()) deleteDir(dirA);
		if (dirB.exists()) deleteDir(dirB);
		dirA.mkdir();
		dirB.mkdir();
		extractZipFile(dirA.getPath(), fileA.getPath(), true);
		extractZipFile(dirB.getPath(), fileB.getPath(), true);
		
		//Compare directories
		for (int i=0;i<dirA.listFiles().length;i++) {
		    File childFileA = new File(dirA, dirA.listFiles()[i].getName());
		    File childFileB;
		    if (new File(dirB, childFileA.getName()).exists()) {
		    	childFileB = new File(dirB, childFileA.getName());
			    recurseCompareStoreDifferences(dirA.getPath(), dirB.getPath(), childFileA, differentFiles);
		    }
		    else {
		    	//Does exist in A but not in B
		    	String pathToStore = childFileA.getPath().substring(childFileA.getPath().indexOf(File.separatorChar)+1);
		    	differentFiles.add(pathToStore);
		    }
		}
		//Files present in B but not matched in A
		Vector reverseDifferences = new Vector();
		// The reverse pass walks B against A. Files only in B are caught because fileCompare
		// returns false when its second file is missing; differing files are found again, and the
		// contains check keeps each path only once.
		for (int i=0;i<dirB.listFiles().length;i++) {
		    File childFileB = new File(dirB, dirB.listFiles()[i].getName());
		    recurseCompareStoreDifferences(dirB.getPath(), dirA.getPath(), childFileB, reverseDifferences);
		}
		for (Object path : reverseDifferences) {
			if (!differentFiles.contains(path)) differentFiles.add(path);
		}
	} finally {
		//Delete temporary folders
		if (new File(tempDirA).exists()) deleteDir(new File(tempDirA));
		if (new File(tempDirB).exists()) deleteDir(new File(tempDirB));
	}
	return differentFiles;
}
//------------------------------------------------
private static void recurseCompareStoreDifferences(String rootA, String rootB, File fileA, Vector differences) throws IOException {
	
	// Only fileA's name is used; its location is rebuilt from rootA, which grows by '/' plus the
	// folder name at each level, and its twin is looked up under rootB with the same relative
	// name. A regular file that fails fileCompare, including one missing on the B side, is
	// recorded without its first folder.
	if (new File(rootA, fileA.getName()).isDirectory()) {
		for (int i=0;i<new File(rootA, fileA.getName()).listFiles().length;i++) {
		    File childFileA = new File(rootA, new File(rootA, fileA.getName()).listFiles()[i].getName());
		    File childFileB = new File(rootB, new File(rootA, fileA.getName()).listFiles()[i].getName());
		    recurseCompareStoreDifferences(rootA+"/"+fileA.getName(), rootB+"/"+fileA.getName(), childFileA, differences);
		}
	}
	else {
		File childFileA = new File(rootA, fileA.getName());
	    File childFileB = new File(rootB, fileA.getName());
		boolean match = false;
		// A read error counts as a difference instead of aborting the whole comparison.
		try {
			match = fileCompare(childFileA, childFileB);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			match = false;
		}
		if (!match) {
			String pathToStore = childFileA.getPath().substring(childFileA.getPath().indexOf(File.separatorChar)+1);
			differences.add(pathToStore);
		}
	}
}
//------------------------------------------------
private static boolean recurseCompare(File fileA, File fileB) throws IOException {
	// Compares two trees: both must be files or both directories, directories need equal child
	// counts, and children are compared pairwise by position in their listFiles arrays, first
	// recursively and then by name.
	if (fileA.isDirectory() != fileB.isDirectory()) return false;
	if (fileA.isDirectory()) {
		boolean match;
		if (fileA.listFiles().length != fileB.listFiles().length) return false;
		for (int i=0;i<fileA.listFiles().length;i++) {
		    File childFileA = fileA.listFiles()[i];
		    File childFileB = fileB.listFiles()[i];
		    match = recurseCompare(childFileA, childFileB);
		    if (!match) return false;
		    match = childFileA.getName().equals(childFileB.getName());
		    if (!match) return false;
		}
		return true;
	}
	else {
		boolean match;
		match = fileCompare(fileA, fileB);

	    if (!match) return false;
	    return true;
	}
}
//------------------------------------------------
public static boolean fileCompare(File expected, File actual) throws IOException {
	// Compares two text files line by line with readLine, so line terminators are not compared and
	// files differing only in CRLF versus LF match. A missing actual file or a null expected file
	// returns false.
	if (actual == null || !actual.exists()) return false;
	if (expected == null) return false;
	if (actual == null) return false;
	
	FileReader fr1 = null;
	FileReader fr2 = null;
	LineNumberReader expReader = null;
	LineNumberReader actReader = null;
	try {
		fr1 = new FileReader(expected);
		fr2 = new FileReader(actual);
	
		expReader = new LineNumberReader(fr1);
		actReader = new LineNumberReader(fr2);
	
		if ( expReader == null || actReader == null ) {
			return false;
		}
	
		String expLine;
		String actLine;
	
		while ((true)) {
			expLine = expReader.readLine();
			actLine = actReader.readLine();
			// Both readers ending together means every line matched. If only actual ends,
			// equals(null) is false; if only expected ends, expLine is null; either way the files
			// differ.
			if (expLine == null && actLine == null) {
				break;
			}
	
			if (expLine == null || !(expLine.equals(actLine))) {
				return false;
			}
		}
		return true;
	}
	finally {
		// Closing a LineNumberReader also closes its FileReader, so the later closes act on
		// readers that are already closed.
		if (expReader != null) expReader.close();
		if (actReader != null) actReader.close();
		if (fr1 != null) fr1.close();
		if (fr2 != null) fr2.close();
	}
}
//***********************************
//*  doBackup
//***********************************
public static void doBackup() {
	// The chooser opens with no parent component, so no splash or result dialog appears.
	doBackup(null);
}
//***********************************
public static void doBackup(Component parentComponent) {
	// The default name carries only the day of the month, e.g. rotational_backup_day_14.fbk on the
	// 14th, so backups cycle through at most 31 names and each is reused a month later.
	String fileName = "rotational_backup_day_" + new PersistenceCalendar().get(PersistenceCalendar.DAY_OF_MONTH) + ".fbk";
	//Open dialog to choose the backup location
	final JFileChooser fc = new JFileChooser();
	fc.setDialogTitle("Choose Backup Location");
	fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	fc.setCurrentDirectory(new File("./_backup/"));
	fc.setSelectedFile(new File("./_backup/", fileName));
	// Local filter showing only directories and files with exactly the default name; it reads
	// fileName, which is effectively final.
	class FValidFile extends FileFilter {
		public boolean accept(File f) {
			if ( f.isDirectory() || f.getName().equals(fileName) ) return true;
			return false;
		}

		public String getDescription() {
			return "Backup file";
		}
	}
	FValidFile fvf = new FValidFile();
	fc.setFileFilter(fvf);

	// The dialog is modal; cancelling or closing it returns without a backup.
	int result = fc.showOpenDialog(null);
	if (result == JFileChooser.APPROVE_OPTION) {
		File importFile = fc.getSelectedFile();
		doBackup(parentComponent, importFile);
	}
}
//***********************************
public static void doBackup(Component parentComponent, File rotationalBackupFile) {
    // Backs up IR.fdb from the working directory into rotationalBackupFile, by default the
    // day-numbered file in _backup; an existing target is deleted first. On Windows backup.bat
    // runs with the database path, target path and a password as quoted arguments; elsewhere
    // SiteConnectUtils.executeGbak runs with -b -g. A nonzero exit becomes an IOException, and
    // every exception goes to ExceptionManager.handleException.
    try{
		File backupFolder = new File("_backup");
		if( !backupFolder.exists() ) backupFolder.mkdir();
		if(rotationalBackupFile == null) {
			rotationalBackupFile = new File(backupFolder, "rotational_backup_day_" + new PersistenceCalendar().get(PersistenceCalendar.DAY_OF_MONTH) + ".fbk");	
		}
		if( rotationalBackupFile.exists() ) rotationalBackupFile.delete();
		String execFile = "backup.bat"
			+ " \"" + new File("IR.fdb").getAbsolutePath() + "\""
			+ " \"" + rotationalBackupFile.getAbsolutePath() + "\""
			+ " \"masterkey\"";

		System.out.println("execFile: " + execFile);

		Splash splash = null;
		// parentComponent must be a JComponent here; the splash exists only when a parent was
		// given, which is also the condition under which it is hidden below.
		if (parentComponent != null) {
			splash = new Splash("Backing up data, please wait...");
			splash.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			((JComponent)parentComponent).getTopLevelAncestor().paint(((JComponent)parentComponent).getTopLevelAncestor().getGraphics());
			// The window and splash are painted at once with their own Graphics, so the message is
			// drawn before the wait below blocks this thread.
			splash.paint(splash.getGraphics());
		}

		int procRetVal;
		if (Security.isOnWindowsPlatform()) {
			// waitFor blocks until the batch file exits, and its exit code decides success.
			Process process = Runtime.getRuntime().exec(execFile);
		    procRetVal = process.waitFor();
		} else {
			procRetVal = SiteConnectUtils.executeGbak("-b -g", new File("IR.fdb").getAbsolutePath(), rotationalBackupFile.getAbsolutePath());
		}
		if (procRetVal != 0) {
			if (splash != null) splash.setVisible(false);
			throw new IOException("Backup did not complete, exit code " + procRetVal);
		}
		
		if (parentComponent != null) {
			splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			splash.setVisible(false);
		    JOptionPane.showConfirmDialog(parentComponent, "Backup successfully complete to " + rotationalBackupFile.getAbsolutePath(), "Backup", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
    } catch (Exception e) {
    	ExceptionManager.handleException(parentComponent,e);
    }
} 
//***********************************
//*   purge logs
//***********************************
public static void purgeLogs() {
	// purgeTime is the current time minus 32 days in milliseconds; any .log file in _backup last
	// modified before that moment is deleted.
	int daysBack = 32;
	Calendar cal = Calendar.getInstance();
	cal.add(Calendar.DATE, daysBack*-1);
	final long purgeTime = cal.getTimeInMillis();
 
	File directory = new File("_backup");
	if (!directory.exists()) directory.mkdir();
	// The folder was created just above, so the else branch runs only when it could not be
	// created.
	if (directory.exists()) {
		File[] listFiles = directory.listFiles(new java.io.FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".log");
			}
		});
	
		for(File listFile : listFiles) {
		    if(listFile.lastModified() < purgeTime) {
		        if(!listFile.delete()) {
		            System.err.println("Unable to delete file: " + listFile);
		        }
		        else {
		        	System.out.println("Deleted file: " + listFile);
		        }
		    }
		}
	}
	else {
		System.out.println("Files were not deleted, directory does not exist.");
	}
	// After purging, the live logs are moved into _backup under timestamped names, so they start
	// afresh and later become candidates for the purge.
	backupLog(new File("tillerror.log"),"tillerror");
	backupLog(new File("tillaudit.log"),"tillaudit");
	backupLog(new File("interconnect.log"),"interconnect");
	backupLog(new File("download.log"),"download");
}
//***********************************
public static void backupLog(File logFile, String backupName) {
	// Moves logFile into _backup as backupName_<milliseconds>.log, e.g. tillaudit_<millis>.log; a
	// missing log is ignored, and a failed rename is not reported.
	if (!logFile.exists()) return;
	if (!new File("_backup").exists()) new File("_backup").mkdir();
	File backupFile = new File("_backup",backupName + "_" + new PersistenceCalendar().getTimeInMillis() + ".log");
	logFile.renameTo(backupFile);
}
//***********************************
public static void validateAndFixIds(PersistenceManager pm) throws Exception {
	// Checks the id generators for the default site and till with fromWebservice false, so an
	// out-of-range generator leads to a quick optimise. Any failure is rolled back, written to the
	// error log and not rethrown; only the statement is closed here, the connection stays with the
	// PersistenceManager.
	Connection conn = null;
	Statement stmt = null;
	try {
		conn = pm.getConnection();
		stmt = conn.createStatement();
		validateAndFixIds(pm, stmt, pm.getDefaultSiteId(), pm.getDefaultTillId(), false);
	} catch (Exception e) {
		try {
			pm.rollback();
		} catch (Exception ee) {
		}
		ExceptionManager.writeToErrorLog(e);
	} finally {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}
}
//***********************************
public static void validateAndFixIds(PersistenceManager pm, Statement stmt, int siteId, int tillId, boolean fromWebservice) throws Exception {
	String tableOutOfRange;
	// checkNextIds returns the name of a table whose generator is out of range, or null; a commit
	// follows straight away.
	tableOutOfRange = GeneratorHelper.checkNextIds(null, stmt, siteId, tillId);
	stmt.getConnection().commit();
	if (tableOutOfRange != null) {
		// Web-service callers reset the generators directly. Other callers run doQuickOptimise,
		// which also resets them and repairs classification rows, then check again and send an
		// alert mail naming the table if it is still out of range.
		if (fromWebservice) {
			GeneratorHelper.setNextIdsAndNextCodes(null, stmt, siteId, tillId);
			stmt.getConnection().commit();
		}
		else {
			doQuickOptimise(pm);
			tableOutOfRange = GeneratorHelper.checkNextIds(null, stmt, siteId, tillId);
			if (tableOutOfRange != null) {
				MailHelper.sendMail("support@posvendor.example", "Generator Out of Number Range", "The id generator " + tableOutOfRange + " is out of range following an automcatic renumber attempt. This requires immediate attention.",false);
			}
		}
	}
}

//***********************************
//*   do optimise
//***********************************
public static void doOptimise(PersistenceManager pm, JDesktopPane desktopPane) {
	// Full optimisation with a confirmation prompt and result dialogs.
	doOptimise(pm, desktopPane, true, true, true);
}
//***********************************
public static void doOptimise(PersistenceManager pm, Container desktopPane, boolean full, boolean showMessage, boolean sendEmailToSupport) {
	// Only a full run asks for confirmation, because it ends by exiting the application.
	if( full && showMessage ) {
		if( JOptionPane.showConfirmDialog( desktopPane, "This process will close " + PoSFrame.APPLICATION_NAME + ".\n\nDo you want to continue?\n\n", "Optimise",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ) {
			return;
		}
	}
	
	// The refresh timer stays off while the database is repaired; it is turned back on only at the
	// end of a non-full run, since a full run calls System.exit in finally before reaching that
	// line.
	pm.setEnableRefreshTimer(false);

	
	doQuickOptimise(pm);

	try {
		if( full ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			
			try {
				// The icshutdown.yes marker is created before the backup; its presence later adds
				// a five-second wait before the connection is closed.
				new File("icshutdown.yes").createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				ExceptionManager.writeToErrorLog(e1);
			}
			File backupFolder = new File("_backup");
			if( !backupFolder.exists() ) backupFolder.mkdir();
			// The backup and the renamed database share one yyyyMMddHHmmss stamp, as
			// _backup/<stamp>.FBK and _backup/<stamp>.FDB, so each run's pair can be matched.
			String now = sdf.format(new PersistenceCalendar().getTime());
			File backupFile = new File("_backup/" + now + ".FBK");
			File backupDbFile = new File("_backup/" + now + ".FDB");

			Splash splash = null;
			if (desktopPane != null) {
				splash = new Splash("Optimising, please wait...");
				splash.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (desktopPane instanceof PoSFrame) {
					((PoSFrame)desktopPane).paint(((PoSFrame)desktopPane).getGraphics());
				} else {
					try {
						BOFrame.getBOFrame(desktopPane).paint(BOFrame.getBOFrame(desktopPane).getGraphics());
					} catch(Exception ee) {
						
					}
				}
				splash.paint(splash.getGraphics());
			}

			// The database is first backed up through executeGbak with -b -g; the rebuild steps
			// below run only when that exits 0, so a failed backup leaves IR.fdb in place.
			int exitValue = SiteConnectUtils.executeGbak("-b -g", new File("IR.fdb").getAbsolutePath(), backupFile.getAbsolutePath());
			if (exitValue == 0) {
				if (new File("icshutdown.yes").exists()) {
					Thread.sleep(5000);
				}
				pm.getConnection().close();
				File dbFile = new File("IR.fdb");
				// Force the database to shut down so its file can be renamed
				try {
					// gfix is asked to force the database to shut down after 5 seconds, using the
					// local password and port from PersistenceManager; failures are only printed,
					// because the rename test below decides whether to go on.
					Process process = Runtime.getRuntime().exec(new String[] {"gfix", "-shut", "-force", "5", "-USER", "SYSDBA", "-PASSWORD", PersistenceManager.localDBpassword, "localhost/" + PersistenceManager.localDBport + ":" + dbFile.getAbsolutePath()});
				    int procRetVal = process.waitFor();
				}
				catch (Exception e) {e.printStackTrace();}
				/*
				 * Try and delete (rename) the icserver database.
				 * If the database cannot be deleted, then connections have not been closed.
				 */
				Thread.sleep(5000);
				// Renaming the database to a temporary name and back shows whether it can be moved
				// at all. If the rename did not happen, a warning is shown and the method returns,
				// but finally still calls System.exit.
				File testRenameFile = new File("__rename_test_" + System.currentTimeMillis() + ".fdb");
				try {
					dbFile.renameTo(testRenameFile);
					if (testRenameFile.exists()) {
						testRenameFile.renameTo(dbFile);
					}
					else {
						throw new Exception();
					}
					
				} 
				catch (Exception ee) {
					JOptionPane.showConfirmDialog(desktopPane, "Optimisation did not complete.\n\nPlease ensure the database is not being accessed by another computer (i.e. alternative Back-Office or Till)", "Optimise", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
					return;
				}
					
				// The live file is moved to the stamped .FDB in _backup, freeing the IR.fdb name
				// for the restore from the .FBK.
				if (dbFile.exists()) dbFile.renameTo(backupDbFile);
				
				// The restore recreates IR.fdb from the backup with the flags -c -r -i -p 4096;
				// its exit value replaces the backup's and decides the final message.
				exitValue = SiteConnectUtils.executeGbak("-c -r -i -p 4096", backupFile.getAbsolutePath(), new File("IR.fdb").getAbsolutePath());
				
				//Apply indexes after re-creation
				Statement stmt = null;
				try {
					// Index rules are applied over the PersistenceManager connection; errors are
					// logged and rolled back without failing the optimise.
					stmt = pm.getConnection().createStatement();
					HostedDbRules.applyIndexRules(null, stmt, true);
					pm.getConnection().commit(); 
				} catch(Exception e1)  {
					ExceptionManager.writeToErrorLog(e1);
					try {pm.getConnection().rollback();} catch (Exception ee) {}
				} finally {
					if (stmt != null) stmt.close();
				}
			}
			
			// splash is non-null here because it was created under the same desktopPane check.
			if (desktopPane != null) {
				splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				splash.setVisible(false);
				if (exitValue == 0) {
					JOptionPane.showConfirmDialog(desktopPane, "Optimisation successfully complete", "Optimise", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					JOptionPane.showConfirmDialog(desktopPane, "Optimisation did not complete.\n\nPlease ensure the database is not being accessed by another computer (i.e. alternative Back-Office or Till)", "Optimise", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		else {
			// A quick-only run always reports success, since doQuickOptimise logs its own errors
			// without throwing, and sends a notification mail.
			JOptionPane.showConfirmDialog(
					desktopPane, "Optimisation successfully complete", "Optimise", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE
			);
			MailHelper.sendMail("ab1.controlhost.example", "Application quick optimisation ran", "Application quick optimisation success.", false);
		}
	} catch (Exception e1) {
		// A failure is logged, shown to the user and mailed; an error while mailing is only
		// printed.
		ExceptionManager.writeToErrorLog(e1);
		ExceptionManager.handleException(desktopPane, e1);
		try {
			MailHelper.sendMail("ab1.controlhost.example", "Application quick optimisation failed", "Application optimisation error: " + e1.getMessage(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	} finally {
		if (full) {
			System.exit(0);
		}
		pm.setEnableRefreshTimer(true);
	}
}
//-----------------------
//*-----quick optimise------------------------------------
//*-------------------------------------------------------
private static void doQuickOptimise(PersistenceManager pm) {
	// Runs in order: reset the id generators for the default site and till, give classification
	// rows that lack an option id the matching option (first case-sensitively, then ignoring
	// case), and delete classification rows whose vendor_article on either side is missing. Each
	// stage commits. Changes are described in an HTML report that is mailed when non-empty. Any
	// exception rolls back the current stage and is logged, not rethrown.
	Connection conn = null;
	Statement stmt = null;
	Statement stmt1 = null;
	try {
		conn = pm.getConnection();
		stmt = conn.createStatement();

		//Set up generators
		GeneratorHelper.setNextIdsAndNextCodes(null,stmt, pm.getDefaultSiteId(), pm.getDefaultTillId());
		pm.commit();
		
		String sql;
		String correctedOptions = "";

		// For each classification row with a null option_id, picks the lowest option id whose
		// description ends the article's short description after ': ', limited to the option
		// headers already used by the same master article, or any header when that article uses
		// none yet.
		sql = " select  min(od1.option_id),vac.vendor_article_clsfn_id, va.vendor_article_code, va.short_description " +
		" from vendor_article_clsfn vac, vendor_article va, option_data od1, article a " +
		" where va.vendor_article_id = vac.vendor_article_id2 and a.article_id = va.article_id " +
		" and (od1.option_hdr_id in (select od2.option_hdr_id from vendor_article_clsfn vac2, option_data od2 where vac2.vendor_article_id1 = vac.vendor_article_id1 " +
				"and od2.option_id = vac2.option_id) or (select count(*) from vendor_article_clsfn vac2, option_data od2 where vac2.vendor_article_id1 = vac.vendor_article_id1 " +
					"and od2.option_id = vac2.option_id) = 0) " +
		" and va.short_description like '%: '||od1.description " +
		" and a.article_type_domain_id = 1016 " +
		" and vac.vendor_article_clsfn_id in ( " +
		"   select vac.vendor_article_clsfn_id " +
		"   from vendor_article_clsfn vac, vendor_article va, article a " +
		"   where va.vendor_article_id = vac.vendor_article_id2 and a.article_id = va.article_id " +
		"   and a.article_type_domain_id = 1016 " +
		"   and vac.option_id is null) " +
		" group by 2,3,4 ";
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			// Updates run on a second statement because executing on stmt would close the
			// ResultSet still being iterated.
			if (stmt1 == null) stmt1 = conn.createStatement();
			stmt1.executeUpdate("update vendor_article_clsfn set option_id = " + rs.getInt(1) + " where vendor_article_clsfn_id = " + rs.getInt(2));
			
			if (correctedOptions.equals("")) {
				correctedOptions += "The following orphaned options have been re-attached to the master article:<br /><br />";
			} else {
				correctedOptions += "<br />";
			}
			correctedOptions += "VAClsfnId: " + rs.getInt(2) + "   Article: " + rs.getString(3) + " - " + rs.getString(4);
		}
		pm.commit();
		// Same query with both sides upper-cased, so differences in letter case still match; rows
		// fixed by the first pass no longer have a null option_id and are not selected again.
		sql = " select  min(od1.option_id),vac.vendor_article_clsfn_id, va.vendor_article_code, va.short_description " +
		" from vendor_article_clsfn vac, vendor_article va, option_data od1, article a " +
		" where va.vendor_article_id = vac.vendor_article_id2 and a.article_id = va.article_id " +
		" and (od1.option_hdr_id in (select od2.option_hdr_id from vendor_article_clsfn vac2, option_data od2 where vac2.vendor_article_id1 = vac.vendor_article_id1 " +
				"and od2.option_id = vac2.option_id) or (select count(*) from vendor_article_clsfn vac2, option_data od2 where vac2.vendor_article_id1 = vac.vendor_article_id1 " +
					"and od2.option_id = vac2.option_id) = 0) " +
		" and upper(va.short_description) like '%: '||upper(od1.description) " +
		" and a.article_type_domain_id = 1016 " +
		" and vac.vendor_article_clsfn_id in ( " +
		"   select vac.vendor_article_clsfn_id " +
		"   from vendor_article_clsfn vac, vendor_article va, article a " +
		"   where va.vendor_article_id = vac.vendor_article_id2 and a.article_id = va.article_id " +
		"   and a.article_type_domain_id = 1016 " +
		"   and vac.option_id is null) " +
		" group by 2,3,4 ";
		rs = stmt.executeQuery(sql);
		while (rs.next()) {
			if (stmt1 == null) stmt1 = conn.createStatement();
			stmt1.executeUpdate("update vendor_article_clsfn set option_id = " + rs.getInt(1) + " where vendor_article_clsfn_id = " + rs.getInt(2));
			
			if (correctedOptions.equals("")) {
				correctedOptions += "The following orphaned options have been re-attached to the master article:<br /><br />";
			} else {
				correctedOptions += "<br />";
			}
			correctedOptions += "VAClsfnId: " + rs.getInt(2) + "   Article: " + rs.getString(3) + " - " + rs.getString(4);
		}
		pm.commit();
		
		//Remove classifications without a matching vendor_article
		sql = 
			  " select vac.vendor_article_clsfn_id, vac.vendor_article_id1, vac.vendor_article_id2 from vendor_article_clsfn vac "
			+ "   left outer join vendor_article va on va.vendor_article_id = vac.vendor_article_id1 "
			+ "   left outer join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id2 "
			+ "  where va.vendor_article_id is null or va1.vendor_article_id is null "
		;
		
		// The ids are collected first and deleted afterwards, so no delete runs while the query's
		// ResultSet is being read.
		ArrayList<Integer> orphanClsfns = new ArrayList<>();
		rs = stmt.executeQuery(sql);
		while (rs.next()) {
			if (correctedOptions.equals("")) {
				correctedOptions += "The following vendor_article_clsfn_ids have been removed as they had no corresponding vendor_article:<br /><br />";
			} else {
				correctedOptions += "<br />";
			}
			correctedOptions += "VAClsfnId: " + rs.getInt(1) + "   VAId1: " + rs.getInt(2) + "  VAID2: " + rs.getInt(3);
			orphanClsfns.add(rs.getInt(1));
		}
		for (Integer orphanVAId:orphanClsfns) {
			if (stmt1 == null) stmt1 = conn.createStatement();
			String sqld = "delete from vendor_article_clsfn where vendor_article_clsfn_id = " + orphanVAId;
			System.out.println("sql: " + sqld);
			stmt1.executeUpdate(sqld);
		}
		pm.commit();
		
		// The mail is sent only when at least one row was changed or removed.
		if (!correctedOptions.equals("")) {
			MailHelper.sendMail("ab1.controlhost.example", "Re-attached Orphaned Options", correctedOptions,false);
		}

	} catch(Exception e)  {
		try {pm.rollback();} catch (Exception ee) {}
		ExceptionManager.writeToErrorLog(e);
	} finally {
		if (stmt != null) try{stmt.close();} catch (SQLException e) {}
		if (stmt1 != null) try{stmt1.close();} catch (SQLException e) {}
	}
}

//-------------------------------------------------------
public static byte[] readBinaryFile(File inFile) {
	FileInputStream inStream = null;
	// Reads the file one byte at a time into a list of boxed Bytes, then copies them into an
	// array. The loop has no exit of its own: the EOFException at end of file ends it and is
	// ignored. Any other error is printed and the bytes read so far are still returned, so a
	// missing file gives an empty array.
	ArrayList al = new ArrayList();
	try {
		inStream = new FileInputStream(inFile);
		DataInputStream input = new DataInputStream(inStream);
 
		byte b;
		while(true) {
			b = input.readByte();
			al.add(new Byte(b));
		}
	} catch(EOFException e)	{
	} catch(Exception e) {
		System.out.println(e.getMessage());
		e.printStackTrace();
	} finally {
		try	{
			if (inStream != null) inStream.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	byte[] ba = new byte[al.size()];
	for (int i=0;i<al.size();i++) {
		ba[i] = (Byte)al.get(i);
	}
	return ba;
}
//------------------------------------------------------
public static String runProcess(String execFile) throws IOException, InterruptedException {
	// Starts execFile, gathers all of its standard output and then its standard error through
	// getReturnString, waits for it to exit and returns the combined text; the exit code is not
	// part of the result. Runtime.exec splits the string on whitespace, so quoted arguments
	// containing spaces are not kept together.
	Process process = Runtime.getRuntime().exec(execFile);
    String outString = getReturnString(process);
    int procRetVal = process.waitFor();
   	return outString;
}
//------------------------------------------------------
private static String getReturnString(Process process) throws IOException {
	// Standard output is read to its end before the error stream, each byte taken as one char, so
	// multi-byte characters are not decoded.
	InputStream is = process.getInputStream();
    int c;
    String outString = "";
    while ((c = is.read()) != -1) {
    	outString += (char)c;
    }
	is = process.getErrorStream();
    while ((c = is.read()) != -1) {
    	outString += (char)c;
    }
	return outString;
}

public static String getCurrentFilePath() {
	// Resolves a placeholder name against the working directory and cuts it off again, leaving the
	// directory with a trailing separator: /opt/app/(currentpathcheck) becomes /opt/app/.
	String currentPath = new File("(currentpathcheck)").getAbsolutePath();
	currentPath = currentPath.substring(0, currentPath.length() - "(currentpathcheck)".length()); 
	return currentPath;
}

/**
 * Opens a file or URL with the default handler: rundll32 on Windows, the desktop elsewhere. As with
 * rundll32, a desktop that has no handler for it does not fail the caller; that is logged.
 */
public static void openWithDefaultHandler(String target) throws IOException {
	if (Security.isOnWindowsPlatform()) {
		Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", target});
	} else if (Desktop.isDesktopSupported()) {
		try {
			// A target starting with a lowercase scheme and :// is browsed as a URI, with spaces
			// encoded as %20 because URI.create rejects them; anything else is opened as a local
			// file. When the platform is not Windows and no desktop is supported, nothing happens.
			if (target.matches("[a-z]+://.*")) {
				Desktop.getDesktop().browse(URI.create(target.replace(" ", "%20")));
			} else {
				Desktop.getDesktop().open(new File(target));
			}
		} catch (IOException | UnsupportedOperationException e) {
			ExceptionManager.writeToErrorLog(e);
		}
	}
}

public static String getProcessOutputString(Process process) {
   // Reads only the process's standard output, byte by byte as chars, until end of stream; any
   // error ends reading silently and returns what was collected.
   String returnString = "";
   
   BufferedInputStream bufIn = null;
   try {
		bufIn = new BufferedInputStream(process.getInputStream());
	    while (true) {
	    	int data = bufIn.read();
	    	if (data == -1) break;
	    	returnString += (char)data;
	    }
   }
   catch (Exception e) {}
   
   return returnString;
}

//-------------------------------------------------------
public static void stampControlFile(String instruction, SiteConnect sc) throws IOException, Exception {
	// Reads the company and till names from configuration.tex in the working directory and sends
	// company:till:instruction with the company upper-cased and both trimmed; company 'north' and
	// till 'Till 1 ' with instruction BACKUP give NORTH:Till 1:BACKUP, to which
	// stampControlFileInstruction appends the current time.
	String config = readFileToString(new File("configuration.tex"));
	String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
	String tillName = SystemOption.getConfigToken("name=\"Till Unique Name\"", config);

	String controlEntry = companyName.toUpperCase().trim() + ":" + tillName.trim() + ":" + instruction;
	stampControlFileInstruction(controlEntry, sc);
}
//-------------------------------------------------------
public static void markControlFileForResync() throws Exception {
	String config = readFileToString(new File("configuration.tex"));
	String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
	String tillName = SystemOption.getConfigToken("name=\"Till Unique Name\"", config);

	// Uses the RESYNC instruction with a fixed timestamp literal in place of the current time,
	// hence addDateTime false and no console.
	String controlEntry = companyName.toUpperCase().trim() + ":" + tillName.trim() + ":" + "RESYNC" + ":" + "01/01/2008 09.00";
	stampControlFileInstruction(controlEntry, null, false);
}
//-------------------------------------------------------
public static void stampControlFileInstruction(String fullInstruction, SiteConnect sc) throws IOException, Exception {
	// Appends the current time to the entry.
	stampControlFileInstruction(fullInstruction, sc, true);
}
//-------------------------------------------------------
public static void stampControlFileInstruction(String fullInstruction, SiteConnect sc, boolean addDateTime) throws IOException, Exception {
	// When addDateTime is set, appends ':' and the current time as dd/MM/yyyy HH:mm, then
	// URL-encodes the entry as UTF-8 and sends it as the add parameter of a request to the hosted
	// control page through HTMLHelper.
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	String controlEntry = fullInstruction;
	if (addDateTime) {
		controlEntry += ":" + sdf.format(PersistenceManager.getTime());
	}
	// URLEncoder turns spaces into '+'; replacing those afterwards gives %20. Literal plus signs
	// were already encoded as %2B, so they are not affected.
	controlEntry = StringHelper.replace(URLEncoder.encode(controlEntry, "UTF-8"), "+", "%20");
	
	if (sc != null) sc.console("Stamping control file");

	int retryCounter = 0;
	boolean successfullyRead = false;
	long waitTime = 10000;
	// Retries until a request succeeds, and the fourth consecutive failure rethrows its exception.
	// The wait grows by one second each time, 10, 11 and then 12 seconds, so a call that always
	// fails spends about 33 seconds sleeping. The numbered error-log writes trace each attempt.
	while (!successfullyRead) {
		try {
			ExceptionManager.writeToErrorLog("stampControlFileInstruction:10");
			HTMLHelper.readHostedHTMLFile("http://www.controlhost.example/_server_control_files/servercontrol.jsp?key=CONTROL_KEY_PLACEHOLDER&add=" + controlEntry, 3000, 5000, 1, false, true);
			ExceptionManager.writeToErrorLog("stampControlFileInstruction:20");
			successfullyRead = true;
		} catch (Exception ee) {
			ExceptionManager.writeToErrorLog("stampControlFileInstruction:30");
			successfullyRead = false;
			if (++retryCounter > 3) throw ee;
			ExceptionManager.writeToErrorLog("Cannot read control file from the Internet, please check your Internet connection, retry in " + (waitTime/ONE_SECOND) + " seconds...");
			try {Thread.sleep(waitTime);}catch(Exception eee){}
			waitTime += ONE_SECOND;
		}
	}
	ExceptionManager.writeToErrorLog("stampControlFileInstruction:40");
}
//-------------------------------------------------------
public static void stampCustomerLog(String fileName, String subject, String fullInstruction, SiteConnect sc, boolean isAudit) throws IOException, Exception {
	// Prefixes the entry with the time as dd/MM/yyyy HH.mm and, when given, the subject plus a
	// newline; removes the four listed forms of line-break tag; then posts the entry to the
	// control page with the audit key or the log key according to isAudit.
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH.mm");
	String controlEntry = sdf.format(PersistenceManager.getTime()) + ":" + (subject != null ? (subject + "\n") : "")  + fullInstruction;
	controlEntry = StringHelper.replace(controlEntry, "<br />", "");  
	controlEntry = StringHelper.replace(controlEntry, "<br/>", "");  
	controlEntry = StringHelper.replace(controlEntry, "<br>", "");  
	controlEntry = StringHelper.replace(controlEntry, "<BR>", "");  

	if (sc != null) sc.console("Stamping customer log");
	
	boolean stampOnFileCreateOnly = false;
	// A subject starting with 'IP Settings' sets stamponcreate=1 on every request for this entry.
	if (subject != null && subject.startsWith("IP Settings")) {
		stampOnFileCreateOnly = true;
	}

	// Send the entry in blocks of at most blockSize characters
	int blockSize = 5000;
	ArrayList<String> instructions = new ArrayList<>();
	// An entry longer than blockSize is sent in 5000-character pieces, so 12000 characters go as
	// 5000, 5000 and 2000; an entry of exactly 5000 goes in a single request.
	if (controlEntry.length() > blockSize) {
		for (int i=0;i<controlEntry.length();i+=blockSize) {
			if (i+blockSize > controlEntry.length()) {
				instructions.add(controlEntry.substring(i));
			}
			else {
				instructions.add(controlEntry.substring(i, i+blockSize));
			}
		}
		
	}
	else {
		instructions.add(controlEntry);
	}
	
	for (int i=0;i<instructions.size();i++) {
		// The first piece carries append=0 and later pieces append=1. Each piece and the file name
		// are URL-encoded separately, and the requests are sent in order without retry, so a
		// failure stops the remaining pieces with an exception.
		String url = "http://www.controlhost.example/_server_control_files/servercontrol.jsp?" 
				+ "key=" + (isAudit ? "AUDIT_KEY_PLACEHOLDER" : "LOG_KEY_PLACEHOLDER")
				+ "&filename=" + URLEncoder.encode((fileName), "UTF-8")
				+ "&add=" + URLEncoder.encode((instructions.get(i)), "UTF-8")
				+ "&stamponcreate=" + (stampOnFileCreateOnly ? "1" : "0")
				+ "&append=" + (i > 0 ? "1" : "0")
			;
			
			HTMLHelper.readHostedHTMLFile(url, 10000, 10000);
	}
}
//-------------------------------------------------------
public static String getBulletinURL(PersistenceManager pm) throws IOException, Exception {
	// Builds a query from the company, till and site names, with spaces turned into hyphens and
	// then URL-encoded, and reads the hosted response. When the response contains 'bulletin', the
	// text between the first [[ and the next ]] is returned, so a response containing
	// [[bulletin-7]] yields bulletin-7; a failed request or any other response gives null.
	String companyName = pm.getSystemOption().getValue("[ConfigurationOptions, CompanySettings, CompanyUniqueName]");
	String tillName = pm.getSystemOption().getValue("[ConfigurationOptions, TillPreferences, TillUniqueName]");
	String siteName = pm.getSite().getSiteName(pm.getSiteId());

	companyName = companyName.replace(' ', '-');
	tillName = tillName.replace(' ', '-');
	siteName = siteName.replace(' ', '-');
	companyName = URLEncoder.encode(companyName , "UTF-8");
	tillName = URLEncoder.encode(tillName , "UTF-8");
	siteName = URLEncoder.encode(siteName, "UTF-8");
	String url = "http://www.controlhost.example/_server_control_files/servercontrol.jsp?key=BULLETIN_KEY_PLACEHOLDER" 
		+ "&companyName=" + companyName
		+ "&siteName=" + siteName
		+ "&tillName=" + tillName
	;

	String bulletinURL = null;
	try {
		bulletinURL = HTMLHelper.readHostedHTMLFile(url, 10000, 10000).toString();
	}
	catch (Exception ee) {
		ee.printStackTrace();
		bulletinURL = null;
	}
	if (bulletinURL != null && bulletinURL.contains("bulletin")) {
		bulletinURL = bulletinURL.substring(bulletinURL.indexOf("[[") + 2);
		bulletinURL = bulletinURL.substring(0, bulletinURL.indexOf("]]"));
		return bulletinURL;
	}
	return null;
}


//-------------------------------------------------------
public static StringBuffer htmlFileList(String rootFolder) {
	// Starts at depth 0, so the top level has no indentation.
	return htmlFileList(rootFolder, 0);
}
//-------------------------------------------------------
public static StringBuffer htmlFileList(String rootFolder, int folderIndex) {
	// Produces HTML table rows for a folder tree: a directory not starting with '.' gives a
	// heading row followed by its own rows one level deeper, and a .pdf file gives a checkbox and
	// two links that open it in a popup window. Names are sorted within each folder, and each
	// level is indented by ten non-breaking spaces, so depth 2 gets 20.
	File rootFile = new File(rootFolder);
	StringBuffer sb = new StringBuffer();
	ArrayList fileList = new ArrayList();
	for (int i=0; i<rootFile.listFiles().length; i++) {
	    File childFile = rootFile.listFiles()[i];
	    // Files with the other accepted extensions stay in the sorted list, but only directories
	    // and .pdf files produce rows below.
	    if (childFile.getName().endsWith(".pdf") || childFile.getName().endsWith(".mov") || childFile.getName().endsWith(".fla") || childFile.getName().endsWith(".mp3") || childFile.getName().endsWith(".wmv") || (childFile.isDirectory() && !childFile.getName().startsWith("."))) {
	    	fileList.add(childFile.getName());
	    }
	}
	String indent = "";
	for (int i=0;i<folderIndex * 10; i++) {
		indent += "&nbsp;";
	}
	Collections.sort(fileList);
	for (int i=0;i<fileList.size();i++) {
	    String childFileName = fileList.get(i) + "";
		File childFile = new File(rootFile, childFileName);
		if (childFile.isDirectory()) {
			// Apostrophes become backticks because names are placed inside single-quoted
			// JavaScript strings in the onClick handlers.
			childFileName = StringHelper.replace(childFileName, "'", "`");
			sb.append("<tr><td>&nbsp;</td></tr><tr>");
			sb.append("<td colspan=\"2\">" + indent + childFileName+":</td>");
			sb.append("</tr>");
			sb.append(htmlFileList(childFile.getAbsolutePath(), folderIndex+1));
		}
		else if (childFile.getName().endsWith(".pdf")) {
			// The link path is the absolute path with a fixed Windows web-application folder
			// prefix replaced by '/' and backslashes turned into slashes, giving a site-relative
			// path.
			String tomcatFriendlyName = StringHelper.replace(childFile.getAbsolutePath(), "C:\\Program Files\\Apache Group\\Tomcat 5.5\\webapps\\", "/");
			tomcatFriendlyName = StringHelper.replace(tomcatFriendlyName, "\\", "/");
	    	tomcatFriendlyName = StringHelper.replace(tomcatFriendlyName, "'", "`");
			childFileName = StringHelper.replace(childFileName, "'", "`");
			sb.append("<tr>");
			sb.append("<td>" + indent + "<INPUT type=\"checkbox\" name=\"" + childFileName + "\">&nbsp;<A HREF=\"" + tomcatFriendlyName + "\" onClick=\"popup = window.open('" + tomcatFriendlyName + "', 'PopupPage','left=500,height=750,width=500,scrollbars=yes,resizable=yes'); return false\" target=\"_blank\">" + childFileName + "</a></td>");
			sb.append("<td align=\"center\" valign=\"top\"><a href='" + tomcatFriendlyName + "' onClick=\"popup = window.open('" + tomcatFriendlyName + "', 'PopupPage','left=500,height=750,width=500,scrollbars=yes,resizable=yes'); return false\" target=\"_blank\"><img src=\"adobe.jpg\" width=\"34\" height=\"38\"></td>");
			sb.append("</tr>");
		}
	}
	return sb;
}

//-------------------------------------------------------
public static boolean isPageBlank_OLD(File file) {
	// Files over 10 KB by integer division, i.e. 11264 bytes or more, count as having content.
	// Otherwise the first 200 bytes are read and trimmed, an empty result counts as blank, and the
	// loop removes comment spans and returns false as soon as a lowercase letter is found while no
	// complete pair of comment markers remains. It prints two numbers for each character examined.
	int charsToRead = 200;
	boolean blank = true;
	boolean startComment = false;
	boolean initialTest = false;
	String fileContentString = "";
	if (file.length() / 1024 > 10) return false; //more than 10kb we can assume that it's got content
	try {
		fileContentString = new String(FileHelper.readSmallFile(file, charsToRead));
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	fileContentString = fileContentString.trim();
	if (fileContentString.isEmpty()) return true;  // file empty ==> blank page
	initialTest = true;
	int commStart;
	int commEnd;
	do {
		commStart = fileContentString.indexOf(htmlCommTagStart);
		commEnd = fileContentString.indexOf(htmlCommTagEnd);
		
		if ((commStart < 0 || commEnd < 0) && fileContentString.length() > 0) {
			for (int j=0;j<fileContentString.length();j++) {
				char c = fileContentString.charAt(j);
				System.out.println(64);
				System.out.println(c-1);
				if (c > '`' && c < '{') {// a-z
					blank = false;
					return blank;
				}
			}
		}
		if (fileContentString.length() <= 1) return blank; //nothing left to check on, recursive stops here
		if (commEnd+htmlCommTagEnd.length()<fileContentString.length()) {
			fileContentString = fileContentString.substring(0,commStart)+fileContentString.substring(commEnd+htmlCommTagEnd.length());
		} else {
			fileContentString = fileContentString.substring(0,commStart)+fileContentString.substring(fileContentString.length());
		}
	} while (!fileContentString.isEmpty());
	return blank;
}


/**
 * Decides whether a small page has visible content by looking only at its first 200 bytes; files
 * with length / 1024 > 10, i.e. 11264 bytes or more, count as non-blank without being read.
 * Example: '<!-- x -->  ABC' loses its comment, trims to ABC, has no lowercase letter and is
 * reported blank, while '<p>' contains p and is not.
 */
public static boolean isPageBlank(File file) {
	int charsToRead = 200;
	boolean blank = true;
	String fileContentString = "";
	if (file.length() / 1024 > 10) return false; //more than 10kb we can assume that it's got content
	try {
		// A read error is only printed and leaves the empty string, so an unreadable file counts
		// as blank.
		fileContentString = new String(FileHelper.readSmallFile(file, charsToRead));
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	// Removes each complete <!-- ... --> span in turn; an opening marker with no closing marker
	// after it returns false, including one whose closing marker falls beyond the first 200 bytes.
	int commStart = fileContentString.indexOf(htmlCommTagStart);
	while (commStart != -1) {
		int commEnd = fileContentString.indexOf(htmlCommTagEnd);
		if (commEnd >= 0 && commEnd > commStart ) {
			fileContentString = fileContentString.substring(0,commStart)+fileContentString.substring(commEnd+htmlCommTagEnd.length());
		} else return false;
		commStart = fileContentString.indexOf(htmlCommTagStart);
		if (commStart < 0) break;
	} 
	// trim also removes the zero bytes that pad the buffer when the file is shorter than 200
	// bytes, since they are below the space character.
	fileContentString = fileContentString.trim();
	if (fileContentString.isEmpty()) return true;  // file empty ==> blank page
	
	for (int j=0;j<fileContentString.length();j++) {
		char c = fileContentString.charAt(j);
		// Only ASCII lowercase letters count: '`' and '{' are the characters just before 'a' and
		// just after 'z'. Uppercase letters, digits and punctuation alone leave the page blank.
		if (c > '`' && c < '{') {// a-z
			blank = false;
		}
	}

	return blank;
}
//-------------------------------------------------------
	public static void writeFile(String fileName, String message) {
		// Overwrites fileName with message in the platform default charset; every error, including
		// failure to open the file, is swallowed.
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName);
			fw.write(message);
			fw.flush();
		} catch (Exception e) {
		} finally {
			try{
				fw.close();
			} catch(Exception eee){}
		}		
	}

//-------------------------------------------------------
	public static String readLastChars(String fileName, int maxLineLength) {
		// Returns the last line of the file while reading only its final maxLineLength bytes.
		// Example: a 1000-byte file with maxLineLength 200 is read from offset 800; if that offset
		// falls mid-line and no line break follows, the result is the tail of that line.
		// RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not decoded.
		// Errors are logged and give an empty string.
		String last = "";
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileName,"r");
			try {
				long len = raf.length();
				if (len > maxLineLength) {
					raf.seek(len - maxLineLength);
				}
				String s = "";
				while( (s = raf.readLine()) != null ) {
					last = s;
				}
			} catch (IOException e) {
				throw e;
			}
		} catch (Exception e1) {
			ExceptionManager.writeToErrorLog(e1);
			e1.printStackTrace();
		} finally {
			try {raf.close(); } catch (Exception e) {}
		}
		return last;
	}
//-------------------------------------------------------

	public static boolean deleteFileFromWebsite(WebSite website, String filePath) {
		// Moves the file into editor/_delme under the website path rather than deleting it, named
		// by the part of filePath from its last '/' plus the current milliseconds: /a/b/page.html
		// goes to <site>editor/_delme//page.html<millis>. Returns false when the file is missing,
		// the target already exists or any exception occurs, including a filePath with no '/'. The
		// result of renameTo is not checked.
		boolean success = true;
		try {
			File toBeDeleted = new File(filePath);
			String fileName = filePath.substring(filePath.lastIndexOf('/'));
			File binFile = new File(website.getWebSitePath() + "editor/_delme/" + fileName + System.currentTimeMillis());
			if (toBeDeleted.exists() && !binFile.exists()) {
				toBeDeleted.renameTo(binFile);				
			} else success = false;
		} catch(Exception e) {
			success = false;
		}
		return success;
	}
//-------------------------------------------------------
	public static String removeNonFileCharacters(String filenameWithoutExtension) {
		// Lower-cases the name and turns spaces, commas, percent signs, dots and ampersands into
		// underscores; the dot is escaped because replaceAll takes a regular expression. Example:
		// 'My File, v1.2' becomes 'my_file__v1_2'. Other characters, such as slashes, are left
		// unchanged.
		return filenameWithoutExtension.toLowerCase()
				.replaceAll(" ", "_")
				.replaceAll(",", "_")
				.replaceAll("%", "_")
				.replaceAll("\\.", "_")
				.replaceAll("&", "_")
		;
	}
//-------------------------------------------------------
}
