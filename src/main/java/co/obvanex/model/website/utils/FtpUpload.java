/*
 * Builds a website's deployable archive from a local upload folder, pushes changed files and zoom
 * images to the host over SFTP, and drives the remote Tomcat Manager and status pages over HTTP.
 * checkForUpdates assembles the archive and returns its zip differences from the previous upload,
 * where null means no earlier archive was found. performWebsiteUpdates passes a differences vector
 * to recursePut so that only listed files go up, with null uploading everything, and then moves
 * its finished archive into a local last folder. The Tomcat helpers build manager URLs in which
 * appFolder "ROOT" maps to the root path, and they send credentials through fetchURL.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.FTPListener;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.SFTP;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.WorldPayHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Website;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FtpUpload {
	
	public static boolean ROOTED_OUTSIDE_WEB_FOLDER = false;
	/**
	 * Credential values handed to the Tomcat Manager by the reloadTomcatApp overloads that take no
	 * username or password.
	 */
	public static String TOMCAT_AUTH1  = "TOMCAT_USERNAME";
	public static String TOMCAT_AUTH2  = "TOMCAT_PASSWORD";
	
	/**
	 * Marker value sent to the status page by setWebsiteStatusCurrentlyUploading and compared in
	 * isWebsiteStatusCurrentlyUploading; any other parsed value counts as not uploading.
	 */
	public static long    WEBSITE_CURRENTLY_UPLOADING_CODE = 100540333029229L;
	public static long    WEBSITE_NORMAL_CODE = 0L;
	
	/**
	 * Size limit in bytes for recursePut; a file of exactly 500000 bytes is still sent, and one
	 * byte more is rejected as too large.
	 */
	private final static int MAX_FILE_SIZE = 500000; // 500 KB
	
	/**
	 * recursePut compares these entries with the last four or five characters of a file name,
	 * lowercased, so "page.html" matches through "html" and "x.tiff" matches through ".tiff".
	 */
	private final static Vector ALLOWABLE_UPLOAD_EXTENSIONS = ArrayHelper.convertArrayToVector(new String[] {".xml", ".raw",
			"html", ".htm", ".txt", ".pdf", ".css", ".bmp", ".jpg", "jpe", "jpeg", ".gif", ".mac", ".pic", ".png", ".pnm", 
			".pnt", ".ppt", ".swf", ".ras", ".rgb", ".tif", ".tiff", ".svg", ".art", ".asf", "asx", ".avi", ".avx", 
			".dv", ".dvi", ".ief", ".mov", ".mp3", ".mp4", ".mpg", ".mpeg", ".mpe", ".mp3", ".qt", ".qti", ".qtif", ".wav"
			});
	
	/**
	 * When true, every remote path in performWebsiteUpdates is taken from the "webapps" folder
	 * below the SFTP home directory.
	 */
	public static boolean USE_WEBAPPS_FOLDER = true;
	
	/**
	 * Builds the archive for one site application and returns the zip entry differences against
	 * the copy in the last folder. It returns null when there is no last folder or no matching
	 * archive in it, and an empty vector, after deleting the new archive, when nothing changed.
	 */
	public static Vector checkForUpdates(PersistenceManager pm, File webUploadFolder, String appFolder, int websiteId) throws Exception
	{
		Vector differences = new Vector();
		
		File workFolder = new File(webUploadFolder.getName() + "\\_work");
		if (workFolder.exists())
			workFolder.delete();
		
		workFolder.mkdir();
		
		// A blank application folder falls back to "root", so the source folder, the copied war
		// name and the final archive name all use that name.
		if (appFolder == null || appFolder.trim().equals(""))
			appFolder = "root";
		
		if (!new File(webUploadFolder, appFolder).exists())
			new File(webUploadFolder, appFolder).mkdirs();
		
		File warFile = null;

		if (warFile == null)
		{
			File siteDir = null;
			
			siteDir = new File(webUploadFolder.getName() + "\\site\\template");
			
			// The template folder is created on first use; only when it already exists is its
			// first .war taken as the base archive and copied next to the application folder.
			if (!siteDir.exists())
			{
				siteDir.mkdir();
			}
			else
			{
				warFile = getWarFromDir(siteDir);
				
				if (warFile != null && warFile.exists())
				{
					FileHelper.fileCopy(warFile, new File(webUploadFolder, appFolder + ".war"));
				}
			}
		}
		
		//each zip file is specific to the website application (e.g root, www or www2, etc)

		//copy all the files in the website folder to a temp folder
		FileHelper.recurseCopy(new File(webUploadFolder.getPath() + "\\" + appFolder), workFolder);
		// The current Website section from the database is written as website.xml into the work
		// copy, so it becomes part of the archive even when the site has no database.
		Website.writeSectionToXMLFile(pm.getConnection(), websiteId, "Website", new File(workFolder, "website.xml")); 
		
		String aliasPrefix = pm.getWebsite().getAlias() + ".";
		Hashtable websiteRow = pm.getWebsite().getRow(websiteId);
		String dbName = (String)websiteRow.get(aliasPrefix + "db_name");
		// A non-blank db_name means the site uses its own database, so website.xml and the shared
		// database.xml and dbenc.raw files are also placed in the application folder for later
		// runs.
		if (dbName.trim().length() > 0)
		{
			FileHelper.fileCopy(new File(workFolder, "website.xml"), new File(webUploadFolder.getPath() + "\\" + appFolder + "\\website.xml"));
			FileHelper.fileCopy(new File("web", "database.xml"), new File(webUploadFolder.getPath() + "\\" + appFolder + "\\database.xml"));
			FileHelper.fileCopy(new File("web", "dbenc.raw"), new File(webUploadFolder.getPath() + "\\" + appFolder + "\\dbenc.raw"));
		}
		
		//create a last war file containing the difference to upload
		//copy the zip file contents to a temp location (excluding the temp folder)
		String extractLocation = webUploadFolder.getPath() + "\\war"; 
		File extractDirectory = new File(extractLocation);
		if (!extractDirectory.exists())
			extractDirectory.mkdirs();
					
		//extract the zip file files to some location
		Vector filenames = new Vector();
		// The extracted entry names seed filenames; getFiles then adds only names that were not
		// extracted, so each entry appears once in the zip.
		if (warFile != null)
			filenames = FileHelper.extractZipFile(extractLocation, warFile.getPath(), false);
		
		//then move all the changed files from the temp location to the extract location
		getFiles(webUploadFolder, extractLocation, filenames, "", false);										//just get the files from the web upload pictures folder
 		getFilesRecurse(workFolder, extractLocation, filenames);												//recurse get the files from the web upload folder (e.g. root or www) 
			
		String finalWar = "web\\" + StringHelper.replace(appFolder, '.', "") + ".war";

		File finalWarFile = FileHelper.createZipFile(finalWar, extractLocation, filenames.toArray());
		
		FileHelper.deleteDir(extractDirectory);
		
		FileHelper.deleteDir(workFolder);
	
		//get a list of differences between the last upload and the current copy
		File lastUploadDir = new File(webUploadFolder.getName() + "\\last");
		
		if (!lastUploadDir.exists())
		{
			differences = null;
		}
		else
		{
			File lastFile = new File(lastUploadDir, finalWarFile.getName());
			if (!lastFile.exists())
			{
				differences = null;
			}
			else
			{
				differences = FileHelper.zipGetDifferences(finalWarFile, lastFile);
			}
		}
		
		// An empty vector means the archive matches the last upload, so the new archive is
		// deleted; null keeps it, since nothing could be compared.
		if (differences != null && differences.size() == 0)
			finalWarFile.delete();
		
		return differences;
	}
	
	private static void getFilesRecurse(File workFolder, String extractLocation, Vector filenames)
	{
		getFiles(workFolder, extractLocation, filenames, "", true);
	}
	
	/**
	 * Moves every non-.war file from workFolder into extractLocation and records each new name
	 * with its folder trail. For example, work\\images\\a.jpg is recorded as "images/a.jpg".
	 * Subfolders are followed only when recurse is true.
	 */
	private static void getFiles(File workFolder, String extractLocation, Vector filenames, String folderTrail, boolean recurse)
	{
		// The folder is listed again on each pass, so a file that moved shifts the remaining
		// entries down by one; the i-- after a successful move keeps the next entry from being
		// skipped.
		for (int i=0; i < workFolder.listFiles().length; i++)
		{
			File file = workFolder.listFiles()[i];
			if (!file.getName().toLowerCase().endsWith(".war"))
			{
				if (!file.isDirectory())
				{
					File newLocation = new File(new File(extractLocation), file.getName());
					// An existing target was already listed, from the extraction or an earlier
					// move, so it is only deleted to make room and its name is not added a second
					// time.
					if (newLocation.exists())
					{
						newLocation.delete();
					}
					else
					{
						filenames.add(folderTrail + newLocation.getName());
					}
					boolean success = file.renameTo(newLocation);
					if (success)
						i--;
				}
				else
				{
					if (recurse)
					{
						// The matching folder is created in the extract location before recursion,
						// so the moves inside it have a place to land, and the trail gains the
						// folder name plus "/".
						new File(extractLocation + "\\" + file.getName()).mkdir();
						getFiles(new File(workFolder + "\\" + file.getName()), extractLocation + "\\" + file.getName(), filenames, folderTrail + file.getName() + "/", true);
					}
				}
			}
		}
	}
	
	/**
	 * Uploads localFile into the current remote directory under the name remoteDir and returns a
	 * Pair of too-large files and wrong-type files. A directory is created remotely if it is not
	 * listed, entered, filled by recursion on its children, and left again with "..", so the
	 * remote working directory is the same on return.
	 */
	public static Pair recursePut(SFTP ftp, ChannelSftp channel, File localFile, String remoteDir, Vector differences) throws Exception
	{
		ArrayList<File> rejectTooLarge = new ArrayList<File>();
		ArrayList<File> rejectWrongFileType = new ArrayList<File>();
		
		if (localFile.isDirectory())
		{
			if (!ftp.dir(channel).contains(remoteDir))
				channel.mkdir(remoteDir);
			
			ftp.cd(channel, remoteDir);
			
			for (int i = 0; i < localFile.listFiles().length; i++)
			{
				//recurse upload the files
				File childFile = localFile.listFiles()[i];
				Pair pair = recursePut(ftp, channel, childFile, childFile.getName(), differences);
				
				ArrayList rejectTooLargeFiles = (ArrayList)pair.get(0);
				ArrayList rejectWrongFileTypes = (ArrayList)pair.get(1);
				
				rejectTooLarge.addAll(rejectTooLargeFiles);
				rejectWrongFileType.addAll(rejectWrongFileTypes);
			}
			
			ftp.cd(channel, "..");
		}
		else
		{
			// The first two backslash-separated segments are dropped, so
			// "web\\site-www\\images\\a.jpg" becomes "images\\a.jpg", which is the form looked up
			// in differences.
			String pathToFind = localFile.getPath().substring(localFile.getPath().indexOf("\\") + 1);
			pathToFind = pathToFind.substring(pathToFind.indexOf("\\") + 1);
			
			//only upload files listed in the differences (all files when there are none)
			if (differences == null || differences.contains(pathToFind))
			{
				long length = localFile.length();		//reject files that are too large
				if (length > MAX_FILE_SIZE)
				{
					rejectTooLarge.add(localFile);
				}
				else
				{
					boolean allowedFileType = false;
					String fileName = localFile.getName();
					// Names of four characters or fewer, such as "a.js", are never allowed and end
					// up in the wrong-type list.
					if (fileName.length() > 4)
					{
						String extension = fileName.substring(fileName.length() - 4);
						if (ALLOWABLE_UPLOAD_EXTENSIONS.contains(extension.toLowerCase()) || (fileName.length() > 5 && ALLOWABLE_UPLOAD_EXTENSIONS.contains(fileName.substring(fileName.length() - 5).toLowerCase())))
						{
							allowedFileType = true;
						}
					}
					if (allowedFileType)
						ftp.put(channel, localFile.getPath(), remoteDir, false);
					else
						rejectWrongFileType.add(localFile);
				}
			}
		}
		
		return new Pair(rejectTooLarge, rejectWrongFileType);
	}
	
	/**
	 * Uploads a site and its zoom images over SFTP. The local source is web\\<webUploadFolder with
	 * dots as dashes>-<appFolder>, and the archive to keep afterwards is the .war of the same name
	 * under web. The SFTP host is found by DNS lookup, or by the ping page's answer when the site
	 * is served from a hosting machine. Any failure in the main steps deletes that archive and
	 * rethrows the exception; the channel and the connection are closed in every case.
	 */
	public void performWebsiteUpdates(String websiteUrl, String username, String password, String webUploadFolder, String appFolder, Vector differences, FTPListener listener, boolean requireWebsiteUpdates, boolean requireZoomImageUpdates) throws Exception
	{
 		boolean debug = false;
		
		if (webUploadFolder == null)
			webUploadFolder = "";
		
		// For example, "my.site" with "www" gives "my-site-www", which names both the local source
		// folder and the archive.
		webUploadFolder = StringHelper.replace(webUploadFolder, '.', "-") + "-" + appFolder;
		
		File lastUploadDir = new File("web", "last");
		
		if (appFolder == null || appFolder.trim().equals(""))
			appFolder = "ROOT";
		
		String finalWarFile = "web\\" +  StringHelper.replace(webUploadFolder, '.', "-") + ".war";
		
		String hostname = "127.0.0.1";
		if (websiteUrl.trim().toLowerCase().startsWith("http://"))
			websiteUrl = websiteUrl.substring(7);
		
		String urlToLookup = websiteUrl;
		// Only the host part is looked up; "example.org/shop" is looked up as "example.org", and a
		// failed lookup keeps the loopback address.
		if (urlToLookup.indexOf("/") > -1)
			urlToLookup = urlToLookup.substring(0, urlToLookup.indexOf("/"));
		
		try
		{
			hostname = InetAddress.getByName(urlToLookup).getHostAddress();
		}
		catch (Exception e)
		{
			hostname = "127.0.0.1";
		}
		
		if (debug)
			ExceptionManager.writeToErrorLog("DEBUG883: hostname1: " + hostname);
		
		//determine if the website is a hosted web on our servers
		String pingPage = "/template/components/ping.jsp";
		String fullURL = "http://" + urlToLookup + "/" + pingPage;
		StringBuilder sb1 = new StringBuilder();
		boolean pingedOk = HTMLHelper.pingURL(fullURL, 2000000, null, null, 1000, 3000, sb1);
		
		if (debug)
			ExceptionManager.writeToErrorLog("DEBUG883: pingedOk: " + pingedOk);
		
		if (pingedOk)
		{
			String serverPinged = sb1.toString();
			// A ping reply that starts with "web" names a hosting machine, and that name's address
			// replaces the one from the first lookup.
			if (serverPinged != null && !serverPinged.equals("") && serverPinged.startsWith("web"))
			{
				hostname = InetAddress.getByName(serverPinged + ".webhost.example").getHostAddress();
			}
		}
		
		if (debug)
			ExceptionManager.writeToErrorLog("DEBUG883: hostname2: " + hostname);

		SFTP ftp = new SFTP(listener);
		
		ftp.connect(hostname);
		
		if (debug)
			ExceptionManager.writeToErrorLog("DEBUG883: logging in...username: " + username);
		
		Session session = ftp.login(username, password);
		
		ChannelSftp channel = null;
		
		try
		{
			if (debug)
				ExceptionManager.writeToErrorLog("DEBUG883: open channel...");
			
			channel = (ChannelSftp)session.openChannel("sftp");
			
			if (debug)
				ExceptionManager.writeToErrorLog("DEBUG883: connect...");
			
			channel.connect();
		 
			if (debug)
				ExceptionManager.writeToErrorLog("DEBUG883: requireWebsiteUpdates: " + "requireWebsiteUpdates");
			
			if (requireWebsiteUpdates)
			{
				if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: cd " + channel.getHome());
				ftp.cd(channel, channel.getHome());
				
				if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: changing to webapps: USE_WEBAPPS_FOLDER: " + USE_WEBAPPS_FOLDER);
				
				if (USE_WEBAPPS_FOLDER)
					ftp.cd(channel, "webapps");
		
			 	if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: putting files");
				
				// Files land in appFolder under webapps, or under the home directory when
				// USE_WEBAPPS_FOLDER is false; null differences upload every allowed file.
				Pair pair = recursePut(ftp, channel, new File("web\\" + webUploadFolder), appFolder, differences);
				
				ArrayList rejectedFilesTooLarge = (ArrayList)pair.get(0);
				ArrayList rejectedFilesWrongType = (ArrayList)pair.get(1);
				
				//write the rejects to a status for displaying to the user
				listener.rejects(new Pair(rejectedFilesTooLarge, rejectedFilesWrongType));
				
				if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: cd " + channel.getHome());
				ftp.cd(channel, channel.getHome());
		
			 	if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: deleteDir " + lastUploadDir);
				
				// The old last folder is removed and recreated so that it holds only the archive
				// of this upload.
				if (lastUploadDir.exists())
					FileHelper.deleteDir(lastUploadDir);
				 
				if (debug)
					ExceptionManager.writeToErrorLog("DEBUG883: deleteDir done");
		
				Thread.yield();
				Thread.sleep(100);
				
				//rename the finalWarFile to lastUploadDir\finalWarFile
		
				new File("web", "last").mkdirs();
				File lastFile = new File(lastUploadDir, new File(finalWarFile).getName());
				// Moving the archive into the last folder happens only after the files were sent,
				// so a failed upload leaves no archive there to compare against later.
				new File(finalWarFile).renameTo(lastFile);
			}
		
			// Zoom work runs in its own try block: a failure is printed, is not rethrown, and does
			// not delete the archive.
			if (requireZoomImageUpdates)
			{
				try
				{
				 	ftp.cd(channel, channel.getHome());
					if (USE_WEBAPPS_FOLDER)
					{
						ftp.cd(channel, "webapps");
					}
					ftp.cd(channel, appFolder);
					ftp.cd(channel, "images");
					ftp.cd(channel, "_zoomconversioncomplete");
					
					// Both remote listings are taken once and kept up to date by hand as entries
					// are deleted, so the checks below do not list the server again.
					List remoteFilesComplete = ftp.dir(channel);
				
					ftp.cd(channel, channel.getHome());
					if (USE_WEBAPPS_FOLDER)
					{
						ftp.cd(channel, "webapps");
					}
					ftp.cd(channel, appFolder);
					ftp.cd(channel, "images");
					ftp.cd(channel, "_zoomconversionqueue");
					
					List remoteFilesQueue = ftp.dir(channel);
			
					//for each local file in the unzoom folder, remove the matching remote file or directory
					//from /_zoomconversioncomplete and the matching file from /_zoomconversionqueue
					
					File localZoomRemoveQueue = new File("web/imagearchive/unzoom");
					File[] localFiles = localZoomRemoveQueue.listFiles();
					for (int i=0; i < localFiles.length; i++)
					{
						try
						{
							File localFile = localFiles[i];
							// The last four characters are cut off to get the name of the
							// converted folder, so "photo.jpg" maps to "photo".
							String zoomDirectoryName = localFile.getName().substring(0, localFile.getName().length() - 4);
							
							boolean hasFile = remoteFilesComplete.contains(localFile.getName());
							boolean hasDir = remoteFilesComplete.contains(zoomDirectoryName);
							
							if (hasFile || hasDir)
							{	
								ftp.cd(channel, channel.getHome());
								if (USE_WEBAPPS_FOLDER)
								{
									ftp.cd(channel, "webapps");
								}
								ftp.cd(channel, appFolder);
								ftp.cd(channel, "images");
								ftp.cd(channel, "_zoomconversioncomplete");
								if (hasFile)
									ftp.deleteFile(channel, localFile.getName());
								if (hasDir)
									FileHelper.deleteDir(ftp, channel, zoomDirectoryName);
								remoteFilesComplete.remove(localFile.getName());
								remoteFilesComplete.remove(zoomDirectoryName);
							}
							if (remoteFilesQueue.contains(localFile.getName()))
							{
								ftp.cd(channel, channel.getHome());
								if (USE_WEBAPPS_FOLDER)
								{
									ftp.cd(channel, "webapps");
								}
								ftp.cd(channel, appFolder);
								ftp.cd(channel, "images");
								ftp.cd(channel, "_zoomconversionqueue");
								ftp.deleteFile(channel, localFile.getName());
								remoteFilesQueue.remove(localFile.getName());
							}
							//then remove the local file
							localFile.delete();
						}
						catch (Exception e)
						{
							//ignore failures for this file and carry on with the next
						}
					}
			
					ftp.cd(channel, channel.getHome());
					if (USE_WEBAPPS_FOLDER)
					{
						ftp.cd(channel, "webapps");
					}
					ftp.cd(channel, appFolder);
					ftp.cd(channel, "images");
					ftp.cd(channel, "_zoomconversionqueue");
			
					//upload local images to be zoomed, unless they are already in the queue or already converted
			
					File localZoomQueue = new File("web/imagearchive/zoomable");
					localFiles = localZoomQueue.listFiles();
					for (int i=0; i < localFiles.length; i++)
					{
						File localFile = localFiles[i];
						String zoomDirectoryName = localFile.getName().substring(0, localFile.getName().length() - 4);
						// An image is sent only if it is neither waiting in the queue nor already
						// converted into a folder of the same base name.
						if (!remoteFilesQueue.contains(localFile.getName()) && !remoteFilesComplete.contains(zoomDirectoryName))
							ftp.put(channel, localFile.getAbsolutePath(), localFile.getName(), false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			ftp.cd(channel, channel.getHome());
		}
		catch (Exception e)
		{
			// The archive is deleted on failure, so a later run finds no leftover archive from an
			// incomplete upload.
			if (new File(finalWarFile).exists())
				new File(finalWarFile).delete();

			throw e;
		}
		finally
		{
			try
			{
				// Errors here are ignored, including when the channel was never opened, so that
				// ftp.disconnect still runs.
				channel.disconnect();
				channel.exit();
			}
			catch (Exception e)
			{
			}
			
			ftp.disconnect();
		}
	}
	
	/**
	 * Lists the manager's applications as a credentials check; any reply that does not start with
	 * "OK" is logged and raised as an IOException.
	 */
	public static void testTomcatManager(String hostName, String username, String password) throws IOException
	{
		String url = "http://" + hostName + "/manager/list";
		String response = fetchURL(url, username, password);
		if (!response.startsWith("OK"))
		{
			String err1 = "Tomcat Manager - Test Communication failed, server username/password may have changed or Tomcat Application Manager may not be installed. Unexpected test repsonse: " + response;
			System.err.println(err1);
			ExceptionManager.writeToErrorLog(new Exception(err1));
			throw new IOException("Cannot communicate with the Tomcat Application Server Manager at path: " + url + "\n\nReturned message: " + response);
		}
	}
	
	/**
	 * A missing application counts as success, so undeploying something that is not deployed is
	 * not an error.
	 */
	public static void undeployTomcatApp(String hostName, String appFolder, String username, String password) throws IOException
	{
		String url = "http://" + hostName + "/manager/remove?path=/";
		if (!appFolder.equals("ROOT"))
			url += appFolder;
		String response = fetchURL(url, username, password);
		if (!response.startsWith("OK"))
		{
			if (response.toLowerCase().trim().indexOf("no context exists for path") > -1)		//is an undeploy, no app existing is ok	
				return;
			String err1 = "Tomcat Manager - unexpected undeploy repsonse: " + response;
			System.err.println(err1);
			ExceptionManager.writeToErrorLog(new Exception(err1));
			throw new IOException("Tomcat did not return OK when undeploying path: " + url + "\n\nReturned message: " + response);
		}
	}
	
	public static void deployTomcatApp(String hostName, String appFolder, String username, String password, String warFilePath) throws IOException
	{
		// The war is given as a jar:file URL, so warFilePath must be a path on the Tomcat host; an
		// application already at that path counts as success.
		String url = "http://" + hostName + "/manager/install?path=/" + (appFolder.equals("ROOT") ? "" : appFolder) + "&war=jar:file:/" + warFilePath + "!/";
		String response = fetchURL(url, username, password);
		if (!response.startsWith("OK"))
		{
			if (response.toLowerCase().trim().indexOf("application already exists at path") > -1)
				return;
			String err1 = "Tomcat Manager - unexpected deploy repsonse: " + response;
			System.err.println(err1);
			ExceptionManager.writeToErrorLog(new Exception(err1));
			throw new IOException("Tomcat did not return OK when deploying path: " + url + "\n\nReturned message: " + response);
		}
	}
	
	public static void startTomcatApp(String hostName, String appFolder, String username, String password) throws IOException
	{
		String url = "http://" + hostName + "/manager/start?path=/";
		if (!appFolder.equals("ROOT"))
			url += appFolder;
		// The manager's reply is ignored, so a failed start or stop does not throw unless the
		// fetch itself does.
		fetchURL(url, username, password);
	}
	
	public static void stopTomcatApp(String hostName, String appFolder, String username, String password) throws IOException
	{
		String url = "http://" + hostName + "/manager/stop?path=/";
		if (!appFolder.equals("ROOT"))
			url += appFolder;
		fetchURL(url, username, password);
	}
	
	public static void reloadTomcatApp(HttpServletRequest request) throws IOException
	{
		reloadTomcatApp(request, false);
	}
	
	/**
	 * Takes the host and the first path segment of the current request URL and reloads that
	 * application with the stored Tomcat credentials.
	 */
	public static void reloadTomcatApp(HttpServletRequest request, boolean writeToPublicLog) throws IOException
	{
		Pair pair = getHostNameAndAppFolder(request);
		reloadTomcatApp((String)pair.get(0), (String)pair.get(1), TOMCAT_AUTH1, TOMCAT_AUTH2, writeToPublicLog);
	}
	
	public static void reloadTomcatApp(String url, boolean writeToPublicLog) throws IOException
	{
		Pair pair = getHostNameAndAppFolder(url);
		reloadTomcatApp((String)pair.get(0), (String)pair.get(1), TOMCAT_AUTH1, TOMCAT_AUTH2, writeToPublicLog);
	}
	
	public static Pair getHostNameAndAppFolder(HttpServletRequest request)
	{
		return getHostNameAndAppFolder(request.getRequestURL().toString());
	}
	
	public static Pair getHostNameAndAppFolder(String url)
	{
		String hostName = "";
		String appFolder = "";
		url = StringHelper.replace(url, "http://", "");
		url = StringHelper.replace(url, "https://", "");
		url = url.substring(0, url.lastIndexOf("/"));
		if (url.indexOf("/") > -1)
		{
			hostName = url.substring(0, url.indexOf("/"));
			appFolder =  url.substring(url.indexOf("/") + 1);
			if (appFolder.indexOf("/") > -1)
				appFolder = appFolder.substring(0, appFolder.indexOf("/"));
			appFolder = StringHelper.replace(appFolder, "/", "");
		}
		else
		{
			hostName = url;
			appFolder = "";
		}
		url = StringHelper.replace(url, "/", "");
		return new Pair(hostName, appFolder);
	}
	
	public static String reloadTomcatApp(String hostName, String appFolder, String username, String password) throws IOException
	{
		return reloadTomcatApp(hostName, appFolder, username, password, false);
	}
	
	/**
	 * Returns the manager's raw reply without checking it; writeToPublicLog records the URL before
	 * the call and the reply after it.
	 */
	public static String reloadTomcatApp(String hostName, String appFolder, String username, String password, boolean writeToPublicLog) throws IOException
	{
		String url = "http://" + hostName + "/manager/reload?path=/";
		if (!appFolder.equals("ROOT"))
			url += appFolder;
		if (writeToPublicLog)
			WebSite.writeToPublicLog("   bouncing website: " + url);
		String response = fetchURL(url, username, password);
		if (writeToPublicLog)
			WebSite.writeToPublicLog("   bouncing website: " + url + "   reloadTomcatApp: " + response);
		return response;
	}
	
	
	public static void setWebsiteStatusCurrentlyUploading(String hostName, String appFolder, String username, String password) throws IOException
	{
		String url = null;
		
		// A null, empty or "ROOT" application folder adds no path segment, so the status page is
		// called at the site root.
		url = "http://" + hostName + (appFolder == null || appFolder.equals("") || appFolder.equalsIgnoreCase("ROOT") ? "" : "/" + appFolder) + "/template/components/wm.jsp?status=" + WEBSITE_CURRENTLY_UPLOADING_CODE;
		
		WorldPayHelper.fetchHttpURL(url); 
	}
	
	public static void setWebsiteStatusNormal(String hostName, String appFolder, String username, String password) throws IOException
	{
		String url = null;
		
		url = "http://" + hostName + (appFolder == null || appFolder.equals("") || appFolder.equalsIgnoreCase("ROOT") ? "" : "/" + appFolder) + "/template/components/wm.jsp?status=" + WEBSITE_NORMAL_CODE; 
		
		WorldPayHelper.fetchHttpURL(url); 
	}
	
	public static boolean isWebsiteStatusCurrentlyUploading(String hostName, String appFolder)
	{
		String url = null;
		
		url = "http://" + hostName + (appFolder == null || appFolder.equals("") || appFolder.equalsIgnoreCase("ROOT") ? "" : "/" + appFolder) + "/template/components/wm.jsp?requeststatus=1"; 
		
		long webStatusId = -1;
		try
		{
			System.out.println("url: " + url);
			String result = WorldPayHelper.fetchHttpURL(url);
			// The status is the text between "[{" and "}]", so a reply containing "[{0}]" parses
			// to 0; any failure to fetch, split or parse gives -1, which reads as not uploading.
			String status = StringHelper.split(StringHelper.split(result, "[{")[1], "}]" )[0];
			webStatusId = Long.parseLong(status);
		
		}
		catch (Exception ee)
		{
			webStatusId = -1;
		}
	
		if (webStatusId == WEBSITE_CURRENTLY_UPLOADING_CODE)
			return true;
		else
			return false;
		
	}
	
	/**
	 * Synchronized because Authenticator.setDefault is JVM-wide: only one call's credentials are
	 * installed at a time, and they are cleared in finally. IOExceptions are rethrown; other
	 * exceptions are printed and null is returned.
	 */
	public static synchronized String fetchURL(String url, String username, String password) throws IOException
	{	
		Authenticator.setDefault (new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		        return new PasswordAuthentication(username, password.toCharArray());
		    }
		});
		
		String urlContent = null;
		try
		{
			urlContent = WorldPayHelper.fetchHttpURL(url);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Authenticator.setDefault(null);
		}
		return urlContent;
	}

	public static void createIndicatorFile(String hostname, String username, String password, String webUploadFolder, String appFolder, FTPListener listener) throws Exception
	{
		if (webUploadFolder == null)
			webUploadFolder = "";
		if (!webUploadFolder.equals("") && !webUploadFolder.endsWith("\\"))
			webUploadFolder += "\\";
		
		if (appFolder == null || appFolder.trim().equals(""))
			appFolder = "root";
		
		String url = "http://" + hostname + "/" + (appFolder.toLowerCase().equals("root") ? "" : appFolder + "/") + "createuploadindicator.jsp";
		String response = fetchURL(url, username, password);
		
		boolean success = false;
		
		if (response.startsWith("OK"))
			success = true;
		
		if (!success)
			throw new IOException("Could not create the upload indicator at path: " + url + "\n\nReturned message: " + response);
	}
	
	public static boolean launchOptimiser(String hostname, String username, String password, String webUploadFolder, String appFolder, FTPListener listener) throws Exception
	{
		if (webUploadFolder == null)
			webUploadFolder = "";
		if (!webUploadFolder.equals("") && !webUploadFolder.endsWith("\\"))
			webUploadFolder += "\\";
		
		if (appFolder == null || appFolder.trim().equals(""))
			appFolder = "root";
		
		String url = "http://" + hostname + "/" + (appFolder.toLowerCase().equals("root") ? "" : appFolder + "/") + "optim.jsp?go=1234";
		// This request sends no credentials; it returns true only when the reply starts with "OK".
		String response = WorldPayHelper.fetchHttpURL(url);
		
		boolean success = false;
		
		if (response.startsWith("OK"))
			success = true;
		
		return success;
	}
	
	/**
	 * Returns the first .war in the folder's listing order, which File.listFiles does not
	 * guarantee, or null when there is none.
	 */
	private static File getWarFromDir(File dir)
	{
		File warFile = null;
		
		for (int i=0; i < dir.listFiles().length; i++)
		{
			File file = dir.listFiles()[i];
			if (file.getName().toLowerCase().endsWith(".war"))
			{
				warFile = file;
				break;
			}
		}
		
		return warFile;
	}

}
