/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.widget.Toast;

final class Audio513552_TrackInfoFailure implements Runnable {

	final Audio513552 audio;

	Audio513552_TrackInfoFailure(Audio513552 audio) {
		
		this.audio = audio;
		
	}
	
	@Override
	public void run() {

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
