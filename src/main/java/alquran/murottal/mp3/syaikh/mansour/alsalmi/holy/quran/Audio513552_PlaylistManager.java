/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one queued intent
 * at a time, keeping the result in the static currentPlaylist and reporting each outcome by a
 * local broadcast. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can ask readStatus and the isXxx helpers without binding
 * to the service. Cancel intents are caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the running store or expander so the worker notices mid-operation.
 * Expanding builds a new playlist from four string-array resources and can chain a save.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Playlist.PlaylistExpander;
import alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Playlist.PlaylistStore;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513552_PlaylistManager extends IntentService {
	
	/**
	 * Used only to build INTENT_ACTION_PREFIX, which all action and broadcast names start with.
	 */
	public static String getActionPrefix() {return "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.";}
	
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    
    static final String INTENT_ACTION_PREFIX = getActionPrefix();
    // Extras use a shorter prefix than actions and broadcasts
    static final String INTENT_EXTRA_PREFIX = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.";
    
    static final String INTENT_ACTION_LOAD_ACTION = INTENT_ACTION_PREFIX + "action.LOAD";
    static final String INTENT_ACTION_SAVE_ACTION = INTENT_ACTION_PREFIX + "action.SAVE";
    static final String INTENT_ACTION_EXPAND_ACTION = INTENT_ACTION_PREFIX + "action.EXPAND";
    static final String INTENT_ACTION_CANCEL_ACTION = INTENT_ACTION_PREFIX + "action.CANCEL";
 
    /**
     * Added to every broadcast sent here, so receivers filtering on the default category match.
     */
    static final String INTENT_BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the playlist id, SAVED carries the filename, ERROR carries the status plus the
     * filename or id when known.
     */
    static final String INTENT_BROADCAST_PLAYLIST_LOADED_ACTION = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED_ACTION = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String INTENT_BROADCAST_PLAYLIST_EXPANDED_ACTION = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String INTENT_BROADCAST_PLAYLIST_SAVED_ACTION = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String INTENT_BROADCAST_PLAYLIST_ERROR_ACTION = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    
    
    /**
     * Zero or less accepts a file of any age; when the extra is absent onHandleIntent uses 24
     * hours.
     */
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
    static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
    static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * broadcastError and the NOT_LOADED broadcast send this value, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives one service instance and is visible to callers; replaced after a
     * successful load or expand, and read by expand and save.
     */
    static private Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Created on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore store;
    
    public Audio513552_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio513552_PlaylistManager");
    }
    
    /**
     * Stores the enum name as a string with a synchronous commit, so a readStatus call right after
     * this returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        // Get prefs and write value to preferences
        SharedPreferences prefs = getSharedPreferences(PREF_DIR, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        editor.commit();
	        }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_STATUS_KEY, status);
    }
    
    /**
     * Static so any context can read the status even when the service is not running; a missing
     * key gives UNKNOWN, and valueOf parses the name putStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status;
        // Read the last stored status from preferences
        SharedPreferences prefs = c.getSharedPreferences(PREF_DIR, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS_KEY))) {
	        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
        } else {
        	status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    
    // Returns null if problem loading playlist (or if caller has cancelled the load)
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist p = null;
    	
    	// Kept in the field so a cancel from the main thread can reach the running read.
    	store = new PlaylistStore();
    	if (store != null) {
    		try {
    			// The time is taken before the read, so a slow read does not add to the measured
    			// age.
    			long utcNow = System.currentTimeMillis();
    			store.read(this, filename);
    			
    			// A cancelled read returns null without changing the status here; a failed one
    			// sets ERROR_LOADING.
    			if (!store.isCancelled() &&
    					(store.state != PlaylistStore.StoreState.FAILED)) {
        			long age = utcNow - store.timestamp;

	    			if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
		    			p = new Playlist(store, this); 
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService hears of the playlist before onHandleIntent sends the
		    			// LOADED broadcast.
		    			AudioService.notifyPlaylistLoaded(p);
	    			} else {
	    				// Too old
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			} else if (store.state == PlaylistStore.StoreState.FAILED) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}

    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return p;
    	
    }
    
    /**
     * Max age 0 makes the load accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD_ACTION, null, context,
            Audio513552_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast;
     * success ends in SAVED with a saved broadcast; an IOException falls through to ERROR_SAVING
     * and the error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if ((p == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	
	    	store = new PlaylistStore(p);
			if (store != null) {
	    		try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Skips the error broadcast at the end.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		// Reached both for invalid input and for a failed write.
		broadcastError(filename, null);
		
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void broadcastSaved(String filename) {
        // Create intent with properties
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_PLAYLIST_SAVED_ACTION);
        i.addCategory(INTENT_BROADCAST_CATEGORY);
        i.putExtra(INTENT_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    	
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Create intent with properties
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_PLAYLIST_ERROR_ACTION);
        i.addCategory(INTENT_BROADCAST_CATEGORY);
        // Sends whatever status was set last, which callers set just before this.
        i.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(INTENT_EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(i);
    	
    }

    /**
     * Preference file shared by putStatus and readStatus.
     */
    static final String PREF_DIR = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager";
    
    static final String PREF_STATUS_KEY = "STATUS";
    
    /**
     * These read the persisted status, so they report the last stored value, which may date from
     * an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must exist before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } 
    
    @Override
    public void onDestroy() {
    	// Cancel an active store operation unless a save is in progress.
    	if (status != PlaylistStatus.SAVING) {
	    	// Only a store that is STARTED or RUNNING is cancelled, by writing its state directly.
	    	if ((store != null) && 
	    			((store.state == PlaylistStore.StoreState.STARTED) || (store.state == PlaylistStore.StoreState.RUNNING)) ) {
	    		store.state = PlaylistStore.StoreState.CANCELLED; 
	    	}
    	}
	    
	    // The expander is cancelled whatever the status, unlike the store.
	    if ((expander != null) && 
	    		(((expander.state == PlaylistExpander.ExpanderState.STARTED) || (expander.state == PlaylistExpander.ExpanderState.RUNNING)) )) {
	    	expander.cancel();
	    }
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
			
			// Dispatches on the action; an unknown action does nothing.
			if (intent != null) {
				String action = intent.getAction();
				if (INTENT_ACTION_LOAD_ACTION.equals(action)) {
					// Set before reading so isLoadingOrExpanding reports true during the read.
					setStatus(PlaylistStatus.LOADING);
					
					String loadFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Default is 86,400,000 ms; createLoadIntent always supplies 0 instead.
					long loadMaxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000 /* 24 hrs */);

					Playlist loadP = null;
					
					if ((loadFilename == null) || ("".equals(loadFilename))) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(loadFilename, null);
					} else {
						loadP = loadPlaylist(loadFilename, loadMaxAgeMillisecs);
					
						// Checked after the load, so a cancel during the read gives
						// CANCELLED_LOADING even if a playlist came back, and currentPlaylist is
						// left as it was.
						if ((cancelled) || ((store != null) && (store.isCancelled())) 
								|| ((expander != null) && (expander.isCancelled()))
								  ) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(loadFilename, null);
						} else {

							if (loadP != null) {
								if (loadP != null) {
									// Create intent with properties
									Intent i = new Intent();
									i.setAction(INTENT_BROADCAST_PLAYLIST_LOADED_ACTION);
									i.addCategory(INTENT_BROADCAST_CATEGORY);
									// Set before the broadcast so receivers calling
									// getCurrentPlaylist see the new playlist.
									Audio513552_PlaylistManager.currentPlaylist = loadP;
									i.putExtra(INTENT_EXTRA_FILENAME, loadFilename);
									i.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadP.id);
							
									broadcastManager.sendBroadcast(i);
								}
							} else {
								// Create intent with properties
								Intent i = new Intent();
								i.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
								i.addCategory(INTENT_BROADCAST_CATEGORY);
								// Here the status tells receivers why: STALE, NOT_FOUND or
								// ERROR_LOADING from loadPlaylist.
								i.putExtra(INTENT_EXTRA_STATUS, status.name());
								i.putExtra(INTENT_EXTRA_FILENAME, loadFilename);

								broadcastManager.sendBroadcast(i);
							}
						}
					}

				} else if (INTENT_ACTION_EXPAND_ACTION.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
			    	Playlist p = currentPlaylist;
			    	String pId = null;
			    	if (p != null) {
			    		pId = p.id;
				        // Each resource id is 0 when its extra is missing.
				        int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				        int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				        int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				        int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);	
				        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				        // Saving needs the flag and a non-empty filename; a null filename passes
				        // this test and is then turned away by savePlaylist with ERROR_SAVING.
				        boolean save = !("".equals(filename)) && (intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
			    	
			    		Playlist newP = null;
				        // A cancel that arrived before expansion starts returns without touching
				        // the playlist.
				        if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, p.id);
							return;
				        } else if (p != null) {
							Resources r = getResources();
							if (r != null) {
				    			// Stored in the field so a cancel can reach it; it gets author,
				    			// art URL, album and the metadata flag copied from the current
				    			// playlist.
				    			expander = new PlaylistExpander(p.id, p.title);
								if (expander != null) {
					    			String[] files = r.getStringArray(filesResId);
				    				String[] titles = r.getStringArray(titlesResId);
					    			String[] descriptions = r.getStringArray(descriptionsResId);
					    			String[] trackTypes = r.getStringArray(trackTypesResId);
					    			expander.author = p.author;
					    			expander.artUrl = p.artUrl;
					    			expander.album = p.album;
					    			expander.loadMetadata = p.loadMetadata;
				    				// The four arrays go in as files, titles, descriptions, track
				    				// types; getPlaylist on the result gives the new playlist.
				    				newP = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
						// Cancellation is tested before the null result, so a cancelled run
						// reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
						if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, pId);
						} else if (newP == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// The service is notified with the playlist as it is after
							// expansion.
							AudioService.notifyPlaylistExpanded(newP);
							if (newP != null) {
								
								// Create intent with properties
								Intent i = new Intent();
								i.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED_ACTION);
								i.addCategory(INTENT_BROADCAST_CATEGORY);
								// Replaced before the broadcast, as in the load path.
								Audio513552_PlaylistManager.currentPlaylist = newP;
								i.putExtra(INTENT_EXTRA_PLAYLIST_ID, newP.id);
						
								broadcastManager.sendBroadcast(i);
								
							}
							// The save sets its own statuses, so after expand plus save the stored
							// status ends as SAVED or ERROR_SAVING, not EXPANDED.
							if (save) {
								savePlaylist(newP, filename);
							}
						}
			        } else {
						// No current playlist, so the error broadcast carries neither filename nor
						// id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (INTENT_ACTION_SAVE_ACTION.equals(action)) {
					// savePlaylist sets SAVING again after checking its input.
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);

				} else if (INTENT_ACTION_CANCEL_ACTION.equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		
	}
	
    /**
     * Called by system when service is started.
     *
     * @param  intent   intent passed in start command
     * @param  flags    additional contextual info about the start request
     * @param  startId  unique integer id representing the service request
     * @return the mode of the operation of service in event of system
     *         restart with respect to delivery of passed-in intent
     */
	@Override
	public int onStartCommand(final Intent intent, int flags,
            final int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running job.
		if ((intent != null) && (INTENT_ACTION_CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;

			if (store != null) { store.state = PlaylistStore.StoreState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			
			// Stopping also triggers onDestroy, which cancels again if still needed.
			stopSelf();
		}

		// Every intent, the cancel included, is still passed on and queued; onHandleIntent ignores
		// the cancel.
		return super.onStartCommand(intent, flags, startId);
		
	}
}
