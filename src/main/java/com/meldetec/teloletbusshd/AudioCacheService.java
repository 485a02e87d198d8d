/*
 * Runs as an Android service that owns an audio download cache and exposes it through CacheStore,
 * forwarding each query or update to the current cache map and returning a neutral default once
 * that map is gone. Saving, loading and downloading are handed to separate worker services started
 * with intents. Three inner receivers hear the workers' result broadcasts, update the cache and
 * re-broadcast the outcome under this service's own action names. The fields loadedFile,
 * pendingFile, savingFile and loadingFile track which cache file is live and which operations are
 * in flight, so switchCache can save the current file and then load the pending one once the saver
 * reports back. Receivers are registered in onCreate and unregistered in onDestroy, which also
 * requests a final save of the loaded file.
 */
package com.meldetec.teloletbusshd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore{
	private final Handler handler = new Handler();
	
	/**
	 * Each receiver is null until onCreate registers it and is set back to null in onDestroy, so
	 * the null checks in onCreate stop the same receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;    
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * The live store that every CacheStore method forwards to. It is replaced outright when a
	 * LOADED broadcast arrives and set to null in onDestroy, after which the delegates fall back
	 * to their defaults.
	 */
	CacheStore cache;
	CacheListener listener;
	/**
	 * Name of the cache file whose contents are in cache. It stays empty until a matching LOADED
	 * broadcast arrives, and onDestroy saves the cache back under this name.
	 */
	String loadedFile;
	/**
	 * The file switchCache wants loaded after the current save ends. An empty string means no load
	 * is waiting.
	 */
	String pendingFile;
	/**
	 * savingFile and loadingFile name the save or load in flight. They are used to drop a repeated
	 * request for the same file and to ignore result broadcasts for any other file. The saving and
	 * loading flags are written alongside them but not read in this class.
	 */
	String savingFile;
	String loadingFile;
	boolean saving;
	boolean loading;
	
	/**
	 * Starts with a fresh map so the delegate methods work before onCreate runs. savingFile and
	 * loadingFile stay null until onCreate sets them, and equals(null) is simply false in
	 * saveCache and loadCache.
	 */
	public AudioCacheService(){
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Every bind gets a new CacheBinder that wraps this service.
		return new CacheBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

    @Override
    public void onCreate() {
        // NetworkUtil gets the application context here, before requestDownload or deleteItem call
        // NetworkUtil.isConnected.
        NetworkUtil.setContext(getApplicationContext());
        // A null cache, or the AudioCacheMap.EMPTY instance (compared by reference), is replaced
        // by a new map before the change listener is attached to it.
        if(cache == null || cache == AudioCacheMap.EMPTY){
        	cache = new AudioCacheMap();
        }
        cache.setListener(new CacheChangeListener(this));        
        if(downloaderReceiver == null) {
            // These action strings are the ones FileDownloaderReceiver.onReceive compares against.
            // An action added in only one of the two places is either never delivered or delivered
            // and ignored.
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.teloletbusshd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusshd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null){
            	registerPackageReceiver(downloaderReceiver, filter);
            }            
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null){
            	registerPackageReceiver(saverReceiver, filter);
            	// The saving state is reset only when the receiver is first registered, so a
            	// second onCreate call would not clear an in-flight save.
            	saving = false;
            	savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null){
            	registerPackageReceiver(loaderReceiver, filter);
            	loading = false;
            	loadingFile = "";
            }
        }
    }
	
	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
	 * app reach it. On older versions, senders must hold this package's INTERNAL_BROADCAST
	 * permission.
	 */
	private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}
	
	@Override
	public void onDestroy() {
        // Each receiver is unregistered and its in-flight state cleared, so a later onCreate
        // starts from a clean slate.
        if (downloaderReceiver != null) {
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (saverReceiver != null) {
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	saving = false;
        	savingFile = "";
        }
        if (loaderReceiver != null) {
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
        	loadingFile = "";
        }        
        // This runs while cache is still non-null, which saveCache needs. If no file was ever
        // loaded, loadedFile is empty and saveCache writes nothing.
        saveCache(loadedFile);
        
        if(cache != null){
        	// The listener is detached before the reference is dropped. From here on every
        	// delegate method returns its default.
        	cache.setListener(null);       	
        }
        cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service, which runs onCreate on the
		// first start.
		String action = intent.getAction();
		if(action.equals(AudioCacheService.ACTION_START)){
			// nothing to do for this action
		}else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)){
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A missing or empty filename falls back to DEFAULT_FILENAME. The LOAD branch below
			// does the same.
			if(fileName == null || fileName.length() == 0){
				fileName = AudioCacheService.DEFAULT_FILENAME;
			}
			saveCache(fileName);
		}else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)){
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(fileName == null || fileName.length() == 0){
				fileName = AudioCacheService.DEFAULT_FILENAME;
			}
			loadCache(fileName);
		}else if(action.equals(AudioCacheService.ACTION_SET_ITEM)){
			// nothing to do for this action
		}else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)){
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			 boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			// overwrite only decides whether requestDownload skips its already-cached check.
			requestDownload(fromUri, overwrite, autoplay);
		}else if(action.equals(AudioCacheService.ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteItem(fromUri);    		
	    }
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}
	
	/**
	 * Parcels the whole map into an intent for AudioCacheSaver. The outcome arrives as SAVED,
	 * CANCELLED or ERROR at AudioCacheSaverReceiver. A request for the file already being saved is
	 * dropped, while a different name replaces savingFile. For example, with a.dat in flight,
	 * saveCache("b.dat") sets savingFile to b.dat, and the later SAVED for a.dat fails the
	 * receiver's equals check and is ignored.
	 */
	private void saveCache(String fileName){
		if(fileName != null && fileName.length() > 0){
			if(cache != null ){
				if(!fileName.equals(savingFile)){
		    		Intent i = new Intent(this, AudioCacheSaver.class);
		    		// The cast holds for the maps this class creates and for those received in a
		    		// LOADED broadcast.
		    		i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		    		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		    		saving = true;
		    		savingFile = fileName;
		    		startService(i);
				}
			}			
		}
	}
	
	/**
	 * This and the CacheStore methods that follow forward to the current cache. When cache is
	 * null, as it is after onDestroy, they do nothing or return a neutral default: false, NONE, an
	 * empty string or CacheItem.empty().
	 */
	@Override
	public final boolean contains(String fromUri){
		if(cache != null){
			return cache.contains(fromUri);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String fromUri) {
		if(cache != null){
			return cache.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final DownloadStatus getStatus(String fromUri) {
		if(cache != null){
			return cache.getStatus(fromUri);
		}
		return DownloadStatus.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		if(cache != null){
			return cache.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		if(cache != null){
			return cache.getTempPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getCacheFolder() {
		if(cache != null){
			return cache.getCacheFolder();
		}
		return "";
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		if(cache != null){
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if(cache != null){
			cache.setProgress(fromUri, progress);
		}		
	}

	@Override
	public final void setProgress(String fromUri, int progress, DownloadStatus status) {
		if(cache != null){
			cache.setProgress(fromUri, progress, status);
		}		
	}

	@Override
	public final void setCached(String fromUri, boolean value) {
		if(cache != null){
			cache.setCached(fromUri, value);
		}		
	}

	@Override
	public final void setStatus(String fromUri, DownloadStatus status) {
		if(cache != null){
			cache.setStatus(fromUri, status);
		}		
	}

	/**
	 * The listener is kept on the service and not passed to the cache. The cache keeps whichever
	 * listener onCreate or the loader receiver gave it.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setFilePath(String fromUri, String path) {
		if(cache != null){
			cache.setFilePath(fromUri, path);
		}
	}

	@Override
	public final String createFilePath(String fromUri) {
		if(cache != null){
			return cache.createFilePath(fromUri);
		}
		return "";
	}
	
	/**
	 * Starts AudioCacheLoader for the file. The resulting LOADED broadcast replaces cache
	 * outright. A request for the file already loading is dropped. Clearing pendingFile when it
	 * names this file keeps the saver receiver from starting the same load a second time.
	 */
	final void loadCache(String fileName){
		if(fileName != null && fileName.length() > 0){
		    if(cache != null){
		    	if(!fileName.equals(loadingFile)){
		    		Intent i = new Intent(this, AudioCacheLoader.class);
		    		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		    		loading = true;
		    		loadingFile = fileName;
		    		startService(i);
		    		if(fileName.equals(this.pendingFile)){
				    	pendingFile = "";
				    }
		    	}		    	
			}			
		}
	}
	
	// The current cache is saved first; the pending file is loaded once saving has finished.
	public final void switchCache(String currentFile){		
		if(currentFile != null && currentFile.length() > 0){
			// With nothing loaded yet, there is no cache to save first, so the file is loaded
			// directly.
			if(loadedFile == null || loadedFile.length() == 0){
				loadCache(currentFile);
			}else{
				// Example: with loadedFile a.dat, switchCache("b.dat") sets pendingFile to b.dat
				// and saves a.dat. When SAVED, CANCELLED or ERROR for a.dat arrives, the saver
				// receiver calls loadCache("b.dat"). Asking for the file already loaded just
				// clears any pending switch.
				if(!currentFile.equals(loadedFile)){
					pendingFile = currentFile;
					saveCache(loadedFile);
				}else{
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. QUEUED and every other
	 * status are left alone. The cache status changes only when the downloader's CANCELLED
	 * broadcast comes back.
	 */
	public final void cancelDownload(String fromUri){
		if(cache != null && fromUri != null && fromUri.length() > 0 ){
			DownloadStatus status = cache.getStatus(fromUri);
			if(status != DownloadStatus.QUEUED){
		    	if(status == DownloadStatus.DOWNLOADING){
		    		Intent intent = new Intent("com.meldetec.teloletbusshd.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
		    		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		    		startService(intent);
		    	}
		    }
		}
	}
	
	/**
	 * Each broadcast helper re-sends an event under this service's own action names, with category
	 * DEFAULT, through plain sendBroadcast with no permission.
	 */
	final void broadcastSaved(String savedFilename){
    	  Intent intent = new Intent();
    	  intent.setAction(AudioCacheService.BROADCAST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);   
          intent.putExtra(AudioCacheService.EXTRA_FILENAME, savedFilename);
          sendBroadcast(intent);
    }
	
	final void broadcastLoaded(String loadedFilename){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);   
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, loadedFilename);
        sendBroadcast(intent);
  }
	
	final void broadcastDownloading(String fromUri, String toPath){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);   
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
  }
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay){
	  	  Intent intent = new Intent();
	  	  intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);    
	        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
	        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
	        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
	        sendBroadcast(intent);
	  }
	
	final void broadcastDeleted(String fromUri, String toPath){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);       
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
  }
	
	/**
	 * The text passed in goes under EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastErrorFile(String errorMessage){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);       
        intent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
        sendBroadcast(intent);
  }
	
	/**
	 * An empty EXTRA_FILE marks an error that is not tied to a file. The download receiver uses it
	 * when no message came with the error.
	 */
	final void broadcastError(){
    	  Intent intent = new Intent();
    	  intent.setAction(AudioCacheService.BROADCAST_ERROR);
          intent.addCategory(Intent.CATEGORY_DEFAULT);    
          intent.putExtra(AudioCacheService.EXTRA_FILE, "");
          sendBroadcast(intent);
    }
	
	final void broadcastErrorMessage(String fromUri, String errorMessage){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);    
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);   
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        sendBroadcast(intent);
  }
	
	/**
	 * The status is sent as its enum name(), so a receiver can rebuild it with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatus(String fromUri, DownloadStatus status){
  	  Intent intent = new Intent();
  	  intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);    
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);        
        sendBroadcast(intent);
  }
	
	final void broadcastCancelled(String fileName){
	  	  Intent intent = new Intent();
	  	  intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);     
	        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
	        sendBroadcast(intent);
	  }
	
	/**
	 * Returns true in two cases. The item may already be cached with its file on disk, in which
	 * case status becomes READY and ALREADY_IN_CACHE is broadcast. Otherwise a download may have
	 * been started. It returns false for a null cache, an empty URI or no network. An item marked
	 * cached whose file is gone falls through and is downloaded again.
	 */
	public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay){
		if(cache != null ){
			if(fromUri != null && fromUri.length() > 0){
				if(!overwrite){
					if(cache.isCached(fromUri)){
						String filePath = cache.getFilePath(fromUri);
						boolean fileExists = false;
						File file = new File(filePath);
						fileExists = file != null && file.exists();
						if(fileExists){
							cache.setStatus(fromUri, DownloadStatus.READY);
							Intent intent = new Intent();
						 	intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
				            intent.addCategory(Intent.CATEGORY_DEFAULT);
						    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri); 
				            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath); 
				            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						    sendBroadcast(intent);
							return true;
						}
					}
				}
				if (NetworkUtil.isConnected()) {
					// Status and path are set before the downloader starts. Until DOWNLOADING
					// comes back, getStatus reports QUEUED and cancelDownload ignores the item.
					cache.setStatus(fromUri, DownloadStatus.QUEUED);
					File directory = new File(cache.getCacheFolder());
					// The result of mkdirs is not checked. An existing folder is fine.
					directory.mkdirs();
					String filePath = cache.createFilePath(fromUri);
					cache.setFilePath(fromUri,filePath);
			    	Intent intent = new Intent(this, FileDownloader.class);
			    	intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			    	intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromUri));
			    	intent.putExtra("com.meldetec.teloletbusshd.extra.ACCEPT_HEADER", "audio/*");
			    	intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay); 
			    	// The downloader always gets false here. The caller's overwrite flag has
			    	// already been used above to skip the cache check.
			    	intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			    	ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			    	unacceptableMimeTypes.add("text/html");
			    	intent.putStringArrayListExtra("com.meldetec.teloletbusshd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			    	startService(intent);
			    	return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * Returns true for any cached item when online, even if its stored path is empty. The file
	 * itself is deleted asynchronously by FileDeleteTask, and DeleteCallback carries the URI and
	 * path. When the file is already missing, the item is marked uncached and READY right away. It
	 * returns false for an uncached item, an empty URI, no network or a null cache.
	 */
	public final boolean deleteItem(final String fromUri) {
		if(cache != null ){
			if(fromUri != null && fromUri.length() > 0){
				if (NetworkUtil.isConnected()) {
					if(cache.isCached(fromUri)){
						String filePath = cache.getFilePath(fromUri);
			    		if(filePath != null && filePath.length() > 0){
			    			File file = new File(filePath);
			    			if(file != null && file.exists()){	    				
			    				DeleteCallback deleteCallback = new DeleteCallback(this, fromUri, filePath);
			    				FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
			    				deleteTask.execute(filePath);						
							}else{
								cache.setCached(fromUri, false);
								cache.setStatus(fromUri, DownloadStatus.READY);
							}				    		
			    		}
			    		return true;
					} 
				}
			}
		}
		return false;
	}
	
	/**
	 * Maps the downloader's broadcasts onto cache status and ignores URIs the cache does not
	 * contain. The DOWNLOADING test is a separate if ahead of the else-if chain, but any one
	 * action matches at most one branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {    	
    	
    	final AudioCacheService service;
 
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }
 
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if("com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADING".equals(action)){
        		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        		if(fromUri != null && fromUri.length() > 0){
        			if(service.cache.contains(fromUri)){
        				String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                		service.cache.setStatus(fromUri,DownloadStatus.DOWNLOADING);
                		service.broadcastDownloading(fromUri, toPath);
        			}
        		}        		
            }
        	if("com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADED".equals(action)){
        		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        		if(fromUri != null && fromUri.length() > 0){
        			if(service.cache.contains(fromUri)){
        				String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                		// The cached flag is set before the status becomes DOWNLOADED, so the
                		// cache already reports isCached true when the status change happens.
                		service.cache.setCached(fromUri, true);
                		service.cache.setStatus(fromUri,DownloadStatus.DOWNLOADED);
                		boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);               		
                		service.broadcastDownloaded(fromUri, toPath, autoplay);
        			}
        		}                
            }else if("com.meldetec.teloletbusshd.FileDownloader.broadcast.CANCELLED".equals(action)){
            	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        		if(fromUri != null && fromUri.length() > 0){
        			if(service.cache.contains(fromUri)){
        				service.cache.setStatus(fromUri,DownloadStatus.CANCELLED);
        			}
        		}        		
            }else if("com.meldetec.teloletbusshd.FileDownloader.broadcast.ERROR".equals(action)){
            	String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        		if(fromUri != null && fromUri.length() > 0){
        			if(service.cache.contains(fromUri)){
        				service.cache.setStatus(fromUri,DownloadStatus.ERROR);
        				String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        				// With a message, the error goes out with the failing URI via
        				// broadcastErrorMessage. Without one, it is a generic error with an empty file.
        				if(errorMessage != null && errorMessage.length() > 0){
        					service.broadcastErrorMessage(fromUri, errorMessage);
        				}else{
        					service.broadcastError();
        				}
        			}
        		}
            }   
        }
    }
	
	/**
	 * SAVED, CANCELLED and ERROR all end the save the same way and then start any pending load. A
	 * switch therefore goes ahead even when the save failed or was cancelled. Only a broadcast
	 * naming savingFile counts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {    	
    	
    	final AudioCacheService service;
 
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }
 
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.SAVED".equals(action)){
        		String savedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if(savedFilename != null && savedFilename.equals(service.savingFile)){
        			service.broadcastSaved(savedFilename);
        			service.saving = false;
        			// savingFile is cleared before loadCache runs, so the two operations never
        			// share the in-flight name.
        			service.savingFile = "";
        			if(service.pendingFile != null && service.pendingFile.length() > 0){
        				service.loadCache(service.pendingFile);
        				service.pendingFile = ""; 
        			}         			
        		} 
            }else if("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
            	String savedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if(savedFilename != null && savedFilename.equals(service.savingFile)){
            		service.broadcastCancelled(savedFilename);
            		service.saving = false;
            		service.savingFile = "";
            		if(service.pendingFile != null && service.pendingFile.length() > 0){
        				service.loadCache(service.pendingFile);
        				service.pendingFile = ""; 
        			}       			
        		}
            }else if("com.meldetec.teloletbusshd.AudioCacheSaver.broadcast.ERROR".equals(action)){
            	String savedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if(savedFilename != null && savedFilename.equals(service.savingFile)){
            		service.broadcastError();
            		service.saving = false;
            		service.savingFile = "";
            		if(service.pendingFile != null && service.pendingFile.length() > 0){
        				service.loadCache(service.pendingFile);
        				service.pendingFile = ""; 
        			}
        		}
            }   
        }
    }
	
	/**
	 * On LOADED, the whole cache is replaced by the parcelled map, which gets a fresh
	 * CacheLoadListener, and loadedFile is updated. CANCELLED and ERROR only end the load, leaving
	 * the old cache and loadedFile as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {    	
    	
    	final AudioCacheService service;
 
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }
 
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.LOADED".equals(action)){
        		String loadedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if(loadedFilename != null && loadedFilename.equals(service.loadingFile)){
        			service.loadedFile = loadedFilename;
        			service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        			// loadCache normally clears pendingFile already. This check covers a pending
        			// file set again while the load was running.
        			if(loadedFilename.equals(service.pendingFile)){
        				service.pendingFile = "";
        			}
        			service.cache.setListener(new CacheLoadListener(this));
        			service.broadcastLoaded(loadedFilename);
        			service.loading = false;
        			service.loadingFile = "";
        		}         				
        	}else if("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
        		String loadedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if(loadedFilename != null && loadedFilename.equals(service.loadingFile)){
        			service.broadcastCancelled(loadedFilename);
        			service.loading = false;
        			service.loadingFile = "";
        		}      			
        	}else if("com.meldetec.teloletbusshd.AudioCacheLoader.broadcast.ERROR".equals(action)){
        		String loadedFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if(loadedFilename != null && loadedFilename.equals(service.loadingFile)){
        			service.broadcastError();
        			service.loading = false;
        			service.loadingFile = "";
        		}
        	}       	
        }
	}

    /**
     * These actions are handled by onStartCommand. The BROADCAST_ names below are what this
     * service sends to its own listeners.
     */
    public static final String ACTION_START = "com.meldetec.teloletbusshd.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.meldetec.teloletbusshd.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.meldetec.teloletbusshd.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.meldetec.teloletbusshd.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.meldetec.teloletbusshd.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.meldetec.teloletbusshd.AudioCache.action.DELETE";
    
    public static final String BROADCAST_SAVED = "com.meldetec.teloletbusshd.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.meldetec.teloletbusshd.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.meldetec.teloletbusshd.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.meldetec.teloletbusshd.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.meldetec.teloletbusshd.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.meldetec.teloletbusshd.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.meldetec.teloletbusshd.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.meldetec.teloletbusshd.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.meldetec.teloletbusshd.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Used when a SAVE_CACHE or LOAD_CACHE intent carries no filename.
     */
    public static final String DEFAULT_FILENAME = "com.meldetec.teloletbusshd_cache" + ".dat";

    public static final String EXTRA_STATUS = "com.meldetec.teloletbusshd.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = "com.meldetec.teloletbusshd.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.meldetec.teloletbusshd.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.meldetec.teloletbusshd.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.meldetec.teloletbusshd.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.meldetec.teloletbusshd.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.meldetec.teloletbusshd.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.meldetec.teloletbusshd.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.meldetec.teloletbusshd.extra.OVERWRITE";
}
