/*
 * Pushes PNG images through RackSpaceCloudHelper.uploadFiles and files each one away once its
 * public URL answers. intialize creates the pending and processed folders under the configured
 * root, queues each .png already under the pending folder via addImageToList, then starts four
 * workers that take from the shared static queue. Each call to intialize replaces exec with a new
 * four-thread pool and rescans, so calling it twice runs eight workers and can queue the same file
 * twice.
 */
package co.obvanex.model.dataexchange.service;

import co.obvanex.model.dataexchange.service.task.interconnect.UploadSyncTask;
import co.obvanex.model.utils.RetryAnnotation;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerRunnable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.http.HttpException;

public class CloudImageManager {
	/**
	 * Unbounded and shared by all workers: take blocks while it is empty, and items put before
	 * intialize wait for the workers.
	 */
	public static LinkedBlockingQueue<ImageDetail> imagesWaitingProcess
		= new LinkedBlockingQueue<ImageDetail>();
	
	private static ExecutorService exec = null;
	
	static String debugFileName = "CloudImageManager.log";
	
	public final static String CUSTOMER_IMAGES_FOLDER_NAME = "CUSTOMER_IMAGES";
	public final static String CUSTOMER_IMAGES_PROCESSED_FOLDER_NAME = "CUSTOMER_IMAGES_PROCESSED";
	
	public static void intialize() throws IOException, HttpException, InterruptedException {
		
		File dir1 = new File(ConfigManager.getInstance().getRootPath() + "/" + 
				CUSTOMER_IMAGES_PROCESSED_FOLDER_NAME);
		if(!dir1.exists()) {
			dir1.mkdir();
		}
		
		File dir = new File(ConfigManager.getInstance().getRootPath() + "/" + 
								CUSTOMER_IMAGES_FOLDER_NAME);
		
		if(!dir.exists()) {
			dir.mkdir();
		}
		
		// TrueFileFilter for both files and directories makes the scan recurse into every
		// subfolder, such as one folder per company.
		Collection<File> files = FileUtils.listFiles(dir, 
				TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		
		for(File file : files) {
			if(file.getAbsolutePath().endsWith(".png")) {
				// The company name is the last '/'-separated segment of the parent path, e.g.
				// .../CUSTOMER_IMAGES/acme/x.png gives acme, while a file directly in the folder
				// gives CUSTOMER_IMAGES; without a '/' lastIndexOf returns -1 and the whole parent
				// path is used.
				addImageToList(file.getAbsolutePath(), file.getName(), 
						file.getParent().substring(
								file.getParent().lastIndexOf("/") + 1, 
								file.getParent().length()));
			}
		}
		
		int numberOfThread = 4;
		exec = Executors.newFixedThreadPool(numberOfThread);
		for(int i = 0; i < numberOfThread; i++){
			Runnable run = new Runnable() {
				// One helper per worker, because setCompanyName changes helper state for each
				// image and the four threads run at once.
				RackSpaceCloudHelper rsHelper = new RackSpaceCloudHelper(null);
				
				@Override
				public void run() {
					// The loop never ends; exceptions are caught below, so a failed image is
					// logged and dropped from the queue while its file stays in the pending folder
					// until the next scan.
					while (true) {
						
						// Always false, so every log call guarded by it is skipped; only the
						// reupload message and exceptions get written.
						boolean allowDebug = false;

						try {

							ImageDetail imageDetail = imagesWaitingProcess
									.take();

							rsHelper.setCompanyName(imageDetail.getCompanyName());

							byte[] bytes = FileUtils.readFileToByteArray(new File(imageDetail
									.getAbsolutePath()));

							if (bytes != null) {

								String imageUrl = rsHelper
										.getPublicUrl(imageDetail.getFileName());

								boolean imageFileExist = true;
								
								boolean urlPingSuccess = UploadSyncTask
										.isUrlAvailbleWithoutRetry(new URL(imageUrl));
								
								if(allowDebug)
								TaskManager.writeToLog("Ping URL Complete result:"
										+ urlPingSuccess + "  CDN: " + imageUrl,
										debugFileName);
								
								// If the image already answers at its URL the remote copy is
								// deleted first; a failed delete is only logged and the upload
								// still goes ahead.
								if (urlPingSuccess) {

									try {
										rsHelper.deleteFile(imageDetail.getFileName());

										if(allowDebug)
										TaskManager.writeToLog("Existing image deleted:"
												+ urlPingSuccess, debugFileName);
									} catch (Exception e) {
										TaskManager
												.writeToLog(
														"Upload image exception occured during delete file: "
																+ e.getMessage(),
														"exception.log");
									}
								}

								final byte[] bytesFinal = bytes;
								final String imageName = imageDetail.getFileName();

								Retryer.run(new RetryerRunnable() {
									@Override
									@RetryAnnotation(interval = 1, repeatTimes = 30, isIncrementInterval = true)
									public boolean run() throws Exception {
										rsHelper.uploadFiles(bytesFinal, imageName);
										return true;
									}
								});

								if(allowDebug)
								TaskManager.writeToLog("Upload image "
										+ imageDetail.getCompanyName() + "/"
										+ imageDetail.getFileName() + " completed ",
										debugFileName);

								// After the upload the URL is checked again; if it still fails,
								// one more Retryer upload and check are made.
								imageFileExist = UploadSyncTask
										.isUrlAvailble(new URL(imageUrl));

								if (!imageFileExist) {
									Retryer.run(new RetryerRunnable() {
										@Override
										@RetryAnnotation(interval = 1, repeatTimes = 30, isIncrementInterval = true)
										public boolean run() throws Exception {
											rsHelper.uploadFiles(bytesFinal, imageName);
											return true;
										}
									});

									TaskManager.writeToLog("Reupload image "
											+ imageDetail.getCompanyName() + "/"
											+ imageDetail.getFileName() + " completed ",
											debugFileName);

									imageFileExist = UploadSyncTask
											.isUrlAvailble(new URL(imageUrl));
								}

								// The local file is moved only once the URL answers; otherwise it
								// stays in place for a later scan.
								if (imageFileExist) {
									
									if(allowDebug)
									TaskManager.writeToLog("image found. Deleting the following image "
											+ imageDetail.getCompanyName() + "/"
											+ imageDetail.getFileName() , debugFileName);

									File dirCompany = new File(ConfigManager
											.getInstance().getRootPath()
											+ "/"
											+ CUSTOMER_IMAGES_PROCESSED_FOLDER_NAME
											+ "/" + imageDetail.getCompanyName());

									if (!dirCompany.exists()) {
										dirCompany.mkdir();
									}

									try {
										FileUtils.moveFile(new File(imageDetail
												.getAbsolutePath()),
												new File(ConfigManager
														.getInstance().getRootPath()
														+ "/"
														+ CUSTOMER_IMAGES_PROCESSED_FOLDER_NAME
														+ "/"
														+ imageDetail
																.getCompanyName()
														+ "/"
														+ imageDetail
																.getFileName()));
									} catch (Exception e) {
										// If the move fails, for example because the target
										// already exists, the source is deleted so the next scan
										// does not queue it again.
										new File(imageDetail
												.getAbsolutePath()).delete();
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							TaskManager.writeToLog(e, "exception.log");
						}
					}
				}
			};
			exec.execute(run);
		}				
	}

	public static void addImageToList(String absolutePath, String fileName, String companyName) 
			throws InterruptedException {
		ImageDetail detail = new ImageDetail(absolutePath, fileName, companyName);
		imagesWaitingProcess.put(detail);
	}
}
