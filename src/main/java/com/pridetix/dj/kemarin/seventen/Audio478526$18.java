package com.pridetix.dj.kemarin.seventen;

/**
 * Shows the track info dialog with only the item's own title and description, with no looked-up
 * details.
 */
final class Audio478526$18 implements Runnable {
	final Audio478526 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here preparation runs before the fields are filled, unlike the lookup callback.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final AudioItem item;

	Audio478526$18(final Audio478526 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
