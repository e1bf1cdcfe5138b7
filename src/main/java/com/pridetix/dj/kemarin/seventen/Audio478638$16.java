package com.pridetix.dj.kemarin.seventen;

/**
 * Receives the outcome of an info fetch for one item; a fetched page goes to the activity, a
 * failure only records the returned HTML.
 */
final class Audio478638$16 implements InfoFetcher.Listener {
    final Audio478638 activity;
    final AudioItem item;
    
    Audio478638$16(final Audio478638 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFetched(final InfoPage page) {
        Audio478638.access$3300(this.activity, this.item, page);
    }
    
    @Override
    public final void onFailed(final String html, final int code) {
        // Cases -3 and -1 both store the HTML (-3 falls through into -1); any other code leaves
        // lastBadHtml unchanged.
        switch (code) {
            case -3: {
                this.activity.lastBadHtml = html;
            }
            case -1: {
                this.activity.lastBadHtml = html;
            }
        }
    }
}
