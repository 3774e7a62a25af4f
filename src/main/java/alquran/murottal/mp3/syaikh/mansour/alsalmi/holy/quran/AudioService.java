package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with MediaPlayer: a URL streams, an asset plays from the playlist's audio
 * folder and, with the cache in use, a cached track plays from its file. Clients bind to it and
 * send it the audio actions; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.audio.action.";
    static final String EXTRA = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.extra.";
    static final String BROADCAST = "alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran.broadcast.";

    /**
     * The running service, which the playlist manager's notifications reach.
     */
    private static AudioService instance;
    /**
     * Failed attempts at the current track; a track is retried twice before the error is
     * reported. It is reset once a track is prepared and when clients hand over a playlist.
     */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The item in the player, null when stopped.
     */
    private AudioItem item;
    private boolean useCache;
    private boolean playingCachedFile;
    private int playerType;
    /**
     * A play request waiting for the playlist with this id to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (id != null) {
                // A play from a finished download plays the cached file. When this service holds
                // another playlist, the request waits for the load intent to bring that one.
                useCache = true;
                if ((playlist == null) || !id.equals(playlist.id)) {
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                    try {
                        if (load != null) {
                            load.send();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                    return START_NOT_STICKY;
                }
            }
            play(index, false);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((playlist != null) && getPreviousAction().equals(action)) {
            play(playlist.previous(), true);
        } else if ((playlist != null) && getNextAction().equals(action)) {
            play(playlist.next(Playlist.AdvanceTrigger.MANUAL), true);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track from the beginning; without restart, a track that is already paused or
     * playing resumes instead.
     */
    private void play(int index, boolean restart) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem next = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (!restart && (item != null) && item.equals(next) && isPrepared()) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        releasePlayer();
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        AudioCacheMap cache = useCache ? AudioCacheService.getCache("audio_cache.dat") : null;
        playingCachedFile = (cache != null) && cache.isCached(item.path);
        try {
            if (playingCachedFile) {
                player.setDataSource(cache.getFilePath(item.path));
            } else if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd((folder != null)
                        && (folder.length() > 0) ? folder + "/" + item.path : item.path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.path);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * Retries the track while retryCount allows, then stops and reports the error.
     */
    private void fail() {
        String title = getNowPlayingText();
        releasePlayer();
        item = null;
        if (retryCount++ < 2) {
            play(playlist.getCurrentIndex(), true);
            return;
        }
        setState(State.Stopped);
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title)));
    }

    private void stop() {
        releasePlayer();
        item = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Advances as the playlist's shuffle and repeat modes say; stops when it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceTrigger.COMPLETION) : -1;
        if ((playlist != null) && playlist.isValidIndex(next)) {
            play(next, true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /**
     * Hands a freshly loaded playlist to a play request that waits for it.
     */
    static void notifyPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (p != null) && (p.id != null)
                        && p.id.equals(service.pendingPlaylistId)
                        && p.isValidIndex(service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    service.playlist = p;
                    service.play(service.pendingIndex, true);
                }
            }
        });
    }

    /**
     * An expanded playlist reaches a waiting request the same way; one without the requested
     * track leaves it waiting.
     */
    static void notifyPlaylistExpanded(Playlist p) {
        notifyPlaylistLoaded(p);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a URL plays from the network rather than from the cache.
     */
    public boolean isStreaming() {
        return (item != null) && item.isUrl() && !playingCachedFile;
    }

    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    /**
     * -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    /**
     * The track's title, or its path when it has none; no_track when nothing is loaded.
     */
    public String getNowPlayingText() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        return (item.title != null) && (item.title.length() > 0) ? item.title : item.path;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
