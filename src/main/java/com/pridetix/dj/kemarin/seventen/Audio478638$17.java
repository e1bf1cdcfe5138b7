package com.pridetix.dj.kemarin.seventen;

/**
 * Fills the activity's track info fields from loaded tags, then shows dialog 2.
 */
final class Audio478638$17 implements TrackTagsListener {
    final Audio478638 activity;
    final AudioItem item;
    
    Audio478638$17(final Audio478638 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTagsLoaded(final TrackTags tags) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this.activity.removeDialog(3);
        Audio478638.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null tags leave artist, album and year as empty strings rather than null.
        if (tags != null) {
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the tags hold.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio478638.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio478638.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
