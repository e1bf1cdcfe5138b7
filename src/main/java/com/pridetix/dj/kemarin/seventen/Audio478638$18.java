package com.pridetix.dj.kemarin.seventen;

/**
 * Shows track info with only title and description, every tag field blank.
 */
final class Audio478638$18 implements Runnable {
    final Audio478638 activity;
    final AudioItem item;
    
    Audio478638$18(final Audio478638 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, then dialog 2 is shown last, after the fields are set.
        this.activity.removeDialog(3);
        Audio478638.access$5300(this.activity);
        Audio478638.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio478638.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
