/*
 * Checks Playlist navigation with no service or file involved. The playlist helper builds N asset
 * tracks, and the tests call next and previous under different repeat and shuffle modes, asserting
 * both the boolean each call returns and the resulting current index.
 */
package com.ixtato.woscanguro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a completed last track does not advance and next returns
        // false, while a manual next wraps to index 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // From index 2, which previous just reached, ALL_TRACKS lets a completed track wrap round
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 when a track completes, but a manual next still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheOrderEnds() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        // Shuffling keeps index 5 current, so the played set starts with 5.
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(5);
        // Each completed next must land on an index not yet played, because add returns false for
        // a repeat; the loop ends when next returns false, by which time all 8 indexes must have
        // been seen.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(8, played.size());
        int last = playlist.getCurrentIndex();
        // previous followed by a manual next comes back to the last shuffled track, and one more
        // manual next wraps to 5, where the shuffled order began.
        playlist.previous();
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
    }

    /**
     * Example: size 2 gives files track0.wav and track1.wav titled title0 and title1, all of type
     * asset.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "title" + i;
            descriptions[i] = "description" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "Folder/list").addTracks(files, titles, descriptions, types).build();
    }
}
