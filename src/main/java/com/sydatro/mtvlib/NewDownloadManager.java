package com.sydatro.mtvlib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that serves URL contents from the network or from a file cache in the "raw" folder of
 * the app cache dir. Cache files are named cache-<url hash>-<expiry millis>.bin.
 */
public class NewDownloadManager {
	private static final String TAG = "NewDownloadManager: ";
	
	/** Download manager singleton-related stuff*/
	
	private static NewDownloadManager mSingleton = null;
	
	/**
	 * Creates the single instance lazily on first call. init(Context) has to run before any
	 * resource is opened.
	 */
	public static NewDownloadManager getInstance() {
		if (mSingleton == null)
			mSingleton = new NewDownloadManager();
		
		return mSingleton;
	}
	
	/** Current application context, used to access file system */
	private Context mContext = null;
	public void setContext(Context context) {
		mContext = context;
	}
	public Context getContext() {
		return mContext;
	}
			
	/** Default, persistent cache */
	class Cache {
		class Entry {
			private String mUrlHash = null;
			private String mPath = null;
			private Date mExpirationDate = null;
			private long mSize = 0;
			private boolean mIsValid = false;
			private boolean mDirt = true;
			private long mHitCount = 0;
			
			/** Build a cache entry from a given URL, in prevision that it will
			 * actually point to an existing cached file */
			public Entry(String url, Date expirationDate) {
				assert url != null;
				assert expirationDate != null;
				// toHexString drops leading zeros: hash 255 gives "ff", while negative hashes
				// always give 8 digits. createFromPath accepts hash parts of 1 to 8 characters when
				// rebuilding.
				mUrlHash = Integer.toHexString(url.hashCode());
				mPath = createPathFromURLHash(mUrlHash, expirationDate);
				mExpirationDate = expirationDate;
				mHitCount = 0;
				
				File f = new File(mPath);
				mSize = f.length();
				if (f.exists() && mSize > 0) {
					mIsValid = true;
				}
				// Size and validity were just measured, so no lazy recheck is needed yet.
				mDirt = false;
			}
			
			/** Empty entry, used to pass extra information as return value */
			public Entry() {				
			}
			
			public Date getExpirationDate() {
				return mExpirationDate;
			}
			
			/**
			 * A dirty entry is checked against the disk before answering.
			 */
			public boolean isValid() {
				// Re-validate cache if it's dirt 
				if (mDirt) {
					revalidate();
				}
				return mIsValid;
			}
			
			public boolean isExpired() {
				// An invalid entry never counts as expired.
				return isValid() && mExpirationDate.before(new Date(System.currentTimeMillis()));
			}
			
			/** Invalidate a cache entry */
			public void invalidate() {
				File f = new File(mPath);
				if (f.exists()) {
					f.delete();
				}
				mIsValid = false;
				// Logically "invalidate" also means "touch"
				touch();
			}
			
			public String getPath() {
				return mPath;
			}
			
			public String getUrlHash() {
				return mUrlHash;
			}
			
			/**
			 * Starts from invalid with size 0, so any missing field leaves the entry invalid. The
			 * stored path must equal the path derived from hash and expiry, otherwise the file is
			 * not counted.
			 */
			private void revalidate() {
				synchronized (this) {
					// Assume file is inexistent / corrupt
					mIsValid = false;
					mSize = 0;
					
					// Can't verify if not all informations are in place
					if (mUrlHash != null && mPath != null && mExpirationDate != null
							// We have to check path is valid!
							&& mPath.equals(createPathFromURLHash(mUrlHash, mExpirationDate))) {
						
						File f = new File(mPath);
						mSize = f.length();							
						if (f.exists() && mSize > 0) {
							mIsValid = true;
						}
					}
					
					// Entry is not dirt anymore
					mDirt = false;
				}
			}
			
			public long getSize() {
				// Re-validate cache if it's dirt 
				if (mDirt) {
					revalidate();
				}			
				return mSize;
			}
			
			public long getHitCount() {
				return mHitCount;
			}
			
			public void touch() {
				mDirt = true;
			}
		}
			
		/**
		 * Sorts ascending, so the least-hit entries come first and are deleted first by
		 * spaceCleanUp.
		 */
		class CompareByHitCount implements Comparator<Cache.Entry> {
			@Override
			public int compare(Cache.Entry entry1, Cache.Entry entry2) {
				long a = entry1.getHitCount(); 
				long b = entry2.getHitCount();
				return (int)(a - b);
			}				
		}
		
		/** Finite cache capacity, in bytes */
		long mCacheSize = 0;
		/**
		 * Sum of the sizes counted by addEntry, build and expiredCleanUp. It is reset to 0 by
		 * flush and build.
		 */
		long mUsedSpace = 0;
         
        /** Entries stored in this cache */
        private ConcurrentHashMap<String, Entry> mEntries = null; 
        
        /** Cache version filename prefix */
        private final String mCacheVersionFilePrefix = "cache-v";
        
        /**
         * mContext must already be set. A matching version file reloads entries from disk;
         * otherwise the cache is wiped and the current version file is written.
         */
        public Cache(long cacheSize) {
        	assert cacheSize > 0;
        	setCacheSize(cacheSize);
        	mEntries = new ConcurrentHashMap<String, Entry>();
        	if (checkVersion()) {
        		build();
        	} else {
        		flush();
        		createVersionFile();
        	}
        }
        
        public void setCacheSize(long size) {
        	mCacheSize = size;
        }
        
        public long getCacheSize() {
        	return mCacheSize;
        }
        
        public long getUsedSpace() {
        	return mUsedSpace;
        }
        
        /**
         * Counts only valid entries. isValid may touch the disk for dirty entries.
         */
        public void recomputeUsedSpace() {
        	// Use an additional, internal lock to avoid confusion with calling method
        	synchronized (mEntries) {
	        	long usedSpace = 0;
	        	Iterator<Entry> iterator = mEntries.values().iterator();
	        	while (iterator.hasNext()) {
	        		Entry current = iterator.next();
	        		if (current.isValid()) {
	        			usedSpace += current.getSize(); 
	        		}
	        	}
	        	mUsedSpace = usedSpace;
        	}
        }
        
        /** Create a path for a file, using its URL's hash value */
        public String createPathFromURLHash(String urlHash, Date expirationDate) {
        	if (urlHash == null || expirationDate == null) {
        		return null;
        	}
        	// Example: hash "1a2b3c4d" and expiry 86400000 give
        	// <cacheDir>/raw/cache-1a2b3c4d-86400000.bin.
        	return mContext.getCacheDir().getAbsolutePath()+"/raw"+"/cache-"+urlHash+ "-" + Long.toString(expirationDate.getTime())+ ".bin";
        }
        
        /** Create a path for a file, using its URL */
        public String createPathFromURL(String url, Date expirationDate) {
        	String path = null;
        	if (url != null && expirationDate != null) {
	        	String urlHash = Integer.toHexString(url.hashCode());
	        	path = createPathFromURLHash(urlHash, expirationDate);
        	}
        	return path;
        }
        
        /**
         * Keyed by URL hash, so a later entry with the same hash replaces the earlier one in the
         * map.
         */
        public Entry addEntry(String url, Date expirationDate) {
        	assert url != null;
        	assert expirationDate != null;
        	Entry entry = new Entry(url, expirationDate);
        	mEntries.put(entry.getUrlHash(), entry);
        	mUsedSpace += entry.getSize();
        	return entry;
        }
        
        /**
         * Invalid entries are only dropped from the map. Expired ones also have their file deleted
         * and their size subtracted.
         */
        private void expiredCleanUp() {
        	long startTime = System.currentTimeMillis();
        	Log.i("Cache", "expiredCleanup Start");
        	synchronized(mEntries) {
	        	Iterator<Entry> iterator = mEntries.values().iterator(); 		
	        	while (iterator.hasNext()) {
	        		Entry current = iterator.next();
	        		if (!current.isValid()) {
	        			iterator.remove();
	        		} else if (current.isExpired()) {
	        			File f = new File(current.getPath());
	        			f.delete();
	        			iterator.remove();
	        			mUsedSpace -= current.getSize();
	        		}
	        	}
        	}
        	long stopTime = System.currentTimeMillis();
        	Log.i("Cache", "expiredCleanup Stop: "+(stopTime-startTime)+" ms");        	
        }
        
        /** Free up a reasonable amount of space used by cache */
        private static final long CACHE_CLEANING_GOAL = (long)(CACHE_CAPACITY * 0.75);
        /**
         * Deletes files of the least-hit entries until the counted space falls below
         * CACHE_CLEANING_GOAL. With CACHE_CAPACITY at 52,428,800 bytes, that goal is 39,321,600
         * bytes. build() then reloads the map from disk, which resets every hit count to 0.
         */
        private void spaceCleanUp() {
        	long startTime = System.currentTimeMillis();
        	Log.i("Cache", "spaceCleanUp Start");
        	synchronized (mEntries) {          	
	        	Collection<Entry> c = mEntries.values();
	        	Entry list[] = c.toArray(new Entry[c.size()]);
	        	Arrays.sort(list, new Cache.CompareByHitCount());
	        	long currentSpace = getUsedSpace();
	        	int numOfEntries = list.length;
	        	// Stops as soon as the running total drops under the goal, or when the list runs
	        	// out.
	        	for (int i=0; i< numOfEntries && (CACHE_CLEANING_GOAL <= currentSpace); i++) {
	        		Entry currentEntry = list[i];
	        		if (currentEntry.isValid()) {
	        			// Entry will be deleted, consider it immediately
	        			currentSpace -= currentEntry.getSize();
	        			File f = new File(currentEntry.getPath());
	        			f.delete();	        			
	        		}
	        	}
	        	
	        	// Rebuild cache
	        	build();   
        	}
        	long stopTime = System.currentTimeMillis();
        	Log.i("Cache", "spaceCleanUp Stop: "+(stopTime-startTime)+" ms");        	
        }
        
        /**
         * Space cleanup runs only if usage is still above capacity after expired entries are gone.
         */
        public void cleanUp() {
        	expiredCleanUp();
        	if (getUsedSpace() > getCacheSize()) {
        		spaceCleanUp();
        	}
        }
        
        /** Checks current cache version (don't load an old cache!) */
        public boolean checkVersion() {
        	// True only when the first "cache-v" file found carries the current
        	// R.integer.cacheVersion. With no version file it stays false.
        	boolean valid = false;
        	File cacheDir = mContext.getCacheDir();
        	// Check version files
        	String []files = cacheDir.list();
        	if (files != null) {
	        	for (int i = 0; i < files.length; i++) {
	        		if (files[i].startsWith(mCacheVersionFilePrefix)) {
	        			String version = files[i].substring(mCacheVersionFilePrefix.length());
	        			// Found, check if it's right
	        			int cacheVersion = Integer.parseInt(version);
	        			int currentCacheVersion = mContext.getResources().getInteger(R.integer.cacheVersion);
	        			if (cacheVersion == currentCacheVersion) {
	        				valid = true;        				
	        			}
	        			break;
	        		}
	        	}
        	}
        	return valid;
        }
        
        /** Creates the cache version file */
        public void createVersionFile() {
        	File cacheDir = mContext.getCacheDir();
        	assert mContext != null;
        	int currentCacheVersion = mContext.getResources().getInteger(R.integer.cacheVersion);
        	// Version 3, for example, gives a file "cache-v3" in the cache dir root.
        	// Old version files go, so that the next start finds the current one
        	String []files = cacheDir.list();
        	for (int i = 0; files != null && i < files.length; i++) {
        		if (files[i].startsWith(mCacheVersionFilePrefix)) {
        			new File(cacheDir, files[i]).delete();
        		}
        	}
        	File versionFile = new File(cacheDir.getAbsolutePath()+"/"+mCacheVersionFilePrefix+Integer.toString(currentCacheVersion));
        	try {
				versionFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
                
        /**
         * Deletes the cached files, clears the map and resets used space. Creates the raw dir if
         * it is not a directory.
         */
        public void flush() {
        	File cacheDir = new File(mContext.getCacheDir(), "raw");
        	if (cacheDir.isDirectory()) {        		
    			String []files = cacheDir.list();
        		for (int i = 0; i < files.length; i++) {
        			File current = new File(mContext.getCacheDir().getAbsolutePath()+"/raw"+"/"+files[i]);
        			current.delete();
        		}
        	} else {
        		cacheDir.mkdirs();
        	}
        	mEntries.clear();
        	mUsedSpace = 0;
        }
        
        /** Rebuilds the cache, useful after flushing it */
        public void build() {
        	// The map is rebuilt from files in raw/. Files that do not parse or validate are
        	// deleted, unless their name contains "cache-v".
        	mEntries.clear();
        	mUsedSpace = 0;
        	File cacheDir = new File(mContext.getCacheDir() + "/raw/");
        	if (cacheDir.exists() && cacheDir.isDirectory()) {
        		String []files = cacheDir.list();
            	for (int i = 0; i < files.length; i++) {
            		String currentPath = cacheDir.getAbsolutePath()+"/"+files[i];
            		Entry current = createFromPath(currentPath);
    				if (current != null && current.isValid()) {
    					mEntries.put(current.getUrlHash(), current);
    					mUsedSpace += current.getSize();
    				} else {
    					if (!currentPath.contains(mCacheVersionFilePrefix)) {
    						// Cleaning  up cache! Not a version file, not fine:
    						// just delete!
    						File f = new File(currentPath);
    						f.delete();
    					}
    				}
            	}
        	} else {
        		cacheDir.mkdirs();
        	}
        }
             
        /**
         * Returns null for any name not matching the expected form. Any exception, such as a
         * missing '-' or '.', also ends in null. The entry keeps mDirt true, so its first isValid
         * rechecks the file against the derived path.
         */
        private Entry createFromPath(String path) {
        	// Prevent crash
        	try {
				String fileName = path.substring(path.lastIndexOf("/")+1);
				// Example: "cache-1a2b3c4d-86400000.bin" gives prefix "cache-", part1 "1a2b3c4d",
				// part2 "86400000" and postfix ".bin".
				String prefix = fileName.substring(0, fileName.indexOf("-")+1);
				String part1 = fileName.substring(fileName.indexOf("-")+1, fileName.lastIndexOf("-"));
				String part2 = fileName.substring(fileName.lastIndexOf("-")+1, fileName.lastIndexOf("."));
				String postfix = fileName.substring(fileName.lastIndexOf("."));
				
				// Filename must be built like this:
				// cache-AAAAAA-BBBBBBBBBBBBBB.bin
				// cache-filenameHash-lifespan.postfix
				// Reject it if it doesn't look like we want it, otherwise, take it
				if (prefix.equals("cache-")
						// 32 bits unsigned, hex without leading zeros
						&& part1.length() <= 8 
						// Lifespan (msec from epoch time)
						&& part2.length() > 0
						// Correct postfix
						&& postfix.equals(".bin")) {
					String urlHash = part1;
					
					// Second part of hash must be HEX
					try {
						// The pattern is anchored, so every character must be a hex digit.
						Matcher m = mHexPattern.matcher(urlHash);
						if (!m.find()) {
							// Not hex... not for us!
							return null;
						}
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					String timeStamp = part2;
					
					// Part two must be numeric
					long lTime = 0;
					try {
						lTime = Long.parseLong(timeStamp);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage(), e);
						// Not started to a long? Reject it!
						return null;
					}
					
					// All is fine! Create the entry to be used by cache mechanism
					Entry entry = new Entry();
					entry.mUrlHash = urlHash;
					entry.mPath = path;
					// The name stores the absolute expiry time, not a lifespan.
					entry.mExpirationDate = new Date(lTime);
					entry.mIsValid = true;
					
					return entry;
				}
			} catch (Exception e) {
				
			}
        	return null;
        }

        
        /**
         * url must be non-null. Bumps the hit count used by spaceCleanUp. The path is returned
         * even if the file is gone, so callers check existence.
         */
        public String getPathFromURL(String url) {
        	String key = Integer.toHexString(url.hashCode());
        	Entry result = mEntries.get(key);
        	String path = null; 
        	if (result != null) {
        		// Increase hit count
        		result.mHitCount++;
        		// Take path from entry 
        		path = result.getPath();
        	}
        	return path;
        }
        
        public void invalidate(String url) {
        	String key = Integer.toHexString(url.hashCode());
        	Entry result = mEntries.get(key);
        	if (result != null) {
        		result.invalidate();
        	}
        }
	}
	
	/** The cache holds all data of application */
	private Cache mCache = null;
	
	/**
	 * openResource sets this to false after a failed copy. From then on, online requests bypass
	 * the cache.
	 */
	boolean mCacheEnabled = true;
	public void enableCache(boolean enabled) {
		mCacheEnabled = enabled;
	}
	public boolean isCacheEnabled() {
		return mCacheEnabled;
	}
	
	/** Class used to perform a backgound cleanup of cache */
	private class CleanupThread extends AsyncTask<Void, Void, Void> {
		Cache mCacheToClean = null;
		long mInterval = 0;
				
		public CleanupThread(long milliseconds, Cache cacheToClean) {
			mCacheToClean = cacheToClean;
			mInterval = milliseconds;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			while (true) {
				try {
					if (mInitDone) {
						Thread.sleep(mInterval);
					} else {
						// Try again.. in a while
						Thread.sleep(FAST_CLEANUP_TIMEOUT);
					}
					synchronized(mCacheToClean) {
						if (mInitDone && isOnline()) {
							mCacheToClean.cleanUp();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	// Check the system every 60 seconds
	private static final long SLOW_CLEANUP_TIMEOUT = 60 * 1000L;
	// Retry sooner while init is not done yet
	private static final long FAST_CLEANUP_TIMEOUT = 10 * 1000L; 
	
	// Cleanup thread: it runs at background and deletes expired/useless cache
	private CleanupThread mCleanupThread = null;
		
	/** Maximum cache capacity */
	private static final long CACHE_CAPACITY = (long)(50 * 1024 * 1024);

	/** Initialize is done? Do not work if not */
	private boolean mInitDone = false;
	
	/**
	 * Only the first call has any effect; later contexts are ignored. The context must be set
	 * before the Cache is built, because its constructor reads mContext.
	 */
	public void init(Context context){
		if (!mInitDone) {
			setContext(context);
			// Initialize cache
			mCache = new Cache(CACHE_CAPACITY);
			
			// Set up the thread
			mCleanupThread = new CleanupThread(SLOW_CLEANUP_TIMEOUT, mCache);
			mCleanupThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			
			// Init done, mark as true
			mInitDone = true;
		}
	}
	
	/** Checks if Internet connection is available */
	public boolean isOnline() {
		return Functions.isOnline(mContext);
	}
		
	/**
	 * Returns null when there is no entry or no file. The hit count is bumped even when the file
	 * is missing.
	 */
	private InputStream openResourceFromCache(String url) {
		InputStream result = null; 
		
		String path = mCache.getPathFromURL(url);
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				try {
					result = new BufferedInputStream(new FileInputStream(f));
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		return result;
	}
	
	// TODO: make this configurable in settings menu? 
	private static final int RESOURCE_STREAM_BUFFER_SIZE = 128*1024;
	
	/**
	 * Returns null on a malformed URL or an I/O error.
	 */
	private InputStream openResourceFromNetwork(String url) {
		try {
			return new URL(url).openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
		
	public void invalidateResource(String url) {
		mCache.invalidate(url);
	}
	
	public void flushCache() {
		mCache.flush();
	}
	
	// TODO: make this configurable in settings menu? 1MB
	private static final int IO_BUFFER_SIZE = 1*1024*1024;
	
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60*ONE_SECOND;
	public static final long ONE_HOUR = 60*ONE_MINUTE;
	public static final long ONE_DAY = 24*ONE_HOUR;
	public static final long ONE_WEEK = 7*ONE_DAY;
	/**
	 * Four weeks: 2,419,200,000 ms, which is 28 days.
	 */
	public static final long ONE_MONTH = 4*ONE_WEEK;
	
	/**
	 * These are durations passed as timeToLive. openResource adds getTime() to the current time.
	 */
	public static final Date DATE_ZERO = new Date(0);
	public static final Date DATE_ONE_SECOND = new Date(ONE_SECOND);
	public static final Date DATE_ONE_MINUTE = new Date(ONE_MINUTE);
	public static final Date DATE_ONE_HOUR = new Date(ONE_HOUR);	
	public static final Date DATE_ONE_DAY = new Date(ONE_DAY);	
	public static final Date DATE_ONE_WEEK = new Date(ONE_WEEK);	
	public static final Date DATE_ONE_MONTH = new Date(ONE_MONTH);
	
	/** Pattern used to discriminate something is hexadecimal */
	private static final Pattern mHexPattern = Pattern.compile("^[[a-f][A-F][0-9]]+$");
	
	/**
	 * A zero time-to-live makes expire equal now. When online, this reads from the network and
	 * writes nothing to the cache.
	 */
	public InputStream openResource(final String url) {
		// By default, keep resource forever
		return openResource(url, DATE_ZERO);
	}
	
	/**
	 * init must be done. Offline, it reads only from the cache. Online, it goes straight to the
	 * network when the cache is disabled or the TTL is zero. Otherwise it tries the cache, then
	 * downloads into a cache file and reads that file. Returns null on failure; the caller closes
	 * the stream.
	 */
	public InputStream openResource(final String url, final Date timeToLive) {
		InputStream result = null;
		synchronized (mCache) {
			assert mInitDone == true;
			
			// Check if we need to cache this entry
			Date now = new Date(System.currentTimeMillis());
			// Example: now 1,000,000 with ONE_HOUR gives expire 4,600,000, which ends up in the
			// file name.
			Date expire  = new Date(now.getTime() + timeToLive.getTime());
			
			// If we are online, first download then return a file
			if (!isOnline()) {
				// We're working offline, is it in cache?
				result = openResourceFromCache(url);
			} else {
				// We're online, try retrieving resource from network directly, skipping cache, if it has to expire immediately
				if (!isCacheEnabled() || expire.equals(now)) {
					result = openResourceFromNetwork(url);
				} else {
					// Cache is enabled and not expired, try to show it from cache
					result = openResourceFromCache(url);
					if (result == null) {
						// It isn't there, we have to download it
						InputStream netStream = openResourceFromNetwork(url);
						if (netStream == null) {
							result = null;
						} else {
							// We have the netstream, copy it
							String filename = mCache.createPathFromURL(url, expire);
							File cacheDir = mContext.getCacheDir();
							// Ensure output dir exists (TODO: cache!))
							new File(cacheDir.getAbsolutePath()+"/raw/").mkdirs();
							File destFile = new File(filename);
							InputStream in = netStream;
							try {
								// An existing file with this name is reused, not overwritten.
								if (destFile.exists() == false) {
									destFile.createNewFile();
									OutputStream out = new FileOutputStream(destFile);
									
									// Small buffer is used to alleviate RAM pressure
									byte []tmpBuffer = new byte[IO_BUFFER_SIZE];
									int len = 0;
									do {
										len = in.read(tmpBuffer, 0, IO_BUFFER_SIZE);
										if (len >= 0) {
											out.write(tmpBuffer, 0, len);
										}
									} while (len != -1 );
									
									//Close the streams
									in.close();
									out.flush();
									out.close();
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								// Any copy failure disables the cache for all later calls.
								enableCache(false);
								// A partial copy must not become a cache entry
								destFile.delete();
							}
							// Add to cache
							Cache.Entry newEntry = mCache.addEntry(url, expire);
							// Check cache entry is valid
							File f = new File(newEntry.getPath());
							// A missing or empty file falls back to a second network request.
							if (f.exists() && f.length() > 0) {
								// If from cache file, read from cache
								try {
									result = new BufferedInputStream(new FileInputStream(f), RESOURCE_STREAM_BUFFER_SIZE);
								} catch (FileNotFoundException e) {
									Log.e(TAG, e.getMessage(), e);
								}					
							} else {
								// If not from cache file, read from network direction
								Log.e(TAG, "Cache error");
								result = openResourceFromNetwork(url);
							}
						}
					}
				}
			}
		}
		return result;
	}
}
