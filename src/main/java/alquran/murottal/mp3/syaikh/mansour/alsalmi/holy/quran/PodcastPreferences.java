package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;

/**
 * Playback settings. No setting chooses another mode, so every track streams.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
