/*
 * Reads a media file frame by frame through JMF for the FrameIterator API. The constructor drives
 * a Processor to Configured and then Realized using waitForState, starts it, connects its
 * push-buffer output and wraps the first video stream in a BufferConverter. One buffer is read
 * ahead, so hasNext only asks whether a buffer is waiting, and nextFrame converts that buffer
 * before reading the next. At end of media or on any conversion error, resources are released and
 * the buffer cleared, which ends iteration. main times one full pass over a file picked in a
 * dialog.
 */
package com.t4l.jmf;

import com.t4l.animation.FrameIterator;
import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.swing.JFrame;

/**
 * This class provides integration with our Frame and
 * Animation classes to the Java Media Framework.
 */
public class JMFFrameIterator extends FrameIterator
{
	Processor processor;
	PushBufferStream stream;
	Buffer buffer;

	VideoFormat videoFormat;
	PushBufferDataSource pbds;
	BufferConverter bufferToImage;
	int width, height;

	public static void main(String[] args)
	{
		openFile(null, true);
	}

	private static void openFile(File f, boolean printException)
	{
		if (f == null)
		{
			JFrame host = new JFrame();
			FileDialog dialog = new FileDialog(host);
			dialog.setVisible(true);
			host.dispose();
			// Cancelling the dialog throws here, before the try, so printException does not
			// suppress it.
			if (dialog.getFile() == null) {throw new NullPointerException();}
			f = new File(dialog.getDirectory() + dialog.getFile());
		}
		if (f == null) {throw new RuntimeException();}
		try
		{
			long time = System.currentTimeMillis();

			JMFFrameIterator iterator = new JMFFrameIterator(f);
			BufferedImage bi = null;
			// The previous image is passed back each time, so nextFrame refills it instead of
			// allocating one per frame.
			while (iterator.hasNext())
			{
				bi = iterator.nextFrame(bi);
			}

			time = System.currentTimeMillis() - time;

			System.err.println(f.getName());
			System.err.println("	time: " + time);
		}
		catch (Exception e)
		{
			if (printException)
			{
				e.printStackTrace();
			}
		}
	}

	public JMFFrameIterator(File file) throws MalformedURLException, IOException, NoDataSourceException, NoProcessorException
	{
		URL url = file.toURL();

		MediaLocator mediaSource = new MediaLocator(url);

		DataSource dataSource = Manager.createDataSource(mediaSource);
		this.processor = Manager.createProcessor( dataSource );
		boolean boolResult;
		// Both states must be reached in order before getDataOutput can be used; on failure the
		// processor is closed before throwing.
		boolResult = waitForState(this.processor, Processor.Configured);
		if (!boolResult)
		{
			this.processor.close();
			throw new RuntimeException();
		}
		boolResult = waitForState(this.processor, Processor.Realized);
		if (!boolResult)
		{
			this.processor.close();
			throw new RuntimeException();
		}
		dataSource= this.processor.getDataOutput();
		try
		{
			this.processor.start();

			if ( !( dataSource instanceof PushBufferDataSource ) )
			{
				throw new RuntimeException();
			}
			pbds = (PushBufferDataSource) dataSource;
			pbds.connect();
			
			this.buffer = new Buffer();
			
			PushBufferStream pbss[] = pbds.getStreams();
			// The stream == null test stops at the first video stream, so later video tracks are
			// ignored.
			for (int index = 0; (index < pbss.length) && stream == null; index++)
			{
				Format f = pbss[index].getFormat();
				if ( f instanceof VideoFormat )
				{
					videoFormat = (VideoFormat) f;
					this.stream = pbss[index];
					bufferToImage = new BufferConverter(this.videoFormat);
				}
			}

			if (bufferToImage == null) {throw new RuntimeException("Failed to identify video track.");}
			
			Dimension size = videoFormat.getSize();
			width = size.width;
			height = size.height;
		} catch (RuntimeException e)
		{
			if (pbds != null) {pbds.disconnect();}
			this.processor.close();
			throw e;
		}
		
		// Primes the lookahead buffer so hasNext is true exactly when a frame is ready.
		loadNextBuffer();
	}

	@Override
	public AudioTrack[] getAudioTracks()
	{
		return new AudioTrack[0];
	}

	@Override
	public Dimension getSize()
	{
		return new Dimension(width, height);
	}

	private boolean disposed = false;
	@Override
	public synchronized void dispose()
	{
		disposed = true;
		try
		{
			// Disconnect errors are printed and close errors ignored; both steps run so the
			// processor is closed even when disconnect fails.
			pbds.disconnect();
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		try {processor.close();} catch (Throwable t) {}
	}

	@Override
	public int getImageType()
	{
		return BufferedImage.TYPE_INT_RGB;
	}

	@Override
	public boolean hasNext()
	{
		if (buffer != null)
		{
			return true;
		}
		return false;
	}
	
	private void loadNextBuffer() throws IOException
	{
		// The same Buffer object is refilled each time; at end of media resources are released and
		// the null buffer makes hasNext false.
		stream.read(buffer);
		if (buffer.isEOM())
		{
			dispose();
			buffer = null;
		}
	}
	
	@Override
	public BufferedImage nextFrame(BufferedImage dest)
	{
		if (buffer == null)
		{
			return null;
		}

		if (dest == null)
		{
			Dimension d = getSize();
			dest = new BufferedImage(
					d.width,
					d.height,
					getImageType());
		}
		// Checked after allocation; internal disposal also clears the buffer, so this only fires
		// after an outside dispose call.
		if (disposed) {throw new IllegalStateException("This importer has already been disposed.");}
		
		try
		{
	        bufferToImage.loadBufferedImage(buffer, dest);
	        loadNextBuffer();
	        return dest;
		} catch (Throwable t)
		{
			t.printStackTrace();
			dispose();
			buffer = null;
			return null;
		}
	}
	
	@Override
	public int getFrameLength(int index)
	{
		return 1;
	}

	@Override
	public int getTimeScale()
	{
		return 1;
	}

	@Override
	public double getFrameLenth()
	{
		// Uses the duration of the lookahead buffer, the frame that the next nextFrame call
		// returns.
		return buffer.getDuration() / 1000.0d;
	}

	@Override
	public int getFrameRate()
	{
		return -1;
	}

	
	
	/**
	 * Lock and flag shared by StateListener and waitForState; the flag marks that the processor
	 * closed during a transition.
	 */
	Object stateLock = new Object();
	boolean stateFailed = false;
	/**
	  * Class which implements the ControllerListener interface.
	  * It listens for the configured and
	  * realized events of the controller.
	  */
	class StateListener implements ControllerListener
	{
		public void controllerUpdate(ControllerEvent ce)
		{
			// If there was an error during configure or
			// realize, the controller will be closed.
			if (ce instanceof ControllerClosedEvent) JMFFrameIterator.this.stateFailed = true;
			// All controller events wake up the thread waiting in waitForState.
			if (ce instanceof ControllerEvent)
			{
				synchronized (stateLock)
				{
					stateLock.notifyAll();
				}
			}
		}
	}
	private synchronized boolean waitForState(Processor p, int state)
	{
		// A new listener is added on each call, so after both transitions two listeners notify on
		// every event.
		p.addControllerListener(new StateListener());
		stateFailed = false;
		// Call the required method on the processor
		if (state == Processor.Configured)
		{
			p.configure();
		} else if (state == Processor.Realized)
		{
			p.realize();
		}
		// The state is tested before each wait, so a transition that completed before this point
		// is seen without waiting; the listener needs only stateLock, not the object lock held by
		// this method.
		synchronized (stateLock)
		{
			while (p.getState() < state && !stateFailed)
			{
				try
				{
					stateLock.wait();
				} catch (InterruptedException ie)
				{
					// An interrupt counts as failure.
					return false;
				}
			}
		}
		return !stateFailed;
	}
}
