/*
 * Drives the soundboard screen Audio71787 and its SoundboardService under Robolectric, with
 * ShadowMediaPlayer standing in for the system player. Every player shadow is recorded in creation
 * order, so the newest one is the one that was started last. Tests act through small helpers that
 * click rows or buttons, feed menu items to the screen or advance the main looper's clock, and
 * each helper ends with host.settle(). The tests then check that the service's state, its track
 * index and the selected list row agree. Each source reports a 1000 ms length, so idling 1500 ms
 * runs past the end of a track and shows what the repeat mode plays next.
 */
package com.garvevik.gorilla;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Not final: the repeat-mode test swaps in a fresh AppHost to check what a new start reads
     * back.
     */
    private AppHost host = new AppHost();
    /**
     * Filled by the create listener; player() takes the last entry, and index 0 is the first
     * player a test made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by open(); reassigned when a test builds or recreates the activity.
     */
    private Audio71787 screen;
    private SoundboardService service;

    @Before
    public void mediaIsKnown() {
        // Each data source gets a 1000 ms duration and no preparation delay, which the
        // play(millis) arithmetic in the tests relies on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before any launch, so the list also holds players created during the screen's
        // start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() throws Exception {
        // Keys asset file descriptors by their start offset, so asset() and the service's own
        // setDataSource on the same asset yield equal DataSource values.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        open(host.launch());

        tapRow(1);
        // Rows 0 to 2 hold low, mid and high tone, so row 1 is mid_tone.ogg.
        assertEquals(asset("sounds/mid_tone.ogg"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(1, currentRow());

        tapRow(2);
        assertEquals(asset("sounds/high_tone.ogg"), player().getDataSource());
        // The first player has reached END, so switching rows releases the old player and creates
        // a new one.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(2, currentRow());
    }

    @Test
    public void buttonsPlayPauseStopAndStep() {
        open(host.launch());
        press(R.id.play);
        assertPlaying(0);
        press(R.id.pause);
        assertTrue(service.isPaused());
        press(R.id.play);
        // Play after pause restarts the same first player rather than creating another.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        press(R.id.next);
        assertPlaying(1);
        press(R.id.prev);
        assertPlaying(0);
        press(R.id.stop);
        assertTrue(service.isStopped());

        // The service plays another playlist: next only moves this list's current row.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[]{"low_tone.ogg"}, null, null, new String[]{"asset"}).build());
        press(R.id.next);
        // prev left the selection on row 0, so next moves it to row 1 while the service, holding a
        // one-track list, stays stopped.
        assertEquals(1, currentRow());
        assertTrue(service.isStopped());

        // Before the list has come there is no playlist.
        screen = Robolectric.buildActivity(Audio71787.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatModeIsCycledKeptAndDecidesWhatFollowsTheEnd() {
        open(host.launch());
        press(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        tapRow(0);
        // With repeat-one, row 0 ends at 1000 ms and is played again by 1500 ms.
        play(1500);
        assertPlaying(0);
        // Two players: one from the tap, one for the repeat.
        assertEquals(2, players.size());

        press(R.id.indicator_repeat);
        assertToast(R.string.repeating_all_songs);
        // With repeat-all, the end of the last row (2) wraps to row 0.
        tapRow(2);
        play(1500);
        assertPlaying(0);

        press(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
        // Repeat off: row 1 ends at 1000 ms and row 2 runs; at 2500 ms row 2 has ended too, and
        // with no later row the service stops.
        tapRow(1);
        play(1500);
        assertPlaying(2);
        play(1000);
        assertTrue(service.isStopped());

        // Choosing the mode from the options menu shows no toast, unlike the indicator button,
        // which toasts each mode.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // The next start reads the mode back.
        host = new AppHost();
        open(host.launch());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        tapRow(2);
        play(1500);
        assertPlaying(0);
    }

    @Test
    public void optionsMenuStopsAndHasNoCurrentTrackToGoTo() {
        open(host.launch());
        tapRow(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping from the menu takes the player to END.
        assertEquals(ShadowMediaPlayer.State.END, player().getState());

        menu(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
    }

    @Test
    public void contextHandlersPlayPauseStopAndReset() {
        open(host.launch());
        context(14, 1);
        assertPlaying(1);
        context(16, 7);
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        context(15, 2);
        assertPlaying(2);
        context(17, 2);
        assertTrue(service.isStopped());

        context(15, 0);
        context(18, 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void autoPlayTrackAndLeavingTheScreen() {
        Bundle extras = new Bundle();
        // Asks the screen to start row 2 on launch.
        extras.putInt("AutoPlayTrack", 2);
        ActivityController<Audio71787> controller = host.launch(extras);
        open(controller);
        assertPlaying(2);

        // Pausing the activity stops playback.
        controller.pause();
        host.settle();
        assertTrue(service.isStopped());

        controller.resume();
        tapRow(0);
        // Leaving by the user's choice stops playback as well.
        controller.userLeaving();
        host.settle();
        assertTrue(service.isStopped());

        tapRow(0);
        // A rotation before recreate makes this a configuration change, after which playback of
        // row 0 goes on.
        rotate(Surface.ROTATION_90);
        controller.recreate();
        host.settle();
        // recreate() yields a new activity instance, so the field must be read again.
        screen = controller.get();
        assertPlaying(0);

        rotate(Surface.ROTATION_0);
        // A full teardown stops playback.
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playAfterComingBackGoesOnFromThePause() {
        ActivityController<Audio71787> controller = host.launch();
        open(controller);
        tapRow(1);
        // 400 ms into a 1000 ms sound before pausing.
        play(400);
        press(R.id.pause);
        int paused = service.getPosition();

        // Leaves and comes back through the full user-leaving, pause, stop, restart and resume
        // sequence.
        controller.userLeaving();
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        press(R.id.play);
        assertPlaying(1);
        // Still one player: play resumes the paused one instead of preparing the sound anew.
        assertEquals(1, players.size());
        assertTrue(service.getPosition() >= paused);

        tapRow(2);
        assertPlaying(2);
    }

    @Test
    public void playbackErrorShowsInTheStatusLine() {
        // Every source now fails at 500 ms, so play(600) passes the error.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        open(host.launch());
        tapRow(1);
        play(600);

        // The status line shows the formatted error with the failing row's title.
        assertEquals(screen.getString(R.string.error_unable_to_play, "Mid Tone"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(service.isStopped());
    }

    private void open(ActivityController<Audio71787> controller) {
        screen = controller.get();
        service = host.service(SoundboardService.class);
    }

    private RecyclerView list() {
        // Called for its effect on the screen before the recycler is read; the titles it returns
        // are not used here.
        AppHost.rows(screen);
        return screen.findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        // Child index stands for the row, which holds while the list shows from its first row, as
        // with these three rows.
        list().getChildAt(row).performClick();
        host.settle();
    }

    /**
     * Index of the selected child, or -1 when none is selected.
     */
    private int currentRow() {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // The handler is called directly, so a bare item carrying only the id is enough.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private Menu optionsMenu() {
        // PopupMenu only supplies an empty Menu tied to the screen; onCreate and onPrepare fill it
        // and set check states, so each call reflects the current mode.
        Menu menu = new PopupMenu(screen, list()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void context(int group, int row) {
        // Item id carries the row and group id carries the action, the pair onContextItemSelected
        // reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void play(long millis) {
        // Advances the main looper's clock; the player shadows' scheduled completions and errors
        // fire on it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void rotate(int rotation) {
        // Changes only the display's rotation; the caller's recreate() rebuilds the activity.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(rotation);
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /**
     * Service state, service index and list selection must all agree.
     */
    private void assertPlaying(int row) {
        assertTrue(service.isPlaying());
        assertEquals(row, service.getTrackIndex());
        assertEquals(row, currentRow());
    }

    private void assertToast(int id) {
        assertEquals(screen.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private DataSource asset(String path) throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd(path);
        // Descriptor, start offset and length of the packed asset, matching how the service opens
        // it.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
}
