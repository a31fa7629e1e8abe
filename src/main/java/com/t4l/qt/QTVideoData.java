/*
 * Encodes an Animation as a QuickTime video track. addVideoTrack creates the track and media and
 * brackets addVideoSample in an edit session. addVideoSample paints each frame into a
 * BufferedImage, copies it into an offscreen graphics world, compresses it with one compression
 * sequence and appends it as a sample timed in the animation's preferred time scale. The native
 * objects used are either disposed at the end or handed to the caller's vector. One cached image
 * per size and one rendering-hints set are shared across calls under the images lock.
 */
package com.t4l.qt;

import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class QTVideoData implements StdQTConstants {
	private static boolean reportedImageTypeError = false;

	/**
	 * After the samples are added, the media's whole duration is inserted at track time 0 with
	 * rate 1.
	 */
	public static void addVideoTrack(Movie theMovie, Animation anim, FeedbackMonitor monitor, Vector disposables) throws Exception {
		int kNoVolume = 0;
		int kVidTimeScale = anim.getPreferredTimeScale();

		Track vidTrack = theMovie.addTrack(anim.getWidth(),
				anim.getHeight(), kNoVolume);

		VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);

		vidMedia.beginEdits();
		addVideoSample(vidMedia, anim, monitor, kVidTimeScale, disposables);
		vidMedia.endEdits();
		int kTrackStart = 0;
		int kMediaTime = 0;
		int kMediaRate = 1;
		vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia
				.getDuration(), kMediaRate);
	}

	/**
	 * Expects beginEdits to have been called on vidMedia. The buffer is sized with
	 * getMaxCompressionSize for the same depth, quality and codec type the sequence uses, so each
	 * compressed frame fits in it.
	 */
	public static void addVideoSample(VideoMedia vidMedia, Animation anim, FeedbackMonitor monitor, int kVidTimeScale, Vector disposables) throws Exception {
		// Data structures
		QDRect rect = new QDRect(anim.getWidth(), anim.getHeight());
		QDGraphics gw = new QDGraphics(rect);

		// First find out how big our compressed buffer needs to be, and
		// set up image
		int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap()
				.getPixelSize(), 1023, 1919706400,
				CodecComponent.anyCodec);

		// Create that sized buffer to hold compressed data
		QTHandle imageHandle = new QTHandle(size, true);
		RawEncodedImage compressedImage = RawEncodedImage
				.fromQTHandle(imageHandle); // for speedy access

		CSequence seq = new CSequence(gw, rect, gw.getPixMap()
				.getPixelSize(), 1919706400,
				CodecComponent.bestFidelityCodec,
				1023, 1023, anim.getFrameCount(),
				null, 0);

		// One description from the sequence is reused for every sample.
		ImageDescription desc = seq.getDescription();

		try {
		for (int frame = 0; frame < anim.getFrameCount(); frame++) {
			if (monitor != null) {
				// watch for user abort
				if (monitor.isDone()) {
					throw new Exception("User cancelled.");
				}
				// report successive steps to observers
				monitor.setProgress((frame + 1) * 100
						/ anim.getFrameCount());
				monitor.setNote(Strings.getDefaultStrings().get(
						"QTVideoData.StepMessage")
						+ " " + (frame + 1));
			}

			// paintAnimationInGWorld graphics to offscreen
			gw = paintAnimationInGWorld(anim, gw, frame);

			// squeeze it into compressed data buffer
			CompressedFrameInfo cfInfo = seq
					.compressFrame(
							gw,
							rect,
							4,
							compressedImage);

			// A similarity of 0 marks a key frame, added with flag 0; every other frame is added
			// with flag 1.
			boolean isKeyFrame = cfInfo.getSimilarity() == 0;

			// append sample to movie, reusing the same description

			int duration = anim
					.getFrameLength(frame, kVidTimeScale);
			// Only a zero-length last frame is replaced, by a 24th of the time scale; with a scale
			// of 600 it becomes 25. A zero or negative length anywhere else throws.
			if (duration == 0 && anim.getFrameCount() - 1 == frame) {
				duration = kVidTimeScale / 24;
			}
			if (duration > 0) {
				try {
					vidMedia.addSample(imageHandle, 0, cfInfo
							.getDataSize(),
							duration,
							desc, 1, isKeyFrame ? 0
									: 1);
				} catch (Exception e) {
					// Prints the frame's values to standard error before rethrowing the same
					// exception.
					System.err.println("frame: " + frame + "/"
							+ anim.getFrameCount());
					System.err.println("info.getDataSize(): "
							+ cfInfo.getDataSize());
					System.err.println("duration: " + duration);
					System.err.println("kVidTimeScale: "
							+ kVidTimeScale);
					System.err.println("isKeyFrame: " + isKeyFrame);
					throw e;
				}
			} else {
				System.err.println("duration = " + duration);
				throw new RuntimeException(
						"At least 1 frame had a zero or negative duration.");
			}
		}
		} finally {
		// With no vector, all five objects are disposed here; otherwise they go into the caller's
		// vector, leaving their disposal to whoever holds it.
		if (disposables==null){
		    gw.disposeQTObject();
		    imageHandle.disposeQTObject();
		    compressedImage.disposeQTObject();
		    seq.disposeQTObject();
		    desc.disposeQTObject();
		}else{
		    disposables.add(gw);
		    disposables.add(imageHandle);
		    disposables.add(compressedImage);
		    disposables.add(seq);
		    disposables.add(desc);
		}
		}
	}

	/**
	 * One ARGB buffer per animation size, keyed by a Dimension that compares by width and height,
	 * so animations of equal size reuse the same buffer.
	 */
	static Hashtable images=new Hashtable();
	static RenderingHints qualityHints;
	/**
	 * Paints one frame into the cached buffer and copies it into a graphics world; callers must
	 * use the returned world. The whole body holds the images lock because the buffer and the
	 * hints are shared.
	 */
	public static QDGraphics paintAnimationInGWorld(Animation anim, QDGraphics gw, int frame) throws Exception {
		synchronized(images){
			Dimension d=new Dimension(anim.getWidth(),anim.getHeight());
			BufferedImage s=(BufferedImage)images.get(d);
			if (s==null){
				s=new BufferedImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB);
				images.put(d,s);
			}
			Graphics2D g2d=s.createGraphics();
			// Built lazily on the first call, then reused for every later frame.
			if (qualityHints==null){
				 qualityHints = 
	               new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
	                                  RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				 qualityHints.put(RenderingHints.KEY_ANTIALIASING,
						 RenderingHints.VALUE_ANTIALIAS_ON);
				 qualityHints.put(RenderingHints.KEY_COLOR_RENDERING,
                         RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				 qualityHints.put(RenderingHints.KEY_DITHERING, 
						  RenderingHints.VALUE_DITHER_ENABLE);
			     qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS,
			                    RenderingHints.VALUE_FRACTIONALMETRICS_ON );
				 qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
				 qualityHints.put(RenderingHints.KEY_RENDERING,
	                     RenderingHints.VALUE_RENDER_QUALITY );
			     qualityHints.put(RenderingHints.KEY_STROKE_CONTROL,
		                    RenderingHints.VALUE_STROKE_PURE );
				 qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,  
		                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			}
			g2d.setRenderingHints(qualityHints);
			anim.paint(g2d, frame);
			gw = QTImage.paintImageInGWorld(s, gw);
		}
		return gw;
	}
}
