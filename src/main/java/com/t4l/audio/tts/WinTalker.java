package com.t4l.audio.tts;

import com.speechkit.JChantTTS;
import com.speechkit.JChantTTSEngine;
import com.speechkit.JChantTTSEvents;
import com.t4l.io.MiscIO;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Text-to-speech through a JChantTTS synthesizer. setVoice reads the engine's volume, pitch and
 * rate before switching the voice and pushes the same values back afterwards.
 */
public class WinTalker extends JFrame implements TalkerInterface,
        JChantTTSEvents {
    private JChantTTS mySynthesizer;
    private int APIval;

    private String text;
    private String voice;

    public WinTalker() {
        init();
    }

    private void init() {
        mySynthesizer = new JChantTTS(false);
        mySynthesizer.setStringProperty(10,
        // Application Serial Number
                "PROGRAM-SERIAL-PLACEHOLDER");
        mySynthesizer.setStringProperty(19,
        // Vendor Serial Number
                "VENDOR-SERIAL-PLACEHOLDER");

        // The first engine's API value gates pitch access in getPitch and setPitch.
        JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(0);
        APIval = engine.getAPI();

        // this is called to be sure we kill things on exit
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                dispose();
            }
        });
    }

    public void dispose() {
        if (mySynthesizer == null) {
            return;
        }

        // Exceptions are swallowed so dispose, also run from the shutdown hook, never throws.
        try {
            stop();
            mySynthesizer.finalize();
            mySynthesizer = null;
        } catch (Exception e) {

        }
    }

    public void start() {
        if (mySynthesizer == null) {
            init();
        }

        String ttsString = getText();
        // Double quotes are removed from the text before playback.
        ttsString = MiscIO.replaceText(ttsString, "\"", "");

        mySynthesizer.startPlayback(ttsString);
    }

    public void stop() {
        if (mySynthesizer == null) {
            return;
        }

        mySynthesizer.stopPlayback();
    }

    public void pause() {
        if (mySynthesizer == null) {
            return;
        }

        mySynthesizer.pausePlayback();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoice() {
        if (mySynthesizer == null) {
            init();
        }

        voice = mySynthesizer.getStringProperty(5);

        return voice;
    }

    public void setVoice(String voice) {
        if (mySynthesizer == null) {
            init();
        }

        // A null voice changes nothing, and the stored attributes are not re-applied.
        if (voice == null) {
            return;
        }

        // The current engine attributes are read first, as the engine's own whole numbers, so
        // they are re-applied below unchanged (a round trip through the float getters and the
        // truncating setters would lose a unit, e.g. volume 30 would come back as 29).
        int volume = mySynthesizer.getNumberProperty(36);
        int rate = mySynthesizer.getNumberProperty(31);
        // With an API value of 7, pitch is neither read nor written, as in getPitch and setPitch.
        int pitch = (APIval == 7) ? 0 : mySynthesizer.getNumberProperty(21);
        this.voice = voice;
        mySynthesizer.setStringProperty(5, voice);

        // re-apply the attributes after switching the voice
        mySynthesizer.setNumberProperty(36, volume);
        mySynthesizer.setNumberProperty(31, rate);
        if (APIval != 7) {
            mySynthesizer.setNumberProperty(21, pitch);
        }
    }

    public float getVolume() {
        if (mySynthesizer == null) {
            init();
        }

        // An engine value of 75 reads as 0.75.
        return ((float) mySynthesizer.getNumberProperty(36))
                * .01f;
    }

    public void setVolume(float volume) {
        if (mySynthesizer == null) {
            init();
        }

        // Truncates toward zero: 0.555 becomes 55.
        int v = (int) (100 * volume);
        mySynthesizer.setNumberProperty(36, v);
    }

    public float getPitch() {
        if (mySynthesizer == null) {
            init();
        }

        // With an API value of 7, pitch is neither read nor written: getPitch returns -1 and
        // setPitch does nothing.
        if (APIval == 7) {
            return -1;
        }
        // The factor is about 1/65356, the inverse of setPitch's scale, so 1.0 is sent as 65356
        // and reads back as 1.0.
        return ((float) mySynthesizer.getNumberProperty(21) * 1.5300813e-5f);
    }

    public void setPitch(float pitch) {
        if (mySynthesizer == null) {
            init();
        }

        if (APIval == 7) {
            return;
        }

        int v = (int) (65356 * pitch);
        mySynthesizer.setNumberProperty(21, v);
    }

    public float getRate() {
        if (mySynthesizer == null) {
            init();
        }

        // Inverse of setRate: engine 0 reads as 0.5, 10 as 1.0 and 20 as 1.5.
        return (((float) mySynthesizer.getNumberProperty(31) * 5.0e-2f) + .5f);
    }

    public void setRate(float rate) {
        if (mySynthesizer == null) {
            init();
        }

        // Maps 1.0 to 10, 0.5 to 0 and 0 to -10.
        int v = (int) (20 * rate) - 10;
        mySynthesizer.setNumberProperty(31, v);
    }

    public void hasEvent(Object level, Object data) {
        return;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.audio.tts.TalkerInterface#getVoices()
     */
    public String[] getVoices() {
        if (mySynthesizer == null) {
            init();
        }

        Vector vEngines = new Vector();
        // One name per engine, in engine index order.
        int numberOfEngines = mySynthesizer.getResourceCount(18, 0);

        for (int i = 0; i < numberOfEngines; i++) {
            JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(i);
            String s = engine.getEngine();
            vEngines.add(s);
        }

        return (String[]) vEngines.toArray(new String[vEngines.size()]);
    }

}
