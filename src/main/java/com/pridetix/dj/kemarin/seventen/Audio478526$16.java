package com.pridetix.dj.kemarin.seventen;

/**
 * Relays a playlist result for one item back to the activity that owns it.
 */
final class Audio478526$16 implements TrackInfoLoader.PlaylistListener {
	final Audio478526 owner;

	Audio478526$16(final Audio478526 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(final TrackResult result) {
		owner.showTrackResult(item, result);
	}
	
	@Override
	public final void onFailure(final String html, final int errorId) {
		// Only the -3 and -1 error codes keep the page.
		if (errorId == -3 || 
				errorId == -1) {
			owner.lastBadHtml = html;
		}
	}
	
	final AudioItem item;
}
