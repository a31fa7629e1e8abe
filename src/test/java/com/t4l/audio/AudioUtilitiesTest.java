/*
 * Builds a quiet stereo tone as a WAV file and resamples it with AudioUtilities at low quality,
 * checking the new rate, channel count and length. The tone is then amplified by
 * AmplifiedAudioInputStream's recommended multiplier, and the test checks that the peak lands near
 * 90% of full scale. Further tests check that amplification clips 16-bit samples at full scale,
 * and that SimpleMIDIAudioPlayer's volume reaches controller 7 of its synthesizer. In that test,
 * reflection proxies stand in for the MIDI channel and synthesizer.
 */
package com.t4l.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import junit.framework.TestCase;

public class AudioUtilitiesTest extends TestCase {

    /**
     * Half a second of a quiet 440 Hz tone, 44100 Hz 16-bit stereo, peaking at 1000.
     */
    static File quietTone() throws Exception {
        // Signed little-endian 16-bit stereo makes each frame 4 bytes.
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        // 22050 frames at 44100 Hz is half a second.
        int frames = 22050;
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            int v = (int) Math.round(1000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            for (int c = 0; c < 2; c++) {
                // Each sample is written low byte first, and the same value goes to both channels.
                data[i * 4 + c * 2] = (byte) v;
                data[i * 4 + c * 2 + 1] = (byte) (v >> 8);
            }
        }
        File f = File.createTempFile("tone", ".wav");
        f.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    public void testResampledAndAmplifiedIntoAWav() throws Exception {
        File tone = quietTone();
        AudioEntry entry = new AudioEntry(0, tone, "tone", 0.5);
        AudioUtilities.resampleAudioEntry(entry, AudioUtilities.VALUE_QUALITY_LOW);
        File low = entry.getFile();
        // Resampling gives the entry a new file while getOriginalFile still returns the source.
        assertNotSame(tone, low);
        assertSame(tone, entry.getOriginalFile());

        AudioInputStream in = AudioSystem.getAudioInputStream(low);
        // Low quality is expected to give 11025 Hz mono.
        assertEquals(11025f, in.getFormat().getSampleRate(), 0.1f);
        assertEquals(1, in.getFormat().getChannels());
        byte[] samples = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
        int n = 0;
        while (n < samples.length) {
            int r = in.read(samples, n, samples.length - n);
            if (r < 0) break;
            n += r;
        }
        in.close();
        // For 16-bit mono, bytes / 2 is the frame count. Half a second at 11025 Hz is about 5512
        // frames, and a tolerance of 50 is allowed.
        assertTrue(Math.abs(samples.length / 2 - 11025 / 2) < 50);

        float m = AmplifiedAudioInputStream.getRecommendedMultiplier(samples, in.getFormat());
        // The tone peaks near 1000 of 32767, and 0.9 * 32767 / 1000 is about 29.5, so the
        // multiplier must fall between 25 and 35.
        assertTrue(m > 25 && m < 35);
        AudioInputStream loud = new AmplifiedAudioInputStream(
                new AudioInputStream(new ByteArrayInputStream(samples), in.getFormat(), samples.length / 2), m);
        File out = File.createTempFile("loud", ".wav");
        out.deleteOnExit();
        AudioSystem.write(loud, AudioFileFormat.Type.WAVE, out);

        AudioInputStream check = AudioSystem.getAudioInputStream(out);
        byte[] b = new byte[samples.length];
        int read = 0;
        while (read < b.length) {
            int r = check.read(b, read, b.length - read);
            if (r < 0) break;
            read += r;
        }
        check.close();
        int peak = 0;
        for (int i = 0; i + 1 < read; i += 2) {
            // Rebuilds each signed little-endian sample. The low byte is masked so that sign
            // extension does not corrupt it.
            peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
        }
        // 0.9 * 32767 is about 29490, and the peak must be within 40 of it.
        assertTrue("peak " + peak, Math.abs(peak - 0.9 * 32767) < 40);
    }

    public void testAmplifyingClipsAtFullScale() {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        byte[] data = { (byte) 0x10, (byte) 0x27, (byte) 0xf0, (byte) 0xd8 }; // 10000, -10000
        // Multiplying by 4 gives 40000 and -40000, beyond 16-bit range, so the samples must clamp
        // to 32767 and -32768.
        AmplifiedAudioInputStream.amplify(data, 4f, format);
        assertEquals(32767, (short) ((data[0] & 0xff) | (data[1] << 8)));
        assertEquals(-32768, (short) ((data[2] & 0xff) | (data[3] << 8)));
    }

    /**
     * This runtime's sequencer is no synthesizer, so play() opens one for it; that one stands
     * here for the sound device, which the machine lacks.
     */
    public void testMidiVolumeReachesTheSynthesizerThatPlays() throws Exception {
        // volume[0] records the last value sent to controller 7, and the proxy's getController
        // returns it. Every other proxied call returns null.
        final int[] volume = new int[1];
        final MidiChannel channel = (MidiChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MidiChannel.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("controlChange") && ((Integer) args[0]).intValue() == 7) volume[0] = ((Integer) args[1]).intValue();
                return m.getName().equals("getController") ? new Integer(volume[0]) : null;
            }
        });
        SimpleMIDIAudioPlayer player = new SimpleMIDIAudioPlayer(new File("song.mid"));
        // getSequencer(false) returns a sequencer that is not connected to the default device.
        player.sm_sequencer = MidiSystem.getSequencer(false);
        assertFalse(player.sm_sequencer instanceof Synthesizer);
        player.sm_synthesizer = (Synthesizer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Synthesizer.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals("getChannels") ? new MidiChannel[] { channel } : null;
            }
        });
        player.setVolume(0.5f);
        // Half of the 0 to 127 range is 63.5, which is expected as 63. getVolume then reads back
        // 63 / 127.
        assertEquals(63, volume[0]);
        assertEquals(63 / 127f, player.getVolume(), 0.001f);
    }
}
