package com.t4l.audio;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.io.File;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class SimpleMIDIAudioPlayer extends SimpleAudioPlayer {

  /**
   * Extension match ignores case: "mid" and "MIDI" both qualify.
   */
  public static boolean supportsFile (File file) {
    String type = MiscIO.getFileType(file,true);
    if (type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi")) {
      return true;
    }
    return false;
  }

  Sequence sequence = null;
  Sequencer sm_sequencer = null;
  Synthesizer sm_synthesizer = null;

  public SimpleMIDIAudioPlayer (File file)
    throws Exception {
    setFile (file);
  }

  public void dispose ()
    throws Exception {
  }



	/**
   * Return a float between 0.0f and 1.0f
	 * that represents the current MIDI volume.
	 */
	public float getVolume () {
		// Volume is the mean of controller 7 over all channels scaled from 0-127; 16 channels at
		// 100 give about 0.787. It is read from the sequencer when it is itself a Synthesizer,
		// otherwise from the synthesizer that play() opened for it.
		if (sm_sequencer == null) {
			return 0.0f;
		}
		Synthesizer synthesizer = (sm_sequencer instanceof Synthesizer) ? (Synthesizer)sm_sequencer : sm_synthesizer;
		if (synthesizer != null) {
			MidiChannel channels[] = synthesizer.getChannels();
			double gain = 0.0d;
			int i = 0;
			for (i = 0; i < channels.length; i++) {
				gain += channels[i].getController(7)/127.0;
			}
			return (float)gain/channels.length;
		}
		return 0.0f;
	}

	/**
   * Return false if media is NOT playing.
   * Return true otherwise.
	 */
	public boolean isPlaying () {
    if (sm_sequencer != null && sm_sequencer.isRunning()) {
      return true;
    }
    return false;
	}


  public void play ()
    throws Exception {

    // The sequence is reloaded from the file on every play.
    sequence = MidiSystem.getSequence(file);

    if (sm_sequencer != null) {
      sm_sequencer.close();
    }
    if (sm_synthesizer != null) {
      sm_synthesizer.close();
      sm_synthesizer = null;
    }

    // Get the sequencer from the Java Sound API.
    if (SystemConfiguration.getJavaVersion() > 1.4f) {
			// getSequencer(false) returns a sequencer not tied to the default synthesizer, so the
			// connection below must be made by hand.
			sm_sequencer = MidiSystem.getSequencer(false);
    }
		else {
		  sm_sequencer = MidiSystem.getSequencer();
		}

		sm_sequencer.open();
		sm_sequencer.setSequence(sequence);

    // The sequencer might not be a Synthesizer, so, although
    // most Java Sound API classes provide built-in synthesized
    // midi, we might have to get one separately.  In any case, you
    // have to consume the synthesizer's sound output explicitly.
		if (! (sm_sequencer instanceof Synthesizer)) {
			try {
			  // Get the synth and hook it up to the sequencer
				sm_synthesizer = MidiSystem.getSynthesizer();
				sm_synthesizer.open();
				Receiver synthReceiver = sm_synthesizer.getReceiver();
				Transmitter seqTransmitter = sm_sequencer.getTransmitter();
				seqTransmitter.setReceiver(synthReceiver);
			}
			catch (MidiUnavailableException e) {
			  e.printStackTrace();
			  throw e;
			}
		}

    // Sequencer.start returns at once, so this play does not block.
    sm_sequencer.start();
    fireChangeListeners();
  }



  /**
   * Sets the volume while audioPlayer is playing. <P>
   * gain is any value from 0.0 to 1.0 that would be scaled to MIDIs minimum and
   * maximum. <P>
   *
   * For MIDI this is set by controlling the Volume MIDI Controller Value.
   *
   * @param gain is any value from 0 to 1.0
   */
  public void setVolume (float gain) {
    if (sm_sequencer == null) {
      return;
    }
		// The sequencer plays through itself when it is a Synthesizer, otherwise through the
		// synthesizer that play() opened for it.
		Synthesizer synthesizer = (sm_sequencer instanceof Synthesizer) ? (Synthesizer)sm_sequencer : sm_synthesizer;
		if (synthesizer != null) {
			MidiChannel channels[] = synthesizer.getChannels();
			int i = 0;
			double valueToSet = gain;
			for (i = 0; i < channels.length; i++) {
				// A gain of 0.5 sets each channel to 63.
				channels[i].controlChange(7, (int)(valueToSet*127));
			}
			return ;
		}
  }




  public void stop ()
    throws Exception {
    // Both devices are closed and nulled, so the next play reopens them and isPlaying reports
    // false.
    if (sm_sequencer != null) {
      sm_sequencer.close();
      sm_sequencer = null;
    }
		if (sm_synthesizer != null) {
			sm_synthesizer.close();
			sm_synthesizer = null;
		}
    fireChangeListeners();
  }



}
