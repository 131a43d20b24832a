/*
 * UI tests for the Audio572441 activity, its four-track list and its player controls, checked
 * against the AudioService that Host.service returns. openScreen builds the activity through an
 * ActivityController kept in a field, so tests can pause, restart or recreate it. The helpers
 * click views or rows and then pump, idle the main looper to let playback move forward, send
 * synthetic touches to the seek bar, and build a fresh options menu. Assertions compare the
 * service's current item and state with the title and time labels, the visibility of play and
 * pause, and the shuffle and repeat values stored in shared preferences.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Kept so tests can drive lifecycle changes; after recreate, activity must be read from it
     * again.
     */
    private ActivityController<Audio572441> controller;
    private Audio572441 activity;

    @Before
    public void openScreen() {
        Host.install();
        controller = Robolectric.buildActivity(Audio572441.class).setup();
        activity = controller.get();
        Host.pump();
    }

    @Test
    public void opensWithSectionTitleTrackListAndControls() {
        assertEquals("Audio Tracks", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio572441_track_titles);
        // Four rows are expected, and each row title must match the resource array in order.
        assertEquals(4, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        // Before any playback the title reads "No track" and the total time is 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar})
            assertNotNull(activity.findViewById(id));
    }

    @Test
    public void navigationItemStartsTheOtherScreen() {
        Menu menu = optionsMenu();
        MenuItem other = null;
        // The navigation item is taken to be the last menu item whose group id is nonzero.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() != 0)
                other = menu.getItem(i);
        assertNotNull(other);
        assertTrue(activity.onOptionsItemSelected(other));
        assertEquals(Audio572442.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingRowPlaysTrackAndControlsFollowThePlayer() {
        tap(0);
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));
        // The first track lasts two seconds: the total time reads 0:02 and the seek bar max is
        // 2000, so the bar counts milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        // After 1100 ms the current time reads 0:01 and progress is at least 1000.
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void playPausePreviousNextAndSeekDriveThePlayer() {
        click(R.id.play);
        AudioService service = Host.service(AudioService.class);
        assertEquals("Morning Tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current-time label is INVISIBLE after 600 ms; after resuming it is
        // VISIBLE after the same wait.
        idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Touches at 75% of the usable width between the paddings; on the 2000 ms track that is
        // about 1500 ms, so the test asks for at least 1400 ms and a label of 0:01.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        touch(seekBar, MotionEvent.ACTION_DOWN, x);
        touch(seekBar, MotionEvent.ACTION_UP, x);
        Host.pump();
        assertTrue(service.getCurrentPosition() >= 1400);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void buttonsOnlyMoveTheListWhileThePlayerHasAnotherList() {
        AudioService service = Host.service(AudioService.class);
        // The service is given a different, empty playlist, so the screen's list is not the one
        // playing.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "other").build());
        // None of these clicks starts playback; the play click afterwards starts whichever track
        // the screen's list reached, expected to be Evening Tone.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertFalse(service.isPlaying());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAndFollowed() {
        // The preferences file and keys in which the activity stores the shuffle and repeat modes.
        SharedPreferences prefs = activity.getSharedPreferences("com.ixtato.woscanguro.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Each repeat click moves one step through ONE_TRACK, ALL_TRACKS and OFF, in that order.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // Prepared again so the checked states show the last choices: single-track repeat and
        // shuffle off.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        // Under ONE_TRACK, 2100 ms runs past the 2-second track and the same track plays again;
        // once repeat is turned off, the next completion moves on to Evening Tone.
        tap(0);
        AudioService service = Host.service(AudioService.class);
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        idle(2100);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void optionsMenuStopsThePlayerAndGoesToCurrentTrack() {
        tap(0);
        AudioService service = Host.service(AudioService.class);
        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        Host.pump();
        assertTrue(service.isStopped());
        // After stop, the title label is empty rather than "No track", and the current time is
        // back to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // With the player stopped, going to the current track shows the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenLeavesThePlayerAloneWhileItPlaysAnotherList() {
        tap(0);
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Audio572441/other").fromResources(activity,
                R.array.Audio572441_track_files, R.array.Audio572441_track_titles,
                R.array.Audio572441_track_descriptions, R.array.Audio572441_track_types).build());
        // The service plays index 1 of the other list, while the screen keeps showing Morning
        // Tone.
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        Host.pump();
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));
        // After a full stop and restart cycle, the screen drops the other list's track and returns
        // to the no-track state with the seek bar disabled.
        controller.pause().stop().restart().start().resume();
        Host.pump();
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void recreationRestoresTrackInfoDialogAndRejoinsThePlayer() {
        tap(0);
        // The item in group 6 of the first row's context menu is selected, and the test waits
        // until an AlertDialog is showing.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                info = menu.getItem(i);
        activity.onContextItemSelected(info);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Asset Artist One", dialogText(R.id.artist_text));

        controller.recreate();
        // The old reference points at the destroyed activity, so the new one is taken from the
        // controller.
        activity = controller.get();
        Host.pump();
        // A device shows the saved managed dialog again; Robolectric's activity leaves that to the caller.
        activity.showDialog(2);
        // The dialog shown after recreation must carry the same track's artist and title as
        // before.
        assertEquals("Asset Artist One", dialogText(R.id.artist_text));
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * A new MenuBuilder on each call, so the checked states come only from onPrepareOptionsMenu at
     * that moment.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Measures and lays out at 480x800 before the lookup, so the requested position has a bound
     * view holder.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        Host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper clock by millis so delayed posts run, then pumps.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    /**
     * Down and up are both sent at the same x and at the vertical centre of the view; each event
     * is recycled once dispatched.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
