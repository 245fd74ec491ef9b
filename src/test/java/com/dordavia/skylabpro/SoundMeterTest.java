/*
 * Drives the sound meter through the page's webVoiceRecord bridge against a simulated microphone.
 * A loud tone must give a record-state call and then a data call with the measured amplitude and
 * frequency, and stopping must halt microphone reads. Silence must give neither call.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class SoundMeterTest extends AppTestBase {

    /**
     * Counts microphone reads made on the recorder's reading thread; the tests use it to wait for
     * reads and to prove that they stop.
     */
    private final AtomicInteger reads = new AtomicInteger();

    /** The microphone hears a tone of the frequency and amplitude, sampled at 20000 Hz. */
    private void playTone(double frequency, int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Keeps counting across reads, so the sine continues without a phase jump from one
            // buffer to the next.
            long sample = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    audioData[offsetInShorts + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * sample / 20000));
                }
                reads.incrementAndGet();
                try {
                    // Paces reads at about one per 50 ms, so a stopped recorder shows as a count
                    // that no longer rises.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    @After
    public void clearSource() {
        // The source is set through a static call, so it outlives the test unless it is cleared
        // here, and one test's tone would leak into the next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void toneGivesTheRecordStateThenAmplitudeAndFrequency() throws Exception {
        playTone(1000, 8000);
        startApp();
        page.webVoiceRecord("{\"channel\":\"1\",\"sensorid\":\"sound-1\",\"cmd\":\"start\"}");
        JSONObject state = new JSONObject(awaitPage("UpdateSoundRecordState").replaceAll("^javascript: UpdateSoundRecordState\\((.*)\\)$", "$1"));
        assertEquals("sound-1", state.getString("sensorid"));
        String update = awaitPage("UpdateRecordData");
        // The data call must follow the record-state call in the page's call log.
        assertTrue(PageShadow.calls.indexOf(update) > PageShadow.calls.indexOf(awaitPage("UpdateSoundRecordState")));
        JSONObject data = new JSONObject(update.substring(update.indexOf('(') + 1, update.lastIndexOf(')')));
        assertEquals(74, data.getInt("amplitude"));
        assertTrue(Math.abs(data.getInt("frequency") - 1000) < 5);
        assertEquals(8192, data.getString("data").split(",").length);

        page.webVoiceRecord("{\"channel\":\"1\",\"sensorid\":\"sound-1\",\"cmd\":\"stop\"}");
        await(() -> true);
        int stopped = reads.get();
        // 300 ms spans about six paced reads, so any read still running after stop would raise the
        // count.
        Thread.sleep(300);
        assertEquals(stopped, reads.get());
    }

    @Test
    public void silenceSendsNoUpdate() throws Exception {
        playTone(1000, 0);
        startApp();
        page.webVoiceRecord("{\"channel\":\"1\",\"sensorid\":\"sound-1\",\"cmd\":\"start\"}");
        // More than four reads means the meter has seen several silent buffers before the check.
        await(() -> reads.get() > 4);
        await(() -> true);
        assertFalse(PageShadow.calls.stream().anyMatch(c -> c.contains("UpdateSoundRecordState") || c.contains("UpdateRecordData")));
        page.webVoiceRecord("{\"channel\":\"1\",\"sensorid\":\"sound-1\",\"cmd\":\"stop\"}");
        await(() -> true);
    }
}
