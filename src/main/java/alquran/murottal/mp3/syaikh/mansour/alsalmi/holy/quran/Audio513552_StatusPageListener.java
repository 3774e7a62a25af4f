/*
 * Load listener for a track lookup: success hands the item and result to showTrackInfo, failure
 * may record the URL as lastBadHtml before posting the failure runnable.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

final class Audio513552_StatusPageListener implements TrackLoader.LoadListener {
	
	final Audio513552 audio;
	final AudioItem item;
	
	Audio513552_StatusPageListener(Audio513552 audio, AudioItem item) {

		this.audio = audio;
		this.item = item;
		
	}

	@Override
	public void onFailed(String url, int reason) {
		// Only these two failure codes keep the address
		if ((reason == -3) || (reason == -1)) {
			audio.lastBadHtml = url;
		}
		// Posted to the UI thread because the runnable removes a dialog and shows a toast.
		audio.runOnUiThread(new Audio513552_TrackInfoFailure(audio));
	}

	@Override
	public void onLoaded(TrackResult track) {

		audio.showTrackInfo(item, track);
		
	}

}
