/*
 * Robolectric tests that drive the voice-changing activity through its buttons and dialogs, then
 * check the flags, icons, toasts and WAV files it leaves behind. setUp resets the static state
 * that the activity and Effects share, and installs fake audio: every media source reports
 * CLIP_MS, and each AudioRecord reads a sine wave at real-time speed. Helpers build the activity,
 * click views and idle the main looper, open the effect chooser, pick an item and wait until both
 * playing flags are set. Other helpers read files from Effects.folder as little-endian buffers.
 * Results that appear after a click returns are awaited with waitFor, which idles the looper and
 * polls.
 */
package com.gallanex.viacall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives SoundRecordingActivity as a user would. The microphone and the media durations are the
 * device's, so the tests give them through Robolectric's AudioRecord and MediaPlayer providers.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundRecordingActivityTest {
    /**
     * The duration every prepared media source reports; tests idle the main looper by this amount
     * so that playback of the clip finishes.
     */
    private static final int CLIP_MS = 500;
    private SoundRecordingActivity activity;

    @Before
    public void setUp() {
        // The app keeps its state in static fields; a new test is a new install.
        Effects.folder = new File(Environment.getExternalStorageDirectory(), "VoiceChanger");
        // The chained assignments clear both flags. Static fields outlive each activity, so a flag
        // left true by an earlier test would otherwise carry into this one.
        SoundRecordingActivity.playing = SoundRecordingActivity.recordStarted = false;
        SoundRecordingActivity.choosen = SoundRecordingActivity.saved = false;
        // An empty list makes start() wait until the activity has filled it again.
        SoundRecordingActivity.AllEffects = new ArrayList<Effects>();
        Effects.playing = Effects.backplaying = false;
        // MediaInfo takes a duration and a preparation delay, so each source lasts CLIP_MS and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        // Each AudioRecord the activity creates reads from this source instead of a microphone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A sine wave of amplitude 8000 stepping 0.2 radians per sample, restarting at i =
                // 0 on every read. The second sample is therefore (short) 1589.35 = 1589, which
                // the recording test finds at byte 46: after the 44-byte header and one 2-byte
                // sample.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i * 0.2));
                }
                try {
                    // Sleeping size / 8 ms means 1600 samples take 200 ms.
                    Thread.sleep(size / 8); // 8000 samples a second, as a microphone gives them
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, rather than swallowing the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                // Claims every requested sample was read, so the recorder never sees a short read.
                return size;
            }
        });
    }

    /**
     * The first start seeds 14 presets, stores First = false and shows a tutorial. A second start
     * must neither seed again nor show the tutorial.
     */
    @Test
    public void firstStartSeedsPresetsOnceAndShowsTutorial() {
        start();
        assertEquals(14, SoundRecordingActivity.AllEffects.size());
        assertEquals("Chipmunk", SoundRecordingActivity.AllEffects.get(4).EffectName);
        assertFalse(activity.getSharedPreferences("prefrences", 0).getBoolean("First", true));
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.close).performClick();
        assertFalse(tutorial.isShowing());

        // Only dialogs shown after this count belong to the second start, and each of those must
        // be a progress dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        // Reading the database directly proves the second start added no duplicate presets.
        assertEquals(14, new connect(activity).open().getAllEffects().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void recordWritesWavAndOpensChooser() throws Exception {
        start();
        click(R.id.start);
        assertEquals(R.drawable.reco2, icon(R.id.start));
        // The timer shows 0:1 once a full second has been recorded.
        waitFor(() -> text(R.id.timer).equals("0:1"));
        start(); // turning the device makes a new activity while the recording goes on
        // The stop click below goes to the new activity, so it can only stop the recording through
        // static state.
        Thread.sleep(400);
        click(R.id.start);
        assertEquals(R.drawable.reco, icon(R.id.start));

        // Offset 4 holds the RIFF size, file length minus 8; offset 40 holds the data size, file
        // length minus the 44-byte header.
        ByteBuffer wav = wav("record.wav");
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // At least 300 ms of 16-bit mono at 8000 Hz: 2 * 8000 * 300 / 1000 = 4800 bytes.
        assertTrue(wav.getInt(40) >= 2 * 8000 * 300 / 1000);
        assertEquals((short) (8000 * Math.sin(0.2)), wav.getShort(46));
        assertEquals(14, chooser().getAdapter().getCount());
    }

    @Test
    public void chooseEffectSetsItsValuesAndPlaysIt() throws Exception {
        record();
        // Set beforehand so the test can see that picking an effect clears it.
        SoundRecordingActivity.saved = true;
        ListView list = chooser();
        for (int i = 0; i < 14; i++) {
            assertEquals(SoundRecordingActivity.AllEffects.get(i).EffectName, list.getAdapter().getItem(i));
        }
        // Position 4 is Chipmunk, whose stored speed is 13 and pitch 15.
        pick(list, 4);
        assertEquals(13f, activity.speed, 0f);
        assertEquals(15f, activity.pitch, 0f);
        assertEquals("Chipmunk", activity.effectName);
        assertTrue(SoundRecordingActivity.choosen);
        assertFalse(SoundRecordingActivity.saved);
        assertEquals(R.drawable.pus, icon(R.id.play));
        assertTrue(new File(Effects.folder, "tst.wav").exists());
    }

    @Test
    public void playEffectFollowsSpeedAndToggles() throws Exception {
        record();
        // The unprocessed length, against which the plain effect's output is compared.
        int recorded = wav("record.wav").capacity();
        pick(chooser(), 2); // plain: speed, pitch and rate 1.0
        ByteBuffer normal = wav("tst.wav");
        assertEquals("RIFF", new String(normal.array(), 0, 4));
        assertEquals("WAVE", new String(normal.array(), 8, 4));
        // Header offsets: 22 holds the channel count (1, mono), 24 the sample rate, 32 the block
        // align (2 bytes per frame) and 34 the bits per sample.
        assertEquals(1, normal.getShort(22));
        assertEquals(8000, normal.getInt(24));
        assertEquals(2, normal.getShort(32));
        assertEquals(16, normal.getShort(34));
        assertEquals(normal.capacity() - 8, normal.getInt(4));
        assertEquals(normal.capacity() - 44, normal.getInt(40));
        // A speed of 1.0 keeps the file within 2 percent of the recording (recorded / 50).
        assertEquals(recorded, normal.capacity(), recorded / 50);
        assertTrue(SoundRecordingActivity.playing);

        // Advancing the looper by the 500 ms clip length lets playback complete, which clears the
        // flag and restores the play icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
        assertFalse(SoundRecordingActivity.playing);
        assertEquals(R.drawable.ply, icon(R.id.play));

        click(R.id.play);
        waitFor(this::playing);
        click(R.id.play);
        assertFalse(Effects.playing);
        assertEquals(R.drawable.ply, icon(R.id.play));

        pick(chooser(), 4); // speed and rate 1.3
        int fast = wav("tst.wav").capacity();
        // Stops playback first, because the chooser refuses to open while a clip plays.
        click(R.id.play);
        pick(chooser(), 6); // speed and rate 0.8
        int slow = wav("tst.wav").capacity();
        // A higher speed gives a shorter file and a lower speed a longer one.
        assertTrue(fast < normal.capacity() && normal.capacity() < slow);
    }

    @Test
    public void echoAndBackgroundPlayUnderTheClip() throws Exception {
        record();
        pick(chooser(), 8); // echo
        // The echo's second player starts only after a delay; 100 ms of looper time is enough for
        // it to begin.
        assertFalse(Effects.backplaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Effects.backplaying && Effects.background.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
        assertFalse(Effects.playing || Effects.backplaying);

        // The clip lasts 1000 ms and the background 300 ms, so the background is started again.
        AtomicInteger prepared = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(prepared.incrementAndGet() == 1 ? 1000 : 300, 0));
        pick(chooser(), 3); // background
        // The background effect copies the raw resource byte for byte into effect.wav.
        try (InputStream raw = activity.getResources().openRawResource(R.raw.background)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(Effects.folder, "effect.wav").toPath()));
        }
        assertTrue(Effects.backplaying);
        waitFor(() -> !SoundRecordingActivity.playing && icon(R.id.play) == R.drawable.ply);
        // One prepare for the 1000 ms clip plus at least two for the 300 ms background.
        assertTrue(prepared.get() >= 3);
    }

    @Test
    public void saveCopiesTheClipOnce() throws Exception {
        record();
        pick(chooser(), 4);
        // Playback must end before saving, or the save is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
        click(R.id.save);
        assertEquals("File Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The saved name begins with the effect name and is followed by digits, a three-character
        // word, more digits and .wav.
        File[] saved = Effects.folder.listFiles((dir, name) -> name.matches("Chipmunk\\d\\d-\\w{3}-\\d{4}\\d+\\.wav"));
        assertEquals(1, saved.length);
        // The saved file is an exact copy of the processed clip.
        assertArrayEquals(wav("tst.wav").array(), Files.readAllBytes(saved[0].toPath()));

        click(R.id.save);
        assertEquals("File already Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void busyButtonsAreRefused() throws Exception {
        start();
        click(R.id.play);
        assertEquals("You can't start playing while recording or no effect chosen", ShadowToast.getTextOfLatestToast());
        ListView list = chooser();
        // Picking position 2 before anything is recorded only warns; playback does not start.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // nothing recorded yet
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Record your voice first", ShadowToast.getTextOfLatestToast());
        assertFalse(SoundRecordingActivity.playing);
        assertEquals(R.drawable.ply, icon(R.id.play));
        click(R.id.start);
        // Forced true so that the refusal below can come only from recording in progress.
        SoundRecordingActivity.choosen = true;
        click(R.id.play);
        assertEquals("You can't start playing while recording or no effect chosen", ShadowToast.getTextOfLatestToast());
        click(R.id.save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can't save file while"));
        // Stops recording so the next pick can play.
        click(R.id.start);

        pick(chooser(), 2);
        click(R.id.start);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can't Start Recording while"));
        assertFalse(SoundRecordingActivity.recordStarted);
        // Counting dialogs shows that the refused click opens no chooser.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.chooseeffect);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can't choose effect while"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        click(R.id.save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can't save file while"));
    }

    @Test
    public void backIsRefusedWhileBusyElseFinishes() throws Exception {
        start();
        click(R.id.start);
        // While recording, back is refused and the activity stays open; after stopping, it
        // finishes.
        activity.onBackPressed();
        assertEquals("You cannot go back while recording or playing", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        click(R.id.start);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createdEffectIsStoredListedAndPlayable() throws Exception {
        record();
        Dialog create = create();
        // The default name ends with the stored counter, which starts at 0.
        assertEquals("Custom Effect0", ((EditText) create.findViewById(R.id.effectName)).getText().toString());
        ((EditText) create.findViewById(R.id.effectName)).setText("Robot's");
        ((SeekBar) create.findViewById(R.id.speedseek)).setProgress(8);
        ((SeekBar) create.findViewById(R.id.pitchseek)).setProgress(15);
        ((SeekBar) create.findViewById(R.id.rateseek)).setProgress(6);
        ((Spinner) create.findViewById(R.id.speffects)).setSelection(1);
        // Idling delivers the seek bar callbacks before their label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pitch: 15/20", ((TextView) create.findViewById(R.id.pitchtxt)).getText().toString());
        create.findViewById(R.id.submit).performClick();
        // Submitting reopens the chooser only after the new effect has been added as the fifteenth
        // entry.
        waitFor(() -> chooserShown() && SoundRecordingActivity.AllEffects.size() == 15);

        Effects stored = new connect(activity).open().getAllEffects().get(14);
        assertEquals("Robot's", stored.EffectName);
        // Seek progress 8, 15 and 6 are stored as speed 12, pitch 18 and rate 10; the apostrophe
        // in the name survives the database.
        assertEquals(12f, stored.speed, 0f);
        assertEquals(18f, stored.pitch, 0f);
        assertEquals(10f, stored.rate, 0f);
        assertEquals(1, stored.spEffect);
        // The counter advances to 1, which gives the next default name.
        assertEquals("1", activity.getSharedPreferences("prefrences", 0).getString("counter", ""));
        ListView list = chooser();
        assertEquals("Robot's", list.getAdapter().getItem(14));
        pick(list, 14);
        assertEquals("Robot's", activity.effectName);
        assertEquals(12f, activity.speed, 0f);
        // Lets playback end so that the chooser button is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));

        create = create();
        assertEquals("Custom Effect1", ((EditText) create.findViewById(R.id.effectName)).getText().toString());
    }

    @Test
    public void testVoicePlaysTalkingAndZeroIsWarned() throws Exception {
        start();
        Dialog create = create();
        create.findViewById(R.id.testvoice).performClick();
        waitFor(this::playing);
        int talking;
        try (InputStream raw = activity.getResources().openRawResource(R.raw.talking)) {
            talking = raw.readAllBytes().length;
        }
        // The test voice processes the talking resource at a speed near 1, so tst.wav stays within
        // 2 percent of its size.
        assertEquals(talking, wav("tst.wav").capacity(), talking / 50);
        create.findViewById(R.id.testvoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Effects.playing);

        ((SeekBar) create.findViewById(R.id.speedseek)).setProgress(0);
        // A speed of 0 is rejected with a toast, and activity.speed reads 4 afterwards.
        assertEquals("Value can't be 0", ShadowToast.getTextOfLatestToast());
        assertEquals(4f, activity.speed, 0f);

        Effects.folder = new File(Effects.folder, "tst.wav"); // no folder to write the clip into
        create.findViewById(R.id.testvoice).performClick();
        // The failed write must leave no progress dialog open and playback off, rather than
        // hanging.
        waitFor(() -> !progressShown() && !SoundRecordingActivity.playing);
    }

    private void start() {
        // setup() runs the full create, start and resume sequence; the wait covers seeding and
        // loading behind progress dialogs.
        activity = Robolectric.buildActivity(SoundRecordingActivity.class).setup().get();
        waitFor(() -> !SoundRecordingActivity.AllEffects.isEmpty() && !progressShown());
    }

    /**
     * Records about 300 ms, enough for the length checks elsewhere.
     */
    private void record() throws InterruptedException {
        start();
        click(R.id.start);
        Thread.sleep(300);
        click(R.id.start);
    }

    private Dialog create() {
        click(R.id.chooseeffect);
        // The create button sits inside the chooser dialog, which is why the chooser is opened
        // first.
        ShadowDialog.getLatestDialog().findViewById(R.id.creatneweffect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reuses a chooser that is already open, since clicking the button again would open a second
     * one.
     */
    private ListView chooser() {
        if (!chooserShown()) {
            click(R.id.chooseeffect);
        }
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemslist);
    }

    private boolean chooserShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The items list tells the chooser apart from the tutorial and create dialogs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.itemslist) != null;
    }

    private void pick(ListView list, int position) {
        // The position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(this::playing);
    }

    private boolean playing() {
        // Playback counts as started only when both flags are set and any processing dialog has
        // closed.
        return Effects.playing && SoundRecordingActivity.playing && !progressShown();
    }

    private static boolean progressShown() {
        // Scans every shown dialog, not just the latest, because a progress dialog can sit beneath
        // another dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Returns the resource id that the view's background drawable was created from, which
        // identifies the button's icon.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static ByteBuffer wav(String name) throws Exception {
        // WAV header fields are little-endian, so the buffer order must match for getInt and
        // getShort.
        return ByteBuffer.wrap(Files.readAllBytes(new File(Effects.folder, name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 tries, 20 ms apart: about ten seconds plus the idle time, before failing with
        // a timeout.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
