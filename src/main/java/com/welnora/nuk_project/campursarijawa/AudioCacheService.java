/*
 * Keeps one in-memory AudioCacheMap of audio items, the "current cache" named by currentName, and
 * handles downloads, deletions, saves and loads for it. Work goes to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) started with intents, and
 * their results come back as local broadcasts to the inner receivers. The receivers update item
 * states and foreground bookkeeping, then re-broadcast AudioCache.broadcast.* events to the app.
 * Maps are shared with the saver and loader through a static name-to-map registry. savingFileName
 * and loadingFileName guard against running the same save or load twice, while pendingDownloads
 * and foregroundCount track active downloads so the foreground notification stops and a save runs
 * once the last one ends.
 */
package com.welnora.nuk_project.campursarijawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welnora.nuk_project.campursarijawa.AudioCacheMap.DeleteResultListener;
import com.welnora.nuk_project.campursarijawa.CacheItem.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController override delegates to currentCache. After onDestroy sets currentCache to
 * null, they return defaults instead: the empty string, false, CacheItem.empty(), or nothing.
 */
public class AudioCacheService
		extends Service
		implements CacheController
{
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this class creates.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Set only by selectCache. While it is empty, the first switchToCache carries the entries
	 * gathered so far into the named map. Downloads are tagged with this name, and
	 * FileDownloaderReceiver compares against it to tell its own downloads from those started for
	 * another cache file.
	 */
	private String currentName = "";
	/**
	 * Name of the save or load now running; empty means none. It stays null until onCreate resets
	 * it to empty. startSaver and loadCacheFile skip a request for the same name, and the
	 * receivers clear the field when any result for that name arrives.
	 */
	private String savingFileName;
	private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When non-empty, this name is loaded as soon as the running save ends, whether it succeeded,
	 * was cancelled or failed.
	 */
	private String pendingLoadName = "";
	/**
	 * Keys of downloads that were started here or reported as downloading. The set is replaced by
	 * null whenever it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * One count for each download started with a foreground notification. Each finished, cancelled
	 * or failed pending download subtracts one. At zero or below it is clamped to 0, the cache is
	 * saved if dirty, and foreground mode ends.
	 */
	private int foregroundCount;
	/**
	 * These are wall-clock millis. The cache counts as dirty only while lastChangeTime is strictly
	 * greater than lastSaveTime, so a change and a save in the same millisecond leave it clean.
	 * A save counts from when it started (savingStartTime), so changes made while it runs stay dirty.
	 */
	private long lastSaveTime, lastChangeTime, savingStartTime;
	/**
	 * Lazily built and then reused, so progress updates modify the same notification instead of
	 * making new ones.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Static, so it outlives this service instance. It is created lazily as a ConcurrentHashMap
	 * and is null until the first registerCache with a non-empty name.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Turns the map's file-deletion results into a DELETED broadcast or an ERROR broadcast with a
	 * message.
	 */
	private DeleteResultListener mapListener = new DeleteResultListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean deleted)
		{
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * onCreate replaces this map if it is null or AudioCacheMap.EMPTY, then attaches
	 * itemStatusListener to it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
	/**
	 * Assigned in onCreate. Every broadcast helper uses it, so none of them can run before
	 * onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * When set, it is told of each item status change after the STATUS_CHANGE broadcast has gone
	 * out.
	 */
	private StatusListener statusListener;
	private StatusListener itemStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, DownloadState status)
		{
			Intent intent;
			// Every status change marks the cache dirty, so the next saveIfChanged writes it out.
			lastChangeTime = System.currentTimeMillis();
			intent = new Intent();
			intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.STATUS", status.name());
			intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	private void showForegroundNotification(Notification notification)
	{
		// Each call is paired with one later decrement in a receiver. Reusing the same
		// notification id keeps a single notification however many downloads run.
		foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}
	static int getDefaultCacheSize() {return DEFAULT_CACHE_SIZE;}
	/**
	 * A null cache removes the entry. A null or empty name is ignored, in which case the registry
	 * is not even created.
	 */
	static public void registerCache(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(name, cache);
				} else {
					cacheRegistry.remove(name);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, for an unknown name, and before any map has been
	 * registered.
	 */
	static public AudioCacheMap getRegisteredCache(String name) {
		AudioCacheMap cache = null;
		if (name != null && name.length() > 0) {
			if (cacheRegistry != null) {
				cache = cacheRegistry.get(name);
			}
		}
		return cache;
	}
	/**
	 * Stores the flag "notfound_" plus the name (for "a.cache", the key "notfound_a.cache") in the
	 * private "AudioCacheService" preferences. apply() writes it to disk asynchronously.
	 */
	static private void markNotFound(Context context, String name)
	{
		if (name != null && name.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(name), true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * A request is dropped only when a save for the same name is already running. A save for
	 * another name overwrites savingFileName and savingStartTime, so the earlier save's result no
	 * longer matches and AudioCacheSaverReceiver ignores it. The map is registered first under the
	 * name passed to the saver.
	 */
	private void startSaver(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0 && cache != null) {
			if (!name.equals(savingFileName)) {
				final Intent intent;
				intent = new Intent(this, AudioCacheSaver.class);
				registerCache(name, cache);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", name);
				savingFileName = name;
				savingStartTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * If the name is unknown, this starts a fresh map and loads it from file asynchronously;
	 * the loader's LOADED broadcast comes back through AudioCacheLoaderReceiver. If the name is
	 * already registered, its map is reused and takes over this service's listeners. When merge is
	 * set, entries from the previous current map are folded into it first.
	 */
	private void selectCache(String name, boolean merge)
	{
		AudioCacheMap cache = getRegisteredCache(name);
		if (cache == null) {
			// The old map is kept in a local so its entries can be merged into the new one before
			// the reference is lost.
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
			currentCache.statusListener = itemStatusListener;
			if (merge && previous != null) {
				currentCache.mergeFrom(previous);
			}
			// The map is registered before the load starts, so the loader can find it by
			// name and fill it.
			registerCache(name, currentCache);
			loadCacheFile(name);
		} else {
			// A reused map is rebound to this service's listeners, so its status changes dirty
			// this cache and its deletions are broadcast from here.
			cache.deleteListener = mapListener;
			cache.statusListener = itemStatusListener;
			if (merge && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentName = name;
	}
	/**
	 * Returns false for a null or empty name, and for any name that markNotFound never flagged.
	 */
	static private boolean isMarkedNotFound(Context context, String name)
	{
		boolean marked = false;
		if (name != null && name.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				marked = prefs.getBoolean("notfound_".concat(name), false);
			}
		}
		return marked;
	}
	/**
	 * Runs when the loader reports a MERGE_AND_DELETE load. It returns false for the current name
	 * or a name with no registered map. Otherwise the current map's entries are merged into the
	 * loaded map, that map becomes current under currentName, and the old name's file, registry
	 * entry and future merge requests are all removed.
	 */
	private boolean mergeAndMarkFileDeleted(String name)
	{
		if (name != null && name.length() > 0 && !name.equals(currentName)) {
			AudioCacheMap cache = getRegisteredCache(name);
			if (cache != null) {
				cache.deleteListener = mapListener;
				cache.statusListener = itemStatusListener;
				if (cache != currentCache && currentCache != null) {
					cache.mergeFrom(currentCache);
				}
				currentCache = cache;
				// The merged map is registered under the current name, so a later save of
				// currentName writes it.
				registerCache(currentName, currentCache);
				// the merged cache file is no longer needed
				File cacheFile = getFileStreamPath(name);
				final String cachePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean deleted)
						{
							if (!deleted) {
								broadcastErrorMessage(cachePath, getString(R.string.unable_to_delete_file, cachePath));
							}
						}
					}).execute(cachePath);
				}
				// Once this flag is set, mergeAndDeleteCache returns early for this name, so the
				// deleted file is never requested again.
				markNotFound(this, name);
				if (cacheRegistry != null) {
					cacheRegistry.remove(name);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Only the saver's SAVED broadcast updates lastSaveTime.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentName, currentCache);
		}
	}
	/**
	 * Sent instead of starting a download when the item's file already exists.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", fromUri);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * switchToCache calls this before leaving the current name, so the map is written under its
	 * own name.
	 */
	private void saveCurrentCache()
	{
		registerCache(currentName, currentCache);
		saveCache(currentName);
	}
	private boolean hasChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			                                                     "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * The current map is always the one saved, whatever name is given. A SAVE_CACHE for another
	 * filename therefore writes the current map under that name.
	 */
	private void saveCache(String name)
	{
		startSaver(name, currentCache);
	}
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * Started with startService, not as a foreground service. A request for a name that is already
	 * loading is dropped. Starting a load clears pendingLoadName when it names the same file.
	 */
	final void loadCacheFile(String name) {
		if (name != null && name.length() > 0) {
			if (!name.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", name);
				loadingFileName = name;
				startService(intent);
				if (name.equals(pendingLoadName)) {
					pendingLoadName = "";
				}
			}
		}
	}
	/**
	 * The setItem* methods change the current map only. Status changes reach itemStatusListener
	 * through the map, which marks the cache dirty and broadcasts.
	 */
	@Override
	final public void setItemProgress(String key, int progress)
	{
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}
	@Override
	final public void setItemProgressStatus(String key, int progress, DownloadState status)
	{
		if (currentCache != null) {
			currentCache.setProgressStatus(key, progress, status);
		}
	}
	@Override
	final public void setItemStatus(String key, DownloadState status)
	{
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}
	/**
	 * Sent both for downloads finished in this service and for those completed through
	 * AudioCacheUpdater.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", fromUri);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	@Override
	final public void setItemDownloaded(String key, boolean downloaded)
	{
		if (currentCache != null) {
			currentCache.setDownloaded(key, downloaded);
		}
	}
	/**
	 * This returns true when the item is already pending, was queued, or is already on disk. It
	 * returns false when there is no cache, the key is empty, or the device is offline. The
	 * foreground notification is shown only when a download is started.
	 */
	final public boolean downloadItem(String key, boolean overwrite, boolean autoplay,
	                            PendingIntent autoplayPendingIntent)
	{
		String path;
		// This check comes first, so a repeated request for a pending key returns true without a
		// second download, even when overwrite is set.
		if (isPendingDownload(key)) {
			return true;
		}
		if (currentCache != null) {
			if (key != null && key.length() > 0) {
				// path is assigned only when evaluation reaches the third operand. The else branch
				// runs only when overwrite is false, the item is cached and its file exists, so
				// path is always assigned there.
				if (overwrite || !currentCache.isCached(key) ||
						!(new File(path = currentCache.getItemPath(key))).exists())
				{
					// When offline, nothing changes: the status stays as it was and the method
					// returns false.
					if (NetworkChecker.isOnline()) {
						currentCache.setStatus(key, DownloadState.QUEUED);
						(new File(currentCache.getDirectory())).mkdirs();
						currentCache.setTempPath(key, currentCache.createTempPath(key));
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", key);
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH",
						                currentCache.getItemPath(key));
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", autoplay);
						// FileDownloaderReceiver compares this name with currentName. If the user
						// has switched caches by the time the download finishes, the result goes
						// to AudioCacheUpdater for the file named here.
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUDIO_CACHE_FILENAME",
						                currentName);
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayPendingIntent != null) {
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT",
							                autoplayPendingIntent);
						}
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.OVERWRITE", false);
						ArrayList<String> mimeTypes = new ArrayList<String>();
						mimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.welnora.nuk_project.campursarijawa.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						// The notification is counted and shown before the downloader starts, so
						// the service is in the foreground while the download runs.
						showForegroundNotification(getNotificationBuilder().setContentText("").build());
						startService(intent);
						addPendingDownload(key);
						return true;
					}
				} else {
					// The file is already on disk, so the item is only marked READY and the caller
					// is told where it is.
					currentCache.setStatus(key, DownloadState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
		}
		return false;
	}
	@Override
	final public String getCacheDirectory()
	{
		// Returns the empty string once currentCache is null.
		return (currentCache != null ? currentCache.getDirectory() : "");
	}
	final void broadcastDeleted(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", key);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE extra, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * filename must not be null, because length() is called on it directly. Names flagged not
	 * found and the current name are skipped. The loader is asked for a MERGE_AND_DELETE load, and
	 * its LOADED reply leads to mergeAndMarkFileDeleted.
	 */
	@Override
	final public void mergeAndDeleteCache(String filename)
	{
		Intent intent;
		if (filename.length() <= 0) {
			return;
		}
		if (isMarkedNotFound(this, filename)) {
			return;
		}
		if (!filename.equals(currentName)) {
			intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", filename);
			intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	final void broadcastErrorMessage(String name, String message) {
		Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILE", name);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * name must not be null. The same name does nothing. With no current name yet, the new map
	 * takes over the current entries. Otherwise the current map is saved first and the new map
	 * starts without them. If currentCache is null, it selects the name with no save.
	 */
	@Override
	final public void switchToCache(String name)
	{
		if (name.length() <= 0) {
			return;
		}
		if (currentCache != null) {
			if (name.equals(currentName)) {
				return;
			}
			if (currentName == null || currentName.length() <= 0) {
				selectCache(name, true);
				return;
			}
			saveCurrentCache();
		}
		selectCache(name, false);
	}
	/**
	 * Returns false for a null uri and whenever pendingDownloads is null.
	 */
	final boolean isPendingDownload(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}
	@Override
	final public boolean download(String key)
	{
		return downloadItem(key, false, false, null);
	}
	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL intent. The outcome comes back later as a
	 * FileDownloader CANCELLED or ERROR broadcast, which is where the state changes.
	 */
	@Override
	final public void cancelDownload(String key)
	{
		if (currentCache != null) {
			if (key != null && key.length() > 0) {
				DownloadState status = currentCache.getStatus(key);
				if (status == DownloadState.QUEUED || status==DownloadState.DOWNLOADING) {
					final Intent intent = new Intent(
							"com.welnora.nuk_project.campursarijawa.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", key);
					intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TIMESTAMP",
					                System.currentTimeMillis());
					intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUDIO_CACHE_FILENAME",
					                currentName);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Returns false when offline, even for a file that is only local. Returns true whenever the
	 * item is cached, including when its path is empty and nothing is done. A missing file is
	 * reset at once, while an existing one is deleted asynchronously.
	 */
	@Override
	final public boolean deleteItem(String key)
	{
		boolean result = false;
		if (currentCache != null) {
			if (key != null && key.length() > 0) {
				if (NetworkChecker.isOnline()) {
					if (currentCache.isCached(key)) {
						final String path = currentCache.getItemPath(key);
						if (path != null && path.length() > 0) {
							if ((new File(path)).exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public void onDeleted(boolean deleted)
											{
												// This callback runs later. currentCache may have
												// been switched or set to null by then, so it
												// updates whichever map is current at that moment,
												// if any.
												if (deleted) {
													if (currentCache != null) {
														currentCache.setDownloaded(key, false);
														currentCache.setStatus(key, DownloadState.READY);
													}
													broadcastDeleted(key, path);
												} else {
													broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
												}
											}
										});
								deleteTask.execute(path);
							} else {
								// The file is already gone, so the item is reset right away, and
								// no DELETED broadcast is sent.
								currentCache.setDownloaded(key, false);
								currentCache.setStatus(key, DownloadState.READY);
							}
						}
						result = true;
					}
				}
			}
		}
		return result;
	}
	@Override
	final public CacheItem getItem(String key)
	{
		// With no current map, an empty item is returned rather than null.
		return (currentCache != null ? currentCache.getItem(key) : CacheItem.empty());
	}
	@Override
	final public boolean hasItem(String key)
	{
		return (currentCache != null ? currentCache.hasItem(key) : false);
	}
	@Override
	final public boolean isCached(String key)
	{
		return (currentCache != null ? currentCache.isCached(key) : false);
	}
	@Override
	final public String getItemPath(String key)
	{
		return (currentCache != null ? currentCache.getItemPath(key) : "");
	}
	@Override
	final public String getItemFileName(String key)
	{
		return (currentCache != null ? currentCache.getFileName(key) : "");
	}
	/**
	 * Sent after a load or a merge has been applied to the current cache.
	 */
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	@Override
	public IBinder onBind(Intent intent)
	{
	    // Each bind gets a new LocalBinder wrapping this service.
	    return new LocalBinder<>(this);
    }
	@Override
	public void onCreate()
	{
		super.onCreate();
		// This runs before anything else, because downloadItem and deleteItem call
		// NetworkChecker.isOnline.
		NetworkChecker.setContext(this);
		IntentFilter intentFilter;
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// A low-importance channel that is hidden on the lock screen, with no badge, lights or
			// vibration, suited to an ongoing download notice.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map that is null or AudioCacheMap.EMPTY is replaced before the listener is attached.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
		}
		currentCache.statusListener = itemStatusListener;
		// Each receiver is registered only when its field is null, so every receiver is registered
		// once per onCreate and unregistered in onDestroy.
		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter(
					"com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			intentFilter = new IntentFilter(
					"com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			intentFilter = new IntentFilter(
					"com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			intentFilter = new IntentFilter(
					"com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so no broadcast can arrive after the map is
		// detached.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Any save started here runs after the saver receiver is gone, so its SAVED reply never
		// updates lastSaveTime.
		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// From here on, the CacheController methods return their defaults.
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		// intent and its action must not be null, because equals is called on the action directly.
		action = intent.getAction();
		// START and SET_ITEM do nothing beyond getting the service started.
		if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.START")) {
		} else if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
			// With no FILENAME extra, the current name is used. If that is empty too, startSaver
			// receives null and does nothing.
			if (filename == null || filename.length() == 0) {
				if (currentName != null && currentName.length() > 0) {
					filename = currentName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.welnora.nuk_project.campursarijawa.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentName != null && currentName.length() > 0) {
					filename = currentName;
				}
			}
			loadCacheFile(filename);
		} else if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD")) {
			String key;
			boolean overwrite;
			boolean autoplay;
			PendingIntent autoplayIntent;
			key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
			overwrite = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.OVERWRITE", false);
			autoplay = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
			autoplayIntent = intent.getParcelableExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT");
			downloadItem(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.welnora.nuk_project.campursarijawa.AudioCache.action.DELETE")) {
			String key;
			key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
			deleteItem(key);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
	    // Returning true makes the system call onRebind when a client binds again.
	    return true;
	}
	/**
	 * Handles results from AudioCacheUpdater, which records a download in a cache file that was no
	 * longer current when the download finished.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean autoplay;
					String path = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.PATH");
					autoplay = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayPendingIntent;
						autoplayPendingIntent = intent.getParcelableExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException exc) {
							}
						}
					}
					// A key still pending here gives up its foreground count. Otherwise only the
					// DOWNLOADED event is passed on.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * A broadcast is handled when its download was tagged with currentName ("originator") or when
	 * the current map holds the key. Broadcasts for any other key are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.AUDIO_CACHE_FILENAME");
			final boolean originator = (filename != null && filename.equals(currentName));
			if ("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Also covers downloads that FileDownloader reports without downloadItem
					// having been called here. They are added to pendingDownloads, but
					// foregroundCount is not raised for them.
					if (originator || currentCache.hasItem(key)) {
						String path = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH");
						currentCache.setStatus(key, DownloadState.DOWNLOADING);
						addPendingDownload(key);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean autoplay;
					if (originator || currentCache.hasItem(key)) {
						String path = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH");
						currentCache.setDownloaded(key, true);
						currentCache.setStatus(key, DownloadState.DOWNLOADED);
						autoplay = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayPendingIntent;
							autoplayPendingIntent = intent.getParcelableExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null) {
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException exc) {
								}
							}
						}
						// This is computed before the key is removed, because the removal makes
						// isPendingDownload return false.
						boolean pending = (originator || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (pending) {
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download was started under another cache name. For example, a download
					// started under "A" finishes after a switch to "B". B's map is updated above
					// only if it has the key, and AudioCacheUpdater is started with the original
					// extras to update A.
					if (!originator) {
						String path = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH");
						if (filename != null && filename.length() > 0 &&
								path != null && path.length() > 0)
						{
							final Intent updaterIntent = new Intent(
									"com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.KEY", key);
							updaterIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (originator || currentCache.hasItem(key)) {
						long progressBytes = intent.getLongExtra("com.welnora.nuk_project.campursarijawa.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.welnora.nuk_project.campursarijawa.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.TO_PATH");
						String file = "";
						if (path != null) {
							// Keeps only the text after the last '/', or after the last '\\' if
							// there is no '/'. For "/x/y/song.mp3" this gives "song.mp3", and a
							// path with no separator is used whole.
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								file = path.substring(index + 1);
							} else {
								file = path;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// The same id as startForeground, so this replaces the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (originator || currentCache.hasItem(key)) {
						currentCache.setStatus(key, DownloadState.CANCELLED);
						// The foreground count drops only for downloads this service tracked. A
						// foreign key that is neither originator nor pending just gets the
						// CANCELLED status.
						if (originator || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.ERROR".equals(action)) {
				String key;
				key = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (originator || currentCache.hasItem(key)) {
						currentCache.setStatus(key, DownloadState.ERROR);
						String errorMessage = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(key, errorMessage);
						} else {
							broadcastError();
						}
						// The error is broadcast first, and only a tracked download then frees its
						// foreground slot.
						if (originator || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Handles results from AudioCacheLoader, both normal loads and MERGE_AND_DELETE loads.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndMarkFileDeleted(filename)) {
							// The merged map is marked dirty so that the next saveIfChanged writes
							// it under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentName)) {
							// The name is now registered, so selectCache reuses the registered
							// map. If the loader registered a different map, the entries gathered
							// meanwhile are merged into it. If it is the same map, only the
							// listeners are attached again.
							selectCache(filename, true);
							if (filename.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						} else if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing merge source is flagged so that later mergeAndDeleteCache calls
					// skip it. No error is broadcast for it.
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.extra.MERGE_AND_DELETE", false);
				// A failed merge is dropped without a broadcast. Only a failure of the load now
				// running is reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles results from AudioCacheSaver. Results whose name differs from savingFileName belong
	 * to a superseded save and are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// The save's start time is used, not the current time. For example, a save
					// starts at 1000, a status change happens at 1005, and SAVED arrives at 1020:
					// lastSaveTime becomes 1000, which is below 1005, so the cache stays dirty.
					lastSaveTime = savingStartTime;
					final Intent savedIntent;
					savedIntent = new Intent();
					savedIntent.setAction("com.welnora.nuk_project.campursarijawa.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					// Every outcome ends the save, so each branch then starts any load that was
					// waiting for it.
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCacheFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCacheFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCacheFile(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
}
