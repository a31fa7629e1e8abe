package com.t4l.qt;

import com.t4l.animation.DummyAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

/**
 *	A class which holds a QuickTime handle to sound data (or a sequence of samples) and
 *  other objects which enable the data to be dynamically added to other QuickTime movies.
 */
public class QTSoundData implements StdQTConstants {
	/**
	 * The only two kinds of data handled; addToMovie throws a QTException for any other type
	 * value.
	 */
	public static final int TYPE_SOUND = 0, TYPE_MUSIC = 1;
	
	/**
	 * Set by assign from the media class. If a movie has no sound or music track, it keeps its
	 * default of TYPE_SOUND and sample stays null.
	 */
	int type;
	int timeScale;
	
	// Data for a set of samples
	QTSampleCopy sample[];
	
	/**
	 * One media sample with its data handle, description and timing, kept so it can be added again
	 * to another movie's media.
	 */
	class QTSampleCopy {
		QTHandle data;	
		SampleDescription description;
		
		// From the media sample
		int duration; 
		int flags;
		int numberOfSamples;
		int time;
		
		/**
		 * Frees the QuickTime objects when this copy is garbage-collected.
		 */
		protected void finalize() {
			try {
				data.disposeQTObject();
				description.disposeQTObject();
			}
			catch (QTException e) {
				ErrorManager.println(e);
			}
		}
		
		public QTSampleCopy(MediaSample sample, SampleDescription description) {
			this.description = description;
			// Keeps the MediaSample's own handle object, which finalize later disposes.
			this.data = sample.data;
			this.duration = sample.duration;
			this.flags = sample.flags;
			this.time = sample.time;
			this.numberOfSamples = sample.numberOfSamples;
		}
	}
	
	public QTSoundData (Media sndMedia) throws QTException {
		assign(sndMedia);
	}
	
	public QTSoundData (File f) throws IOException, QTException {
		this (MiscQT.readMovie(f));
	}

	/**
	 * Each sound or music track calls assign, which replaces the sample array, so only the last
	 * such track is kept. QuickTime track indices start at 1.
	 */
	public QTSoundData (Movie m) throws IOException, QTException {
		Media media[] = new Media[m.getTrackCount()];
		for (int i = 0; i < media.length; i++) { 
			media[i] = m.getIndTrack(i+1).getMedia();
			
			if (media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {
				assign(media[i]);
			}
		}
	}

	private void assign (Media sndMedia) throws QTException {
		timeScale = sndMedia.getTimeScale();
		
		SampleDescription description = null;
		int sampleTime = 0;
		int samplesTaken = 0;
		int count = 0;
		
		Vector samplesV = new Vector();
		QTSampleCopy sample = null;
		
		// For music, this reads samples one after another until every sample of the media has been
		// taken.
		while (samplesTaken < sndMedia.getSampleCount()) {
			if (sndMedia instanceof SoundMedia) {
				type = TYPE_SOUND;
				// Every copy uses description 1 of the media.
				description = ((SoundMedia)sndMedia).getSoundDescription(1);
			}
			else if (sndMedia instanceof MusicMedia) {
				type = TYPE_MUSIC;
				description = ((MusicMedia)sndMedia).getMusicDescription(1);
			}
			
			// Our own class
			sample = new QTSampleCopy(sndMedia.getSample(Integer.MAX_VALUE, sampleTime, sndMedia.getSampleCount()), description);
			samplesV.add(sample);
			
			count++;
			// The next read starts where this sample ends.
			sampleTime = sample.time + sample.duration;
			samplesTaken += sample.numberOfSamples;
			
			// For sound, a single copied sample stands for all samples of the media.
			if (type == TYPE_SOUND) {
				// Setting samplesTaken to the full count ends the loop after one pass.
				sample.numberOfSamples = sndMedia.getSampleCount();
				samplesTaken = sndMedia.getSampleCount();
			}
		}
		
		this.sample = (QTSampleCopy[])samplesV.toArray(new QTSampleCopy[samplesV.size()]);
	}
	
	/**
	 *	Copies this data into a Movie.
	 * 
	 */
	public Track addToMovie (Movie theMovie, double startTime, double maxDuration, float rate, Track track, boolean truncateToMovieLength, float volume)
		throws QTException {
			
		if (sample == null) return null;
		
		// If no track was provided, we make a new one.
		if (track == null) {
			// Zero width and height, since an audio track has no picture.
			track = theMovie.addTrack(0, 0, volume);
		}
		
		// A different media object is needed for each media type.
		Media media;
		if (type == TYPE_SOUND) {
			// The sample rate is rounded to an int, so 44099.6 gives 44100.
			int rateInt = (int)(((SoundDescription)sample[0].description).getSampleRate() + 0.5f);
			media = new SoundMedia(track, rateInt);
		}
		else if (type == TYPE_MUSIC)
			media = new MusicMedia(track, timeScale);
		else 
			throw new QTException("Unsupported data type.");
			
		// addSample calls must sit between beginEdits and endEdits, and getDuration below is read
		// only after the edits end.
		media.beginEdits();
		
		int sampleOffset = 0; 
		for (int i = 0; i < sample.length; i++) {
			media.addSample(
				sample[i].data,
				sampleOffset,		// byte offset to this sample's data
				sample[i].data.getSize(),		// byte size of this sample's data
				sample[i].duration,		// duration
				sample[i].description,
				sample[i].numberOfSamples,
				sample[i].flags);
				
				sampleOffset = 0;
		}
		
		media.endEdits();

		// Figure out what time in the movie to insert the media.
		// Start times must be rounded, never truncated. The constant 0.5 ensures this.
		int trackStartTime = (int)(startTime * theMovie.getTimeScale() + 0.5);
		
		// Figure out the duration to insert from the media
		if (maxDuration < 0) maxDuration = ((float)media.getDuration() / media.getTimeScale());
		
		// We can't use more than what the movie has left
		if (truncateToMovieLength) {
			// Limits the duration to the part of the movie left after startTime. If startTime is
			// past the end, the max below makes it 0.
			maxDuration = Math.min(maxDuration, (float)theMovie.getDuration() / theMovie.getTimeScale() - startTime);
			maxDuration = Math.max(0, maxDuration);
		}
		
		// In media numbers
		int kMediaTime = 0;
		// For example, 2 s at a media time scale of 22050 and rate 0.5 gives 22050.5, which
		// becomes 22050 media units.
		int duration = (int)(maxDuration * media.getTimeScale() * rate + 0.5);
		if (duration < 0) duration = media.getDuration();
		
		duration = Math.min(duration, media.getDuration());
		
		// Returns null rather than inserting an empty or negative span, so callers must accept a
		// null track.
		if (duration <= 0) {
			// Nothing to insert
			return null;
		}
		
		// Media time 0 means the media is inserted from its beginning.
		track.insertMedia(trackStartTime, kMediaTime, duration, rate);	
		
		return track;
	}
	
	// Adds every entry of the track that has a positive duration.
	public static void addAudioTrackToMovie (AudioTrack t, Movie theMovie, boolean truncateToMovieLength, String convertToThisType)
		throws QTException, IOException {
			
		if (t == null) return;
		
		for (int i = 0; i < t.getAudioEntryCount(); i++) {
			if (t.getAudioEntry(i).getDuration() > 0) {
				addAudioEntryToMovie(t.getAudioEntry(i), theMovie, truncateToMovieLength, convertToThisType);
			}
		}
	}
	
	
	// If the entry is looping, add this as many times as are necessary to fill up the audio track.
	public static void addAudioEntryToMovie (AudioEntry e, Movie theMovie, boolean truncateToMovieLength, String convertToThisType)
		throws QTException, IOException {
			
		if (e == null)
			return;
			
		
		// A null type adds every entry. Otherwise the entry's data type must match, ignoring case.
		if (convertToThisType == null || convertToThisType.equalsIgnoreCase(e.getDataType())) {
			File f = e.getFile();
			Movie orig;
			Movie m;
			QTSoundData d;
			Track track = null;
			
			// Convertion necessary?
			String suffix = MiscIO.getSuffix(f).toLowerCase();
			boolean convert = true;
			
			if (e.getDataType() == "music" || (suffix != null && suffix.length() > 0 && (suffix.equals("mov") || suffix.equals("moov")))) {
				convert = false;
			}
			
			if (convert) {
				try {
					// This may return the same file, for example a wav file. The cleanup below
					// deletes only a file that differs from the entry's own file.
					f = convertAudioFile(f);
				}
				catch (Exception ex) {
					ErrorManager.println(ex);
					throw new QTException("An error occurred while trying to convert the file \"" + f.getName() + "\""); 
				}
			}
			
			// From the file specified in the AudioEntry
			double startTime = e.getStartTime();
			orig = MiscQT.readMovie(f);
			m = orig;
			double maxDuration = e.getDuration();
			double firstStartTime = startTime;
			
			// A negative start time trims the sound. For example, with a natural duration of 5 s
			// and a start of -2 s, 3 s are kept, which is 1800 units at a time scale of 600, taken
			// from the end.
			if (startTime < 0) {
				// Keep only the part of the sound that falls after time zero.
				double realDuration = e.getNaturalDuration() + startTime;
				int keptDuration = (int)(realDuration * orig.getTimeScale());
				orig.setSelection(orig.getDuration() - keptDuration, keptDuration);
				m = orig.copySelection();
				maxDuration = realDuration;
				
				firstStartTime = 0;
			}
			
			d = new QTSoundData(m);
			
			// For example, a natural duration of 4 s with an entry duration of 2 s gives rate 2.0.
			// A looping entry keeps rate 1 and is repeated instead.
			float rate = (float)e.getNaturalDuration() / (float)e.getDuration();
			if (e.isLooping()) rate = 1.0f;
			
			double movieLength = theMovie.getDuration() / (double)theMovie.getTimeScale();
			if (truncateToMovieLength) {
				maxDuration = Math.min(maxDuration, movieLength - startTime);
			}
			
			// `Rate' is used to rescale sound tracks whose data are longer or shorter than their effective duration.
			
			// Add the original
			track = d.addToMovie(theMovie, firstStartTime, maxDuration, rate, track, truncateToMovieLength, e.getVolume());
			
			if (e.isLooping()) {
				// For looping sounds, add one more instance of the sound at a time.
				startTime += e.getNaturalDuration();
				
				// Each repeat starts one natural duration after the previous one, until the
				// entry's duration is reached.
				while (startTime < e.getStartTime() + e.getDuration()) {
					track = null;
					
					// Runs at most once, because orig and m are equal afterwards. maxDuration then
					// widens to the whole entry duration.
					if (m != orig) {
						orig.disposeQTObject();
						orig = m;
						d = new QTSoundData(orig);
						maxDuration = e.getDuration();
					}
					
					track = d.addToMovie(theMovie, startTime, maxDuration, rate, track, truncateToMovieLength, e.getVolume());
					
					startTime += e.getNaturalDuration();
				}  
			}
	
			if (m != orig) {
				m.disposeQTObject();
			}
			orig.disposeQTObject();
			
			// Get rid of the temporary converted audio file
			if (!f.equals(e.getFile())) {
				f.delete();
			}
		}
	}
	
	/**
	 * Files reported as wav are returned unchanged. Other files are exported to a new temporary
	 * movie file, which the caller deletes.
	 */
	public static File convertAudioFile (File in) throws Exception {
		// WAV files are used as they are
		String type = MiscIO.getFileType(in, true);
		
		if (type.equals("wav")) {
			return in;
		}
		
		Movie m = MiscQT.readMovie(in);
		
		// Export into a temporary movie file
		QTFile crashSolution = MiscQT.createTempFile("mov");
		
		MovieExporter me;
		
		me = new MovieExporter(movieFileType);
		
		MiscQT.convertMovie(crashSolution, m, null, me, null);
		m.disposeQTObject();
		
		return crashSolution;
	}
	
	// 'MooV'
	static final int movieFileType = 1299148630;
	
	/**
	 *	Merges the given entries into one temporary movie file and
	 *	returns a new audio entry for it, or null if this fails.
	 **/
	public static AudioEntry mergeAudioEntries
		(AudioEntry eArr[], String recordingFormat) {
		
		AudioEntry soundEntry;
		File soundFile;			

		try {
			QTFile recording;
			// Each entry is added at its own start time, counted from the start of the merged
			// movie, so the merged entry starts at zero.
			double startTime = 0;
			
			// Create the movie the entries are merged into
			File inMovie = FileManager.createTempFile(null, "audio", "MOV", true);
			QTFile qtI = MiscQT.getQTFile(inMovie, true);
			
			// 'TVOD' creator; delete current file, don't create a resource file
			Movie recordingMovie = Movie.createMovieFile(qtI, 1414942532,
				-1879048192);
			
			// Add an empty video track.
			QTVideoData.addVideoTrack(recordingMovie, new DummyAnimation(), null, new Vector());
			
			recordingMovie.setActive(true);
			
			// Figure out what to merge
			for (int i = 0; i < eArr.length ; i++) {
				// Truncation is off, so entries may reach past the movie's current length.
				addAudioEntryToMovie(eArr[i], recordingMovie, false, null);
			}
			
			MovieExporter exp;
			exp = new MovieExporter(movieFileType);
			
			// Create output file and QTFile corresponding to it
			soundFile = FileManager.createTempFile(null, "audio", "mov", true);
			recording = MiscQT.getQTFile(soundFile, false);

			MiscQT.convertMovie(recording, recordingMovie,    
				null, exp, null); 
			recordingMovie.disposeQTObject();
			inMovie.delete();
			
			soundEntry = new AudioEntry(recording);
			soundEntry.setStartTime(startTime);
			
			return soundEntry;
		}
		catch (Exception e) {
			// Any failure is printed, and null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
