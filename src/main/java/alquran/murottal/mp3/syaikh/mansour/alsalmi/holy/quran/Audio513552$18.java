package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

/**
 * Same outcome as the track-info callback, but with all metadata blank. Only the item's title and
 * description are kept.
 */
final class Audio513552$18 implements Runnable {

	final Audio513552 audio;
	final AudioItem item;
	
	Audio513552$18(Audio513552 audio, AudioItem i) {
		
		this.audio = audio;
		this.item = i;
		
	}
	
	@Override
	public void run() {

		audio.removeDialog(3);

		Audio513552.access$5300(audio);
		Audio513552.access$5500(audio);
		
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoTrackNumber = "";
		audio.infoDescription = item.description;

		Audio513552.access$5100(audio);

		audio.infoReady = true;

		audio.showDialog(2);
		
	}

}
