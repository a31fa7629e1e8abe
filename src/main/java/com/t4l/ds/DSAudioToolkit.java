/*
 * Plays audio entries through DirectShow filter graphs from the dsj library, keeping one graph per
 * entry ID in a static table that all instances share. getMovie looks up a graph or builds it
 * lazily, paused at time zero. play waits until a wall-clock time and then hands off to playClip,
 * which clamps the interval and rate, seeks, starts the graph, and starts a PlaybackWatcher thread
 * when a listener is given or the entry loops. stop records a per-file stop time in a second
 * static table, so a pending play request made before that stop gives up instead of sounding. The
 * editing operations print a message and a stack trace, then return false.
 */
package com.t4l.ds;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public class DSAudioToolkit implements AudioToolkit {

    /**
     * Keyed by a Long built from the entry ID. Values should be DSFiltergraph; getMovie drops any
     * other value it finds. The table is static, so every toolkit instance and playback thread
     * sees the same graphs.
     */
    static Hashtable movies = new Hashtable();
    static DSFilterInfo[][] devices;

    public DSAudioToolkit() {
    }

    public boolean copyClip(AudioEntry audio, double startTime, double duration) {
        System.err.println("Cannot do DSAudioToolkit.copyClip()");
        Thread.dumpStack();
        return false;
    }

    public AudioEntry createAudioEntry(File file, String name) throws Exception {
        // No graph is opened here; getMovie builds one the first time the entry is queried or
        // played.
        return new AudioEntry(0, file, name);
    }

    public boolean cutClip(AudioEntry audio, double startTime, double duration) {
        System.err.println("Cannot do DSAudioToolkit.cutClip()"); //NOI18N
        Thread.dumpStack();
        return false;
    }

    public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception {
        System.err.println("Cannot do DSAudioToolkit.deleteClip()"); //NOI18N
        Thread.dumpStack();
        return false;
    }

    /**
     * Returns the data type of the entry, or null if it cannot be determined.
     */
    public String getDataType(AudioEntry audio) {
        // Building the graph acts as the probe: any file the library can open is reported as
        // "sound", and a build failure gives null. A graph built here stays cached.
        DSFiltergraph movie = getMovie(audio, true);
        if (movie != null) {
            return "sound"; //NOI18N
        }
        return null;
    }

    public double getNaturalDuration(AudioEntry audio) throws Exception {
        DSFiltergraph movie = getMovie(audio, true);
        if (movie != null) {
            // Returns 0.0 when no graph can be built for the entry.
            return (double) movie.getDuration();
        }
        return 0.0;
    }
    /**
     * Returns the types of audio that this toolkit can read, as filename 
     * extensions (no "." prefix).
     */
    String[] readableTypes = new String[]{
        "wav",
        "au",
        "mp3",
        "mpg3",
        "wave",
        "aifc",
        "midi",
        "mid",
        "m4v",
        "mp4",
        "mpg4",
        "m4a",};

    /**
     * Returns the field itself, so a caller that changes the array changes this toolkit's list.
     */
    public String[] getReadableFileTypes() {
        return readableTypes;
    }

    public boolean pasteClip(AudioEntry audio, double insertionPoint) {
        System.err.println("Cannot do DSAudioToolkit.pasteClip()"); //NOI18N
        Thread.dumpStack();
        return false;
    }

    /**
     * startTime is a system time in milliseconds, and the entry's own start time in seconds is
     * added to it. For example, a startTime of 10000 and an entry start of 2.5 s give a wake-up at
     * 12500.
     */
    public boolean play(final AudioEntry audio, final boolean blocking, final long startTime, final double duration) throws Exception {
        DSFiltergraph movie = getMovie(audio, true);
        if (movie == null) {
            return false;
        }
        final Exception[] thrown = new Exception[1];
        // The Runnable runs inline when blocking and on a new thread otherwise. Exceptions are
        // stored in thrown so the blocking path can rethrow them; on the non-blocking path they
        // are only logged.
        Runnable r = new Runnable() {

            public void run() {
                long called = System.currentTimeMillis();
                long wakeup = (long) (startTime + 1000 * audio.getStartTime());
                // Loops because sleep can end early or be interrupted; after an interruption it
                // yields and checks the clock again.
                while (System.currentTimeMillis() < wakeup) {
                    try {
                        Thread.sleep(wakeup - System.currentTimeMillis());
                    } catch (Exception ex) {
                        Thread.yield();
                    }
                }
                long stopLastCalledAt = stopLastCalledAt(audio);
                // called is taken before the wait, so a stop for this file during the wait makes
                // stopLastCalledAt later than called, and playback is abandoned.
                if (called < stopLastCalledAt) {
                    return;
                }
                // offset is how late the wake-up was. It is passed, scaled by rate, as both the
                // start and the interval start so playback catches up. For example, waking 40 ms
                // late at rate 1 gives a start of 0.04 and a stop of 0.04 plus duration.
                long offset = System.currentTimeMillis() - wakeup;
                try {
                    double offsetSeconds = (offset / 1000.0);
                    float rate = audio.getRate();
                    playClip(audio, wakeup, offsetSeconds * rate, offsetSeconds * rate, (offsetSeconds + duration) * rate, rate, null);
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                    thrown[0] = ex;
                }
            }
        };
        // When blocking, the caller's thread also does the whole wait until wakeup.
        if (blocking) {
            r.run();
            if (thrown[0] != null) {
                throw thrown[0];
            }
        } else {
            Thread setupThread = new Thread(r);
            setupThread.start();
        }
        // Returns true as soon as the graph exists; a failure on the background thread is not
        // reported here.
        return true;
    }
    long delay = 50;

    /**
     * Times are in seconds. Passing a listener turns off real looping even for a looping entry:
     * actualLooping needs both no listener and a looping entry.
     */
    public boolean playClip(final AudioEntry audio, long systemStartingTime, double startTime0, double intervalStart0, double intervalStop0, float playbackRate, final ChangeListener listener) throws Exception {
        final DSFiltergraph movie = getMovie(audio, true);
        if (movie == null) {
            return false;
        }
        Throwable errorThrown = null;
        try {
            final boolean actualLooping = ((listener == null) && (audio.isLooping()));
            if (audio.isLooping()) {
                // For looping entries the stop is capped at the natural duration; a non-looping
                // entry is capped below at duration times rate.
                intervalStop0 = Math.min(audio.getNaturalDuration(), intervalStop0);
            }
            if (actualLooping) {
                intervalStart0 = 0;
            }
            final double intervalStart = intervalStart0;
            if (!audio.isLooping()) {
                intervalStop0 = Math.min(intervalStop0, audio.getDuration() * audio.getRate());
            }
            final double intervalStop = intervalStop0;

            // Wraps a start that is past the stop into the interval length. For example, a start
            // of 7 with interval 0 to 3 becomes 1. The second condition prevents a modulo by zero
            // or a negative length.
            while (startTime0 > intervalStop && intervalStop > intervalStart) {
                startTime0 = startTime0 % (intervalStop - intervalStart);
            }
            final double startTime = startTime0;
            final long calledAtTime = System.currentTimeMillis();
            // A negative starting time means "now".
            if (systemStartingTime < 0) {
                systemStartingTime = calledAtTime;
            }
            final long startedSystemTime = systemStartingTime;
            long finishTime = (long) (systemStartingTime + 1000 * audio.getDuration() + 0.5);
            if (!actualLooping) {
                finishTime = (long) (systemStartingTime + 1000 * (audio.getNaturalDuration() - startTime) + 0.5);
            }
            final long estimatedFinishTime = finishTime;
            // The graph takes whole milliseconds; the start time is in seconds.
            movie.setTimeValue((int) (startTime * 1000));
            // Rate is clamped to the range -1 to 2, so 3.0 becomes 2 and -5 becomes -1.
            if (playbackRate < -1) {
                playbackRate = -1;
            }
            if (playbackRate > 2) {
                playbackRate = 2;
            }
            movie.setRate(playbackRate);
            final File file = audio.getFile();
            // The watcher is always built but started only after play(), and only for the listener
            // or looping case.
            Thread watchThread = new PlaybackWatcher(this, actualLooping, startedSystemTime, movie, intervalStop, intervalStart, calledAtTime, audio, file, listener, startTime);
            movie.play();
            if ((listener != null) || (audio.isLooping())) {
                watchThread.start();
            }
        } catch (Throwable e) {
            errorThrown = e;
            ErrorManager.println(e);
        }
        // Errors that are not Exceptions are logged and swallowed, and the method still returns
        // true.
        if ((errorThrown != null) && (errorThrown instanceof Exception)) {
            throw (Exception) errorThrown;
        }
        return true;
    }

    /**
     * If the dialog cannot be built, the failure becomes an UnsupportedOperationException. After
     * show returns, a null file means the user cancelled, and a named file that does not exist is
     * also reported as unsupported.
     */
    public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException {
        DSAudioCaptureDialog dialog;
        try {
            dialog = new DSAudioCaptureDialog(host);
        } catch (Exception e) {
            System.err.println("The following error occurred when I tried to initialize the sound recorder:");
            ErrorManager.println(e);
            throw new UnsupportedOperationException(e.getLocalizedMessage());
        }
        dialog.show();
        File file = dialog.getFile();
        dialog.dispose();
        dialog = null;
        if (file == null) {
            // User cancelled recording.
            throw new UserCancelledException();
        }
        if (!file.exists()) {
            throw new UnsupportedOperationException();
        }
        // The default name for the new entry is looked up in the shared Strings table.
        return new AudioEntry(0, file, Strings.getDefaultStrings().get("QTAudioToolkit.DefaultRecordedAudioName")); //NOI18N
    }

    /** Cleans up any internal data, ie closing files, etc. */
    public void shutdown() {
        // Every cached value is removed; graph values are stopped and disposed first, and any
        // other value is just dropped.
        Enumeration keys = movies.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object movie = movies.get(key);
            if (movie instanceof DSFiltergraph) {
                DSFiltergraph d = (DSFiltergraph) movie;
                d.stop();
                d.dispose();
            }
            movies.remove(key);
        }
    }

    public boolean stop(AudioEntry audio) throws Exception {
        // No graph is created here, so an entry that was never played returns false. The stop time
        // is recorded before stopping, keyed by File, which cancels pending play requests for
        // every entry that shares the file.
        DSFiltergraph movie = getMovie(audio, false);
        if (movie != null) {
            long t = System.currentTimeMillis();
            stopLastTable.put(audio.getFile(), new Long(t));
            movie.stop();
            movie.dispose();
            // Removing the graph from the cache makes the next play build a fresh one.
            removeMovie(audio);
            return true;
        }
        return false;
    }
    /**
     * Maps each File to the system time in milliseconds of its last stop call.
     */
    private static Hashtable stopLastTable = new Hashtable();

    public static long stopLastCalledAt(AudioEntry e) {
        return stopLastCalledAt(e.getFile());
    }

    public static long stopLastCalledAt(File f) {
        Long lastCalled = (Long) stopLastTable.get(f);
        if (lastCalled == null) {
            // 0 means never stopped, so any play request is later and goes ahead.
            return 0;
        }
        return lastCalled.longValue();
    }

    /**
     * The arguments 2 and null are passed unchanged to the library. A new graph is seeked to 0 and
     * paused before it is cached. A build failure returns null without caching anything, so the
     * next call tries again.
     */
    private DSFiltergraph getMovie(AudioEntry audio, boolean create) {
        Long ID = new Long(audio.getID());
        Object m = movies.get(ID);
        if (m != null) {
            if (m instanceof DSFiltergraph) {
                return (DSFiltergraph) m;
            } else {
                // A bad value is removed and null is returned, even when create is true; the next
                // call will build a graph.
                movies.remove(ID); // remove bad data;
            }
        } else {
            // There is no data.
            if (create) {
                // try to create movie
                try {
                    DSFiltergraph newGraph = DSFiltergraph.createDSFiltergraph(audio.getFile().getAbsolutePath(), 2, null);
                    newGraph.setTimeValue(0);
                    newGraph.pause();
                    movies.put(ID, newGraph);
                    return newGraph;
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Removes the graph without stopping or disposing it, so callers must do that first, as stop
     * does.
     */
    final void removeMovie(AudioEntry audio) {
        Long ID = new Long(audio.getID());
        movies.remove(ID);
    }
}
