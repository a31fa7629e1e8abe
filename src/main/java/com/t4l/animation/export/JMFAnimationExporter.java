/*
 * Implements the exporter interface over the Java Media Framework and offers only the "avi" type.
 * exportMovie ignores the animation argument and instead reads a .mov file chosen in a file
 * dialog. It builds a DataSource and Processor for that file, moves the processor through
 * Configured and Realized with waitForState, and logs source, content-descriptor and track details
 * to standard error. For a push-buffer output it reads buffers from the first stream until end of
 * media, decodes each byte[] payload as a JPEG and hands it to the PNG exporter. It then writes
 * the processor output to dest through a DataSink and blocks until that sink reports end of stream
 * or an error.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.Time;
import javax.media.control.MonitorControl;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.swing.JFrame;

/**
 * Performs export using the Java Media Framework.
 */

public class JMFAnimationExporter implements AnimationExporter {
	public boolean editMovieType(final String type, final JFrame host, final Animation animation, final PreferenceManager prefs) {
		return false;
	}

	/**
	 * Slots 0 and 1 get fixed strings and slot 2 is left null.
	 */
	public Object[] getMovieTypeDescription(final String fileType, final PreferenceManager prefs) {
		final Object[] description = new Object[3];
		description[0] = "Cinepak";
		description[1] = "Unknown";
		return description;
	}

	public String[] getMovieTypes() {
		return new String[] { "avi" };
	}

	public boolean isMovieTypeEditable(final String type) {
		return false;
	}

	/**
	 * Monitor shared by StateListener, which notifies on it, and waitForState, which waits on it.
	 */
	Object stateLock = new Object();

	/**
	 * Set by StateListener when the processor closes; waitForState clears it at the start of each
	 * wait.
	 */
	boolean stateFailed = false;

	/**
	 * ControllerListener for the Processor.
	 */
	class StateListener implements ControllerListener {
		public void controllerUpdate(final ControllerEvent ce) {

			// If there was an error during configure or
			// realize, the processor will be closed
			if (ce instanceof ControllerClosedEvent) {
				stateFailed = true;
			}

			// All controller events, send a notification
			// to the waiting thread in waitForState method.
			if (ce instanceof ControllerEvent) {
				synchronized (stateLock) {
					stateLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Block until the processor has transitioned to the given state. Return
	 * false if the transition failed.
	 */
	private synchronized boolean waitForState(final Processor p, final int state) {
		// Each call registers a new listener, so the Realized wait runs with two listeners
		// attached. The listener is added before configure() or realize() so that no event from
		// the transition is missed.
		p.addControllerListener(new StateListener());
		stateFailed = false;

		// Call the required method on the processor
		if (state == Processor.Configured) {
			// Only Configured and Realized start a transition; for any other target the method
			// just waits.
			p.configure();
		} else if (state == Processor.Realized) {
			p.realize();
		}

		// Wait until we get an event that confirms the
		// success of the method, or a failure event.
		// See StateListener inner class
		synchronized (stateLock) {
			// The state is checked before each wait, so a notify that comes before the wait is not
			// lost. The wait ends when the target state is reached, a close is seen, or the thread
			// is interrupted, and the last two return false.
			while (p.getState() < state && !stateFailed) {
				try {
					stateLock.wait();
				} catch (final InterruptedException ie) {
					return false;
				}
			}
		}
		return !stateFailed;
	}

	public File exportMovie(final Animation animation, final String settings, final FeedbackMonitor monitor, final File dest, final PreferenceManager prefs) {
		Processor processor = null;
		try {
			final File inputFile = MiscFileDialog.openFileDialog(null, new JFrame(), new SuffixFileFilter("mov"), "movie files");
			final URL inputURL = inputFile.toURL();

			/* create a data source from it */
			final MediaLocator mediaSource = new MediaLocator(inputURL);
			MediaLocator mediaDest;
			DataSource dataSource = Manager.createDataSource(mediaSource);
			System.err.println("DATA SOURCE: " + dataSource.getClass().getName());

			System.err.println(dataSource instanceof PullBufferDataSource);
			System.err.println(dataSource instanceof PullDataSource);
			System.err.println(dataSource instanceof PushBufferDataSource);
			System.err.println(dataSource instanceof PushDataSource);

			String strContentType = dataSource.getContentType();
			/* create a processor by passing datasource to the Media Manager */
			processor = Manager.createProcessor(dataSource);
			// The processor must be Configured before setContentDescriptor and getTrackControls
			// can be used.
			boolean boolResult = waitForState(processor, Processor.Configured);
			if (boolResult == false) {
				throw new RuntimeException();
			}

			// The detected content type is replaced by "RAW"; if setContentDescriptor returns
			// null, that is only logged.
			strContentType = "RAW";
			/** Set the output content type **/
			final ContentDescriptor cd = new FileTypeDescriptor(strContentType);
			if (processor.setContentDescriptor(cd) == null) {
				System.err.println("Error setting content descriptor on processor");
			}

			ContentDescriptor[] supportedCDs = processor.getSupportedContentDescriptors();
			for (int cdIndex = 0; cdIndex < supportedCDs.length; ++cdIndex) {
				System.err.println(cdIndex + ": " + supportedCDs[cdIndex]);
			}
			TrackControl[] arrTrackControls = processor.getTrackControls();
			int nVideoTrackCount = 0;
			int nAudioTrackCount = 0;

			for (int i = 0; i < arrTrackControls.length; i++) {
				Format format = arrTrackControls[i].getFormat();
				System.err.println(i + ": " + format);
				if (format instanceof VideoFormat) {
					final VideoFormat videoFormat = (VideoFormat) format;
					System.err.println(videoFormat.getDataType() + ", " + videoFormat.getEncoding() + " " + videoFormat.getFrameRate());
					++nVideoTrackCount;
				}
				if (format instanceof AudioFormat) {
					++nAudioTrackCount;
				}
			}

			// getDataOutput needs a Realized processor. On failure the processor is closed here,
			// and the finally block closes it again with any exception ignored.
			boolResult = waitForState(processor, Processor.Realized);
			if (boolResult == false) {
				processor.close();
				throw new RuntimeException();
			}

			// Get the output data source of the processor
			dataSource = processor.getDataOutput();

			// Started before reading so the push streams deliver buffers.
			processor.start();
			System.err.println("second src: " + dataSource.getClass().getName());
			if (dataSource instanceof PushBufferDataSource) {
				final PushBufferDataSource pbds = (PushBufferDataSource) dataSource;
				pbds.connect();
				final PushBufferStream[] streams = pbds.getStreams();
				final Buffer buffer = new Buffer();
				// Only streams[0] is read, and an empty stream array throws, which reaches the
				// caller as a RuntimeException.
				for (int streamIndex = 0; streamIndex < 1; ++streamIndex) {
					Format format = streams[streamIndex].getFormat();
					System.err.println("Format " + streamIndex + ": " + format);
					// The first read comes before the loop so isEOM tests a filled buffer; each
					// pass then handles a buffer and reads the next.
					streams[streamIndex].read(buffer);

					while (buffer.isEOM() == false) {
						System.err.println("\t\t" + buffer.getDuration() + " " + buffer.getFormat());

						final Object obj = buffer.getData();
						// Payloads that are not byte arrays are skipped; byte arrays are decoded
						// as JPEG, converted to a BufferedImage and passed to exportPNG.
						if (obj instanceof byte[]) {
							final Image image = ImageIOToolkit.instance.createImage((byte[]) obj, "jpg", null);
							final BufferedImage bi = ImageUtilities.createBufferedImage(image);
							PngImageToolkit.exportPNG(bi);
						}

						streams[streamIndex].read(buffer);
					}
				}

				pbds.disconnect();
			}
			mediaDest = new MediaLocator(dest.toURL());

			final DataSink dataSink = Manager.createDataSink(dataSource, mediaDest);

			final MonitorControl monitorControl = (MonitorControl) processor.getControl("javax.media.control.MonitorControl");

			final Time duration = processor.getDuration();
			final int nMediaDuration = (int) duration.getSeconds();

			// A one-element array lets the anonymous listener change a flag that is captured as
			// final. An error event ends the wait just as end of stream does, and dest is returned
			// in both cases.
			final Object sinkLock = new Object();
			final boolean[] sinkDone = new boolean[1];
			dataSink.addDataSinkListener(new DataSinkListener() {
				public void dataSinkUpdate(final DataSinkEvent e) {
					if (e instanceof EndOfStreamEvent || e instanceof DataSinkErrorEvent) {
						synchronized (sinkLock) {
							sinkDone[0] = true;
							sinkLock.notifyAll();
						}
					}
				}
			});

			dataSink.open();
			try {
				dataSink.start();
				synchronized (sinkLock) {
					while (!sinkDone[0]) {
						sinkLock.wait();
					}
				}
			} finally {
				// The sink is closed even if start() throws or the wait is interrupted.
				dataSink.close();
			}

			return dest;
		} catch (final Throwable t) {
			// Runtime exceptions pass through unchanged; checked exceptions and Errors are wrapped
			// in a RuntimeException with the original as its cause.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				final RuntimeException e = new RuntimeException();
				e.initCause(t);
				throw e;
			}
		} finally {
			if (processor != null) {
				try {
					// Whenever a processor was created, it is closed here, on success and on failure.
					processor.close();
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Maps each byte to an opaque pixel with the unsigned byte in the low channel, so byte -128
	 * becomes 0xff000080.
	 */
	private static int[] convert(final byte[] bytes) {
		final int[] argb = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			argb[i] = 0xff000000 + (bytes[i] & 0xff);
		}
		return argb;
	}
}
