/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService, with
 * a second bound AudioCacheService that tracks downloaded copies. In onCreate the playlist is
 * either built straight from resource arrays or requested from Audio513552_PlaylistManager, which
 * answers with local broadcasts that swap currentPlaylist, merge it with the service's playlist
 * and redraw the list. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters, so every service call here has to
 * tolerate a null or stale service reference. Playback commands leave as intents to the service,
 * while its state broadcasts drive the seek bar, the play/pause buttons and the title line.
 * Context menu entries set ringtones after permission round trips, manage cached downloads or open
 * a track-info dialog fed by background tasks, and shuffle/repeat modes persist in shared
 * preferences.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity acts as the item-click and context-menu listener for its own AudioListAdapter and
 * as the click listener for every playback control button, so one onClick dispatches on view id
 * and one onContextItemSelected dispatches on menu group id.
 */
public class Audio513552 extends AndromoActivity
        implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener,
        View.OnClickListener {
    private static boolean sFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate finds this class's position in the activity_000_classes array; the
     * share actions pass it to ActivityNames.getTitle as a fallback title.
     */
    int activityIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * The playlist shown in the list. It can be swapped for the service's own instance when both
     * are the same playlist, or for the playlist manager's result when a load or expansion
     * finishes.
     */
    private Playlist currentPlaylist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text handed to setTrackTitle. It is saved in instance state and compared against
     * the no_track string to decide whether a fresh title should replace it.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A pending ringtone request survives a permission dialog or a trip to the system settings
     * screen in these two fields; -1 means none. Types 1, 2 and 3 stand for ringtone, notification
     * and alarm and double as permission request codes.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Tint for the playback buttons and time/title text; applyToolbarColors overwrites both colors
     * during onCreate and again when the toolbar palette is ready.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * audioServiceBinding is set as soon as bindService is requested, so a second onStart before
     * the connection arrives does not bind again; onStop resets both flags once bound.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which context menu entries are added and which context actions are acted
     * on, and shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on the main thread; track-info callbacks post through it so
     * dialogs are only touched on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only when the options menu is created with needRefresh; null otherwise, in which case
     * showRefreshItem records refreshPending instead of expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Started each time the cache service connects and cancelled in onStop, which also stops its
     * per-item loop early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look
     * up its child views.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what dialog 2 displays. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are written to and read from instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item. It is saved as a parcelable, and
     * onCreate treats a restored value as a fetch to resume.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL whose status page is not queried again; isNewHtml compares item paths against
     * it. Volatile, so a value written from another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist can be expanded by the playlist manager; it enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared on every onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh action view should be expanded once the options menu exists; saved
     * in instance state.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; saved in instance state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, so calls go straight to the service
            // object rather than through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            updateControls();
            // A paused service on this playlist gets the blinking current-time display right away
            // instead of waiting for the next state broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                startStatusBlink();
            }

            // If the service holds no playlist it takes this one. If it holds the same playlist,
            // the activity adopts the service's instance so the list, the adapter and the service
            // share one current index. A different playlist in the service is left alone.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // The service doesn't have a playlist, so set it
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setUseCache(false);
                } else {
                    // The service has the same playlist, so use its instance
                    if (currentPlaylist.isSameAs(serviceList)) {
                        // Reassigning here means later setShuffleMode or setCurrentIndex calls on
                        // currentPlaylist change the very object the service plays from.
                        currentPlaylist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setUseCache(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit track from the launching intent wins over auto-start. For example
                // AutoPlayTrack 3 plays index 3 and also cancels the pending start at index 0;
                // with no extra on a fresh launch, track 0 plays. Both only run when
                // currentPlaylist is non-null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Indicators are refreshed even without a playlist, using saved preferences or the
            // service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the next onStart binds again because both flags are
            // then false.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it makes the shared cache file current, asks
     * for this activity's own cache file to be merged in, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheServiceBound becomes true only here, so onStart may request a cache binding
            // again until the first connection arrives.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Load the shared cache if it isn't already loaded
            // Before the shared cache file is loaded, a cache loaded under another filename is
            // saved and then replaced, so its entries are written out first. A cache loaded with
            // no filename is loaded with the second argument true; the other two paths pass false.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's cache into the shared cache, then delete it
            // The merge is requested only while isNotFound reports it as not done, and never
            // when this activity's file is itself the loaded cache. AudioCacheLoader is asked to
            // merge the per-activity file into the shared cache and then delete it.
            if ("Audio513552_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio513552_cache.dat")
                    && !"Audio513552_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FILENAME",
                        "Audio513552_cache.dat");
                intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new sync task per connection; owner is set before execute because doInBackground
            // reads every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio513552.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // cacheControl is dropped along with the binding; cacheService itself keeps its last
            // value.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };
    /**
     * Blinks the current-time view while paused. Each run flips its visibility;
     * currentTimeVisible starts false, so the first run hides it. hideStatusBlink makes it visible
     * again.
     */
    private RepeatingTask currentTimeBlinker =
            new RepeatingTask(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                        currentTimeVisible = !currentTimeVisible;
                    }
                }
            });
    /**
     * Reads the service position once per run and re-posts itself through the seek bar every 1000
     * ms only while the service is playing, so a pause or stop ends the loop without an explicit
     * removal. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio513552.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the playlist and service are both available, and is cleared after that attempt.
     */
    private boolean autoStartPending;

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * shuffle icon, persists the mode under PLAYLIST_MODE and optionally toasts. Because
     * getShuffleMode reads that preference first, the saved value is what later loads and
     * expansions reapply.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // Set the shuffle mode for the current playlist
        if (currentPlaylist != null) {
            // Shuffling the local list first produces the order that the service list then copies.
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Set the shuffle mode for the service playlist
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // The service list copies the local shuffle order only when the sizes agree or the service
        // list is empty. For example a local order of 10 entries is copied onto a 10-item service
        // list, but a 12-item service list shuffles on its own instead.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean success = false;
                if ((currentPlaylist != null) &&
                        (currentPlaylist.shuffleOrder != null) &&
                        ((serviceList.items == null) || (serviceList.items.size() == 0) ||
                                (currentPlaylist.shuffleOrder.size() == serviceList.items.size()))) {
                    // Use the same shuffle order as the current playlist
                    serviceList.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    success = true;
                }
                if (!success) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the mode is on disk before the toast appears.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null feedback, so only the on-screen indicator toggle toasts.
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other index goes through playTrack,
     * which still checks that the adapter has an item there.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with selectedColor; SEQUENTIAL resets the
     * drawable and tints it with unselectedColor; any other mode does the same as SEQUENTIAL but
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tintColor = unselectedColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tintColor = selectedColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(unselectedColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) &&
                (currentPlaylist.isValidIndex(position) == true)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item still gets the
                // ringtone and share entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a telephony-capable device as well as the flag; notification and
            // alarm need only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio513552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. Title with artist, composer and year in brackets
     * separated by commas, then a space and the path for URL items. For example title "A", artist
     * "B", no composer, year "2001" gives "A (B, 2001)". Without a title the path alone is used.
     */
    private String buildTrackText(AudioItem item) {
        String nowText = "";
        // A title is required for the bracketed details; with no title the artist, composer and
        // year are ignored.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            nowText = item.title;

            boolean hasArtistText = ((item.artist != null) &&
                    (item.artist.length() > 0));
            boolean hasComposerText = ((item.composer != null) &&
                    (item.composer.length() > 0));
            boolean hasYearText = ((item.year != null) &&
                    (item.year.length() > 0));

            if (hasArtistText || hasComposerText  || hasYearText) {
                nowText += " (";
                if (hasArtistText) {
                    nowText += item.artist;
                    if (hasComposerText) {
                        nowText += ", " + item.composer;
                    }
                    if (hasYearText) {
                        nowText += ", " + item.year;
                    }
                } else if (hasComposerText) {
                    nowText += item.composer;
                    if (hasYearText) {
                        nowText += ", " + item.year;
                    }
                 } else if (hasYearText) {
                    nowText += item.year;
                }
                nowText += ")";
            }
            // URL items get their address appended so the shared text points at the stream.
            if (item.isUrl()) {
                if (nowText.length() > 0) {
                    nowText += " ";
                }
                nowText += item.path;
            }
        } else {
            if ((item != null) && (item.path != null) &&
                    (item.path.length() > 0)) {
                nowText = item.path;
            }
        }
        // Always formatted through the listening_to string, even when nowText stayed empty for a
        // null item.
        return getString(R.string.listening_to, nowText);
    }

    /**
     * From API 23 on, the app must hold the write-settings grant; older releases need no such
     * grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound: makes sure the storage permission is held, then calls
     * setRingtone with the RingtoneManager type that matches 1, 2 or 3. The type is also the
     * permission request code, so onRequestPermissionsResult can map the answer back to the right
     * sound type.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Without the permission the pending fields stay set, because the result callback reads
        // pendingTrackIndex.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees an
            // explanation; only OK goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals the type passed in, so the
                                        // request code is the same one the direct request below
                                        // uses.
                                        ActivityCompat.requestPermissions(Audio513552.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Reached only when the permission is already granted; types other than 1, 2 and 3 do
        // nothing apart from clearing the pending request.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here means a later settings or permission result cannot replay this request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app lacks the write-settings grant: explains why, then opens the system
     * screen for this package with request code 50. onActivityResult continues with
     * requestRingtonePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran"));
                                // Request code 50 is the only code onActivityResult handles
                                // itself.
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Validates in order: storage mounted, playlist present, index valid with an item, not a live
     * stream, and telephony present for the ringtone type. It then hands the item, audio folder
     * and type to SetRingtoneService; each failure shows its own toast and stops.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a sound.
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in SetRingtoneService; its outcome comes back as a local
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.audioFolder);
                    intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, which is why callers only pass the three RingtoneManager types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A delayed ad load also loads the content ad into the layout under the list.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A running track info fetch is cancelled and its item dropped, and the status blink stopped,
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        currentTimeBlinker.stop();

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only a read-write mount counts here, because setting a sound needs storage to be writable;
     * CacheSyncTask also accepts a read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        String mediaStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaStatus);
    }

    /**
     * The cache service resolves the local filename to a full path; null or empty names and an
     * unbound service count as not available.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Positions and durations from the service are in milliseconds.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state, off the main thread. The Boolean result says whether any entry changed, in
     * which case onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; every field access in doInBackground goes through it.
         */
        Audio513552 owner;

        /**
         * Two passes share the file checks; only the pass with a bound audio service also queues
         * downloads and updates play/stream/pause statuses.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean updateUi = false;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if ((owner.currentPlaylist != null) && (owner.cacheService != null)) {
                String mediaStatus = Environment.getExternalStorageState();
                boolean mediaMounted = false;
                // A read-only mount still lets cached files be read, so it counts as mounted for
                // this check.
                if (Environment.MEDIA_MOUNTED.equals(mediaStatus) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaStatus)) {
                    mediaMounted = true;
                }

                // Queued downloads are started only when the network is reachable.
                boolean hasNetwork = NetworkChecker.isOnline();

                if (owner.audioService != null) {
                    // Playback statuses are only trusted when the service plays this same
                    // playlist.
                    boolean isPlaylistPlaying = owner.currentPlaylist.isSameAs(
                                    owner.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaylistPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder stands in for the
                        // playing item; isCurrentItem is then only used together with
                        // isPlaylistPlaying, which is false.
                        playingItem = AudioItem.empty();
                    }
                    int listSize = owner.currentPlaylist.size();

                    // Cancellation from onStop is checked once per item, so a long list stops part
                    // way.
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item path is the cache key for every cache service call below.
                        String filename = item.path;
                        boolean isCurrentItem = false;
                        // Paths are compared after normalizing and ignoring case, so two spellings
                        // of the same path still match the playing item.
                        if ((playingItem != null) &&
                                (item.path != null) &&
                                (playingItem.path != null)) {
                            isCurrentItem =
                                    AudioItem.normalizePath(item.path).
                                    equalsIgnoreCase(
                                            AudioItem.normalizePath(playingItem.path));
                        }

                        if (owner.cacheService.hasItemEntry(filename)) {
                            // The item is unpinned or reset if its cached file is not available
                            CacheItem cacheItem =
                                    owner.cacheService.getItem(filename);
                            // A pinned entry whose file is gone or whose storage is unmounted is
                            // unpinned. An unpinned DOWNLOADED entry is pinned if its file exists,
                            // or reset to NONE if not; either way the list needs a redraw.
                            if (cacheItem.pinned) {
                                if (!(mediaMounted &&
                                        owner.isCachedFileAvailable(cacheItem.localFilename))) {
                                    owner.cacheService.setItemPinned(
                                            filename, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.status ==
                                    CacheItem.CacheStatus.DOWNLOADED) {
                                // Downloaded files are pinned when they are present on disk.
                                if (mediaMounted &&
                                        owner.isCachedFileAvailable(cacheItem.localFilename)) {
                                    owner.cacheService.setItemPinned(
                                            filename, true);
                                } else {
                                    owner.cacheService.setItemStatus(
                                            filename,
                                            CacheItem.CacheStatus.NONE);
                                }
                                updateUi = true;
                            }

                            // The branch below runs on the status held in cacheItem as fetched at
                            // the top of this entry.
                            CacheItem.CacheStatus status =
                                    cacheItem.status;
                            // A queued entry starts downloading only for downloadable items that
                            // are not live streams.
                            if (hasNetwork &&
                                    (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.mediaType.isLiveStream()) {
                                        owner.cacheService.download(
                                                item.path);
                                    }
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                       (status == CacheItem.CacheStatus.STREAMING)) {
                                // An entry still marked as playing or streaming that is not the
                                // service's current item of this playlist is marked STOPPED,
                                // clearing leftovers from earlier playback.
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    owner.cacheService.setItemStatus(
                                            filename,
                                            CacheItem.CacheStatus.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }

                        // The service's current item gets its live status: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When neither applies the entry is
                        // left as it is.
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheStatus streamStatus = null;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    streamStatus =
                                            CacheItem.CacheStatus.STREAMING;
                                } else {
                                    streamStatus =
                                            CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                streamStatus =
                                        CacheItem.CacheStatus.PAUSED;
                            }
                            // Set for the current item on every run, so updateUi is true whenever
                            // something is playing or paused.
                            if (streamStatus != null) {
                                owner.cacheService.setItemStatus(
                                        filename,
                                        streamStatus);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no downloads are
                    // started and no playback statuses change.
                    int listSize = owner.currentPlaylist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.path;

                        if (owner.cacheService.hasItemEntry(filename)) {
                            // The item is unpinned or reset if its cached file is not available
                            CacheItem cacheItem =
                                    owner.cacheService.getItem(filename);
                            if (cacheItem.pinned) {
                                if (!(mediaMounted &&
                                        owner.isCachedFileAvailable(cacheItem.localFilename))) {
                                    owner.cacheService.setItemPinned(
                                            filename, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.status ==
                                    CacheItem.CacheStatus.DOWNLOADED) {
                                if (mediaMounted &&
                                        owner.isCachedFileAvailable(cacheItem.localFilename)) {
                                    owner.cacheService.setItemPinned(
                                            filename, true);
                                } else {
                                    owner.cacheService.setItemStatus(
                                            filename,
                                            CacheItem.CacheStatus.NONE);
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean so onPostExecute can unbox it.
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task never redraws, and an unchanged cache causes
         * no redraw either.
         */
        @Override
        protected final void onPostExecute(Object result) {

            boolean updateUi = ((Boolean) result).booleanValue();

            if (!isCancelled() && updateUi) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }
    }

    /**
     * Assumes a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony() {

        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now held and a
     * request is pending, the request continues with the storage permission step; otherwise it is
     * dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service whenever
     * it is bound; previous and next only drive the service when it is playing this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, replacing whatever
                    // list it was playing.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Playback starts at the playlist's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TRACK_INDEX",
                            currentPlaylist != null ?
                                    currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Skipping through the service only makes sense when it holds this playlist;
                // otherwise the highlighted track moves without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The on-screen indicator toggles between the two modes; any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                // new state.
                Playlist.RepeatMode repeat = getRepeatMode();

                switch(repeat) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id is the action. Groups 1 to 6 come from
     * onCreateItemContextMenu; groups 11 to 19 are handled in the nested switch; any other group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //  Get the position of the selected item
        int index = item.getItemId();
        // -1 means the item carries no position, so the menu item is left to super.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                case 1:
                    // Holding the write-settings grant skips straight to the storage-permission
                    // step; otherwise the settings screen is opened first, and the pending request
                    // continues after it returns.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share sends plain text describing the chosen item to any app that
                        // accepts ACTION_SEND.
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem currentItem = currentPlaylist.getItem(index);
                            if (currentItem != null) {
                                String nowText = buildTrackText(currentItem);
                                // Falls back to the activity title wrapped in listening_to when
                                // the built text is empty.
                                if (nowText.length() == 0) {
                                    nowText = ActivityNames.getTitle(this, activityIndex);
                                    nowText = getString(R.string.listening_to, nowText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // dialog 3 reads trackInfoItem to choose and start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    switch(groupId) {

                        case 11: {
                            // Download the item and play it when it is ready

                            if (currentPlaylist != null) {
                                AudioItem audioItem =
                                        currentPlaylist.getItem(index);
                                // Download-and-play applies only to downloadable items that are
                                // not live streams; anything else is ignored without feedback.
                                if ((audioItem != null) && audioItem.isDownloadable()
                                        && !audioItem.mediaType.isLiveStream()) {

                                    // A fresh request code keeps this PendingIntent distinct from
                                    // earlier ones, since PendingIntents that differ only in
                                    // extras would otherwise be treated as the same.
                                    int requestId = UniqueIds.next();
                                    Playlist playlist = currentPlaylist;
                                    String title = audioItem.title;
                                    // The play intent is addressed to AudioService directly and
                                    // carries everything needed to rebuild the context later:
                                    // track index, playlist id, manager prefix, title and a
                                    // PendingIntent that loads the saved playlist file.
                                    Intent intent = new Intent(
                                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    intent.putExtra(
                                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TRACK_INDEX",
                                            index);
                                    intent.putExtra(
                                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYER_TYPE",
                                            0);
                                    if (playlist != null) {
                                        intent.putExtra(
                                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    intent.putExtra(
                                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio513552_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra(
                                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TITLE",
                                                title);
                                    }
                                    // The load intent gets its own fresh request code for the same
                                    // reason as the play intent.
                                    Intent loadIntent = Audio513552_PlaylistManager.createLoadIntent(this,
                                            "Audio513552_playlist.json");
                                    intent.putExtra(
                                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                                    PendingIntent playIntent = PendingIntent.getService(
                                            this,
                                            requestId,
                                            intent,
                                            0);
                                    // A bound cache service starts the download directly with the
                                    // play intent attached. Otherwise a DOWNLOAD intent starts the
                                    // service with AUTOPLAY true and the same play intent.
                                    if (playIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(
                                                    audioItem.path,
                                                    false,
                                                    true,
                                                    playIntent);
                                        } else {
                                            // The service is not bound, so launch the service
                                            Intent downloadIntent = new Intent(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI",
                                                    audioItem.path);
                                            downloadIntent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        case 12: {
                            // Download the item

                            if (currentPlaylist != null) {
                                AudioItem audioItem =
                                        currentPlaylist.getItem(index);
                                if (audioItem != null) {
                                    // Plain download: same eligibility as download-and-play, but
                                    // AUTOPLAY is false and no play intent is attached.
                                    if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {

                                        if (cacheService != null) {
                                            cacheService.download(
                                                    audioItem.path);
                                        } else {
                                            // The service is not bound, so launch the service
                                            Intent intent = new Intent(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI",
                                                    audioItem.path);
                                            intent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUTOPLAY",
                                                    false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 13: {
                            // Cancel the item's download

                            if ((currentPlaylist != null) && (cacheService != null)) {
                                AudioItem audioItem =
                                        currentPlaylist.getItem(index);
                                if (audioItem != null) {
                                    AudioCacheService service = cacheService;
                                    String filename = audioItem.path;
                                    // Cancelling needs the cache map and only applies while the
                                    // item is QUEUED or DOWNLOADING; other statuses are left
                                    // alone.
                                    if ((service.cacheMap != null) && (filename != null) && (filename.length() > 0)) {
                                        CacheItem.CacheStatus status = service.cacheMap.getStatus(filename);
                                        if ((status == CacheItem.CacheStatus.QUEUED) ||
                                                (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                            Intent intent = new Intent(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.FileDownloader.action.CANCEL",
                                                    null,
                                                    service.getApplicationContext(),
                                                    FileDownloader.class);
                                            intent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI",
                                                    filename);
                                            // The request carries the current time and the cache
                                            // service's current filename along with the item path
                                            // to FileDownloader.
                                            intent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TIMESTAMP",
                                                    System.currentTimeMillis());
                                            intent.putExtra(
                                                    "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.AUDIO_CACHE_FILENAME",
                                                    service.currentFilename);
                                            service.startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the item from the list position.
                        case 14:
                        case 15:
                            playTrack(index);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause the item
                            if ((audioService != null) && (currentPlaylist != null)) {
                                // Pause, stop and reset act on the service only when it plays this
                                // playlist and the chosen position is its current index.
                                boolean itemIsCurrent = currentPlaylist.isSameAs(
                                        audioService.getPlaylist());
                                if (itemIsCurrent) {
                                    itemIsCurrent = currentPlaylist.isCurrentIndex(index);
                                }
                                if (itemIsCurrent) {
                                    audioService.retryCount = 0;
                                    audioService.setUseCache(false);

                                    Intent intent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 17:
                            // Stop the item

                            if ((audioService != null) && (currentPlaylist != null)) {
                                boolean itemIsCurrent = currentPlaylist.isSameAs(
                                        audioService.getPlaylist());
                                if (itemIsCurrent) {
                                    itemIsCurrent = currentPlaylist.isCurrentIndex(index);
                                }
                                if (itemIsCurrent) {
                                    audioService.retryCount = 0;
                                    audioService.setUseCache(false);

                                    Intent intent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 18:
                            // Reset the playback position

                            if ((audioService != null) && (currentPlaylist != null)) {
                                // Reset always zeroes the stored progress when a cache service is
                                // bound; it also seeks to 0 if the item is the one playing. The
                                // list is redrawn only if something was reset.
                                boolean reset = false;
                                boolean itemIsCurrent = currentPlaylist.isSameAs(
                                        audioService.getPlaylist());
                                if (itemIsCurrent) {
                                    itemIsCurrent = currentPlaylist.isCurrentIndex(index);
                                }
                                if (itemIsCurrent) {
                                    audioService.retryCount = 0;
                                    audioService.setUseCache(false);

                                    // Seeking to 0 keeps the playing item playing, now from its
                                    // start.
                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(
                                                currentPlaylist.getItemPath(index), 0);
                                    }

                                    reset = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(
                                            currentPlaylist.getItemPath(index), 0);
                                    reset = true;
                                }

                                if (reset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Delete the item from the cache
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(index);
                                if (audioItem != null) {
                                    // A bound cache service deletes the file directly; otherwise a
                                    // DELETE intent starts the service with the item path.
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(audioItem.path);
                                    } else {
                                        // The cache service is not bound, so launch the service
                                        Intent intent = new Intent(
                                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.FROM_URI",
                                                audioItem.path);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            // Unrecognised groups in the nested switch go to super; every group
                            // handled above returns true.
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            return true;
        }
        // Reached only for items without a position.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, works out activityIndex, restores saved state, then either
     * builds the playlist from resources or asks the playlist manager to load it. Service binding
     * and receiver registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure that the broadcast manager is loaded first
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio513552_activity_title);

        // The music controls are inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause may already be looked up, so they are only fetched when still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several other methods.
        recyclerView =  findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The array holds class names relative to the package. For example, if the third entry
        // with the package name and a dot prefixed equals this class's full name, activityIndex
        // becomes 2; with no match it stays -1.
        if (activityIndex == -1) {
            String currentClass = getClass().getName();
            String packageName = getPackageName();
            packageName += ".";
            String[] activityClasses = getResources().getStringArray(
                    R.array.activity_000_classes);
            int numClasses = activityClasses.length;
            for (int i = 0; i < numClasses; ++i) {
                String activityClass = packageName + activityClasses[i];
                if (currentClass.equals(activityClass)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoringTrackInfo = false;

        // The keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            // A dialog that was open before recreation counts as restoring track info.
            this.showingTrackInfo = restoringTrackInfo;

            // The stored key is read under the same odd name it was saved with.
            lastBadHtml =
                    savedInstanceState.getString(
                            "LastBad7Html");

            trackInfoItem =
                    savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            // A fetch that was still running is treated like an open dialog, so the playlist
            // reload below uses a zero age limit.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The previous title is shown at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start only on a genuine fresh launch: not after recreation and not when opened from
        // the playback notification.
        autoStartPending =
                (savedInstanceState == null) && !fromNotification;

        // Load the playlist if the playlist manager doesn't have one yet
        boolean loadPlaylist = !Audio513552_PlaylistManager.isExpanding(this);
        // The activity starts its own load only when the playlist manager is not already expanding
        // a playlist; otherwise the manager's broadcasts will deliver the result.
        if (loadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day age limit passed to the manager;
                // 0 is passed instead when track info is shown or being restored.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // The playlist came from resources only, so create a playlist manually

                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // A resource-only playlist uses the same id and modes as expandPlaylist, so it
                // matches the service's playlist for the same activity.
                expander.id = "Audio513552/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;

                Resources res = getResources();
                // The four arrays are parallel: one entry per track for file, title, description
                // and type.
                expander.setTracks(
                    res.getStringArray(R.array.Audio513552_track_files),
                    res.getStringArray(R.array.Audio513552_track_titles),
                    res.getStringArray(R.array.Audio513552_track_descriptions),
                    res.getStringArray(R.array.Audio513552_track_types));
                // Tracks advance automatically at the end of each track.
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();

                // Built synchronously, so the list can be drawn at once without waiting for a
                // manager broadcast.
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Check if the saved playlist is expandable, so that it can be refreshed
                playlistExpandable = Playlist.isExpandable(this);
                if (playlistExpandable) {
                    needRefresh = true;
                }
            }

            if (Audio513552_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Rotation is recorded when the display is available.
        Display display = ((WindowManager)getSystemService(
                 Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colors from the toolbar theme until the palette is
        // known.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the fetched track info; dialog 3 is an indeterminate progress dialog shown
     * while it is fetched. Both are managed dialogs, so onPrepareDialog runs each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog runs only when a task was running; without a task the
                            // dialog is simply dismissed.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the audio options menu, pins share to the toolbar or removes it, and keeps the
     * refresh item only when the playlist can be refreshed. A refresh requested before the menu
     * existed is applied now through showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets showRefreshItem and hideRefreshItem expand or collapse its
        // action view later.
        if (needRefresh) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes menu creation.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles toolbar and overflow items. Shuffle and the submenu headers leave handled false and
     * so also reach super, while repeat entries only count as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // While the service plays this playlist the list scrolls to its track; otherwise
            // there is no current track to show.
            case R.id.goto_current_track:
                // Scrolling needs a service that plays this playlist and is not stopped; the
                // target is the service playlist's current index.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode:
                // Submenu
                break;
            // Menu changes pass null feedback, so no toast is shown.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode:
                // Submenu
                break;
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The text is built from the service's now-playing text when the service is prepared,
            // whichever playlist it plays, with a stream URL appended; otherwise from this
            // playlist's current item; otherwise from the activity title.
            case R.id.share: {
                String nowText = "";

                if ((audioService != null) &&
                        (audioService.isPrepared())) {
                    String dynamicNowText = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as if it were a title.
                    if ((dynamicNowText != null) &&
                            (dynamicNowText.length() > 0) &&
                            (dynamicNowText.equals(getString(R.string.no_track)) == false)) {
                        nowText = getString(
                                R.string.listening_to,
                                dynamicNowText);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && streamItem.isUrl()) {
                        if (nowText.length() > 0) {
                            nowText += " ";
                        }
                        nowText += streamItem.path;
                    }
                } else if ((currentPlaylist != null) &&
                        (currentPlaylist.getCurrentIndex() != -1)) {
                    nowText = buildTrackText(
                            currentPlaylist.getCurrentItem());
                }

                if (nowText.length() == 0) {
                    nowText = ActivityNames.getTitle(this, activityIndex);
                    nowText = getString(R.string.listening_to, nowText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowText);
                startActivity(intent);
            }
            handled = true;
            break;
            // The list position is saved before expanding, so the list can scroll back to it when
            // the new playlist is drawn.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, and the retained-instance mark is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections shows its heading, divider line and text only when its
            // field is non-empty, and is hidden entirely otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitle = trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    trackTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)  && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, because the scroll
                        // view has not been laid out while the dialog is still being prepared.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a fetch by item kind. Live streams query their status page, assets are read
            // through an AssetFileDescriptor, and anything else is read from its path. Every
            // listener ends in showTrackInfo, which swaps the progress dialog for dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A stream whose URL is stored in lastBadHtml skips the query and shows empty info
                // at once.
                if (item.mediaType.isLiveStream()) {
                    // Query the stream's status page, unless it failed before
                    if (isNewHtml(item.path)) {
                        trackInfoItem = item;
                        // The status-page listener receives this activity and the item so its
                        // result can reach showTrackInfo.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio513552_StatusPageListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.path});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                // trackInfoItem is kept set while the fetch runs so it is saved if the activity is
                // recreated meanwhile.
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.path;
                        String folder = currentPlaylist.audioFolder;
                        // Asset paths are relative to the playlist's audio folder. For example
                        // folder "audio" and path "a.mp3" open "audio/a.mp3"; an empty or null
                        // folder uses the path as it is.
                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + "/" + item.path;
                        }
                        AssetFileDescriptor fd =
                                getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[] {fd});
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                            });
                        }
                    }
                    return;
                }
                MediaTrackInfoTask task = new MediaTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.path});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable, after
            // this prepare call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                });
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int id = -1;
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF checks off, ONE_TRACK checks single, and anything else checks all.
                id = mode == Playlist.RepeatMode.OFF ?
                        R.id.repeat_mode_off :
                        (mode == Playlist.RepeatMode.ONE_TRACK ?
                                R.id.repeat_mode_single :
                                R.id.repeat_mode_all);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by requestRingtonePermission. A denied or
     * empty result does nothing, and the pending request is cleared after any result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1:
                // The index comes from pendingTrackIndex, which requestRingtonePermission set
                // before asking.
                if ((grantResults.length > 0)  && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)  && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)  && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, a status of EXPANDED asks for a fresh expansion,
     * and SAVED reloads the saved file with the one-day age limit (86,400,000 ms). Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus =
                Audio513552_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info fields, refresh flags, expandability and title under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished fetch is saved so onCreate resumes it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers every time the activity becomes
     * visible; onStop reverses all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is re-read on each start, so a preference change takes effect on
        // return.
        playbackMode = PodcastPreferences.getPlaybackMode(
                this);

        // Binding is skipped while already bound or while a bind request is in flight.
        if ((audioServiceBound == false) && (audioServiceBinding == false)) {
            // The audio service is not bound, so bind it now
            audioServiceBinding = true;
            // The START action and player type 0 go with the bind request; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra(
                 "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYER_TYPE",
                 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding is requested whenever it is not yet connected.
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.INTENT_ACTION, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            // Register the broadcast receiver for the service
            IntentFilter filter =
                new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.STATE_CHANGED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.POSITION_CHANGED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.TRACK_CHANGED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        // SetRingtoneService reports success and errors on these two actions.
        if (ringtoneReceiver == null) {
            // Register the broadcast receiver for the ringtone service
            IntentFilter filter =
                 new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                   ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this activity arrive on these actions;
        // PlaylistManagerReceiver handles each one.
        if (playlistManagerReceiver == null) {
            // Register the broadcast receiver for the playlist manager
            IntentFilter filter =
                    new IntentFilter("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held; the connection callback
        // refreshes again once bound.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and collapses the refresh item.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps it from writing a file the manager is
        // producing.
        if (playlistExpandable && !Audio513552_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist.
            savePlaylist();
        }

        // Cancelling makes the sync loop stop part way and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            // Unbind the audio services
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            // Unregister the broadcast receiver for the service
            broadcastManager.unregisterReceiver(
                 audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister the broadcast receiver for the ringtone service
            broadcastManager.unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle and updateControls look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A palette color other than -1 repaints the controls background, and the vibrant color is
     * passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int vibrantColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and performs at most
     * one pending auto-play or auto-start. Playback is never interrupted: it starts when the
     * service is stopped, or when it is paused on a different playlist.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {
            // The adapter is created once; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, Audio513552.this, this, currentPlaylist);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // The saved list position is applied after the adapter has the new data.
            restoreListPosition();

            if ((currentPlaylist != null) &&
                    (audioService != null)) {
                // Service states for a pending track: stopped plays it; paused on another playlist
                // plays it; playing anything, or paused on this playlist, leaves it alone. The
                // request is consumed in every case.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = currentPlaylist.isSameAs(
                            audioService.getPlaylist());
                    if (!audioService.isStopped()) {
                        if (audioService.isPaused() && !isPlaylistPlaying) {
                            playTrack(autoPlayTrack);
                        }
                    } else {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoStartPending) {
                    // Nothing is pending, so the scroll restore above is all this call does.
                    return;
                } else {
                    boolean isPlaylistPlaying = currentPlaylist.isSameAs(
                            audioService.getPlaylist());
                    if (!audioService.isStopped()) {
                        if (audioService.isPaused() && !isPlaylistPlaying) {
                            playTrack(0);
                        }
                    } else {
                        playTrack(0);
                    }
                }
                // Cleared even when auto-start was skipped because something was already playing.
                autoStartPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed preferences name, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins. Because getSavedShuffleMode defaults to SEQUENTIAL when nothing is
     * stored, the playlist or service fallback is only used when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = currentPlaylist != null ?
                    currentPlaylist.shuffleMode :
                    (audioService != null ?
                            audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = currentPlaylist != null ?
                    currentPlaylist.repeatMode :
                    (audioService != null ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Uses the activity's own preferences; with nothing saved it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state name and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service's list
     * differs field by field but is the same playlist, the playing track is located in the new
     * list and selected there. If it is a different playlist altogether, the method returns
     * without touching the service.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // A static playlist hook runs before the comparison.
                Playlist.onPlaylistUpdate();
                Playlist current = currentPlaylist;
                boolean same = true;
                // The same instance, or an equal set of fields, counts as unchanged, and the index
                // search is skipped.
                if (current != serviceList) {
                    if ((current == null)
                            || !ObjectUtils.equal(serviceList.ownerName, current.ownerName)
                            || !ObjectUtils.equal(serviceList.id, current.id)
                            || !ObjectUtils.equal(serviceList.title, current.title)
                            || !ObjectUtils.equal(serviceList.audioFolder, current.audioFolder)
                            || !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(serviceList.advanceMode, current.advanceMode)
                            || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(serviceList.position, current.position)
                            || !ObjectUtils.equal(serviceList.items, current.items)
                            || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                }
                if (!same) {
                    // The service is playing some other playlist, so it keeps it.
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the new list is searched by item equality, then by path
                    // ignoring case; for example a playing path "/A.mp3" matches "/a.mp3" at index
                    // 5 and selects 5.
                    if ((index == -1) || !AudioItem.isSameItem(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String path = playingItem.path;
                                if ((playlist.items != null) && (path != null)) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (path.equalsIgnoreCase(playlist.items.get(i).path)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An unmatched item leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own selection.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before the service receives
                // it.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist at all, and the retry count is reset
            // with each new list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
     * reapply the saved modes, merge with the service and redraw; NOT_LOADED starts an expansion;
     * ERROR with ERROR_EXPANDING collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided against the playlist held before the swap: the service is
            // told directly only when it is bound and holds no list or the same one.
            boolean updateService = true;
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }
                // Modes are read before the swap so the saved (or previous) settings carry over
                // onto the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio513552_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's instance becomes the activity's list, so both refer to one
                    // object.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back through the manager at once.
                    savePlaylist();
                    // updateService is false whenever audioService is null, so the service is not
                    // null here.
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // Controls and the paused blink are refreshed because the service may now
                    // count as playing this list.
                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startStatusBlink();
                    }
                }
                return;
            }
            // Nothing usable was loaded, so the playlist is built by expansion instead.
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio513552_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh item collapses after an expansion whether or not a playlist came
                // back.
                hideRefreshItem();
                return;
            }
            // In effect only the ERROR action passes this test; PLAYLIST_SAVED needs no handling.
            if (!"alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is ignored unless the
     * service holds this activity's playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.STATE");
                    intent.getIntExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.PLAYER_TYPE",
                            0);
                    AudioService.State newState =
                            AudioService.State.valueOf(
                                    stateName);

                    // Stopped resets progress and buttons; Paused starts the blinking time;
                    // Playing refreshes controls and stops the blink; Preparing shows the new
                    // title and zero progress with the pause button visible.
                    switch (newState) {
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            hideStatusBlink();
                            // A real title is cleared on stop, while the no_track placeholder
                            // stays.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startStatusBlink();
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            hideStatusBlink();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so per-row playing indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.POSITION_CHANGED".equals(action)) {

                    // The seek position arrives in milliseconds and is shown both on the bar and
                    // as text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                formatTime(position));
                    }
                } else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked only while the service
                    // is stopped and a real title is already shown; for example a stopped service
                    // sending "Track 2" over "Track 1" leaves an empty line.
                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() != 0)) {

                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist; otherwise the play
     * button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show/hide the play / pause buttons

        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily so this works before onCreate has stored them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) &&
            (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Selects the index locally, then, when the adapter has an item there and the service
     * reference exists, hands the playlist to the service and starts the play action at that
     * index.
     */
    private void playTrack(int index) {
        // The selection moves even when nothing can be played yet, so the list highlights the
        // chosen row.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null) && (adapter.getItem(index) != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view forces updateControls to refresh the title from the service.
            trackTitleView = null;
            // If the connection was lost, the same play intent is reused to bind again, and
            // controls update in onServiceConnected instead.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Called from fetch listeners that may run off the main thread. It clears the fetch state at
     * once, then on the handler thread removes the progress dialog, fills the fields, resets the
     * scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    // A new result always opens at the top; only a restored dialog keeps its
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Turns a fetch result into the dialog fields. Only the title and stream status come from the
     * result; artist, album and year are always cleared and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult trackInfo) {
        if (trackInfo != null) {
            // The shared empty result is compared by reference and treated as no result.
            if (trackInfo == TrackResult.empty()) {
                trackInfo = null;
            }
        }
        if (trackInfo != null) {
            String separator = System.getProperty("line.separator");
            // A song title is placed under the item title after a blank line, for example
            // "Station", a separator, a separator, then "Song".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +  separator + separator +
                        trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (streamStatus other than 0 means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined with the
            // system line separator.
            trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL is never new, so it is never queried.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the new text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached until onStop clears the other cached views.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the total-time view; the blinker also uses this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up when it has not been cached yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps the blinker from being posted twice. The first toggle happens after
     * one interval, and hideStatusBlink stops it.
     */
    private void startStatusBlink() {
        if (currentTimeBlinker != null) {
            RepeatingTask blinker = currentTimeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void hideStatusBlink() {
        if ((currentTimeBlinker != null) && (currentTimeView != null)) {
            currentTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved modes first, as getShuffleMode and getRepeatMode decide.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Saving goes through the playlist manager service. The playlist is published through the
     * manager's static setter first, so it is in place when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.action.SAVE",
                null,
                this,
                Audio513552_PlaylistManager.class);
        intent.putExtra(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.FILENAME",
                "Audio513552_playlist.json");
        Audio513552_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);

    }

    /**
     * Before the options menu exists, the request is remembered and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Show it once the options menu has been created
            refreshPending = true;
        }
    }

    /**
     * Clears any remembered request even when there is no menu item to collapse.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a NOT_LOADED
     * reply leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent;
        intent = new Intent(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.action.LOAD",
                null, this, Audio513552_PlaylistManager.class);
        intent.putExtra(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.FILENAME",
                "Audio513552_playlist.json");
        intent.putExtra(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it
     * afterwards. A template playlist with the id, modes and class name is published first, and
     * PLAYLIST_EXPANDED later delivers the result.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.Audio513552.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio513552_PlaylistManager.class);
        // The template carries no tracks; the manager fills them from the resource ids below.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio513552/playlist_0";
        expander.advanceMode =
                Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio513552_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio513552_track_files);
        intent.putExtra(
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio513552_track_titles);
        intent.putExtra(
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio513552_track_descriptions);
        intent.putExtra(
            "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio513552_track_types);
        intent.putExtra(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.FILENAME",
                "Audio513552_playlist.json");
        // Saving after expansion means the next load can use the file instead of expanding again.
        intent.putExtra(
                "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh item expands while the expansion runs and collapses on EXPANDED or
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    /**
     * OFF shows the plain icon tinted unselected; ALL_TRACKS shows the plain icon tinted selected;
     * ONE_TRACK shows the repeat-one icon tinted selected; any other mode resets to plain and
     * unselected.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tintColor = unselectedColor;

            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tintColor = selectedColor;
                    break;
                case ONE_TRACK:
                    tintColor = selectedColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(unselectedColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, redraws the icon, persists the mode
     * under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        // Set the repeat mode for the service playlist
        if (audioService != null) {
            // The service receives the mode through its own setter rather than through its
            // playlist object.
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode for the current playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons. They are live only while the service plays
     * this playlist; otherwise everything resets to zero and no_track.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = ((audioService != null) &&
                               isPlayingCurrentPlaylist());
            if (enabled) {
                // Show the total duration and current position
                seekBar.setEnabled(true);
                // Duration and position are only read once the service is prepared; before that
                // the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title is only taken from the service when none is shown yet or the
                    // placeholder is shown, so a status message is not overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 on the bar and "0:00"; a duration of -1 shows
                    // "0:00".
                    int progressValue = audioService.getCurrentPosition();
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText(
                                TimeFormat.format(progressValue));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(
                                TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second updater is started only while playing and stops itself
                    // once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, so the bar's own progress updates do not
                                // seek; the time text follows the drag even when the service plays
                                // another list.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(
                                                formatTime(progress));
                                    }
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The disabled state also redraws the list so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; repeated messages replace the text of the single Toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the selected color from the toolbar theme's primary text color; any other value is
     * used directly. The unselected color is the theme's secondary text color derived from it, or
     * the same color when there is no toolbar theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use the text color of the toolbar theme
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                selectedColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            selectedColor = color;
        }
        // Starts equal to the selected color, so without a toolbar theme both colors match.
        unselectedColor = selectedColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            unselectedColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.createThemedContext(this, toolbarThemeId), selectedColor);
        }
        // Playback buttons, title and time texts use the selected color.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(selectedColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(selectedColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the unselected tint; updateShuffleIcon and updateRepeatIcon
        // retint them to the selected color for an active mode.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(selectedColor);
        }
    }

}
