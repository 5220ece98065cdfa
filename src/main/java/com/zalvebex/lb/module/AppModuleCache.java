/*
 * Keeps an on-disk cache of serialized, encrypted ad objects and downloaded video files under one
 * cache directory chosen by init. init must run first, because every other path is built from the
 * static cacheDir. Each cache entry is identified only by its filename, which holds a media id, a
 * timestamp and a type joined by ENTRY_SEPARATOR; lookups list the directory, split each name back
 * into three fields and filter by type and id. Ads are written by saveEncryptedAd (serialize, then
 * encrypt with the fixed key and IV) and read back by getAvailableAdFromCache through
 * readAdFromFile, which drops entries that fail to decrypt or deserialize, have passed their cache
 * expiry, or point at a missing video. Other helpers expire video files, check resource images,
 * keep a URL digest in SharedPreferences and unpack archives into a folder.
 */
package com.zalvebex.lb.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class AppModuleCache {
	
	//filename format "mediaId"+ENTRY_SEPARATOR+"expdate"+ENTRY_SEPARATOR+"extension"
	private static final String                 ENTRY_SEPARATOR = 					"";

	/**
	 * Third filename field of a serialized ad entry; matched with equals, so only an exact match
	 * counts.
	 */
	public static final String                   FILE_TYPE_AD = 					"";

	/**
	 * Third filename field of a downloaded video entry; deleteInvalidVideos and isVideoDownloaded
	 * match it exactly.
	 */
	public static final String                   FILE_TYPE_VIDEO = 					"";

	/**
	 * isCacheFile requires names to end with this, and getAvailableAdFromCache skips name-matched
	 * entries that lack it.
	 */
	private static final String                  CACHE_SUFFIX = 					"";

    private static final String                 PREFERENCE_KEY = 					"";

    /**
     * Key bytes shared by encryptDataWithKey and decryptDataWithKey, so files from saveEncryptedAd
     * can be read back by readAdFromFile.
     */
    private static final String                	ENCRYPTION_KEY = 					"";

    /**
     * Only the first 16 bytes are used; a shorter value is zero-padded to 16 in encryptData and
     * decryptData.
     */
    private static final String                	IV_KEY = 							"";

	/**
	 * Null until init runs; getCacheRoot and getResourceFolder dereference it directly, while the
	 * lookup methods return early when it is null.
	 */
	private static File							cacheDir = null;

	/**
	 * Filename that isResourceAvailable looks for; it is mutable, so it must be set before that
	 * check.
	 */
	public static String                        CLOSE_IMAGE = 						"";

	public static String 						LOAD_IMAGE = 						"";

	public static String                        ZIP_NAME = 							"";

	/**
	 * Parsed view of one cache filename, used to sort candidates; the timestamp is the second
	 * field, which is the ad's timestamp for ads and an absolute expiry in millis for videos.
	 */
	public static class FileExtInfo
	{
		public String filename;
		/**
		 * Boxed so TIMESTAMP_COMPARATOR can call compareTo; the constructor autoboxes a primitive,
		 * so it is never null.
		 */
		public Long timestamp;
		public String filetype;
		
		public FileExtInfo(String filename, long timestamp, String filetype) {
			super();
			this.filename = filename;
			this.timestamp = timestamp;
			this.filetype = filetype;
		}
		
	}
	
	/**
	 * Ascending order, smallest first: getAvailableAdFromCache tries the oldest ad entry first,
	 * and deleteInvalidVideos removes the earliest-expiring videos first.
	 */
	static Comparator<FileExtInfo> TIMESTAMP_COMPARATOR = new Comparator<FileExtInfo>() {

		@Override
		public int compare(FileExtInfo object1, FileExtInfo object2) {
			 return object1.timestamp.compareTo(object2.timestamp);
		}};
	
	/*
	 * Has to be done before using any other returned File object.
	 */
	public static void init(Context context)
	{
		cacheDir = context.getExternalCacheDir();

        //If Cache dir is null or Cache is not accessible, going with free getter
        if(cacheDir == null || context.checkCallingOrSelfPermission(BuildConfig.decodeString("")) != PackageManager.PERMISSION_GRANTED)
        	cacheDir = context.getCacheDir();
		
		// Rebuilds the File from the chosen path; createCacheFolders then makes sure it exists
		// before any entry is written into it.
		cacheDir = new File(cacheDir + "");
		createCacheFolders(cacheDir);
	}

	/**
	 * Builds the cache file of an ad or of a video, depending on the given type.
	 */
	public static File getFileName(String mediaId, AppAd ad, String type)
	{
		// For ads, the id is the mediaId argument and the middle field is the ad's own timestamp;
		// for videos, the id comes from the ad and the middle field is an absolute expiry time.
		StringBuffer sb = new StringBuffer();
		
		if(AppModuleCache.FILE_TYPE_AD.equals(type))
		{
			sb.append(mediaId);
			sb.append(ENTRY_SEPARATOR);
			sb.append(ad.getTimeStamp());
			sb.append(ENTRY_SEPARATOR);
			sb.append(type);
		}
		else if(AppModuleCache.FILE_TYPE_VIDEO.equals(type))
		{
			// Absolute expiry in epoch millis, computed in long: a media expiry of 3600 seconds at
			// a current time of 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000.
			long expdate = System.currentTimeMillis()+ad.getMediaExpiry()*1000L;
			sb.append(ad.getMediaId());
			sb.append(ENTRY_SEPARATOR);
			sb.append(expdate);
			sb.append(ENTRY_SEPARATOR);
			sb.append(type);
		}		
		String cacheRoot = getCacheRoot();
		return new File(cacheRoot, sb.toString());
	}
	
	public static String getCacheRoot()
	{
		// Throws NullPointerException if init has not run yet.
		return cacheDir.getAbsolutePath();
	}
	
	/**
	 * Serializes the ad, encrypts it and writes it into the given file.
	 * 
	 * @param ad
	 * 
	 * @return boolean Result of save operation
	 */
	static boolean saveEncryptedAd(File adSrcFile, AppAd ad)
	{
		// Returns false at the first stage that fails; the file is opened only after serialization
		// and encryption both succeed, so those failures leave any existing file untouched.
		boolean result = false;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(ad);
			oos.close();
		} catch (Exception e) {
			AppLog.e("", AppExceptionHandler.decode("") + e);
			return result;
		}
		
		byte[] adSerial;
		try {
			// encryptData catches its own exceptions and returns null, so an encryption failure
			// usually shows up in the null check below rather than in this catch.
			adSerial = encryptDataWithKey(baos.toByteArray());
		} catch (Exception e) {
			AppLog.e("", BuildConfig.decodeString("") + e);
			return result;
		}
		if(adSerial == null)
		{
			AppLog.e("", AppExceptionHandler.decode(""));
			return result;
		}
		
        FileOutputStream fos = null;
		try {
			// Overwrites the target; if the write fails, the partly written file is deleted so a
			// truncated ciphertext is never read as an entry.
			fos = new FileOutputStream(adSrcFile);
			fos.write(adSerial);
			fos.close();
			result = true;
		} catch (Exception e) {
            AppLog.e("", BuildConfig.decodeString("") + e);
			try { if (fos != null) fos.close(); } catch (IOException e2) {}
			deleteFilesByTimeStampOfAdFile(adSrcFile);
		}
		
		return result;
		
	}
	
	/**
	 * Deletes just the given file and returns File.delete's result, which is false if the file did
	 * not exist.
	 */
	public static boolean deleteFilesByTimeStampOfAdFile(File adFile)
    {
        return adFile.delete();
    }

	/**
	 * Returns the first usable ad entry for mediaId, trying entries in ascending timestamp order
	 * and deleting each stale or broken one it meets, so repeated calls also prune the cache;
	 * returns null when none qualifies.
	 */
	public static AppAd getAvailableAdFromCache(String mediaId)
	{
		AppAd ad = null;
		
		//Without cacheDir being set, no caching logic can be implemented
		if(cacheDir == null)
			return null;
		
		String cacheRoot = getCacheRoot();
		
		File check = new File(cacheRoot);
		String[] list = check.list();
		
		//Empty cache directory
		if(list == null || list.length == 0)
			return null;
		
		List<FileExtInfo> fileInfos = new ArrayList<FileExtInfo>();
		
		FileExtInfo tmpInfo;
		for (String string : list) {
			
			// Only names that split into exactly three fields with the ad type are candidates; an
			// unparseable timestamp becomes 0 and therefore sorts first.
			String[] fields = string.split(ENTRY_SEPARATOR);
			
			if(fields == null || fields.length != 3 || !fields[2].equals(FILE_TYPE_AD))
				continue;
			
			if(fields[0].equals(mediaId))
			{	
				tmpInfo = new FileExtInfo(string, parseWithDefault(fields[1], 0l), fields[2]);
				fileInfos.add(tmpInfo);
			}
		}
		
		if(fileInfos.size() == 0)
			return null;
		
		Collections.sort(fileInfos, TIMESTAMP_COMPARATOR);
		File cacheFile;
		long timestamp;
        ad = null;
		long currentts = System.currentTimeMillis();
		for (FileExtInfo aFileInfo : fileInfos) {
			
			cacheFile = new File(check, aFileInfo.filename);
			
			if(!cacheFile.isFile())
				continue;
			
			if(!isCacheFile(cacheFile))
				continue;

			// Age is measured from the file's modification time, not from the timestamp in its
			// name.
			timestamp = cacheFile.lastModified(); //miliseconds

			//Read ad from stored file
			ad = readAdFromFile(cacheFile);

			//Not a valid ad
			if(ad == null)
			{
				cacheFile.delete();
				ad = null;
				continue;
			}

			// Whole seconds since the last write: a file written 7,200,000 ms ago gives 7200, so
			// with a cache expiry of 3600 it is deleted and the next entry is tried.
			long tsdiff = (currentts - timestamp)/1000;

			if(tsdiff > ad.getCacheExpiry())
			{
				cacheFile.delete();
				ad = null;
				continue;
			}

			//check if video file exists in case of a video ad
			if(ad.isVideo() && !isVideoDownloaded(ad))
			{
				cacheFile.delete();
				ad = null;
				continue;
			}

			ad.setTimeStamp(aFileInfo.timestamp);
			ad.setCache(0);

			return ad;

		}

		return ad;
	}

	/**
	 * Deletes video files whose expiry (the second field, in epoch millis) has passed, then keeps
	 * at most the 10 latest-expiring files among the rest.
	 */
	public static void deleteInvalidVideos()
	{
		//Without cacheDir being set, no caching logic can be implemented
		if(cacheDir == null)
			return;
		
		String cacheRoot = getCacheRoot();
		
		File check = new File(cacheRoot);
		String[] list = check.list();
		
		//Empty cache directory
		if(list == null || list.length == 0)
			return;
		
		List<FileExtInfo> fileInfos = new ArrayList<FileExtInfo>();
		List<String> toDelete = new ArrayList<String>();
		
		FileExtInfo tmpInfo;
		for (String string : list) {
			
			String[] fields = string.split(ENTRY_SEPARATOR);
			
			if(fields == null 
					|| fields.length != 3 
					||!fields[2].equals(FILE_TYPE_VIDEO))
				continue;
			
			// An unparseable expiry becomes 0, which is before the current time, so such files are
			// always queued for deletion.
			Long timestamp = parseWithDefault(fields[1], 0l);
			
			if(timestamp < System.currentTimeMillis())
			{
				toDelete.add(string);
				continue;
			}
			tmpInfo = new FileExtInfo(string, timestamp, fields[2]);
			fileInfos.add(tmpInfo);
		}
		
		Collections.sort(fileInfos, TIMESTAMP_COMPARATOR);
		//keep only the 10 videos that expire last
		for (int i = 0; i < (fileInfos.size() - 10); i++) {
			FileExtInfo info = fileInfos.get(i);
			
			toDelete.add(info.filename);
		}
		
		for (int i = 0; i < toDelete.size(); i++) {

			File file = new File(check, toDelete.get(i));
			if(file.exists())
			{
				AppLog.d("", AppExceptionHandler.decode("") + file.getName() + BuildConfig.decodeString(""));
				file.delete();
			}
		}
	}

	/**
	 * Reverses saveEncryptedAd by reading the whole file, decrypting it and deserializing the
	 * result, and returns null on any failure. A decrypt exception or a deserialization failure
	 * also deletes the file, but an open or read error leaves it in place.
	 */
	static AppAd readAdFromFile(File cacheFile)
    {
	//Read ad from stored file
		AppAd ad = null;
        // The buffer is sized from the file length cast to int, so readFully needs the file to
        // supply exactly that many bytes or it throws.
        byte[] adEncrypted = new byte[(int) cacheFile.length()];

        DataInputStream dis;

        try {
            dis = new DataInputStream(new FileInputStream(cacheFile));
        } catch (FileNotFoundException e) {
            AppLog.e("", BuildConfig.decodeString("") + e);
            return null;
        }

        try {
            dis.readFully(adEncrypted);
            dis.close();
        } catch (IOException e) {
            AppLog.e("", AppExceptionHandler.decode("") + e);
            try { dis.close(); } catch (IOException e2) {}
            return null;
        }

        try {
            adEncrypted = decryptDataWithKey(adEncrypted);
        } catch (Exception e1) {
            AppLog.e("", BuildConfig.decodeString("") + e1);
            //encrypted file seems to be corrupted
            deleteFilesByTimeStampOfAdFile(cacheFile);
            return null;
        }

        // decryptDataWithKey reports failure by returning null rather than throwing, so the null
        // path below is the usual decrypt failure, and it does not delete the file.
        if(adEncrypted != null)
        {
            //Read a not null encrypted Ad
            ObjectInputStream objectStream = null;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(adEncrypted);
            try {
                objectStream = new ObjectInputStream(byteStream);
                ad = (AppAd) objectStream.readObject();
            } catch (ClassNotFoundException e) {
                AppLog.e("", AppExceptionHandler.decode("")+e);
                deleteFilesByTimeStampOfAdFile(cacheFile);
                ad = null;
            } catch (IOException e) {
                AppLog.e("", AppExceptionHandler.decode("")+e);
                deleteFilesByTimeStampOfAdFile(cacheFile);
                ad = null;
            }
            finally {
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                        AppLog.e("", BuildConfig.decodeString("")+e);
                    }
                }
            }
            return ad;
        }

        //Error: encrypted data is null
        AppLog.e("",AppExceptionHandler.decode(""));
        return null;
    }

	/**
	 * Recreates the cache folders if they are missing, then returns true only when both images
	 * exist; it always returns false before init.
	 */
	public static boolean isResourceAvailable()
    {
        if(cacheDir != null)
        {
            createCacheFolders(cacheDir);
            File closeImage = new File(cacheDir.getAbsolutePath() + "" + BuildConfig.decodeString("") + CLOSE_IMAGE);
            File loadImage = new File(cacheDir.getAbsolutePath() + "" + AppExceptionHandler.decode("") + LOAD_IMAGE);

            return (closeImage.exists() && loadImage.exists());
        }

        return false;
    }

    /**
     * Throws NullPointerException before init.
     */
    public static String getResourceFolder()
    {
        return cacheDir.getAbsolutePath() + "";
    }

    /**
     * Stores the AppEncryption.sha1 digest of the URL bytes, not the URL itself; a null or empty
     * URL leaves the stored value unchanged.
     */
    public static void updateResourceHash(Context context, String url)
    {
        if(url != null && !"".equals(url))
        {
            SharedPreferences pref = context.getSharedPreferences(AppExceptionHandler.decode(""), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(BuildConfig.decodeString(""), AppEncryption.sha1(url.getBytes()));
            // commit writes synchronously before it returns.
            editor.commit();
        }
    }

    /**
     * True only for a non-empty URL whose digest differs from getResourceUrlHash, which falls back
     * to an empty string when nothing has been stored yet.
     */
    public static boolean isResourceUrlUpdated(Context context, String url)
    {
        return (url != null && !"".equals(url) && !AppEncryption.sha1(url.getBytes()).equals(getResourceUrlHash(context)));
    }

    public static String getResourceUrlHash(Context context)
    {
        return context.getSharedPreferences(AppExceptionHandler.decode("") , Context.MODE_PRIVATE).getString(BuildConfig.decodeString(""), "");
    }
	
	static boolean isCacheFile(File file)
	{
		String filename = file.getName();
		return filename.endsWith(CACHE_SUFFIX);
	}
	
	/**
	 * When a local path is set, the file must exist and its name must start with the media id, and
	 * no scan is made if it fails. Otherwise it scans the cache root for a video entry whose first
	 * field equals the media id, and records the first match's path on the ad.
	 */
	public static boolean isVideoDownloaded(final AppAd ad)
	{
		File file;

		if(ad.getMediaLocalPath() != null)
		{
			file = new File(ad.getMediaLocalPath());
			// indexOf(...) == 0 is a prefix test: a file named "42" followed by more text passes
			// for media id 42.
			if(file.exists() && file.getName().indexOf(ad.getMediaId()+"") == 0)
				return true;
		}
		else
		{
			String cacheRoot = getCacheRoot();
			file = new File(cacheRoot);
			String[] list = file.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    String[] fields = filename.split(ENTRY_SEPARATOR);

                    return (fields != null
                            && fields.length == 3
                            && fields[2].equals(FILE_TYPE_VIDEO)
                            && fields[0] != null
                            && fields[0].equals(ad.getMediaId()));
                }
            });

			if(list != null && list.length > 0)
			{
				// File.list gives no guaranteed order, so when several files match, any one of
				// them may be chosen.
				ad.setMediaLocalPath(cacheRoot + File.separatorChar + list[0]);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns the default for null or malformed input, because Long.parseLong throws
	 * NumberFormatException for both; for example, "12a" gives the default.
	 */
	public static long parseWithDefault(String stringLongNumber, long defaultlong)
	{
		long ret = defaultlong;
		
		try
		{
			ret = Long.parseLong(stringLongNumber);
		}
		catch (NumberFormatException e) 
		{
		}
				
		return ret;
	}

	/**
	 * Returns 0 and logs when the name does not split into three fields or the middle field is not
	 * a number.
	 */
	public static long getTimeStampFromAdFilename(String filename)
	{
		long timestamp = 0l;
		String[] fields = filename.split(ENTRY_SEPARATOR);
		if(fields != null && fields.length == 3)
		{
			String tsstring = fields[1];
			try
			{
				timestamp = Long.parseLong(tsstring);
			}
			catch(Exception e)
			{
				AppLog.e("", AppExceptionHandler.decode("")
						+e);
			}
		}
		else
		{
			AppLog.e("", BuildConfig.decodeString(""));
		}
		return timestamp;
	}

	/**
	 * For ZIP files. Receives a ZIP file and extract its contents
	 * @param localPath Extraction path
	 * @param zipName the ZIP filename
	 * @return Operation result
	 */
	public static boolean unpackZip(String localPath, String zipName)
	       {
	        // Extracts every entry of the archive at localPath joined with zipName into localPath.
	        // It returns false on the first exception, and entries already written before that
	        // stay on disk.
	        InputStream is = null;
	        ZipInputStream zis = null;
	        FileOutputStream fout = null;
	        AppLog.d("", AppExceptionHandler.decode("") + localPath + BuildConfig.decodeString("") + zipName);
	        try
	        {
	            String filename;
	            is = new FileInputStream(localPath + AppExceptionHandler.decode("") + zipName);
	            zis = new ZipInputStream(new BufferedInputStream(is));
	            ZipEntry ze;
	            byte[] buffer = new byte[1024];
	            int count;

	            while ((ze = zis.getNextEntry()) != null)
	            {
	                filename = ze.getName();

	                // Need to create directories if not exists, or
	                // it will generate an Exception...
	                if (ze.isDirectory())
	                {
	                   File directory = new File(localPath + BuildConfig.decodeString("") + filename);
	                   // A directory entry that resolves outside localPath is skipped without any
	                   // log.
	                   if (isInsideFolder(new File(localPath), directory))
	                   {
	                       directory.mkdirs();
	                   }
	                   zis.closeEntry();
	                   continue;
	                }

	                // isInsideFolder compares canonical paths, so an entry name such as ../x that
	                // resolves outside localPath is skipped instead of written.
	                File target = new File(localPath + AppExceptionHandler.decode("") + filename);
	                if (!isInsideFolder(new File(localPath), target))
	                {
	                    zis.closeEntry();
	                    continue;
	                }

	                // Overwrites any existing file. Parent directories are not created here, so a
	                // nested entry needs an earlier directory entry; otherwise the open fails and
	                // the whole extraction returns false.
	                fout = new FileOutputStream(target);

	                while ((count = zis.read(buffer)) != -1)
	                {
	                   fout.write(buffer, 0, count);
	                }
	                fout.close();
	                // Cleared so the finally block does not close this stream a second time.
	                fout = null;
	                zis.closeEntry();
	            }

	            zis.close();
	        }
	        catch(IOException ioe)
	        {
	            AppLog.printStackTrace("", ioe);
	            return false;
	        }
	        catch (Exception e)
            {
                AppLog.printStackTrace("", e);
                return false;
            }
	        finally
	        {
	            // closes what an exception left open; after a normal run these are already closed
	            try { if (fout != null) fout.close(); } catch (IOException e) {}
	            try { if (zis != null) zis.close(); else if (is != null) is.close(); } catch (IOException e) {}
	        }
	        return true;
	       }

	/**
	 * Adds a separator before the prefix test, so a sibling such as /a/bc does not count as inside
	 * /a/b, while the base itself does. getCanonicalPath may throw IOException, which makes
	 * unpackZip return false.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Uses the class's fixed key and IV; getBytes uses the platform default charset, which is
	 * UTF-8 on Android.
	 */
	public static byte[] encryptDataWithKey(byte[] data)
    {

        return encryptData(data, ENCRYPTION_KEY.getBytes(), IV_KEY.getBytes());
    }
	
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] data, byte[] keyBytes, byte[] iv)
    {
		byte[] encryptedData = null;
        try
        {
            Cipher cipher = Cipher.getInstance(BuildConfig.decodeString(""));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, AppExceptionHandler.decode(""));

            //IV is limited to 16 bytes
            byte[] ivBuffer = new byte[16];
            // Example: a 20-byte IV keeps its first 16 bytes, and a 10-byte IV is followed by 6
            // zero bytes.
            System.arraycopy(iv, 0, ivBuffer, 0, iv.length > 16 ? 16 : iv.length);

            IvParameterSpec ivSpec = new IvParameterSpec(ivBuffer);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encryptedData = cipher.doFinal(data);

        }
		catch (Exception e) {
			AppLog.e("", BuildConfig.decodeString("")+e);
			encryptedData = null;
		}
        
        return encryptedData;
    }

    public static byte[] decryptDataWithKey(byte[] encryptedData)
    {
        return decryptData(encryptedData, ENCRYPTION_KEY.getBytes(), IV_KEY.getBytes());
    }

	/**
	 * Must get the same key and IV used for encryption; it returns null instead of throwing when
	 * the cipher or decryption raises any exception.
	 */
	public static byte[] decryptData(byte[] encryptedData, byte[] keyBytes, byte[] iv)
    	{
		byte[] data = null;
        try
        {
            Cipher cipher = Cipher.getInstance(AppExceptionHandler.decode(""));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, BuildConfig.decodeString(""));

            //IV is limited to 16 bytes
            byte[] ivBuffer = new byte[16];
            System.arraycopy(iv, 0, ivBuffer, 0, iv.length > 16 ? 16 : iv.length);

            IvParameterSpec ivSpec = new IvParameterSpec(ivBuffer);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            data = cipher.doFinal(encryptedData);


        }
        catch (Exception e)
        {
            AppLog.e("", AppExceptionHandler.decode("")+e);

            data = null;
        }

        return data;
    	}
	
	/**
	 * Deletes only the direct children of the cache root, ignores each delete result, and returns
	 * true once the loop finishes.
	 */
	public boolean deleteAllCacheFiles()
	{
		String cacheRoot = getCacheRoot();
		File cacheDir = new File(cacheRoot);
		for(File f : cacheDir.listFiles())
		{
			f.delete();
		}
		return true;
	}
	
	/**
	 * Deletes the given file and a sibling whose name has the same first two fields and a trailing
	 * separator but no type. If the name does not split into three fields, it deletes nothing and
	 * returns false.
	 */
	public boolean deleteFilesByAdFile(File adfile)
	{
		String filename = adfile.getName();
		String[] fields = filename.split(ENTRY_SEPARATOR);
		if(fields != null && fields.length == 3)
		{	
			String temp = fields[0];
			String timestamp = fields[1];
			StringBuffer sb = new StringBuffer(temp);
			sb.append(ENTRY_SEPARATOR);
			sb.append(timestamp);
			sb.append(ENTRY_SEPARATOR);
			
			File fileToDelete = new File(adfile.getParentFile(), sb.toString());
			
			if(adfile.exists())
			{
				adfile.delete();
			}
			if(fileToDelete.exists())
			{
				fileToDelete.delete();
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Reads an unencrypted serialized ad, unlike readAdFromFile; any open or deserialization error
	 * gives null.
	 */
	AppAd readAd(File adfile)
	{
		AppAd ad = null;
		
		FileInputStream fis;
		try {
			fis = new FileInputStream(adfile);
		} catch (FileNotFoundException e1) {
			return ad;
		}
		ObjectInputStream ois = null;
		try {     
			
			ois = new ObjectInputStream(fis);
		    ad = (AppAd) ois.readObject();
		    
		} catch (StreamCorruptedException e) {
			ad = null;
		} 
		catch (OptionalDataException e) {
			ad = null;
		} 
		catch (ClassNotFoundException e) {
			ad = null;
		} 
		catch (IOException e) {
			ad = null;
		}
		finally {
			// Closing the ObjectInputStream also closes fis, so fis is closed directly only when
			// the wrapper was never created.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					
				}
			} else {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			
		}
		return ad;
	}	
	
	/**
	 * Writes the ad without encryption, so its files are meant for readAd, not for readAdFromFile,
	 * which expects ciphertext.
	 */
	boolean writeAd(File adfile, AppAd ad)
	{
		boolean result = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(adfile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(ad);
			oos.close();
			result = true;
		} catch (Exception e)
		{
			try { if (fos != null) fos.close(); } catch (IOException e2) {}
			return result;
		}

		
		return result;
	}	
	
	/**
	 * Creates Cache directories, if they do not exist
	 * 
	 * @param cacheDir
	 */
	public static void createCacheFolders(File cacheDir) {
		// mkdir creates only the last directory level; on API 9 and later the new directory is
		// made executable for all users, not just the owner.
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				if (cacheDir.exists())
					cacheDir.setExecutable(true, false);
			}
		}
		if (cacheDir.exists()) {
			File nomedia = new File(cacheDir.getAbsolutePath() + "");
			if (!nomedia.exists()) {
				nomedia.mkdirs();
			}
		}

	}
}
