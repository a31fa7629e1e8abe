/*
 * Records microphone audio with Java Sound on a background thread and saves it as a temporary WAV
 * file, which getAudioEntry then wraps. startRecording stops any running capture or creates the
 * inner Capture, then starts a new capture thread. stopRecording clears Capture's thread field,
 * which ends the read loop, and waits for that thread to finish. After the loop the captured bytes
 * are trimmed at both ends, amplified and written to disk, setting the outer recordedFile field,
 * which is set to null if writing fails.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class JavaAudioRecorder implements AudioRecorder {
	
    /**
     * Returns a new array without the first and last PADDING bytes, e.g. 20000 bytes yields bytes
     * 6000 to 13999, 8000 bytes in all; input of 12000 bytes or fewer is returned as the same
     * array, untrimmed.
     */
    private byte[] chopOff(byte[] data) {
        //need to chop off the top and bottom of the file to get some sane thing
        //removes PADDING bytes from each end when the data is long enough
        int PADDING = 6000;

        if( data.length > PADDING * 2 ) {
            byte[] b = new byte[data.length - PADDING * 2];
            System.arraycopy(data,PADDING,b,0,b.length);
            return b;
        } else
            return data;
    }

    /**
     * Captures audio from a target data line into a temporary WAV file.
     */
    class Capture implements Runnable {

        TargetDataLine line;
        /**
         * Volatile so that a null written by stop() on another thread is seen by the read loop in
         * run().
         */
        volatile Thread thread;

        public void start() {
        	
            thread = new Thread(this);
            thread.setName("Capture");
            thread.start();
        }

        /**
         * Clears thread so that run's loop exits after its current read, then polls every 50 ms
         * until the old thread has died, so the caller blocks until the WAV file is written;
         * returns at once if no thread was started.
         */
        public void stop() {
            Thread theThread = thread;  // local variable to work with
            thread = null; // set instance variable to 'null'
            while (theThread != null && theThread.isAlive()) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    Thread.yield();
                }
            }
            
        }


        /**
         * The message is ignored; clearing thread is the only effect.
         */
        private void shutDown(String message) {
            thread = null;
        }

        /**
         * Captures the sound and record into a WAV file
         */
        public void run() {
            
            AudioFormat format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_HIGH);

            DataLine.Info info =
            new DataLine.Info(TargetDataLine.class,
            format);

            // On this and the other early returns below, recordedFile keeps whatever value it had
            // before.
            if ( ! AudioSystem.isLineSupported(info) )
            {
                shutDown("Line matching " + info + " not supported.");
                return;
            }

            // get and open the target data line for capture.

            try {
                line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(format, line.getBufferSize());
            } catch (LineUnavailableException ex) {
                shutDown("Unable to open the line: " + ex);
                return;
            } catch (SecurityException ex) {
                shutDown(ex.toString());
                return;
            } catch (Exception ex) {
                shutDown(ex.toString());	
                return;
            }

            // read the captured audio data into memory
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int frameSizeInBytes = format.getFrameSize();
            // A read chunk is an eighth of the line's buffer, counted in frames; e.g. a 88200-byte
            // buffer with 4-byte frames gives 11025 frames, so 44100 bytes per read.
            int bufferLengthInFrames = line.getBufferSize() / 8;
            int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
            byte[] data = new byte[bufferLengthInBytes];
            int numBytesRead;

            line.start();
            
            // The field is checked only between reads, so stopping takes effect after the blocking
            // read in progress returns.
            while (thread != null) {
                if((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1) 
                    break;
                out.write(data, 0, numBytesRead);
            }

            line.stop();
            line.close();
            line = null;
            try {
                out.flush();
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            byte[] audioBytes = out.toByteArray();

            
            //take out parts of silence
            audioBytes = chopOff(audioBytes);
            //amplify
            float multiplier = AmplifiedAudioInputStream.getRecommendedMultiplier(audioBytes, format);
            AmplifiedAudioInputStream.amplify(audioBytes, multiplier, format);
            
            //yuk, convert back to input stream what a hassle
            ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);

            // The frame count uses integer division, so a trailing partial frame left by trimming
            // is dropped.
            AudioInputStream audioInputStream = new AudioInputStream(bais, format, audioBytes.length / frameSizeInBytes);
            
            //also calculate the duration
            long milliseconds = (long)((audioInputStream.getFrameLength() * 1000) / format.getFrameRate());

            // Now save the recording to disk

            try {
                audioInputStream.reset();
                recordedFile =  FileManager.createTempFile(null, "record", "wav", true);
                // AudioSystem.write returns the number of bytes written; -1 is treated as failure.
                if (AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, recordedFile) == -1) {
                    throw new IOException("Problems writing to file");
                }
            } catch (Exception ex) {
                // Any failure in saving leaves recordedFile null, so getAudioEntry returns null.
                recordedFile = null;
                ex.printStackTrace();
            }
            
        }
        
        ////////END OF INNER CLASS CAPTURE
    }

    boolean recording = false;
    /**
     * Written by the capture thread at the end of run() and read by getAudioEntry on the caller's
     * thread.
     */
    File recordedFile = null;
    Capture capture = null;


    /**
     * Returns null until a capture has saved a file; otherwise wraps it with a 0.0 start value and
     * the localized "RecordedAudio" name.
     */
    public AudioEntry getAudioEntry() throws Exception{
        if (recordedFile == null) return null;
        else {
            return new AudioEntry(0.0, recordedFile, Strings.getDefaultStrings().getString("RecordedAudio"));
        }
    }

    public void initRecorder() throws Exception {
        capture = new Capture();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * One Capture is reused: a running capture is stopped first, which waits for its thread to
     * finish, and start() then creates a fresh thread; the first call creates the Capture through
     * initRecorder.
     */
    public synchronized void startRecording() throws Exception{
        //if already recording stop it
        recording = true;
        if(capture != null)
            capture.stop();
        else
          initRecorder();
        capture.start();

    }

    /**
     * Blocks, while holding this object's lock, until the capture thread has finished saving its
     * file.
     */
    public synchronized void stopRecording() throws Exception{
        recording = false;
        if(capture != null)
            capture.stop();
    }
}
