/*
 * UI tests for the Audio572442 activity, which lists a playlist in a RecyclerView. On first
 * opening it expands the feed into episodes and saves them; a saved file less than a day old is
 * shown without expanding; and a row's context menu caches an episode and deletes it again. Every
 * wait goes through Host.waitFor, with a condition that reads the list titles, the manager status
 * or the AudioCacheService. titles forces a measure and layout on each call so that rows are bound
 * before their text is read. optionsMenu runs the main looper and then reads the support toolbar's
 * menu through reflection.
 */
package com.ixtato.woscanguro;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * Compared with containsAll, so neither order nor extra rows affect the checks.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode One", "Episode Two");

    @Before
    public void setUp() {
        Host.install();
        Host.mediaHost();
    }

    @Test
    public void openingExpandsTheFeedSavesItAndRefreshShowsProgressAndKeepsThePlayersPlace() {
        final Audio572442 activity = Robolectric.buildActivity(Audio572442.class).setup().get();
        // The titles appear first; the wait for SAVED follows because saving comes after
        // expanding.
        waitForTitles(activity, EPISODES);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Audio572442_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED;
            }
        });
        assertTrue(new File(activity.getFilesDir(), "Audio572442_playlist.json").isFile());
        assertEquals("http://localhost:8765/audio/episode1.wav", Audio572442_PlaylistManager.getCurrentPlaylist().getUri(0));

        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.pump();
        AudioService player = Host.service(AudioService.class);
        assertEquals("Episode One", player.getCurrentItem().title);

        Menu menu = optionsMenu(activity);
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // There is no action view before refresh; selecting refresh sets one, and the test treats
        // its removal as the end of the refresh.
        assertNull(refresh.getActionView());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refresh.getActionView() == null;
            }
        });
        assertEquals(PlaylistStatus.SAVED, Audio572442_PlaylistManager.readStatus(activity));
        assertTrue(titles(activity).containsAll(EPISODES));
        // The player keeps its place across the refresh: next moves from Episode One to Episode
        // Two.
        activity.findViewById(R.id.next).performClick();
        Host.pump();
        assertEquals("Episode Two", player.getCurrentItem().title);
    }

    @Test
    public void reopeningWithinADayShowsTheSavedPlaylistWithoutExpanding() throws Exception {
        // A single-track playlist with the id the activity uses, saved under the file name it
        // loads, written just before opening so that it is well within a day old.
        Playlist saved = new Playlist.PlaylistExpander(Audio572442.class.getName(), "Audio572442/saved")
                .addTracks(new String[] {"http://localhost:8765/audio/remote.wav"}, new String[] {"Saved Tone"},
                        new String[] {"kept"}, new String[] {"file"}).build();
        new Playlist.PlaylistLoader(saved).save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio572442_playlist.json");

        Audio572442 activity = Robolectric.buildActivity(Audio572442.class).setup().get();
        waitForTitles(activity, Arrays.asList("Saved Tone"));
        Host.pump();
        assertEquals(Arrays.asList("Saved Tone"), titles(activity));
        assertNull(optionsMenu(activity).findItem(R.id.refresh).getActionView());
        // The status must not be EXPANDED, showing that the saved file was used.
        assertTrue(Audio572442_PlaylistManager.readStatus(activity) != PlaylistStatus.EXPANDED);
    }

    @Test
    public void rowMenuDownloadsAnEpisodeAndDeletesItAgain() {
        Audio572442 activity = Robolectric.buildActivity(Audio572442.class).setup().get();
        waitForTitles(activity, EPISODES);
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final String episode = "http://localhost:8765/audio/episode1.wav";
        // Selects the first row's context-menu items in group 12, then waits until the cache
        // reports the episode URI as cached.
        select(activity, 0, 12);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cache.isCached(episode);
            }
        });
        final File file = new File(cache.getFilePath(episode));
        assertTrue(file.exists());

        // Group 19 is selected next; the wait passes only when the file is gone and the cache no
        // longer reports the URI.
        select(activity, 0, 19);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !file.exists() && !cache.isCached(episode);
            }
        });
    }

    /**
     * Builds a context menu for the given row, selects every item with the given group id and
     * asserts each one is handled, then pumps so the resulting work runs.
     */
    private static void select(Audio572442 activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
        Host.pump();
    }

    private static Menu optionsMenu(Audio572442 activity) {
        // Runs the main looper for 100 ms so the toolbar menu is built before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return ((android.support.v7.widget.DecorToolbar) org.robolectric.util.ReflectionHelpers.getField(
                activity.getSupportActionBar(), "mDecorToolbar")).getMenu();
    }

    private static void waitForTitles(final Audio572442 activity, final List<String> expected) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(activity).containsAll(expected);
            }
        });
    }

    /**
     * Forces a 480x800 layout so the RecyclerView binds its rows; only attached child rows are
     * read, so rows beyond that area would be missing.
     */
    private static List<String> titles(Audio572442 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }
}
