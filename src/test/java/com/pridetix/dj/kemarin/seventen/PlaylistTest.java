/*
 * Tests Playlist outside any screen: stepping with advance and previous under each repeat and
 * shuffle mode, comparing playlists, finding tracks by item or by url, checking resource arrays,
 * and a save and load round trip through PlaylistLoader. Every playlist comes from list(), which
 * builds local tracks through PlaylistExpander.
 */
package com.pridetix.dj.kemarin.seventen;

import static com.pridetix.dj.kemarin.seventen.Playlist.AdvanceType.AUTOMATIC;
import static com.pridetix.dj.kemarin.seventen.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Local tracks whose url, title and description are the given names. */
    private static Playlist list(String id, String... names) {
        // addTracks takes four arrays of equal length with one entry per track, so the types array
        // is sized to names and filled with local.
        String[] types = new String[names.length];
        Arrays.fill(types, "local");
        return new Playlist.PlaylistExpander(id, "Tones").addTracks(names, names, names, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("p", "a", "b", "c");
        // A new playlist starts before its first track: the first manual advance succeeds and
        // lands on index 0, and previous from index 0 fails.
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertTrue(p.advance(AUTOMATIC) && p.advance(MANUAL));
        // Without repeat, an automatic advance at the last track, index 2, returns false and
        // leaves the index there.
        assertFalse(p.advance(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on an automatic advance but still refuses a manual
        // step past the end.
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: forward from 2 to 0, and back from 0 to 2.
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // A playlist with no tracks can neither advance nor go back.
        assertFalse(list("e").advance(MANUAL) || list("e").previous());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = list("p", "a", "b", "c", "d", "e");
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The starting track counts as played before any advance, so five distinct indexes mean
        // each track came up once; a repeated index would make add return false.
        Set<Integer> played = new HashSet<>(Arrays.asList(2));
        int last = 2;
        while (p.advance(MANUAL)) {
            assertTrue(played.add(last = p.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        assertTrue(p.previous() && p.advance(MANUAL));
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(MANUAL));
        // With ALL_TRACKS, the wrap goes to the start of the shuffled order, index 2, not to index
        // 0.
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistSameOrderAndMatches() {
        Playlist a = list("p", "a", "b", "c");
        Playlist b = list("p", "a", "b", "c");
        assertTrue(a.isSamePlaylist(b) && a.isSameOrder(b) && a.matches(b));
        assertFalse(a.matches(list("p", "a", "b", "x")) || a.matches(list("q", "a", "b", "c")));
        // A null id never makes two playlists the same, even when the other id is also null.
        assertFalse(a.isSamePlaylist(list("q")) || list(null).isSamePlaylist(list(null)));
        b.setCurrentIndex(1);
        // matches also compares the current index, and isSameOrder also compares the shuffle mode.
        assertFalse(a.matches(b));
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertFalse(a.isSameOrder(b));
    }

    @Test
    public void indexOfMatchesUrlAndTitle() {
        Playlist p = list("p", "a", "b");
        assertEquals(1, p.indexOf(new AudioItem("b", "b", null, AudioItem.Source.LOCAL)));
        // AudioItem takes the title first and the url second, so title x with url b finds nothing:
        // indexOf needs both the title and the url to agree.
        assertEquals(-1, p.indexOf(new AudioItem("x", "b", null, AudioItem.Source.LOCAL)));
        assertEquals(1, p.indexOfUrl("b"));
        assertEquals(-1, p.indexOfUrl("x"));
        assertEquals(-1, p.indexOfUrl(null));
    }

    @Test
    public void resourceTracksMakeAPlaylistExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.hasResourceTracks(context, R.array.Audio478638_track_types, R.array.Audio478638_track_files));
        assertFalse(Playlist.hasResourceTracks(context, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void loaderKeepsTracksModesAndShuffleOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = list("p", "a", "b", "c", "d");
        p.className = "Screen";
        p.getItem(3).artist = "Ann";
        // The current index is 3, so q.getCurrentItem() below reaches the track whose artist was
        // set.
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A fresh loader reads the file that saver wrote, and comparing the timestamps checks that
        // the saved one came back unchanged.
        loader.load(context, "p.json");
        Playlist q = loader.getPlaylist(context);
        assertTrue(q.matches(p) && q.isSameOrder(p));
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals("Screen", q.className);
        assertEquals("Ann", q.getCurrentItem().artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
    }
}
