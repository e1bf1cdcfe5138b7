package com.pridetix.dj.kemarin.seventen;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio478526$19 implements Runnable {
	final Audio478526 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
	
	Audio478526$19(final Audio478526 owner) {
		this.owner = owner;
	}
}
