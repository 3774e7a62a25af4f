/*
 * Runnable that fills the activity's track-info fields from the item's own title and description
 * only, leaving artist, album, year and shoutcast empty, clears the pending task and item, closes
 * dialog 3 and shows dialog 2.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

final class Audio513552_BlankTrackInfo implements Runnable {

	final Audio513552 audio;
	final AudioItem item;
	
	Audio513552_BlankTrackInfo(Audio513552 audio, AudioItem item) {
		
		this.audio = audio;
		this.item = item;
		
	}
	
	@Override
	public void run() {

		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
		
	}

}
