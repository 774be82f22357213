/*
 * Tests AudioService inside the running app. It covers loading samples, channel state, volume and
 * pan, looping, the channel limit, master volume and mute, lifecycle pausing, and vibration. Every
 * media file reports a length of 2750 ms. settle follows each call that loads or starts a sound,
 * so background work and posted results finish before anything is checked. The player helper
 * reaches each channel's shadowed MediaPlayer through the service's channel list.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;

import com.talvitec.davinci.audio.AudioChannel;
import com.talvitec.davinci.audio.AudioService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class AudioTest extends AppTest {
    /**
     * An id that no sample or channel has, used to check the values returned for unknown ids.
     */
    private static final int UNKNOWN = -5;
    private AudioService audio;
    private int sample;

    @Before
    public void startWithSample() {
        // Every media file the device opens lasts 2750 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2750, 0));
        start();
        audio = DaVinci.getService(AudioService.class);
        // The bundled asset is loaded before each test, and settle lets the load finish before
        // tests use its id.
        sample = audio.createSampleFromFile("v10_assets/silence.wav", false);
        settle();
    }

    @Test
    public void loadsSamplesFromAssetsFilesAndSdcard() throws IOException {
        int file = audio.createSampleFromFile(write(activity.getCacheDir(), 100).getPath(), false);
        // The file is written to external storage and then loaded through its /sdcard path.
        write(Environment.getExternalStorageDirectory(), 300);
        int sdcard = audio.createSampleFromFile("/sdcard/sample.ogg", false);
        settle();

        // All three sources report 2750 ms, which the service returns as 2.75 seconds.
        for (int id : new int[] {sample, file, sdcard}) {
            assertEquals(2.75f, audio.getDuration(id), 0);
        }
        // Byte totals are the file sizes: the asset's own size, then the 100 and 300 zero bytes
        // written.
        assertEquals(844, audio.getBytesTotal(sample));
        assertEquals(100, audio.getBytesTotal(file));
        assertEquals(300, audio.getBytesTotal(sdcard));
        // An unknown id gives a duration of -1 and a byte total of 0.
        assertEquals(-1, audio.getDuration(UNKNOWN), 0);
        assertEquals(0, audio.getBytesTotal(UNKNOWN));
    }

    @Test
    public void channelsFollowTheirCalls() {
        int channel = audio.playSample(sample, false);
        // The position is read only after settle, so the queued start and seek have run.
        audio.setPosition(channel, 1.5f);
        settle();
        ShadowMediaPlayer player = player(channel);
        assertEquals(STARTED, player.getState());
        assertEquals(1.5f, audio.getPosition(channel), 0.001f);

        audio.pause(channel, true);
        assertEquals(PAUSED, player.getState());
        audio.pause(channel, false);
        assertEquals(STARTED, player.getState());

        audio.setVolume(channel, 0.5f);
        assertEquals(0.5f, audio.getVolume(channel), 0);
        // At volume 0.5, a pan of 0.5 halves the left side to 0.25 and keeps the right at 0.5; a
        // pan of -0.5 mirrors that.
        audio.setPan(channel, 0.5f);
        assertEquals(0.25f, player.getLeftVolume(), 0.001f);
        assertEquals(0.5f, player.getRightVolume(), 0.001f);
        audio.setPan(channel, -0.5f);
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        assertEquals(0.25f, player.getRightVolume(), 0.001f);

        // With a count of 2, the first completion restarts the channel and the second ends it.
        audio.loop(channel, 2, 0f);
        player.invokeCompletionListener();
        assertTrue(audio.isPlaying(channel));
        player.invokeCompletionListener();
        assertFalse(audio.isPlaying(channel));
        // A seek past the 2.75 s end reads back as 2.75.
        audio.setPosition(channel, 9f);
        settle();
        assertEquals(2.75f, audio.getPosition(channel), 0.001f);

        // Stop leaves the player in END, and unknown ids read back a position and volume of 0.
        audio.stop(channel);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(audio.isPlaying(channel));
        assertEquals(0f, audio.getPosition(UNKNOWN), 0);
        assertEquals(0f, audio.getVolume(UNKNOWN), 0);
    }

    @Test
    public void loopForeverAndTheChannelLimit() {
        int forever = audio.playSample(sample, false);
        settle();
        // A count of -1 loops forever, so the channel is still playing after three completions.
        audio.loop(forever, -1, 0f);
        for (int i = 0; i < 3; i++) {
            player(forever).invokeCompletionListener();
        }
        assertTrue(audio.isPlaying(forever));

        // With that channel playing, 15 more fill 16 slots; the next play, and a play of an
        // unknown sample, both give -1.
        for (int i = 1; i < 16; i++) {
            assertTrue(audio.playSample(sample, false) >= 0);
        }
        assertEquals(-1, audio.playSample(sample, false));
        assertEquals(-1, audio.playSample(UNKNOWN, false));
    }

    @Test
    public void masterVolumeMuteAndSystemPauseReachEveryChannel() {
        int[] channels = {audio.playSample(sample, false), audio.playSample(sample, false)};
        settle();

        // Master volume scales every channel, including one started after it was set; mute sets 0
        // and unmute restores 0.5.
        audio.setMasterVolume(0.5f);
        assertVolumes(channels, 0.5f);
        int[] late = {audio.playSample(sample, false)};
        settle();
        assertVolumes(late, 0.5f);
        audio.mute(true);
        assertVolumes(channels, 0f);
        audio.mute(false);
        assertVolumes(channels, 0.5f);

        // Channels pause when the Activity pauses, resume when it resumes, and also pause when
        // window focus is lost.
        controller.pause();
        assertStates(channels, PAUSED);
        controller.resume();
        assertStates(channels, STARTED);
        controller.windowFocusChanged(false);
        assertStates(channels, PAUSED);
        // Resuming without focus keeps them paused; they start again only when focus returns.
        controller.pause().resume();
        assertStates(channels, PAUSED);
        controller.windowFocusChanged(true);
        assertStates(channels, STARTED);
    }

    @Test
    public void vibrates() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        audio.playVibration();
        // A vibration lasts 400 ms, and support follows whether the device reports a vibrator.
        assertEquals(400, vibrator.getMilliseconds());
        assertTrue(audio.isVibrationSupported());
        vibrator.setHasVibrator(false);
        assertFalse(audio.isVibrationSupported());
    }

    private ShadowMediaPlayer player(int channelId) {
        // Reads the service's private channel list and finds the channel by unique id; fails the
        // test if none matches.
        List<AudioChannel> channels = ReflectionHelpers.getField(audio, "_channels");
        for (AudioChannel channel : channels) {
            if (channel.getUniqueId() == channelId) {
                return shadowOf(channel.getMediaPlayer());
            }
        }
        throw new AssertionError("no channel " + channelId);
    }

    private void assertVolumes(int[] channels, float volume) {
        for (int channel : channels) {
            assertEquals(volume, player(channel).getLeftVolume(), 0.001f);
            assertEquals(volume, player(channel).getRightVolume(), 0.001f);
        }
    }

    private void assertStates(int[] channels, ShadowMediaPlayer.State state) {
        for (int channel : channels) {
            assertEquals(state, player(channel).getState());
        }
    }

    /**
     * Writes size zero bytes to sample.ogg in dir, creating dir first.
     */
    private static File write(File dir, int size) throws IOException {
        File file = new File(dir, "sample.ogg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
