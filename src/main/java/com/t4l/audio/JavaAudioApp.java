/*
 * A panel whose three buttons share one listener that branches on the event source. That listener
 * drives a JavaAudioRecorder and updates the message area and the OK button from the recorder's
 * state. The constructor places the message above a row of three buttons. It also checks whether
 * Java Sound offers an input line in the high-quality recording format; without one, recording is
 * disabled from the start. Closing only hides the enclosing window, so the file field can still be
 * read once the window is hidden.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A panel that records one sound through Java Sound. Record starts and stops the recording; OK
 * keeps it in <code>file</code> and closes the window, Cancel leaves <code>file</code> null.
 */
public class JavaAudioApp extends JPanel
{
	/**
	 * The recorded WAV file, or null when nothing was kept.
	 */
	public File file = null;

	JavaAudioRecorder recorder = new JavaAudioRecorder();
	JTextArea text = new JTextArea(3, 20);
	JButton recordButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
	JButton cancelButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.CancelButton"));
	JButton okButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.OKButton"));

	/**
	 * Any exception from the recorder or a button branch is caught here, logged, and shown in the
	 * text area rather than passed on to Swing.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				Object src = e.getSource();
				if (src == recordButton)
				{
					if (!recorder.isRecording())
					{
						recorder.startRecording();
						recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.StopButton"));
						text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.RecordingInProgressLabel"));
						// OK stays disabled while recording, and is enabled again only when
						// stopping yields a file.
						okButton.setEnabled(false);
					}
					else
					{
						recorder.stopRecording();
						recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
						AudioEntry entry = recorder.getAudioEntry();
						// A null entry and an entry without a file are treated alike: file stays
						// null and the no-input message is shown.
						file = entry == null ? null : entry.getFile();
						if (file == null)
						{
							text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.NoInputMessage"));
						}
						else
						{
							text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.InstructionalMessage"));
						}
						okButton.setEnabled(file != null);
					}
				}
				else if (src == cancelButton)
				{
					// Stopping first means no recording is left running after the window hides.
					if (recorder.isRecording())
					{
						recorder.stopRecording();
					}
					file = null;
					close();
				}
				else if (src == okButton)
				{
					close();
				}
			}
			catch (Exception ex)
			{
				ErrorManager.println(ex);
				// The clicked button's action command is appended in lower case. For a JButton
				// with no action command set, this is its label, so a label of Stop ends the
				// message with " stop.".
				text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
			}
		}
	};

	public JavaAudioApp()
	{
		super(new GridBagLayout());
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new Font("Default", Font.PLAIN, 14));

		// Row 0 holds the text area across all three columns and takes all extra space. Row 1
		// holds the three buttons at natural size, one per column, sharing the same insets.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(10, 10, 10, 10);
		add(text, c);
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 0;
		add(recordButton, c);
		c.gridx++;
		add(cancelButton, c);
		c.gridx++;
		add(okButton, c);

		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		okButton.addActionListener(actionListener);
		// OK starts disabled, so it cannot be pressed before a recording has produced a file.
		okButton.setEnabled(false);

		// Without an input line in the recording format, only Cancel is left.
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_HIGH));
		if (!AudioSystem.isLineSupported(info))
		{
			text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.NoInputMessage"));
			recordButton.setEnabled(false);
		}
		else
		{
			text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.InstructionalMessage"));
		}
	}

	/**
	 * Hides the window rather than disposing it. If the panel has no window ancestor, nothing
	 * happens.
	 */
	void close()
	{
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null)
		{
			w.setVisible(false);
		}
	}
}
