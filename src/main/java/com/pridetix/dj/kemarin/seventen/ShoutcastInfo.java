package com.pridetix.dj.kemarin.seventen;

/**
 * What a Shoutcast server's status page (7.html) tells about a live stream.
 */
public class ShoutcastInfo {

    // Shared "no info" instance: the screens compare with it by identity
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    // 1 when a source is connected to the server (STREAMSTATUS), else 0
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // kbit/s
    public int bitrate;
    public String songTitle = "";

    /**
     * Always the same instance, so its fields must never be changed: every "no info" shares them.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The current song, "" when none.
     */
    public String getDescription() {
        // songTitle is public and may have been set to null.
        return (songTitle != null) ? songTitle : "";
    }

    /**
     * Parses a 7.html body, <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>; null when it is not such a page.
     */
    static ShoutcastInfo parse(String html) {
        // Strips every tag, so only the comma list is left; a body without tags is parsed as it
        // stands.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The song title comes last and may itself hold commas
        String[] fields = text.split(",", 7);
        // Fewer than six commas means the body is not a status page.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count rejects the whole page rather than leaving it half filled.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
