/*
 * Callback that closes dialog 3, fills the activity's track-info fields from the item and the
 * returned info, clears the pending task and item, and shows dialog 2. A null result leaves
 * artist, album and year empty, while title and description still come from the item.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

final class Audio513552_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio513552 audio;
	final AudioItem item;
	
	Audio513552_TrackInfoCallback(Audio513552 audio, AudioItem item) {

		this.audio = audio;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
	}
}
