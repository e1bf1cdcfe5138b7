package com.pridetix.dj.kemarin.seventen;

/**
 * Fills the track info fields from a lookup result and shows the info dialog, closing dialog 3
 * first.
 */
final class Audio478526$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		// The flag is set before the dialog is prepared and shown, so preparation sees it as
		// visible.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
	final AudioItem item;
	final Audio478526 owner;

	Audio478526$17(final Audio478526 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
