/*
 * Sets up app-wide storage paths when the process starts and offers static helpers for a
 * file-based object cache built on those paths. onCreate must run before any other member is used,
 * because every helper reads the static CACHE_DIRECTORY and FILES_DIRECTORY it assigns. Each cache
 * entry is a pair of files in the "data" subfolder: name.data holds the serialized object and
 * name.info holds the serialized write time. writeCache creates the pair, cacheExist checks it,
 * readCache and isCacheExpired read it back, and deleteCache removes it. The remaining helpers
 * create or empty the media subfolders.
 */
package com.obtaro.iqfon.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class CacheManager extends Application {
	/**
	 * Ends with a separator and includes the app version code, so each installed version caches in
	 * its own folder.
	 */
	static String CACHE_DIRECTORY;
	static String PACKAGE_NAME;
	/** The app's private folder: the user, the recent calls and the favourites are kept under it, out of other apps' reach. */
	public static File FILES_DIRECTORY;

	public void onCreate() {
		PACKAGE_NAME = getApplicationContext().getPackageName();
		FILES_DIRECTORY = getFilesDir();
		// External storage is used when it is mounted, giving
		// <external>/Android/data/<package>/cache/<versionCode>/, otherwise the internal cache dir
		// plus /<versionCode>/.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			CACHE_DIRECTORY = new StringBuilder()
					.append(Environment.getExternalStorageDirectory()
							.getAbsolutePath()).append(File.separator)
					.append("Android").append(File.separator).append("data")
					.append(File.separator).append(PACKAGE_NAME)
					.append(File.separator).append("cache")
					.append(File.separator)
					.append(AppUtils.getVersionCode(getApplicationContext()))
					.append(File.separator).toString();
		else
			CACHE_DIRECTORY = new StringBuilder()
					.append(getCacheDir().getPath()).append(File.separator)
					.append(AppUtils.getVersionCode(getApplicationContext()))
					.append(File.separator).toString();

		// Creates the data subfolder up front, because writeCache opens files there without
		// creating the folder itself.
		CacheManager.getDataCacheDir();
		// The image loader must be initialised once before any screen asks it to load an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		super.onCreate();
	}

	/**
	 * The four get*CacheDir methods share one pattern: they build the subfolder path, create it if
	 * needed, drop an empty .nomedia file so Android's media scanner skips it, and return the path
	 * with a trailing separator. Failures to create the marker are ignored.
	 */
	public static String getMusicCacheDir() {
		String music_cache_dir = new StringBuilder().append(CACHE_DIRECTORY)
				.append("music").append(File.separator).toString();

		(new File(music_cache_dir)).mkdirs();
		try {
			(new File(music_cache_dir, ".nomedia")).createNewFile();
		} catch (IOException e) {
		}
		return music_cache_dir;
	}

	public static String getVideoCacheDir() {
		String video_cache_dir = new StringBuilder().append(CACHE_DIRECTORY)
				.append("video").append(File.separator).toString();

		(new File(video_cache_dir)).mkdirs();
		try {
			(new File(video_cache_dir, ".nomedia")).createNewFile();
		} catch (IOException e) {
		}
		return video_cache_dir;
	}

	public static String getImageCacheDir() {
		String image_cache_dir = new StringBuilder().append(CACHE_DIRECTORY)
				.append("image").append(File.separator).toString();

		(new File(image_cache_dir)).mkdirs();
		try {
			(new File(image_cache_dir, ".nomedia")).createNewFile();
		} catch (IOException e) {
		}
		return image_cache_dir;
	}

	public static String getDataCacheDir() {
		String data_cache_dir = new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").append(File.separator).toString();

		(new File(data_cache_dir)).mkdirs();
		try {
			(new File(data_cache_dir, ".nomedia")).createNewFile();
		} catch (IOException e) {
		}
		return data_cache_dir;
	}

	/**
	 * Empties CACHE_DIRECTORY/d/ by deleting each child recursively while keeping the folder
	 * itself, and does nothing if the folder doesn't exist.
	 */
	public static void clearApplicationCache(Context context, String d) {
		File imageCacheDir = new File(new StringBuilder().append(
				CACHE_DIRECTORY).append(d).append(File.separator).toString());
		if (imageCacheDir.exists()) {
			String diroperations[] = imageCacheDir.list();
			for (String diroperation : diroperations) {
				deleteDir(new File(imageCacheDir, diroperation));
			}
		}
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. It returns
	 * false at the first child that can't be deleted and leaves the remaining siblings in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Data must implement Serializable, and a ClassCastException from the cast is not caught here.
	 * The stored value is whatever ObjectSerializer.serialize returns, written as a single object.
	 */
	public static void writeCache(String filename, Object data) {
		try {
			ObjectSerializer objectSerializer = new ObjectSerializer();
			try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(
					new File(new StringBuilder().append(CACHE_DIRECTORY)
							.append("data").toString(), new StringBuilder()
							.append(filename).append(".data").toString())))) {
				out.writeObject(objectSerializer.serialize((Serializable) data));
			}
			try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(
					new StringBuilder().append(CACHE_DIRECTORY).append("data")
							.toString(),
					new StringBuilder().append(filename).append(".info")
							.toString())))) {
				// The .info file records when the data was written, and isCacheExpired measures
				// age from it.
				out.writeObject(objectSerializer.serialize((Serializable) new Date()));
			}
			System.gc();
		} catch (FileNotFoundException e) {
			// On any write failure both files are removed, so no half-written pair stays behind
			// for cacheExist to report.
			deleteCache(filename);
		} catch (IOException e) {
			deleteCache(filename);
		}
	}

	public static boolean cacheExist(String filename) {
		File infofile = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".info").toString());
		File datafile = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".data").toString());
		// An entry counts only when both halves exist, so a lone .data or .info file is treated as
		// absent.
		if (infofile.exists() && datafile.exists())
			return true;
		else
			return false;
	}

	public static Object readCache(String filename) {
		File file = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".data").toString());
		Object id = null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					file))) {
			// The stored object is read back as a String and decoded by ObjectSerializer. A
			// missing file or any decode error is swallowed and null is returned.
			String objStr = (String) in.readObject();
			id = ObjectSerializer.deserialize(objStr);
		} catch (Exception e) {
		}
		return id;
	}

	public static void deleteCache(String filename) {
		File file = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".data").toString());
		if (file.exists())
			file.delete();
		file = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".info").toString());
		if (file.exists())
			file.delete();
	}

	/**
	 * Despite the parameter name, daydif is compared in seconds. For example, an entry written
	 * 90,500 ms before current gives 90 after integer division, so daydif 60 returns true and
	 * daydif 90 returns false.
	 */
	public static Boolean isCacheExpired(String filename, Date current,
			int daydif) {
		Boolean isexpired = false;
		File file = new File(new StringBuilder().append(CACHE_DIRECTORY)
				.append("data").toString(), new StringBuilder()
				.append(filename).append(".info").toString());
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					file))) {
			String objStr = (String) in.readObject();
			Date cachedate = (Date) ObjectSerializer.deserialize(objStr);

			long date_difference = current.getTime() - cachedate.getTime();
			date_difference = date_difference / 1000;

			if (date_difference > daydif) {
				return true;
			}
		} catch (Exception e) {
			// A missing or unreadable .info file counts as expired, so callers will refetch.
			isexpired = true;
		}
		return isexpired;
	}
}
