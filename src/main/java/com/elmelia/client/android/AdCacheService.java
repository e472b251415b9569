/*
 * Keeps one background thread that refreshes an ad playlist and keeps a local cache of ad files in
 * step with a database. getInstance creates or reuses the single instance, restarts the worker
 * thread if it has terminated, and wakes it through the shared lock. Each pass of run opens a
 * DbHelper and refreshes the playlist when the stored one has expired. After a refresh it removes
 * old playlists, ads, trackers and extra files, then downloads missing ad files up to each
 * AdType's maxCached. backoffSeconds carries the sleep length from each pass to the wait at its
 * end.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;

import com.elmelia.client.android.ElmeliaUtils.VdoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdCacheService implements Runnable
{
	/**
	 * Created lazily inside the synchronized getInstance and reused by every later call.
	 */
	private static AdCacheService instance = null;
	/**
	 * The worker waits on this monitor between passes, and getInstance notifies it so a new URL is
	 * used without waiting out the backoff.
	 */
	private static final Object lock = new Object();
	
	private Context context;

	private String playlistUrl;
	/**
	 * Reset to 0 at the start of each pass, then set from the playlist's remaining validity or
	 * duration, replaced by the failure backoff, and raised to at least 1.
	 */
	private long backoffSeconds;

	private Thread thread;

	static synchronized AdCacheService getInstance(Context ctx, String url) {
		if (instance == null) {
			instance = new AdCacheService(ctx, url);
		}
		// Replaced on every call, even for an existing instance, so the next pass downloads from
		// the latest URL.
		instance.playlistUrl = url;
		// if thread is dead, re-spawn
		if (instance.thread == null
				|| instance.thread.getState() == Thread.State.TERMINATED) {
			// The context is only replaced when a new thread is started.
			instance.context = ctx;
			instance.thread = new Thread(instance);
			instance.thread.start();
		}
		// Wakes a worker sleeping in lock.wait so it starts a new pass at once.
		synchronized (lock) {
			lock.notifyAll();
		}
		return instance;
	}

	/**
	 * The constructor starts the thread itself, so getInstance finds it alive right after creation
	 * and does not start a second one.
	 */
	private AdCacheService(Context ctx, String url) {
		context = ctx;
		playlistUrl = url;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public final void run() {

		VdoLog.debug(this, "run method called on thread:" + thread.getId());

		// Counts consecutive failed passes and is reset to 0 after a pass that completes.
		long failures = 0;

		for (;;) {
			backoffSeconds = 0;
			DbHelper db = null;
			try {
				db = new DbHelper(context).open();
				// True only when a new playlist was downloaded, so cleanup runs only after a
				// refresh.
				if (refreshPlaylist(db)) {
					try {
						synchronized (lock) {
							lock.wait(1);
						}
					} catch (InterruptedException e) {
						// we're cool
					}
					// finally, clean up after ourselves
					cleanupOldFiles(db);
				}
				fetchAdFiles(db);
				failures = 0;
			} catch (Exception e) {
				failures++;
				VdoLog.debug(this, "Exception in background thread: " + ElmeliaUtils.stackTraceOf(e) + e);
			} finally {
				if (db != null) {
					db.closeDb();
				}
				if (failures > 0) {
					// Exponential backoff that overrides any playlist-derived value: 1 failure
					// gives 2 s, 3 give 8 s, 10 give 1024 s capped to 600.
					backoffSeconds = Math.min((long) Math.pow(2, failures), 600);
				}

				// Covers the 0 left when nothing set a value and keeps every sleep at one second
				// or more, so the loop never spins.
				if (backoffSeconds <= 1) {
					backoffSeconds = 1;
				}

				try {
					synchronized (lock) {

						VdoLog.debug(this, "Calling after seconds " + backoffSeconds);
						// notifyAll from getInstance ends this wait early.
						lock.wait(backoffSeconds * 1000);

					}

				} catch (InterruptedException e) {
				}
			}

		}
		
	}

	/**
	 * Returns false without network access when the first row of queryPlaylists(now) has validTo
	 * after now, sleeping for the remaining time, e.g. validTo 1000 and now 940 give 60 s.
	 * Otherwise it downloads through AdLoader and sleeps for the loader's duration. Exceptions
	 * reach run and count as a failure.
	 */
	private boolean refreshPlaylist(DbHelper db) throws Exception {
		if (db == null) {
			throw new Exception(" No dbhelper");
		}
		Cursor pls = null;
		try {
			
			long now = System.currentTimeMillis() / 1000;
			pls = db.queryPlaylists(now);
			// An empty result means no stored playlist, so control falls through to the download.
			if (pls.moveToFirst()) {
				int validToIdx = pls.getColumnIndex("validTo");
				if (validToIdx < 0) {
					throw new Exception(
							" No valid_to col in play-list result. " +
							"Possible db corruption");
				}
				long validTo = pls.getLong(validToIdx);
				if (now < validTo) {
					// We have a playlist that's still valid. We won't refresh.
					backoffSeconds = validTo - now;
					return false;
				}
			}
			VdoLog.debug(this, "Starting plist download");
			String url = ElmeliaUtils.buildAdUrl(playlistUrl,context);
			VdoLog.verbose(this, "PL url = " + url);
			URL obj = new URL(url);
			URLConnection con = obj.openConnection();
			InputStream is = con.getInputStream();
			AdLoader loader = new AdLoader(is,this.context);
			long dur = loader.duration();
			// A non-positive duration is turned into a failure so run's backoff applies instead.
			if (dur <= 0) {
				throw new Exception("Playlist with non-positive duration.");				
			}
			backoffSeconds = loader.duration();
			return true;
		} finally {
			if (pls != null) {
				pls.close();
			}
		}
	}
	
	/**
	 * For each AdType, countToFetch is maxCached minus the files mapAdFiles found for that type,
	 * e.g. 5 minus 3 allows at most 2 downloads. Rows are walked until that many downloads succeed
	 * or rows run out. Rows whose file is already valid do not count, because download returns
	 * false for them.
	 */
	private void fetchAdFiles(DbHelper db) throws Exception 
	{
		Cursor entries = null;
		try {
			if (db == null) {
				throw new Exception("Can't proceed because we can't open db.");
			}
			
			Map<AdType, List<File>> files = mapAdFiles(db);
			
			for (AdType t : AdType.values()) {

				// files.get(t) is never null, because mapAdFiles puts a list for every AdType.
				int countToFetch = t.maxCached.get() - files.get(t).size();
				
				// Closes the previous type's cursor before it is replaced, and finally closes the
				// last one.
				if (entries != null) {
					entries.close();
					entries = null;
				}
				
				entries = db.queryAds(t, true);
				
				if (entries == null || !entries.moveToFirst() 
						|| countToFetch <= 0) {
					continue;
				}
				
				Map<String,Integer> cols = DbHelper.columnIndexMap(entries, 
						new String[]{"fileUrl", "localFile", 
						"adType", "md5"});
				
				do {
					String fileUrl = entries.getString(cols.get("fileUrl"));
					String fileName = entries.getString(cols.get("localFile"));
					String md5 = entries.getString(cols.get("md5"));
					FileDownloader downloader = new FileDownloader(fileUrl, md5, fileName);
					if (downloader.download()) {
						countToFetch--;
					}
				} while (entries.moveToNext() && countToFetch > 0);

			}
		} catch (Exception e) {
			VdoLog.info(this, "finished maybeFetchAdFiles with exception: " + ElmeliaUtils.stackTraceOf(e) + e);
			// Rethrown after logging so run counts the pass as failed.
			throw e;
		} finally {
			if (entries != null) {
				entries.close();
			}
		}
	}
	
	/**
	 * Downloads one ad file into a single fixed partial name in the cache, validates it, then
	 * renames it to localFile. Because that name is shared, one download at a time can use it;
	 * fetchAdFiles calls downloads one after another on the worker thread.
	 */
	private final class FileDownloader
	{
		private String url;
		private String md5;
		private String localFile;
		private int bufferSize = 64 * 1024;
		
		FileDownloader(String u, String m, String lf) {
			url = u;
			md5 = m;
			localFile = lf;
		}
		
		/**
		 * Returns true only when a new file was written and validated, and false for a localFile
		 * that is already valid, without network access. Any error becomes a generic Exception.
		 */
		final boolean download() throws Exception
		{
			try {
				int bytesRead = -1;
				int totalBytesRead = 0;
				byte[] buffer = new byte[bufferSize];
				boolean isValid = false;
				boolean downloaded = false;
				
				isValid = ElmeliaUtils.isAdFileValid(context, localFile);
				
				if (!isValid) {
					VdoLog.debug(this, "Going to dowload file: " + url);
					// Removes any leftover partial file before a new one is written.
					ElmeliaUtils.deleteCachedFile(context, "vdo_298379dks_partial");
					URL obj = new URL(url);
					URLConnection con = obj.openConnection();
					InputStream is = con.getInputStream();
					FileOutputStream os = ElmeliaUtils.createCachedFile(context, "vdo_298379dks_partial");		
					while (bytesRead >= 0) {
						bytesRead = is.read(buffer);
						if (bytesRead > 0) {
							totalBytesRead += bytesRead;
							os.write(buffer, 0, bytesRead);
						}
					}
					os.close();
					is.close();
					isValid = ElmeliaUtils.isAdFileValid(context, "vdo_298379dks_partial");
					if (isValid) {
						// Only a partial that passes isAdFileValid replaces localFile.
						ElmeliaUtils.renameCachedFile(context, "vdo_298379dks_partial", localFile);
						downloaded = true;
					}
				}
				VdoLog.verbose(this, localFile + ": valid=" + isValid + ". bytes = " + 
							totalBytesRead);
				return downloaded;
			}
			catch (Exception e)
			{
				VdoLog.info(this, "Caught exception during file download - "+e);				
				throw new Exception("Error in Download");
			}
			
		}
		
	}

	/**
	 * Lists the cache files under each AdType whose name appears in that type's localFile column
	 * from queryAds(t, false). A file named under several types appears in each of their lists.
	 * Every AdType gets a list, possibly empty. Cache files named by no type are deleted. Database
	 * errors are logged and leave the name sets as far as they were filled.
	 */
	private Map<AdType, List<File>> mapAdFiles(DbHelper db) {
		Map<AdType, List<File>> result = new HashMap<AdType, List<File>>();
		Map<AdType, Set<String>> names = new HashMap<AdType, Set<String>>();

		for (AdType t : AdType.values()) {
			result.put(t, new LinkedList<File>());
			names.put(t, new HashSet<String>());
		}

		Cursor entries = null;
		try {
			for (AdType t : AdType.values()) {
				if (entries != null) {
					entries.close();
				}
				entries = db.queryAds(t, false);
				if (entries == null || !entries.moveToFirst()) {
					continue;
				}
				int nCol = entries.getColumnIndex("localFile");
				if (nCol < 0) {
					continue;
				}
				do {
					names.get(t).add(entries.getString(nCol));
				} while (entries.moveToNext());
			}
		} catch (Exception e) {
			VdoLog.info(this, "Ignoring exception while creating file map: " + e);
		} finally {
			if (entries != null) {
				entries.close();
			}
		}

		File cacheDir = ElmeliaUtils.getVdoCacheDir(context);
		File[] list = cacheDir.listFiles();
		// If the directory cannot be listed, empty lists are returned and nothing is deleted.
		if (list == null) {
			return result;
		}

		for (File f : list) {
			boolean found = false;
			for (AdType t : AdType.values()) {
				if (names.get(t).contains(f.getName())) {
					result.get(t).add(f);
					found = true;
				}
			}

			if (!found) {
				try {
					VdoLog.verbose(this, "Deleting uncategorized file: " + f.getName());
					f.delete();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Runs four independent steps, each in its own try so one failure does not stop the rest. It
	 * deletes playlists and ads with the current time, deletes trackers whose adId is not among
	 * queryTrackerIds, and trims each type's cache down to maxCached.
	 */
	private void cleanupOldFiles(DbHelper db) {
		if (db == null) {
			VdoLog.warn(this, "Can't proceed with cleanup because we can't open db.");
		} else {
			try {
				long now = System.currentTimeMillis() / 1000;
				VdoLog.debug(this, "playlists deleted = "
						+ db.deletePlaylists(now));
			} catch (Exception e) {
				VdoLog.info(this, "Exception while deleting playlists: " + e);
			}

			try {
				long now = System.currentTimeMillis() / 1000;
				VdoLog.debug(this, "ads deleted = " + db.deleteAds(now));
			} catch (Exception e) {
				VdoLog.info(this, "Exception while deleting ads: " + e);
			}
			Cursor trackers = null;
			Cursor ads = null;
			try {
				Map<Long, Long> tracker2ad = new HashMap<Long, Long>();
				//Query Trackers
				trackers = db.queryTrackers();
				if (trackers.moveToFirst()) {
					Map<String,Integer> cols = DbHelper.columnIndexMap(trackers, new String[]{ "_id", "adId" });
					do {
						tracker2ad.put(trackers.getLong(cols.get("_id")),
							trackers.getLong(cols.get("adId")));
					} while (trackers.moveToNext());
				}
				
				// Ids returned by queryTrackerIds; a tracker whose adId is missing from this set
				// is deleted.
				Set<Long> ads_to_keep = new HashSet<Long>();
				ads = db.queryTrackerIds();
				if (ads.moveToFirst()) {
					Map<String,Integer> cols = DbHelper.columnIndexMap(ads, new String[]{ "_id" });
					do {
						ads_to_keep.add(ads.getLong(cols.get("_id")));
					} while (ads.moveToNext());
				}
				
				int numDeleted = 0;
				for (Long tracker_id : tracker2ad.keySet()) {
					Long ad_id = tracker2ad.get(tracker_id);
					if (!ads_to_keep.contains(ad_id)) {
						numDeleted += db.deleteTracker(tracker_id);
					}
				}
				VdoLog.debug(this, "trackers deleted = " + numDeleted);
			} catch (Exception e) {
				VdoLog.info(this, "Exception while deleting old trackers: " + e);
			} finally {
				if (ads != null) {
					ads.close();
					// Set to null so the file step below does not close this cursor a second time.
					ads = null;
				}
				if (trackers != null) {
					trackers.close();
				}
			}
			try {
				// The localFile names of every ad row of any type; files named here are deleted
				// last.
				Set<String> files_to_keep = new HashSet<String>();
				for (AdType t : AdType.values()) {
					if (ads != null) {
						ads.close();
					}
					ads = db.queryAds(t, false);
					if (ads.moveToFirst()) {
						Map<String,Integer> cols = DbHelper.columnIndexMap(ads, new String[]{ "localFile" });
						do {
							files_to_keep.add(ads.getString(cols.get("localFile")));
						} while (ads.moveToNext());
					}
				}
				Map<AdType, List<File>> files = mapAdFiles(db);
				for (AdType t : AdType.values()) {
					// For example, 7 files and maxCached 5 give 2 deletions. Unlisted files are
					// taken first, then listed ones, each in shuffled order. A delete that fails
					// does not lower excess.
					int excess = files.get(t).size() - t.maxCached.get();
					if (excess > 0) {
						ArrayList<File> keep_files = new ArrayList<File>(files.get(t).size());
						ArrayList<File> del_files = new ArrayList<File>(files.get(t).size());
						
						for (File f : files.get(t)) {
							if (files_to_keep.contains(f.getName())) {
								keep_files.add(f);
							} else {
								del_files.add(f);
							}
						}

						// delete unlisted files first, then listed ones, each in random order
						Collections.shuffle(del_files);
						for (File f : del_files) {
							if (excess <= 0) {
								break;
							}
							VdoLog.debug(this, "Deleting old file: " + f.getName());
							if (f.delete()) {
								excess--;
							}
						}

						Collections.shuffle(keep_files);
						for (File f : keep_files) {
							if (excess <= 0) {
								break;
							}
							VdoLog.debug(this, "Deleting new file: " + f.getName());
							if (f.delete()) {
								excess--;
							}
						}
					}
				}

			} catch (Exception e) {
				VdoLog.info(this, "Exception while deleting old files: " + e);
			} finally {
				if (ads != null) {
					ads.close();
				}
			}
		}
	}

}
