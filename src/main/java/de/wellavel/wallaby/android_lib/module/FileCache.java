/*
 * Serves files to other modules through a message-driven cache: an in-memory map of cache entries
 * by path, backed by database records, plus a per-path count of outstanding load requests. A
 * loadFileRequest is answered at once from a complete entry whose cache id matches; otherwise a
 * download is requested. The download module's header, progress and finished messages then update
 * the entry and are relayed as loadFileProgress and loadFileFinished. Uploads write or move data
 * into the cache folder and register a complete entry. On application start, old or surplus
 * entries and files with no database record are removed.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.db.entries.FileCacheEntry;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileCache extends MessageModule {

	private FileHandler fileHandler = BaseApplication.getFileHandler();

	// keep dictionary in memory
	private ConcurrentHashMap<String, FileCacheEntry> cacheDictionary = new ConcurrentHashMap<String, FileCacheEntry>();

	/**
	 * Outstanding load requests per path. Only the first request for a path looks up the entry or
	 * starts a download; later ones only raise the count. The count is removed when the file is
	 * delivered or when the last request is cancelled.
	 */
	private ConcurrentHashMap<String, Integer> requestCounts = new ConcurrentHashMap<String, Integer>();

	/**
	 * Limits passed to cleanUpCache on applicationStart; the age is in milliseconds.
	 */
	private int maxCacheEntries;

	private long maxCacheAge;

	private static final String PATH = "path";

	private static final String WRITE_PATH = "writePath";

	private static final String UUID = "uuid";

	private static final String CACHE_ID = "cacheID";

	private static final String FILE_PATH = "filePath";

	private static final String FILE = "file";

	private static final String PROGRESS = "progress";

	private static final String MAX_CACHE_AGE_KEY = "maxCacheAge";

	private static final String MAX_CACHE_ENTRIES_KEY = "maxCacheEntries";

	// max cache age is 30 days
	private static final long DEFAULT_MAX_CACHE_AGE = 1000L * 60 * 60 * 24 * 30;

	private static final int DEFAULT_MAX_CACHE_ENTRIES = 1000;

	public FileCache(Application application, ModuleManager manager, JsonData initData) {
		super(application, manager, initData);

		// Values in initData override the defaults; without maxCacheAge, the limit is 1000 * 60 *
		// 60 * 24 * 30 = 2,592,000,000 ms.
		maxCacheEntries = initData.obtainNonEmptyNumberWithPath(MAX_CACHE_ENTRIES_KEY, Integer.valueOf(DEFAULT_MAX_CACHE_ENTRIES)).intValue();
		maxCacheAge = initData.obtainNonEmptyNumberWithPath(MAX_CACHE_AGE_KEY, Long.valueOf(DEFAULT_MAX_CACHE_AGE)).longValue();
	}

	/**
	 * Dispatches by message type and ignores unknown types; each branch logs and returns when a
	 * required field is missing.
	 */
	public void message(String messageType, JsonData data) {
		// load data into memory or return path if cache id is the same as last time
		if (messageType.equals("loadFileRequest")) {
			final String path = data.obtainStringWithPath(PATH);
			final String cacheId = data.obtainStringWithPath(CACHE_ID);
			if (path == null || path.isEmpty()) {
				Logging.error("No path defined.");
				return;
			}
			if (Logging.hasDebugLogLevel()) {
				if (cacheId == null || cacheId.isEmpty()) {
					Logging.debug("No cache id defined.");
				}
			}
			handleMessageLoadFileRequest(path, cacheId, data);
		}
		// load file after header has been recieved
		else if (messageType.equals("downloadFileHeader")) {
			final String path = data.obtainStringWithPath(PATH);
			final String uuid = data.obtainStringWithPath(UUID);
			final String cacheId = data.obtainStringWithPath(CACHE_ID);
			if (path == null || path.isEmpty()) {
				Logging.error("No path defined.");
				return;
			}
			if (uuid == null || uuid.isEmpty()) {
				Logging.error("No uuid defined.");
				return;
			}
			if (cacheId == null || cacheId.isEmpty()) {
				Logging.warn("No cache id defined.");
			}
			handleDownloadFileHeader(path, uuid, cacheId);
		}
		// update progress info
		else if (messageType.equals("downloadFileProgress")) {
			final String path = data.obtainStringWithPath(PATH);
			// Missing progress reads as 0.
			final float progress = data.obtainNonEmptyNumberWithPath(PROGRESS, Integer.valueOf(0)).floatValue();
			if (path == null || path.isEmpty()) {
				Logging.error("No path defined.");
				return;
			}
			handleMessageDownloadFileProgress(path, progress);
		}
		// finished request
		else if (messageType.equals("downloadFileFinished")) {
			final String path = data.obtainStringWithPath(PATH);
			final String cacheId = data.obtainStringWithPath(CACHE_ID);
			if (path == null || path.isEmpty()) {
				Logging.error("No path defined.");
				return;
			}
			handleMessageDownloadFileFinished(path, cacheId);
		}
		// uploaded file, move to cache
		else if (messageType.equals("uploadFileFinished")) {
			final String cacheId = data.obtainStringWithPath(CACHE_ID);
			final String filePath = data.obtainStringWithPath(FILE_PATH);
			// Raw bytes arrive as a custom object under "data"; any value that is not a ByteBuffer
			// is treated as absent.
			Object obj = data.obtainCustomObject("data");
			ByteBuffer byteBuf = null;
			if (obj instanceof ByteBuffer) {
				byteBuf = (ByteBuffer) obj;
			}
			if (filePath == null && byteBuf == null) {
				Logging.error("Missing parameter. Either filePath or data must be defined.");
				return;
			}
			if (cacheId == null) {
				Logging.error("Missing parameter. CacheId must be defined.");
				return;
			}
			handleMessageUploadFileFinished(filePath, byteBuf, cacheId);
		}
		// no one needs the file anymore
		else if (messageType.equals("loadFileRequestCancel")) {
			final String path = data.obtainStringWithPath(PATH);
			if (path == null || path.isEmpty()) {
				Logging.error("No path defined.");
				return;
			}
			handleMessageDownloadFileRequestCancel(path);
		}
		// clean the cache
		else if (messageType.equals("applicationStart")) {
			handleMessageApplicationStart();
		}
		// system under memory warning
		else if (messageType.equals("memoryWarning")) {
			handleMessageMemoryWarning();
		}
		// database corrupt, delete cache files
		else if (messageType.equals("databaseCorruptDropTable")) {
			if (Logging.hasDebugLogLevel()) {
				Logging.debug("Delete private chache files...");
			}
			BaseApplication.getFileHandler().delete("", FileHandler.FILE_CACHE);
		}
	}

	/**
	 * Handles a load request after the caller has checked the path.
	 */
	private void handleMessageLoadFileRequest(String path, String cacheId, JsonData data) {
		// Increment cache request counter
		Integer requests = requestCounts.get(path);
		// A missing or zero count marks the first request. For example, with two requests for one
		// path, the first sets 1 and continues; the second sets 2 and returns, relying on the
		// first request's finished message.
		if (null == requests || 0 == requests) {
			requestCounts.put(path, 1);
		} else {
			requestCounts.put(path, requests + 1);
			return;
		}
		// Check if file was already loaded from database
		FileCacheEntry fileCacheEntry = cacheDictionary.get(path);
		if (fileCacheEntry == null) {
			if (Logging.hasDebugLogLevel()) {
				Logging.debug("Load cache entry for path: '" + path + "' from database.");
			}
			fileCacheEntry = FileCacheEntry.loadByPath(path);
			if (fileCacheEntry == null) {
				if (Logging.hasDebugLogLevel()) {
					Logging.debug("No cache entry found for path: '" + path + "'");
					Logging.debug("Create new cache database entry for path: '" + path + "'");
				}
				fileCacheEntry = new FileCacheEntry(path, cacheId);
				fileCacheEntry.save();
			}
			cacheDictionary.put(path, fileCacheEntry);
		}
		// The cache is used only for a complete entry with the same cache id, so a null cacheId
		// always leads to a download.
		if (fileCacheEntry != null && fileCacheEntry.isComplete() && cacheId != null
				&& cacheId.equals(fileCacheEntry.getCacheId())) {
			File file = fileCacheEntry.getFile();
			// The entry may have no File, for example after a memory warning reloaded it from the
			// database, so the file is looked up by its encoded path and downloaded again if it is
			// gone.
			if (file == null || !file.exists()) {
				String writePath = FileHandler.encodeFromPath(path);
				file = fileHandler.load(writePath, FileHandler.FILE_CACHE);
				if (!file.exists()) {
					// Reset so that the progress message sent by startDownload reports 0.
					fileCacheEntry.setProgress(0);
					startDownload(fileCacheEntry, path, cacheId);
					return;
				}
				fileCacheEntry.setFile(file);
			}
			// Cleared before answering so that a later request for this path starts over as a
			// first request.
			requestCounts.remove(path);
			sendFileFinishedMessage(fileCacheEntry.getFile(), path, cacheId);
		} else {
			startDownload(fileCacheEntry, path, cacheId);
		}
	}

	/**
	 * Called once the download module has assigned a uuid; either cancels that transfer and serves
	 * the cached file, or lets it start.
	 */
	private void handleDownloadFileHeader(String path, String uuid, String cacheId) {
		FileCacheEntry fileCacheEntry = cacheDictionary.get(path);
		if (fileCacheEntry == null) {
			Logging.error("No such cache entry found. Path: " + path);
			return;
		}
		FileCacheEntry.touch(path);
		String writePath = obtainWritePath(path);
		if (fileCacheEntry.isComplete() && cacheId != null && cacheId.equals(fileCacheEntry.getCacheId())) {
			if (Logging.hasDebugLogLevel()) {
				Logging.debug("(" + uuid + ")File already completed. Path: " + path);
			}
			// cancel download
			JsonData uuidMsg = new JsonData();
			uuidMsg.writeValue(UUID, uuid);
			moduleManager.sendMessage("downloadFileCancel", uuidMsg);

			// cacheId ok, cached file ok
			File file = fileHandler.load(writePath, FileHandler.FILE_CACHE);
			if (file == null || !file.exists()) {
				Logging.warn("Could not find file.");
				startDownload(uuid);
				return;
			}
			requestCounts.remove(path);
			JsonData data = new JsonData();
			data.writeValue(UUID, uuid);
			data.writeValue(PATH, path);
			data.writeValue(CACHE_ID, cacheId);
			data.writeCustomObject(FILE, file);
			moduleManager.sendMessage("loadFileFinished", data);
		} else {
			// cleanup if cacheID different
			if ((cacheId == null) || (cacheId != null && !cacheId.equals(fileCacheEntry.getCacheId()))) {
				if (!fileHandler.delete(writePath, FileHandler.FILE_CACHE)) {
					Logging.error("Could not delete cached file: " + writePath);
				}
			}
			// Starts the transfer identified by the uuid from the header.
			startDownload(uuid);
		}
	}

	/**
	 * Every progress update is saved to the database and forwarded.
	 */
	private void handleMessageDownloadFileProgress(String path, float progress) {
		FileCacheEntry fileCacheEntry = cacheDictionary.get(path);
		if (fileCacheEntry == null) {
			Logging.error("No such file entry found.");
			return;
		}
		fileCacheEntry.setProgress(progress);
		fileCacheEntry.save();
		sendFileProgressMessage(path, progress);
	}

	/**
	 * The entry may be missing from the map after a memory warning, so the database is tried next;
	 * if that also fails, a new entry is created.
	 */
	private void handleMessageDownloadFileFinished(String path, String cacheId) {
		FileCacheEntry fileCacheEntry = cacheDictionary.get(path);
		if (fileCacheEntry == null) {
			Logging.warn("No entry in cache dictionary load from db...");
			fileCacheEntry = FileCacheEntry.loadByPath(path);
		}
		if (fileCacheEntry == null) {
			Logging.warn("No entry in db. Create one for the downloaded file...");
			fileCacheEntry = new FileCacheEntry(path, cacheId);
		}
		// Only an incomplete entry is marked complete and given the new cache id; an already
		// complete entry keeps its stored id.
		if (!fileCacheEntry.isComplete()) {
			fileCacheEntry.setComplete(true);
			fileCacheEntry.setCacheId(cacheId);
			fileCacheEntry.save();
		}
		requestCounts.remove(path);
		File file = fileHandler.load(FileHandler.encodeFromPath(path), FileHandler.FILE_CACHE);
		fileCacheEntry.setFile(file);
		if (null == file) {
			Logging.error("Could not load file for path: " + path);
		}
		if (file != null && file.exists()) {
			// A zero-length download is deleted, but the File is still sent in the finished
			// message.
			if (file.length() == 0) {
				file.delete();
			}
		}
		sendFileFinishedMessage(file, path, cacheId);
	}

	/**
	 * The path is both the source inside the cache area and the key of the new entry; without a
	 * path, the bytes are saved under a generated name.
	 */
	private void handleMessageUploadFileFinished(String path, ByteBuffer data, String cacheId) {
		// When a filePath is given its file is moved to the cache and the byte data is ignored.
		if (path == null) {
			if (data == null) {
				Logging.error("Could not save file to cache. Missing data.");
				return;
			}

			String fileName = "capture_";
			// The timestamp goes down to milliseconds, so captures in different milliseconds get
			// different names.
			fileName += new SimpleDateFormat("yyyyMMdd_HHmm-ss_SSS", BaseApplication.obtainLocale()).format(new Date());
			fileName += ".jpeg";
			String filePath = FileHandler.joinPath(fileName);
			if (!fileHandler.write(data.array(), obtainWritePath(filePath), FileHandler.FILE_CACHE)) {
				Logging.error("Could not save file.");
				return;
			}
			path = filePath;
		} else if (!fileHandler.move(path, FileHandler.FILE_CACHE, obtainWritePath(path), FileHandler.FILE_CACHE, FileHandler.OVERWRITE)) {
			Logging.error("Could not move file to cache.");
			return;
		}
		// Replaces any in-memory entry for the path with a complete one at progress 1, so a later
		// request with the same cacheId is served without a download.
		FileCacheEntry fileCacheEntry = new FileCacheEntry(path, cacheId);
		fileCacheEntry.setProgress(1);
		fileCacheEntry.setComplete(true);
		cacheDictionary.put(path, fileCacheEntry);
		fileCacheEntry.save();
	}

	/**
	 * Decrements the request count; e.g. 2 becomes 1 and is stored, while 1 becomes 0, which
	 * removes the count and asks the download module to cancel by path. Paths with no count are
	 * ignored.
	 */
	private void handleMessageDownloadFileRequestCancel(String path) {
		Integer count = requestCounts.get(path);
		if (count == null) {
			return;
		}
		count--;
		if (count < 1) {
			requestCounts.remove(path);
			JsonData data = new JsonData();
			data.writeValue(PATH, path);
			moduleManager.sendMessage("downloadFileCancel", data);
		} else {
			requestCounts.put(path, count);
		}
	}

	private void handleMessageApplicationStart() {
		cleanUpCache(maxCacheAge, maxCacheEntries);
	}

	/**
	 * Only the in-memory map is dropped; database records and files stay and are reloaded on
	 * demand.
	 */
	private void handleMessageMemoryWarning() {
		cacheDictionary.clear();
	}

	/**
	 * Registers every message type handled in message before the base class adds its own.
	 */
	public Set<String> messageKeys(Set<String> initialKeys) {
		initialKeys.add("loadFileRequest");
		initialKeys.add("downloadFileFinished");
		initialKeys.add("downloadFileHeader");
		initialKeys.add("downloadFileProgress");
		initialKeys.add("loadFileRequestCancel");
		initialKeys.add("applicationStart");
		initialKeys.add("memoryWarning");
		initialKeys.add("uploadFileFinished");
		initialKeys.add("databaseCorruptDropTable");
		return super.messageKeys(initialKeys);
	}

	/**
	 * Posted to the UI thread, so listeners receive it there.
	 */
	private void sendFileProgressMessage(final String path, float fileProgress) {
		final JsonData data = new JsonData();
		data.writeValue(PROGRESS, fileProgress);
		data.writeValue(PATH, path);

		WallabyApplication.runOnUIThread(new Runnable() {
			public void run() {
				moduleManager.sendMessage("loadFileProgress", data);
			}
		});
	}

	/**
	 * The file may be null or deleted when loading failed; cacheId is written only when present.
	 */
	private void sendFileFinishedMessage(File file, String path, String cacheId) {
		final JsonData data = new JsonData();
		data.writeValue(PATH, path);
		if (cacheId != null) {
			data.writeValue(CACHE_ID, cacheId);
		}
		data.writeCustomObject(FILE, file);
		WallabyApplication.runOnUIThread(new Runnable() {
			public void run() {
				moduleManager.sendMessage("loadFileFinished", data);
			}
		});
	}

	/**
	 * The writePath tells the download module where to store the data, using the same encoding
	 * that later loads and deletes use.
	 */
	private void requestDownloadFile(String path, String cacheId) {
		JsonData data = new JsonData();
		data.writeValue(PATH, path);
		data.writeValue(WRITE_PATH, obtainWritePath(path));
		if (cacheId != null) {
			data.writeValue(CACHE_ID, cacheId);
		}
		moduleManager.sendMessage("downloadFileRequest", data);
	}

	private void startDownload(String uuid) {
		JsonData data = new JsonData();
		data.writeValue(UUID, uuid);
		moduleManager.sendMessage("downloadFileStart", data);
	}

	/**
	 * Marks the entry incomplete, reports its current progress, then sends the download request
	 * from a background thread.
	 */
	private void startDownload(final FileCacheEntry fileCacheEntry, final String path, final String cacheId) {
		fileCacheEntry.setComplete(false);
		sendFileProgressMessage(path, fileCacheEntry.getProgress());
		WallabyApplication.runOnThread(new Runnable() {
			public void run() {
				requestDownloadFile(path, cacheId);
			}
		});
	}

	/**
	 * The single mapping from a requested path to its file name in the cache area.
	 */
	private static String obtainWritePath(String path) {
		return FileHandler.encodeFromPath(path);
	}

	/**
	 * Walks the entries in the order loadSortedByTimestamp returns them. An entry is removed when
	 * it lies past the first maxEntries or is older than the age limit; e.g. with 1000 allowed and
	 * 1005 entries, indices 1000 to 1004 go, along with any expired ones.
	 */
	public void cleanUpCache(long maxCacheAge, int maxEntries) {
		Logging.info("Cleaning up cache...");
		int count = 0;
		List<FileCacheEntry> entries = FileCacheEntry.loadSortedByTimestamp();
		// With the default age, the limit is now minus 2,592,000,000 ms.
		long ageLimit = System.currentTimeMillis() - maxCacheAge;

		for (int i = 0; i < entries.size(); i++) {
			FileCacheEntry entry = entries.get(i);
			// delete if cache size exceeds limit
			// or cache entry is older than x ms
			if (i >= maxEntries || entry.getTimestamp() < ageLimit) {
				// delete entry from db
				entry.delete();
				// The file is named by the entry's url hash; count includes only entries whose
				// file deletion succeeded.
				if (fileHandler.delete(entry.getUrlHash(), FileHandler.FILE_CACHE)) {
					count++;
				} else {
					Logging.error("Could not delete file of entry: " + entry.getPath());
				}

			}
		}
		if (Logging.hasDebugLogLevel()) {
			Logging.debug("Done. \"" + count + "\" cache entries deleted.");
		}

		// delete any files that have no reference in db
		File[] files = fileHandler.listFiles("", FileHandler.FILE_CACHE);
		if (files == null) {
			Logging.error("Could not get file file cache folder.");
			return;
		}

		for (File file : files) {
			FileCacheEntry entry = FileCacheEntry.loadByFileName(file.getName());
			if (entry != null) {
				continue;
			}
			if (!file.delete()) {
				Logging.error("Could not delete file: " + file.getPath());
			}
		}
	}

}
