package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Track-info callback. It fills the info fields from the item and the result, then replaces dialog
 * 3 with dialog 2.
 */
final class Audio513552$17 implements TrackInfoCallback {
	
	final Audio513552 audio;
	final AudioItem item;
	
	Audio513552$17(Audio513552 audio, AudioItem item) {

		this.audio = audio;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		audio.removeDialog(3);

		Audio513552.access$5300(audio);
		
		audio.infoTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description still come
		// from the item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoTrackNumber = "";
		audio.infoDescription = item.description;

		Audio513552.access$5100(audio);

		// Set before dialog 2 is shown.
		audio.infoReady = true;
		
		Audio513552.access$5500(audio);
		
		audio.showDialog(2);
	}
}
