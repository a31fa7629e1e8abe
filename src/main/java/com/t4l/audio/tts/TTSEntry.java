/*
 * An audio entry that speaks text instead of playing a clip. Its name and text come from a text
 * box in a document, found through a stored object id; the document is held as a transient value,
 * while the id and the text are stored values. getTTS reads the live text from that box, either
 * directly or from the first child of a scroll pane, and keeps the stored text when no box
 * resolves. play waits for a wall-clock start time and then hands the text to the shared TTS front
 * end.
 */
package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import javax.swing.SwingUtilities;

public class TTSEntry extends AudioEntry
{
	public static final String TEXT_BOX_DOCUMENT_KEY="text box document";
	public static final String TEXT_KEY="text";
	public static final String TEXT_BOX_ID_KEY="text box id";
	
	public String toString()
	{
		return "TTSEntry[name=\"" + getName() + "\" looping=" + isLooping() + " string=\"" + getString() + "\" id=" + getTextBoxID() + "]";
	}
	
	public TTSEntry(Document root)
	{
		super();
		// The document goes into a transient value and is used only to look up the text box.
		setTextBoxRoot(root);
	}
	
	public TTSEntry()
	{
		super();
	}
	
	public TTSEntry(TTSEntry entry)
	{
		super(entry);
	}

	public DocumentNode cloneNode()
	{
		return new TTSEntry(this);
	}
	
	/**
	 * When the id resolves to a box, that box's name is used; otherwise the inherited name is
	 * returned.
	 */
	public String getName()
	{
		VisualMember vtb=getTextBox(getTextBoxRoot());
		if (vtb!=null) return vtb.getName();
		return super.getName();
	}
	
	public Document getTextBoxRoot()
	{
		return (Document)getTransientValue(TEXT_BOX_DOCUMENT_KEY);
	}
	
	public void setTextBoxRoot(Document n)
	{
		setTransientValue(TEXT_BOX_DOCUMENT_KEY, n);
	}
	
	public String getTTS()
	{
		String s=(String)getValue(TTSEntry.TEXT_KEY);
		VisualMember vtb=getTextBox(getTextBoxRoot());
		if (vtb!=null)
		{
			if (vtb instanceof VisualTextBox)
			{
				s=((VisualTextBox)vtb).getTextBox().getText();
			}
			if (vtb instanceof VisualScrollPane)
			{
				Object obj=((VisualScrollPane)vtb).getChildAt(0);
				if (obj instanceof VisualTextBox)
				{
					s=((VisualTextBox)obj).getTextBox().getText();
				}
			}
		}
		// Writing the result back makes the stored text follow the last live read, so the entry
		// keeps the box's latest text.
		setValue(TTSEntry.TEXT_KEY, s);
		return s;
	}
	
	public double getDuration()
	{
		// Returns -1 because the spoken length is not computed here.
		return -1.0d;
	}
	
	public void play(boolean blocking, final long startTime)
	{
		Runnable runnable=new Runnable()
		{
			public void run()
			{
				// Polls every 25 ms until startTime. When not blocking, this runnable, including
				// the wait, runs on a separate thread.
				while (System.currentTimeMillis() < startTime)
				{
					try
					{
						Thread.sleep(25);
					}
					catch (InterruptedException ie)
					{
						Thread.yield();
					}
				}				
				String s=getTTS();
				if (s!=null)
				{
					TTS.setText(s);
					TTS.start();
				}
			}
		};
		if (blocking)
		{
			// When blocking, both the wait and the hand-off to TTS run on the caller's thread.
			runnable.run();
		}
		else
		{
			new Thread(runnable).start();
		}
	}
	
	public void stop()
	{
		TTS.stop();
	}
	
	public void stopPlaying()
	{
		TTS.stop();
	}
	
	/**
	 * The id must already be set, because a missing value makes the unboxing throw.
	 */
	public long getTextBoxID()
	{
		Number n=(Number)getValue(TEXT_BOX_ID_KEY);
		return n.longValue();		
	}
	
	public void setTextBoxID(long id)
	{
		setValue(TEXT_BOX_ID_KEY, new Long(id));
	}
	
	public String getString()
	{
		return (String)getValue(TEXT_KEY);
	}
	
	public void setString(String string)
	{
		setValue(TEXT_KEY, string);
	}
	
	/**
	 * Long.MIN_VALUE means no box is linked. Only VisualTextBox or VisualScrollPane nodes are
	 * returned; any other node type gives null.
	 */
	public VisualMember getTextBox(Document doc)
	{
		long id=getTextBoxID();
		if (id>Long.MIN_VALUE)
		{
			DocumentNode obj=doc.getObjectID(id, false);
			if (obj instanceof VisualTextBox)
			{
				return (VisualTextBox)obj;
			}
			if (obj instanceof VisualScrollPane)
			{
				return (VisualScrollPane)obj;
			}
		}
		return null;
	}
}
