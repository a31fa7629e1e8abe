/*
 * Prepares one audio entry of an animation for streaming into a SWF movie. The constructor trims
 * the entry to the animation's length and turns AIFF input into a temporary WAV file. It then
 * splits the samples into fixed-size blocks at 24 blocks per second of audio. Callers take the
 * sound definition or stream header, then pull blocks while hasNextStreamBlock is true.
 */
package com.t4l.animation.export;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;
import com.flagstone.transform.util.FSSoundConstructor;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioEntry;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.util.Strings;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class SWFAudioEntry {
	Animation animation;

	AudioEntry ae;

	FSSoundConstructor soundGenerator;

	int samplesPerBlock;

	int numberOfBlocks;

	int currentBlock;

	public SWFAudioEntry(Animation animation, AudioEntry ae) throws Exception {
		this.animation = animation;
		this.ae = ae;

		double alength = animation.getLength();
		// When the entry runs past the animation's end, a cloned copy is shortened instead: for a
		// 10 s animation, start 8 s and duration 5 s, the clone lasts 2 s.
		if ((ae.getStartTime() + ae.getDuration()) > alength) {
			AudioEntry clone = (AudioEntry) ae.cloneNode();
			clone.setDuration(alength - ae.getStartTime());
			ae = clone;
		}

		File f = ae.getFile();
		String t = MiscIO.getSuffix(f).toLowerCase();

		// Only WAV and MP3 go to the sound constructor as they are; AIFF is rewritten as WAV
		// through Java Sound, and any other suffix throws.
		if (!(t.equals("wav") || t.equals("mp3"))) { // not read directly...
														// can we convert it
														// to something that
														// is?
			if (t.equals("aiff") || t.equals("aif")) {
				AudioInputStream in = AudioSystem.getAudioInputStream(f);
				File newWAVFile = FileManager.createTempFile(null,
						"convertedAIFF", "wav", true);
				try {
					AudioSystem.write(in, AudioFileFormat.Type.WAVE, newWAVFile);
				} finally {
					in.close();
				}
				ae.setFile(newWAVFile);
				f = newWAVFile;
			} else {
				throw new RuntimeException(Strings.getDefaultStrings().get(
						"flash.export.unsupportedAudioFormat", t));
			}
		}

		soundGenerator = new FSSoundConstructor(f.getAbsolutePath());
		// Integer division: 44100 Hz gives 1837 samples per block.
		samplesPerBlock = soundGenerator.getSampleRate() / 24;
		numberOfBlocks = soundGenerator.getSamplesPerChannel()
				/ samplesPerBlock;
		// Blocks past the end of the animation are not streamed.
		numberOfBlocks = Math.min(numberOfBlocks,
				(int) ((alength - ae.getStartTime()) * 24));
		currentBlock = 0;
	}

	public FSDefineSound defineSound(int soundId) {
		return soundGenerator.defineSound(soundId);
	}

	public FSSoundStreamHead2 getHeader() {
		return soundGenerator.streamHeader(samplesPerBlock);
	}

	public boolean hasNextStreamBlock() {
		if (currentBlock < numberOfBlocks) {
			return true;
		}
		return false;
	}

	public FSSoundStreamBlock nextStreamBlock() {
		// The post-increment advances one block per call; check hasNextStreamBlock first.
		return soundGenerator.streamBlock(currentBlock++, samplesPerBlock);
	}

}
