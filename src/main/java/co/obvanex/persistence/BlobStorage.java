/*
 * Stores and reads rows of the blob_storage table, which holds image files with optional resized
 * copies, image URLs with PNG thumbnails, UTF-8 text, configuration backups and the SQL text
 * behind report cache entries. Most writes go through getSqlInsert. It can delete the row being
 * replaced, then picks the INSERT text and, on Firebird, reserves the new id from the generator.
 * Other drivers get the id back from getGeneratedKeys after the insert. Writes commit through
 * persistenceManager and roll back on SQLException. Report caching ties temp_record_list rows to
 * these text blobs, and the static helpers turn blobs into strings or bytes.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.RetryAnnotation;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerRunnable;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.website.utils.Uploader;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Persistence object for blob_storage; the base class is told only about the id and blob_item
 * columns, so small_blob_item, created_on and updated_on are handled by the SQL written out in
 * this class.
 */
public class BlobStorage extends AbstractPersistenceObject { 
	public static final String TABLE_NAME = "blob_storage";
	public static final String ID_GENERATOR_NAME = "gen_blob_storage_id";
	
	public static final String BLOB_STORAGE_ID = "blob_storage_id";
	public static final String BLOB_ITEM = "blob_item";
	public static final String SMALL_BLOB_ITEM = "small_blob_item";
	public static final String CREATED_ON = "created_on";
	
	/**
	 * Sets the base class up with the table, the id generator, the column list, the column labels
	 * and the primary key, before any save or delete is run.
	 */
	public BlobStorage(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] { BLOB_STORAGE_ID, BLOB_ITEM });
		setColumnLabelsList(new String[] { "Blob Id", "Blob" });
		setPrimaryKeyColumnName(BLOB_STORAGE_ID);
	}

	/**
	 * Every saveImage overload asks for resized copies. They differ only in whether an existing id
	 * is replaced and whether a URL is the image source.
	 */
	public int saveImage(int blobStorageId, File file, int imageSize) throws SQLException, IOException {
		return saveBlob(blobStorageId, file, true, imageSize);
	}
	public int saveImage(File file, int imageSize) throws SQLException, IOException {
		return saveBlob(file, true, imageSize);
        }
	/**
	 * The image is read from urlString, while imageFile only supplies the names of the temp files.
	 */
	public int saveImage(File imageFile,String urlString, int imageSize) throws SQLException, IOException {
		return saveBlob(0, imageFile, urlString, true, imageSize);
	}
	/**
	 * Stores the file's bytes unchanged with no thumbnail; the configured ImageSize is read, and
	 * any failure reading it falls back to 420.
	 */
	public int saveBlob(File file) throws SQLException, IOException {
		int imageSize = 420;
		try{ imageSize = persistenceManager.getSystemOption().getValueInt("[ConfigurationOptions, StockPhotoImages, ImageSize]"); }catch(Exception ee){imageSize=420;}

		return saveBlob(file, false, imageSize);
	}

	/**
	 * Passes id 0, meaning a new row with nothing to replace.
	 */
	private int saveBlob(File file, boolean createThumbNail, int imageSize) throws SQLException, IOException {
		return saveBlob(0, file, createThumbNail, imageSize);
	}
	
	/**
	 * Passes a null URL, so the image is read from the file.
	 */
	private int saveBlob(int blobStorageId, File file, boolean createThumbNail, int imageSize) throws SQLException, IOException {
		return saveBlob(blobStorageId, file, null, createThumbNail, imageSize);
	}
	
	/**
	 * With createThumbNail, writes two resized copies under temp, a medium one sized by imageSize
	 * and a small one sized by the ThumbnailSize option. It binds them as parameters 1 and 2 of a
	 * two-column INSERT, then deletes the temp files after commit. Without it, the file itself is
	 * streamed into parameter 1. Returns the id of the new row.
	 */
	private int saveBlob(int blobStorageId, File file, String urlString, boolean createThumbNail, int imageSize) throws SQLException, IOException {
		System.out.println("saveBlob: 10: urlString: " + urlString);
		int newId = 0;
		File fisMediumFile=null;
		FileInputStream fisMedium = null;
		String mediumName = "";
		String thumbName = "";
		
		int scaleType = Image.SCALE_SMOOTH;
		// Creates the temp directory, relative to the working directory, before any resized copy
		// is written into it.
		if(createThumbNail) {
			if(!(new File("temp")).exists()) {
				(new File("temp")).mkdir();
			}
			mediumName = "temp\\" + file.getName();
			// The ApplySmoothing option chooses SCALE_SMOOTH or SCALE_DEFAULT, and any error
			// reading it falls back to SCALE_SMOOTH.
			try{scaleType = (getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, StockPhotoImages, ApplySmoothing]"))?Image.SCALE_SMOOTH:Image.SCALE_DEFAULT;}catch(Exception ee){scaleType=Image.SCALE_SMOOTH;}
			
			// When a URL is given it wins over the file as the image source.
			if(urlString != null)
				ImageHelper.createThumbnail(urlString, mediumName, imageSize, scaleType);
			else
				ImageHelper.createThumbnail(file, mediumName, imageSize, scaleType);
			
			fisMediumFile = new File(mediumName);
			fisMedium = new FileInputStream(fisMediumFile);
		} else {
			// Without resizing, the caller's own file is streamed and is not deleted afterwards.
			fisMediumFile = file;
			fisMedium = new FileInputStream(fisMediumFile);
		}

		File fisThumbFile=null;
		FileInputStream fisThumb = null;
		if(createThumbNail) {
			// The thumb_ prefix keeps the thumbnail from overwriting the medium copy in the same
			// directory.
			thumbName = "temp\\thumb_" + file.getName();
			try{scaleType = (getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, StockPhotoImages, ApplySmoothing]"))?Image.SCALE_SMOOTH:Image.SCALE_DEFAULT;}catch(Exception ee){scaleType=Image.SCALE_SMOOTH;}
			
			int maxDim=80;
			// ThumbnailSize falls back to 80 when the option can't be read.
			try{maxDim = persistenceManager.getSystemOption().getValueInt("[ConfigurationOptions, StockPhotoImages, ThumbnailSize]");}catch(Exception ee){maxDim=80;}
			
			if(urlString != null)
				ImageHelper.createThumbnail(urlString, thumbName, maxDim, scaleType);
			else
				ImageHelper.createThumbnail(file, thumbName, maxDim, scaleType);
			
			fisThumbFile = new File(thumbName);
			fisThumb = new FileInputStream(fisThumbFile);
		}

		// With a positive blobStorageId the old row is deleted first (allowDelete is true), so a
		// replaced image gets a new id rather than keeping the old one.
		Pair sqlAndNewId = getSqlInsert(blobStorageId, createThumbNail, true);
		String sql = (String)sqlAndNewId.get(0);
		newId = ((Integer)sqlAndNewId.get(1)).intValue();

		ResultSet rs = null;
		PreparedStatement ps = persistenceManager.getConnection().
														prepareStatement(sql);
		try {
			ps.setBinaryStream(1, fisMedium, 
										new Long(fisMediumFile.length()).intValue());
			// Parameter 2 exists only in the thumbnail form of the INSERT, which matches
			// createThumbNail as passed to getSqlInsert.
			if(createThumbNail)
				ps.setBinaryStream(2, fisThumb, 
										new Long(fisThumbFile.length()).intValue());
			ps.executeUpdate();

			// On Firebird, newId already came from the generator in getSqlInsert; other drivers
			// report it through the generated keys.
			if((blobStorageId <= 0) && (!PersistenceManager.isUsingFirebirdDriver(getPersistenceManager().getConnection()))) {
				rs = ps.getGeneratedKeys();
				if(rs.next())
					newId = rs.getInt(1);
			}
			
			persistenceManager.commit();
			
			// The streams are closed before the temp files are deleted, so the file handles are
			// released. The finally block closes them again for the failure path.
			fisMedium.close();
			if(fisThumb != null)
				fisThumb.close();
			if(createThumbNail) {
				fisMediumFile.delete();
				fisThumbFile.delete();
			}
		} catch(SQLException e1) {
			// The original insert error is rethrown whether or not the rollback succeeds.
			try {
				persistenceManager.rollback();
				throw e1;
			} catch(SQLException e2) {
				throw e1;
			}	
		} finally {
			if(fisMedium != null)
				fisMedium.close();
			if(fisThumb != null)
				fisThumb.close();
			if(rs != null)
				rs.close();
			if(ps != null)
				ps.close();
		}
		return newId;
	}
    
    
    /**
     * Stores imageUrl as text in blob_item and a PNG thumbnail of the downloaded image in
     * small_blob_item. Nothing is downloaded when thumbnailSize is 0 or less or the URL ends in
     * .flv. A failed download is logged and the row is still saved, with an empty thumbnail.
     * Returns the new id.
     */
    public int saveImageToFirebird(int blobStorageId, String imageUrl, int thumbnailSize) throws SQLException, IOException {
        BufferedImage thumbnail = null;
        if(thumbnailSize > 0){
            // No thumbnail is generated for .flv videos.
            if(!imageUrl.endsWith(".flv")){
                try { 
                    // The runnable adds the image it reads to its returnValue list, and
                    // Retryer.run repeats run() by the annotation's settings.
                    RetryerRunnable runnable = new RetryerRunnable() {
                        @Override
                        // retry up to 50 times, starting at 10 milliseconds with an increasing interval
                        @RetryAnnotation(interval = 10, intervalUnit = RetryAnnotation.INTERVAL.MILISECOND, repeatTimes = 50, isIncrementInterval = true)
                        public boolean run() throws Exception {
                                URL url = new URL(imageUrl);
                                BufferedImage img = ImageIO.read(url);
                                this.returnValue.add(img);
                                return true;
                        }
                    };

                    Retryer.run(runnable);
                    // An empty result list leaves thumbnail null, which later selects the
                    // empty-bytes branch.
                    if(runnable.get().size()> 0){
                        BufferedImage img = (BufferedImage)runnable.get().get(0);
                        thumbnail = ImageHelper.resizeImage(img, thumbnailSize , false);
                }}catch(Exception e){
                    // Log and continue without a thumbnail.
                    String msg = "Failed to write blobStorageId: " + blobStorageId + "  imageURL: " + imageUrl;
                    System.out.println(msg);
                    ExceptionManager.writeToErrorLog(msg);
                }
            }
        }
        
        int newId = 0;

        // createThumbNail true selects the two-parameter INSERT. allowDelete true removes the old
        // row when blobStorageId is positive.
        Pair sqlAndNewId = getSqlInsert(blobStorageId, true, true);
        String sql = (String)sqlAndNewId.get(0);
        newId = ((Integer)sqlAndNewId.get(1)).intValue();

        ResultSet rs = null;
        PreparedStatement ps = persistenceManager.getConnection().
                                                        prepareStatement(sql);
        ByteArrayOutputStream baos = null;
        try {
            // The URL text goes into blob_item; getImageDetails and getImageURL treat content
            // starting with http: as a URL.
            ps.setString(1,imageUrl);
            if(thumbnail != null){
                baos = new ByteArrayOutputStream();
                ImageIO.write(thumbnail, "png", baos);
                ps.setBytes(2, baos.toByteArray());
            }else{
                // An empty byte array is stored in place of a thumbnail, so the second parameter
                // is still bound.
                ps.setBytes(2, new byte[0]);
            }
            ps.executeUpdate();

            if((blobStorageId <= 0) && (!PersistenceManager.isUsingFirebirdDriver(getPersistenceManager().getConnection()))) {
                rs = ps.getGeneratedKeys();
                if(rs.next())
                    newId = rs.getInt(1);
            }
            
            persistenceManager.commit();
        } catch(SQLException e1) {
            try {
                persistenceManager.rollback();
                throw e1;
            } catch(SQLException e2) {
                throw e1;
            }	
        } finally {
            if(rs != null)
                rs.close();
            if(ps != null)
                ps.close();
            if(baos != null)
                baos.close();
        }
        return newId;
    }

	public int saveText(int blobStorageId, String text) throws SQLException {
		return saveText(blobStorageId, text, false);
	}
	/**
	 * Replaces text only when it isn't shared. For example, if id 7 is the full text of 3
	 * articles, cnt is 3 and allowDelete is false, so row 7 stays and a new row is inserted.
	 * Either way the returned id is a new row, and callers must store it.
	 */
	public int saveText(int blobStorageId, String text, boolean autoAddCreatedOnByUpdatedOn) throws SQLException {
		int cnt = 0;
		if(blobStorageId > 0)
			cnt = getArticlesWithThisFullTextCount(blobStorageId);
		// cnt stays 0 for ids of 0 or less, so no delete happens because getSqlInsert only deletes
		// positive ids.
		boolean allowDelete = (cnt <= 1)?true:false;
			
		Pair sqlAndNewId = getSqlInsert(blobStorageId, false, allowDelete, autoAddCreatedOnByUpdatedOn);
		String sql = (String)sqlAndNewId.get(0);
		int newId = ((Integer)sqlAndNewId.get(1)).intValue();

		ResultSet rs = null;
		PreparedStatement ps = persistenceManager.getConnection().
														prepareStatement(sql);
		try {
			ps.setString(1,text);
			// Only the Firebird INSERT with autoAddCreatedOnByUpdatedOn has created_on and
			// updated_on placeholders, so the timestamps are bound only in that case. Both get the
			// same instant.
			if(autoAddCreatedOnByUpdatedOn && PersistenceManager.isUsingFirebirdDriver(getPersistenceManager().getConnection())) {
				Date sqlDate = new Date(System.currentTimeMillis());
				java.sql.Timestamp ts = new Timestamp(sqlDate.getTime());
				ps.setTimestamp(2,ts);
				ps.setTimestamp(3,ts);
			}
			ps.executeUpdate();

			if((blobStorageId <= 0) && (!PersistenceManager.isUsingFirebirdDriver(getPersistenceManager().getConnection()))) {
				rs = ps.getGeneratedKeys();
				if(rs.next())
					newId = rs.getInt(1);
			}
			
			persistenceManager.commit();
		} catch(SQLException e1) {
			try {
				persistenceManager.rollback();
				throw e1;
			} catch(SQLException e2) {
				throw e1;
			}	
		} finally {
			if(rs != null)
				rs.close();
			if(ps != null)
				ps.close();
		}
		return newId;
	}
	/**
	 * Counts articles whose full_text_blob_storage_id is this id. Any exception is printed and
	 * swallowed, so a failed query returns 0.
	 */
	public int getArticlesWithThisFullTextCount(int blobStorageId) throws SQLException {
		String sql = "select count(*) from article a where full_text_blob_storage_id = "+blobStorageId;
		int cnt = 0;
		Statement stmt = null;
		try {
			stmt = persistenceManager.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
				cnt = rs.getInt(1);
		}catch(Exception ee) {
			ee.printStackTrace();
		}finally {
			if(stmt != null)
				stmt.close();
		}
		return cnt;
	}
	/**
	 * Same count for picture_blob_storage_id, with the same 0 result on failure.
	 */
	public int getArticlesWithThisImageCount(int blobStorageId) throws SQLException {
		String sql = "select count(*) from article a where picture_blob_storage_id = "+blobStorageId;
		int cnt = 0;
		Statement stmt = null;
		try {
			stmt = persistenceManager.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
				cnt = rs.getInt(1);
		}catch(Exception ee) {
			ee.printStackTrace();
		}finally {
			if(stmt != null)
				stmt.close();
		}
		return cnt;
	}
	private Pair getSqlInsert(int blobStorageId, boolean createThumbNail, boolean allowDelete) throws SQLException {
		return getSqlInsert(blobStorageId, createThumbNail, allowDelete, false);
	}
	/**
	 * Deletes the row being replaced when allowed, then builds the INSERT. On Firebird with no
	 * thumbnail and no timestamps, a generator value of 15 gives "... VALUES (15, ?)" and the Pair
	 * (sql, 15). Other drivers get placeholders only, with id 0 in the Pair. The delete happens
	 * before the new id is taken, and resetting blobStorageId changes only this local copy.
	 */
	private Pair getSqlInsert(int blobStorageId, boolean createThumbNail, boolean allowDelete, boolean autoAddCreatedOnByUpdatedOn) throws SQLException {
		Pair sqlAndNewId = null;
		int newId = 0;
		
		String sql = "";
		
              
		if(blobStorageId > 0) {
			if(allowDelete)
				delete(blobStorageId);
			blobStorageId = 0;
		}

        	if(PersistenceManager.isUsingFirebirdDriver(
            getPersistenceManager().getConnection())) {

			// gen_id(generator, 1) advances the Firebird generator by one and returns the new
			// value, so the id is reserved before the insert runs.
			String sqlGen = "SELECT gen_id(" +
								getIDGeneratorName()+
								",1) FROM RDB$database";
			Statement prepStmt = getPersistenceManager().getConnection().createStatement();
			try {
				ResultSet rs = prepStmt.executeQuery(sqlGen);
				if(rs.next())
					newId = rs.getInt(1);

				if(createThumbNail) {
					sql = "INSERT INTO blob_storage (blob_storage_id, blob_item, small_blob_item) VALUES (" + newId + ", ?,?)";
				} else {
					if(autoAddCreatedOnByUpdatedOn) {
						sql = "INSERT INTO blob_storage (blob_storage_id, blob_item,created_on, updated_on,created_by) VALUES (" + newId + ", ?,?,?,'wmiimp')";
					} else {
						sql = "INSERT INTO blob_storage (blob_storage_id, blob_item) VALUES (" + newId + ", ?)";
					}
				}
			} finally {
				if(prepStmt != null)
					prepStmt.close();
			}
		} else {
			if(createThumbNail) {
				sql = "INSERT INTO blob_storage (blob_item, small_blob_item) VALUES (?,?)";
			} else {
				sql = "INSERT INTO blob_storage (blob_item) VALUES (?)";
			}
		}

		// Index 0 holds the SQL string and index 1 an Integer id, which is how the callers cast
		// them.
		sqlAndNewId = new Pair(sql, new Integer(newId));
		return sqlAndNewId;
	}

	public Blob getBlob(int keyId) throws SQLException {
		return getBlob(persistenceManager.getConnection(), keyId);
	}
	/**
	 * Returns null when no row has this id.
	 */
	public static Blob getBlob(Connection conn, int keyId) throws SQLException {
		Blob blobItem = null;
		String sql = "SELECT " + BLOB_ITEM + " "
					+ "FROM "+TABLE_NAME+" "
					+ "WHERE "+BLOB_STORAGE_ID+" = "+keyId;
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				blobItem = rs.getBlob(1);
		} finally {
			ps.close();
		}
		return blobItem;
	}
	public Blob getSmallBlob(int keyId) throws SQLException {
		return getSmallBlob(persistenceManager.getConnection(), keyId);
	}
	/**
	 * Reads small_blob_item, the thumbnail column, and returns null when the row is missing.
	 */
	public static Blob getSmallBlob(Connection conn, int keyId) throws SQLException {
		Blob blobItem = null;
		String sql = "SELECT " + SMALL_BLOB_ITEM + " "
					+ "FROM "+TABLE_NAME+" "
					+ "WHERE "+BLOB_STORAGE_ID+" = "+keyId;
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				blobItem = rs.getBlob(1);
		} finally {
			ps.close();
		}
		return blobItem;
	}
	/**
	 * Prunes stale entries first. Then it compares sqlPossibleCached with the SQL text of each
	 * cache entry, meaning temp_record_list rows with clsfn 0 and id 0 whose parent_id is a blob.
	 * On a match it bumps that entry's seq and returns its group_id. On a miss it saves the SQL as
	 * new text, registers groupId against it, and returns 0. It also returns 0 on any error.
	 */
	public int checkReportSqlCacheAndReturnGroupId(String sqlPossibleCached, int groupId) {
		Blob blobItem = null;
		Statement stmt = null;
		try{
			
			System.out.println("deleting report cache...");
			deleteLeastUsedAndAgedReportSqlCache();
			System.out.println("deleted report cache.");
			

			stmt = getPersistenceManager().getConnection().createStatement();
			/** STEP ONE: Check temp_record_list */
			String sql = 
					" select trl.group_id, bs.blob_item, trl.seq "+
					" from temp_record_list trl "+
					" inner join blob_storage bs on bs.blob_storage_id = trl.parent_id "+
					" where trl.clsfn = 0 and trl.id = 0 and bs.blob_storage_id > 0 "; 
			System.out.println("checkReportSqlCacheAndReturnGroupId.sql: "+sql);
			ResultSet rs = stmt.executeQuery(sql);
			int cachedGroupId = 0;
			String sqlUTF8 = null;
			while(rs.next()) {
				blobItem = rs.getBlob(2);
				// The stored text is decoded as UTF-8 by convertBlobToString, so the two sides are
				// compared as Java strings.
				sqlUTF8 = new String(sqlPossibleCached.getBytes("utf-8"), "utf-8");
				System.out.println("sqlUTF8:                       "+sqlUTF8);
				System.out.println("convertBlobToString(blobItem): "+convertBlobToString(blobItem));
				System.out.println("MATCH: "+sqlUTF8.equals(convertBlobToString(blobItem)));
				if(sqlUTF8.equals(convertBlobToString(blobItem))) {
					cachedGroupId = rs.getInt(1);
					int seq = rs.getInt(3);
					// seq counts cache hits, and the pruning pass keeps the entries with the
					// highest seq.
					seq++;
					sql = "update temp_record_list trl set trl.seq = "+seq+
						" where trl.group_id = "+cachedGroupId + " and trl.clsfn = 0 and trl.id = 0";
					System.out.println("checkReportSqlCacheAndReturnGroupId.sql: "+sql);
					stmt.executeUpdate(sql);
					return cachedGroupId;
				}
			}
			
			// saveText commits the new text row on its own, before the cache row below is
			// inserted.
			int blobStorageId = saveText(0, sqlPossibleCached);
			
			// seq starts at 0 for a new entry with no hits yet.
			sql = "insert into temp_record_list (group_id,parent_id,id,seq,clsfn) values (" + groupId + "," + blobStorageId + ",0,0,0)";
			System.out.println("checkReportSqlCacheAndReturnGroupId.sql: "+sql);
			stmt.executeUpdate(sql);
			
		}catch(Exception ee) {
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			return 0;
		}finally {
			if(stmt != null)
				try{stmt.close(); }catch(Exception ee){}
		}
	return 0;
	}
	public void deleteLeastUsedAndAgedReportSqlCache() {
		deleteLeastUsedAndAgedReportSqlCache(getPersistenceManager().getConnection());
	}
	/**
	 * Two passes. First, any cache entry whose blob is older than the latest updated_on in
	 * vendor_article_clsfn or list_class_clsfn loses its whole group. Second, entries are ranked
	 * by seq descending, the first 21 are kept, and any later entry older than one day is dropped.
	 * Only temp_record_list rows are deleted; the blob rows stay. Errors are logged, not thrown.
	 */
	public static void deleteLeastUsedAndAgedReportSqlCache(Connection conn) {
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try {
			stmt = conn.createStatement();

			/** STEP ZERO: Delete cache if older than updates to data */
			Timestamp ts = null;
			Timestamp maxTs = null;
			String preSql2 = "select max(vac.updated_on) from vendor_article_clsfn vac ";
			String preSql3 = "select max(lcc.updated_on) from list_class_clsfn lcc ";
			ResultSet rs = stmt.executeQuery(preSql2);
			if(rs.next()) {
				ts = rs.getTimestamp(1);
			}
			// With no vendor_article_clsfn timestamp, nothing is pruned at all, not even by the
			// aging pass.
			if(ts == null)
				return;
			
			maxTs = ts;
			rs = stmt.executeQuery(preSql3);
			if(rs.next()) {
				ts = rs.getTimestamp(1);
			}
			// maxTs becomes the later of the two tables' newest update times.
			if(ts != null && ts.getTime() > maxTs.getTime())
				maxTs = ts;
			String sql = 
					" select trl.group_id "+
					" from temp_record_list trl "+
					" inner join blob_storage bs on bs.blob_storage_id = trl.parent_id "+
					" where trl.clsfn = 0 and trl.id = 0 and bs.created_on < ? "; 
			System.out.println("deleteLeastUsedReportSqlCache.sql: "+sql);
			System.out.println("deleteLeastUsedReportSqlCache.maxTs: "+maxTs);
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, maxTs);
			rs = pstmt.executeQuery();
	        ArrayList<Integer> groupIdsToDelete = new ArrayList<Integer>();
			while(rs.next()) {
				int groupId = rs.getInt(1);
				groupIdsToDelete.add(new Integer(groupId));
			}
			System.out.println("deleteLeastUsedReportSqlCache.groupIdsToDelete: "+groupIdsToDelete);
			
			for(Integer groupId : groupIdsToDelete) {
				// Deletes every row of the group, not only the entry row with clsfn 0 and id 0.
				sql = "delete from temp_record_list where group_id = "+groupId;
				System.out.println("deleteLeastUsedReportSqlCache: "+sql);
				stmt.executeUpdate(sql);
					
			}
	        /** STEP ONE: Get list with aged and delete*/
			sql = 
			" select trl.group_id, "+
			"case when bs.created_on < CURRENT_TIMESTAMP - 1 then 1 else 0 end AGED "+
			" from temp_record_list trl "+
			" inner join blob_storage bs on bs.blob_storage_id = trl.parent_id "+
			" where trl.clsfn = 0 and trl.id = 0 and bs.blob_storage_id > 0 "+ 
			" order by trl.seq desc ";
			System.out.println("deleteLeastUsedReportSqlCache: "+sql);
			rs = stmt.executeQuery(sql);
			int groupId;
			int aged;
			int count = 0;
	        groupIdsToDelete = new ArrayList<Integer>();
			while(rs.next()) {
				// count is compared before it increments, so rows 1 to 21 see 0 to 20 and are
				// skipped. The check first passes at row 22, where count is 21.
				if(count++ > 20) {
					groupId = rs.getInt(1);
					aged = rs.getInt(2);
					// AGED is 1 when created_on is more than one day old, using Firebird's
					// day-based timestamp arithmetic.
					if(aged == 1) {
						groupIdsToDelete.add(new Integer(groupId));
					}
				}
			}
			System.out.println("deleteLeastUsedReportSqlCache.groupIdsToDelete: "+groupIdsToDelete);
			
			for(Integer groupId2 : groupIdsToDelete) {
				sql = "delete from temp_record_list where group_id = "+groupId2;
				System.out.println("deleteLeastUsedReportSqlCache: "+sql);
				stmt.executeUpdate(sql);
			}
		}catch(Exception ee) {
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			return;
		}finally{
			if(stmt != null)
				try{stmt.close(); }catch(Exception ee){}
			if(pstmt != null)
				try{pstmt.close(); }catch(Exception ee){}
		}
	}
    /**
     * Looks up blob_item for the id and streams it to filePath/fileName.
     */
    public void writeBlobToFile(int blobStorageId, String filePath, String fileName) throws IOException, SQLException {
        writeBlobToFile(getBlob(blobStorageId), filePath, fileName);
    }
    
	/**
	 * Opens or truncates the target file before reading, copies in 4096-byte chunks, and closes
	 * both streams in finally.
	 */
	public void writeBlobToFile(Blob blobItem, String filePath, String fileName) throws IOException, SQLException {
        File binaryFile = new File(filePath, fileName);
        FileOutputStream outstream = new FileOutputStream(binaryFile);
        InputStream instream = null;
        try {
        instream = blobItem.getBinaryStream();
        int chunk = 4096;
        byte[] buffer = new byte[chunk];
        int length = -1;  
        while ((length = instream.read(buffer)) != -1) {  
            outstream.write(buffer, 0, length);  
        } 
            outstream.flush();  
        } finally {
            if(instream != null)
                instream.close();  
            outstream.close(); 
        }
    }
	/**
	 * Finds blob rows that no article uses as picture, full text or notes.
	 * Uploader.getListOfInclusions splits the ids into strings, and each string is put into an IN
	 * clause. Blank strings are skipped, and each chunk gets its own statement.
	 */
	public void removeOrphanedRows(Connection conn) throws SQLException {
		String sql = "SELECT bs.blob_storage_id "
					+ "FROM blob_storage bs "
					+ "left outer join article a on a.picture_blob_storage_id = bs.blob_storage_id "
					+ " left outer join article a1 on a1.full_text_blob_storage_id = bs.blob_storage_id "
					+ " left outer join article a2 on a2.notes_blob_storage_id = bs.blob_storage_id "
					+ " WHERE a.article_id is null and a1.article_id is null and a2.article_id is null ";
		Vector idLists = Uploader.getListOfInclusions(conn, sql);
		for(int i=0;  i< idLists.size(); i++) {
			Statement stmt = conn.createStatement();
			try {
				
				String inList = (String)idLists.get(i);
				if(inList != null && !inList.trim().equals("")) {
					sql = "DELETE FROM blob_storage WHERE "
								+ BLOB_STORAGE_ID + " in (" + inList + ")";
					stmt.executeUpdate(sql);
				}
			} finally {
				stmt.close();
			}
		}
	}



	/**
	 * Returns the full_text blob, decoded as UTF-8, of the article behind vendor article vaId. A
	 * missing row or a null blob gives "".
	 */
	public static String getImageDescription(int vaId, Connection connection) throws SQLException{
		
    	String description = "";
    	Blob descBlob = null;
    	PreparedStatement pstmt = null;
    	StringBuilder sql = new StringBuilder();
    	sql.append("select b.blob_item ");
    	sql.append("from article a , vendor_article va, blob_storage b ");
    	sql.append("where va.vendor_article_id = ? ");
    	sql.append("and a.article_id = va.article_id ");
    	sql.append("and b.blob_storage_id = a.full_text_blob_storage_id");
    	
    	try {
    		pstmt = connection.prepareStatement(sql.toString());
    		pstmt.setInt(1,vaId);
    		ResultSet rs = pstmt.executeQuery();
    		if(rs.next()) {
    			descBlob = rs.getBlob(1);
    		}    		
    	}finally {
    		if(pstmt != null)
    			pstmt.close();
    	}
    	
    	description = convertBlobToString(descBlob);
    	
    	return description;
	}
	/**
	 * Reads the whole blob in 1024-byte chunks and decodes it as UTF-8. A null blob, or an error
	 * while reading, gives "".
	 */
	public static String convertBlobToString(Blob descBlob) throws SQLException {
    	String description = "";
    	if(descBlob != null) {
    		byte[] b = new byte[1024];
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    		InputStream bis = descBlob.getBinaryStream();
    		int bytesread = 0;
    		try {
				while((bytesread = bis.read(b, 0, b.length)) != -1) {
					baos.write(b, 0, bytesread);
				}
				description = new String(baos.toByteArray(), "utf-8");
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return description;
	}

	//////////////////////////////
	// START: SYSTEM MANAGEMENT //
	//////////////////////////////
	public void backupConfiguration() {
		// Keeps a copy of configuration.tex in the row whose id is the default till id negated,
		// for example till 3 gives row -3. Nothing is written when the stored copy matches the
		// file. A missing or unreadable file is logged and ends the method.
		try {
			Connection conn = getPersistenceManager().getConnection();
			int tillId = getPersistenceManager().getDefaultTillId();
			Statement stmt = null;
			PreparedStatement ps = null;
			int myConfigBackupId = tillId * -1;
			boolean needToWriteBackup = true;

			String config = null;
			try {
				config = FileHelper.readFileToString(new File("configuration.tex"));
			} catch(IOException e) {
				ExceptionManager.writeToErrorLog(e);
				return;
			}
			try {
				stmt = conn.createStatement();
				String sql = "select blob_item from blob_storage where blob_storage_id = " + myConfigBackupId;
				ResultSet rs = stmt.executeQuery(sql);
				if(rs.next()) {
					String configBackup = convertBlobToString(rs.getBlob(1));
					// Identical text means the backup is current, so no delete or insert is
					// needed.
					if(config.equals(configBackup)) {
						needToWriteBackup = false;
					} else { 
						// Update the configuration file if the starting chars are "!IR!"
						if(configBackup.startsWith("!IR!")) {
							if((new File("configuration.tex")).exists()) 
								(new File("configuration.tex")).renameTo(new File("configuration.tex_"+getPersistenceManager().getTimeInMillis()));
							FileWriter fw = new FileWriter(new File("configuration.tex"));
							fw.write(configBackup.substring("!IR!".length()));
							fw.flush();
							fw.close();
							ExceptionManager.writeToErrorLog("Written override config file!");
							System.out.println("Written override config file!");
						}
						
						// delete old row
						sql = "delete from blob_storage where blob_storage_id = " + myConfigBackupId;
						stmt.executeUpdate(sql);
						conn.commit();
					}
				}
				if(needToWriteBackup) {
					sql = "insert into blob_storage (blob_storage_id,blob_item) values (?,?)";
					ps = conn.prepareStatement(sql);
					ps.setInt(1,myConfigBackupId);
					ps.setString(2, config); //Write to database
					ps.executeUpdate();
				}
				conn.commit();
			}catch(Exception ee) {
				// Rolls back and closes the statements, then rethrows to the outer catch, which
				// only logs; callers of backupConfiguration see no exception.
				try{ conn.rollback();}catch(SQLException e3){} 
				if(stmt != null) {
					try{stmt.close();}catch(SQLException e4){}
				}
				if(ps != null) {
					try{ps.close();}catch(SQLException e4){}
				}
				throw ee;
			} finally {
				if(stmt != null) {
					try{stmt.close();}catch(SQLException e4){}
				}
				if(ps != null) {
					try{ps.close();}catch(SQLException e4){}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			return;
		}
	}
	/**
	 * Acts only on a Firebird connection. It replaces blob_item with the given bytes, sets
	 * updated_on to created_on, and deletes the transaction_log rows of type 2 for this key. Both
	 * steps share one commit and roll back together. Errors are logged, not thrown.
	 */
	public static void cacheLargeImageFromHost(Connection conn, int blobStorageId, byte[] blobBytes) throws SQLException {
		PreparedStatement pstmt = null;
		boolean isFirebird = false;
		try { isFirebird = PersistenceManager.isUsingFirebirdDriver(conn); }catch(Exception ee){isFirebird = false;}
		if(isFirebird) {
			try {
				pstmt = conn.prepareStatement("UPDATE blob_storage set updated_on = created_on, blob_item = ? where blob_storage_id = ?");
				pstmt.setBinaryStream(1, new ByteArrayInputStream(blobBytes), blobBytes.length);
				pstmt.setInt(2, blobStorageId);
				pstmt.executeUpdate(); 
				pstmt.close();
				pstmt = conn.prepareStatement("DELETE FROM transaction_log where table_name = 'blob_storage' and transaction_type = 2 and primary_key_id = ?");
				pstmt.setInt(1, blobStorageId);
				pstmt.executeUpdate(); 
				conn.commit();
			}catch(SQLException ee) {
				try{conn.rollback();}catch(Exception fff2){}
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
			}finally{
				if(pstmt != null)
					pstmt.close();
            }
        }
    }
    /**
     * Inserts the bytes under an id taken from the generator, whatever the driver. Returns 0 and
     * inserts nothing if the generator query gives no row. blobSize is the stream length given to
     * the driver. Unlike the other save methods, this one doesn't commit.
     */
    public int saveBlob(byte[] blobBytes, int blobSize) throws SQLException {
        int newId = 0;
        Connection conn = getPersistenceManager().getConnection();
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try {
        	stmt = conn.createStatement();
			String sqlGen = "SELECT gen_id(" + getIDGeneratorName()+ ",1) FROM RDB$database";
			ResultSet rs = stmt.executeQuery(sqlGen);
			if(rs.next()) {
				newId = rs.getInt(1);
			
                pstmt = conn.prepareStatement("INSERT INTO blob_storage (blob_storage_id, blob_item) values(?,?)");
                pstmt.setInt(1, newId);
                pstmt.setBinaryStream(2, new ByteArrayInputStream(blobBytes), blobSize);
                pstmt.executeUpdate(); 
            }
        }catch(SQLException ee) {
            throw ee;
        }finally{
            if(stmt != null)
                stmt.close();
            if(pstmt != null)
                pstmt.close();
        }
        return newId;
    }

			



	/**
	 * Returns null when the row is missing or its blob is null. The bytes are decoded with the
	 * platform default charset, not UTF-8.
	 */
	public static String getFullText(PersistenceManager pm, int fullTextBlobStorageId) throws Exception {
		String fullText = null;
		String sql = "select blob_item from blob_storage where blob_storage_id = " + fullTextBlobStorageId;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				Blob blob = rs.getBlob(1);
				if(blob != null) {
					fullText = new String(ImageHelper.convertToByteArray(blob));
				}
			}
		}catch(Exception ee) {
			throw ee;
		}finally{
			stmt.close();
		}
	return fullText;
	}
	/**
	 * Lists the picture blob ids of the articles reached from vendorArticleId. The path goes
	 * through a linked vendor article whose short_description is 'Additional Images', then through
	 * the vendor articles linked under it. The result is ordered by short description, then by
	 * blob creation time.
	 */
	public static DataTable getImageListForProduct(PersistenceManager pm, int vendorArticleId) throws Exception {
		String sql = "select a.picture_blob_storage_id from article a "+
				" inner join vendor_article va on va.article_id=a.article_id "+
				" inner join blob_storage b on a.picture_blob_storage_id = b.blob_storage_id "+
				" where va.vendor_article_id in ( "+
				" select vac1.vendor_article_id2 from vendor_article_clsfn vac1 "+
				" left join  vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 "+
				" where  vac2.vendor_article_id1 = "+vendorArticleId+
				" and (select short_description from vendor_article where vendor_article_id = vac2.vendor_article_id2) = 'Additional Images') "+
				" order by va.short_description, b.created_on";
		return new DataTable(sql,pm.getConnection());
	}
	/**
	 * Returns the stored text as a String when it starts with http:, or the raw bytes otherwise.
	 * Returns null when no row matches. Only the http: prefix is checked.
	 */
	public static Object getImageDetails(Connection conn, int blobStorageId)  throws Exception {
		Object imageDetails = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();

			String sql = "SELECT blob_item from blob_storage where blob_storage_id = " + blobStorageId;
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				if(rs.getString(1).startsWith("http:")) {
					imageDetails = rs.getString(1);
				} else {
					imageDetails = ImageHelper.convertToByteArray(rs.getBlob(1));
				}
			}
		}catch(Exception ee) {
			throw ee;
		}finally{
			try{if(rs != null) rs.close();}catch(SQLException ee2){}
			try{if(stmt != null) stmt.close();}catch(SQLException ee2){}
		}
	return imageDetails;
	}
	/**
	 * Returns "" when there is no row, the content isn't an http: URL, or an error occurs; errors
	 * are logged.
	 */
	public String getImageURL(int blobStorageId) {
		String imageUrl = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = persistenceManager.getConnection().createStatement();

			String sql = "SELECT blob_item from blob_storage where blob_storage_id = " + blobStorageId;
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				if(rs.getString(1).startsWith("http:")) {
					imageUrl = rs.getString(1);
				}
			}
		}catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
		}finally{
			try{if(rs != null) rs.close();}catch(SQLException ee2){}
			try{if(stmt != null) stmt.close();}catch(SQLException ee2){}
		}
	return imageUrl;
	}
	
	/**
	 * Sets created_by to 'MSC' on the row. It doesn't touch updated_on and doesn't commit.
	 */
	public static void updateUpdatedOnTime(Connection conn, int blobStorageId)  throws Exception {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();

			String sql = "update blob_storage set created_by = 'MSC' where blob_storage_id="  + blobStorageId;
			stmt.executeUpdate(sql);
		}catch(Exception ee) {
			throw ee;
		}finally{
			try{if(stmt != null) stmt.close();}catch(SQLException ee2){}
		}
    }
}
