package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * A list of tracks with its current position and its shuffle, repeat and advance modes.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Whether a finished track moves on to the next one by itself.
     */
    enum AdvanceMode {AUTOMATIC, MANUAL}

    /**
     * What asks for the next track: the user, or the end of a track.
     */
    enum AdvanceTrigger {MANUAL, COMPLETION}

    String id;
    String title;
    String author;
    String artUrl;
    String album;
    boolean loadMetadata;
    String ownerName;
    /** Asset folder of the tracks that are not URLs. */
    String audioFolder = "audio";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** Index of the current item. */
    int position;
    ArrayList<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order while shuffled. */
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;

    /** Whether the screen's track list holds a playlist entry; null until read. */
    private static Boolean expandable;

    private Playlist() {
    }

    /**
     * Builds the playlist read by the store.
     */
    Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        artUrl = json.optString("artUrl", null);
        album = json.optString("album", null);
        loadMetadata = json.optBoolean("loadMetadata");
        ownerName = json.optString("ownerName", null);
        audioFolder = json.optString("audioFolder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        advanceMode = AdvanceMode.valueOf(json.optString("advanceMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        position = json.optInt("position");
        JSONArray a = json.optJSONArray("items");
        for (int i = 0; (a != null) && (i < a.length()); i++) {
            JSONObject o = a.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("path", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.MediaType.valueOf(o.optString("type")));
            item.artist = o.optString("artist", null);
            item.composer = o.optString("composer", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        a = json.optJSONArray("shuffleOrder");
        if (a != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.optInt(i));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("artUrl", artUrl).put("album", album).put("loadMetadata", loadMetadata)
                .put("ownerName", ownerName).put("audioFolder", audioFolder)
                .put("shuffleMode", shuffleMode.name()).put("advanceMode", advanceMode.name())
                .put("repeatMode", repeatMode.name()).put("position", position);
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            a.put(new JSONObject().put("path", item.path).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("composer", item.composer).put("year", item.year)
                    .put("type", item.mediaType.name()));
        }
        json.put("items", a);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * True when the screen's track list has an entry of type playlist, which is expanded into its
     * tracks and can be refreshed.
     */
    static boolean isExpandable(Context context) {
        if (expandable == null) {
            expandable = false;
            for (String type : context.getResources().getStringArray(R.array.Audio513552_track_types)) {
                expandable |= "playlist".equals(type);
            }
        }
        return expandable;
    }

    /**
     * A new list arrived: the track list is checked again on the next isExpandable.
     */
    static void onPlaylistUpdate() {
        expandable = null;
    }

    int size() {
        return items.size();
    }

    boolean isSameAs(Playlist other) {
        return (other != null) && Objects.equals(id, other.id);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The item's path, which is also its key in the audio cache.
     */
    String getItemPath(int index) {
        return isValidIndex(index) ? items.get(index).path : null;
    }

    /**
     * -1 when the list has no current item.
     */
    int getCurrentIndex() {
        return isValidIndex(position) ? position : -1;
    }

    void setCurrentIndex(int index) {
        position = index;
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == position);
    }

    /**
     * A new random play order. The current item leads, so the others all follow it once.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(position)) {
            shuffleOrder.remove(Integer.valueOf(position));
            shuffleOrder.add(0, position);
        }
    }

    /**
     * Moves back one track in play order. Before the first track it wraps to the last only when
     * all tracks repeat. Returns the new current index, or -1 when it does not move.
     */
    int previous() {
        return move(-1);
    }

    /**
     * Moves on one track in play order. At the end of a track (COMPLETION) it stays on a repeated
     * track and stops when the list does not advance by itself. After the last track it wraps to
     * the first only when all tracks repeat. Returns the new current index, or -1 when there is
     * no next track.
     */
    int next(AdvanceTrigger trigger) {
        if (trigger == AdvanceTrigger.COMPLETION) {
            if (advanceMode != AdvanceMode.AUTOMATIC) {
                return -1;
            }
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return getCurrentIndex();
            }
        }
        return move(1);
    }

    private int move(int step) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && ((shuffleOrder == null) || (shuffleOrder.size() != n))) {
            shuffle();
        }
        int at = (shuffled ? shuffleOrder.indexOf(position) : position) + step;
        if ((at < 0) || (at >= n)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            at = (at + n) % n;
        }
        position = shuffled ? shuffleOrder.get(at) : at;
        return position;
    }

    /**
     * Builds a playlist from the screen's track arrays. Entries of type playlist are M3U files
     * that expand() fetches and replaces with their entries.
     */
    static class PlaylistExpander {

        enum ExpanderState {STARTED, RUNNING, FROM_RESOURCES, EXPANDED, FAILED, CANCELLED}

        String id;
        String title;
        volatile ExpanderState state = ExpanderState.STARTED;
        String author;
        String artUrl;
        String album;
        boolean loadMetadata;
        AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * The playlist takes the title of the screen that shows it.
         */
        PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks as they are, one per index of the four arrays.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.MediaType.valueOf(types[i].toUpperCase(Locale.US))));
            }
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.author = author;
            p.artUrl = artUrl;
            p.album = album;
            p.loadMetadata = loadMetadata;
            p.ownerName = activityClassName;
            p.advanceMode = advanceMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /**
         * Takes the tracks, fetching each playlist entry (an M3U) in place of the entry. A failed
         * fetch fails the whole expansion.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            try {
                for (int i = items.size() - 1; (i >= 0) && !cancelled; i--) {
                    AudioItem entry = items.get(i);
                    if (entry.mediaType == AudioItem.MediaType.PLAYLIST) {
                        items.remove(i);
                        items.addAll(i, fetch(entry));
                    }
                }
                if (!cancelled) {
                    state = ExpanderState.EXPANDED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = ExpanderState.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U: each line not starting with # is a track, relative to the M3U's URL, and
         * takes its title from the #EXTINF line before it.
         */
        private ArrayList<AudioItem> fetch(AudioItem entry) throws IOException {
            ArrayList<AudioItem> tracks = new ArrayList<>();
            URL base = new URL(entry.path);
            BufferedReader in = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
            try {
                String line;
                String name = null;
                while (!cancelled && ((line = in.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(base, line).toString(),
                                name != null ? name : line, entry.description, AudioItem.MediaType.AUDIO));
                        name = null;
                    }
                }
            } finally {
                in.close();
            }
            return tracks;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        Playlist getPlaylist() {
            return state == ExpanderState.EXPANDED ? build() : null;
        }

        void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, stamped with the time it was
     * written.
     */
    static class PlaylistStore {

        enum StoreState {STARTED, RUNNING, FINISHED, FAILED, CANCELLED}

        volatile StoreState state = StoreState.STARTED;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Unreadable content leaves the
         * store FAILED.
         */
        void read(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while (!isCancelled() && ((line = in.readLine()) != null)) {
                    text.append(line);
                }
            } finally {
                in.close();
            }
            if (!isCancelled()) {
                try {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                    state = StoreState.FINISHED;
                } catch (JSONException e) {
                    state = StoreState.FAILED;
                }
            }
        }

        void write(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = StoreState.FINISHED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }
}
