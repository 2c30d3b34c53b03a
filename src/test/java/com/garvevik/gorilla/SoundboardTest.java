/*
 * Checks the soundboard screen on a first launch and on a later one. The first launch must show
 * the title, one row per shipped sound in order, a saved playlist file and the same playlist in
 * the service. A later launch must take its rows from that saved file, which the second test
 * proves by editing the file between launches.
 */
package com.garvevik.gorilla;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void opensWithTitleAndOneRowPerShippedSound() {
        Audio71787 screen = host.launch().get();

        assertEquals("Soundboard", screen.getTitle().toString());
        assertEquals(Arrays.asList("Low Tone", "Mid Tone", "High Tone"), AppHost.rows(screen));
        assertTrue(host.app.getFileStreamPath("Audio71787_playlist.json").exists());
        // Index 1 is the second row, so the service's playlist must follow the same order as the
        // list.
        assertEquals("Mid Tone", host.service(SoundboardService.class).getPlaylist().getItem(1).title);
    }

    @Test
    public void laterStartFillsTheListFromTheSavedFile() throws Exception {
        host.launch();
        java.io.File file = host.app.getFileStreamPath("Audio71787_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // Only the first title changes, so "Saved Tone" can reach the list only by way of the
        // file.
        java.nio.file.Files.write(file.toPath(), json.replace("Low Tone", "Saved Tone").getBytes("UTF-8"));

        Audio71787 screen = new AppHost().launch().get();

        assertEquals(Arrays.asList("Saved Tone", "Mid Tone", "High Tone"), AppHost.rows(screen));
    }
}
