/*
 * A test window for a TalkerInterface, with a text area, a voice list, optional sliders and a
 * speak button. The constructor fills the list from getVoices, selects the current voice and
 * stacks every component in one GridBagLayout column. Sliders appear only for properties the
 * talker reports as zero or above, mapped from 0–1 onto 0–100. Clicks and slider changes call the
 * talker directly, and closing the window disposes the talker and exits the JVM.
 */
package com.t4l.audio.tts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TalkerDialog extends JFrame
{
	TalkerInterface talker;
	
	JPanel contentPane;
	
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JLabel textEntryLabel = new JLabel();
	JTextArea textEntryArea = new JTextArea();
	JButton speakButton = new JButton();
	JLabel voiceListLabel = new JLabel();
	JList voiceList = new JList();
	JScrollPane jScrollPane1 = new JScrollPane();
	JSlider volSlider;
	JSlider rateSlider;
	JSlider pitchSlider;
	JLabel volLabel = new JLabel("Volume");
	JLabel rateLabel = new JLabel("Rate");
	JLabel pitchLabel = new JLabel("Pitch");
	
	float volume=-1,rate=-1,pitch=-1;
	
	public TalkerDialog(TalkerInterface talker)
	{
		this.talker=talker;

		contentPane = (JPanel) getContentPane();
		setSize(new Dimension(360, 300));
		setTitle("T4L Talker");
		textEntryLabel.setRequestFocusEnabled(false);
		textEntryLabel.setText("Enter the text to synthesize and press the speak button.");
		textEntryArea.setText("");
		textEntryArea.setColumns(55);
		speakButton.setText("Speak");
		speakButton.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				speakButton_mouseClicked(e);
			}
		});
		voiceListLabel.setText("To change voice, select one from the list.");
		jPanel1.setLayout(null);
		voiceList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				voiceList_mouseClicked(e);
			}
		});
		voiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setBounds(new Rectangle(5, 142, 340, 64));
		jScrollPane1.getViewport().add(voiceList, null);
		voiceList.setListData(talker.getVoices());
		String currentVoice=talker.getVoice();
		// A null or unlisted name leaves the list with no selection; the true argument scrolls the
		// list to the selected entry.
		voiceList.setSelectedValue(currentVoice,true);


		GridBagLayout gbl=new GridBagLayout();
		contentPane.setLayout(gbl);
		GridBagConstraints gbc=new GridBagConstraints();		
		// gx stays 0 and gy goes up by one per row, so the order of the add calls is the
		// top-to-bottom order on screen.
		int gx=0,gy=0;
		gbc.anchor=GridBagConstraints.NORTH;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridheight=1;
		gbc.gridwidth=1;
		gbc.insets=new Insets(0,0,0,0);
		gbc.ipadx=0;
		gbc.ipady=0;
		gbc.weightx=1;
		gbc.weighty=0;		
		gbc.gridx=gx;
		gbc.gridy=gy++;
		contentPane.add(textEntryLabel,gbc);
		gbc.gridx=gx;
		gbc.gridy=gy++;
		// The text area and the voice list get weighty 1 and share any extra height, while labels,
		// sliders and the button keep their preferred height.
		gbc.weighty=1;		
		contentPane.add(textEntryArea,gbc);
		gbc.gridx=gx;
		gbc.gridy=gy++;
		gbc.weighty=0;		
		contentPane.add(voiceListLabel,gbc);
		gbc.gridx=gx;
		gbc.gridy=gy++;
		gbc.weighty=1;		
		contentPane.add(jScrollPane1,gbc);
		// A negative value means the property is not offered, so no slider is shown; a talker that
		// returns 0 still gets a slider, set to 0.
		if (talker.getVolume()>=0)
		{
			// A volume of 0.75 becomes 75. A value above 1.0 falls outside 0–100, and the JSlider
			// constructor rejects it.
			volSlider = new JSlider(JSlider.HORIZONTAL,0, 100, (int)(talker.getVolume()*100));
			volSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					slider_stateChanged(event);
				}
			});
			gbc.gridx=gx;
			gbc.gridy=gy++;
			gbc.weighty=0;
			contentPane.add(volLabel,gbc);
			gbc.gridx=gx;
			gbc.gridy=gy++;
			contentPane.add(volSlider,gbc);
		}

		if (talker.getRate()>=0)
		{
			rateSlider = new JSlider(JSlider.HORIZONTAL,0, 100, (int)(talker.getRate()*100));
			rateSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					slider_stateChanged(event);
				}
			});
			gbc.gridx=gx;
			gbc.gridy=gy++;
			gbc.weighty=0;
			contentPane.add(rateLabel,gbc);
			gbc.gridx=gx;
			gbc.gridy=gy++;
			contentPane.add(rateSlider,gbc);
		}

		if (talker.getPitch()>=0)
		{
			pitchSlider = new JSlider(JSlider.HORIZONTAL,0, 100, (int)(talker.getPitch()*100));
			pitchSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					slider_stateChanged(event);
				}
			});
			gbc.gridx=gx;
			gbc.gridy=gy++;
			gbc.weighty=0;
			contentPane.add(pitchLabel,gbc);
			gbc.gridx=gx;
			gbc.gridy=gy++;
			contentPane.add(pitchSlider,gbc);
		}		

		gbc.gridx=gx;
		gbc.gridy=gy++;
		gbc.weighty=0;
		contentPane.add(speakButton,gbc);
		
		validate();
	}


	///Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		// The super call runs first, so the normal close handling happens before the talker is
		// disposed and the process exits.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			talker.dispose();
			System.exit(0);
		}
	}

	void speakButton_mouseClicked(MouseEvent e)
	{
		// With empty text, the button speaks a greeting that names the selected voice; with no
		// selection, nothing is spoken.
		if (textEntryArea.getText().length() > 0)
		{
			talker.setText(textEntryArea.getText());
			talker.start();
		}
		else
		{
			String voice = (String)voiceList.getSelectedValue();
			if (voice != null)
			{
				String sText = "Hello! My name is " + voice + ". What's yours?";
				talker.setText(sText);
				talker.start();
			}
		}
	}

	void voiceList_mouseClicked(MouseEvent e)
	{
		String voice = (String) voiceList.getSelectedValue();
		if (voice != null)
		{
			talker.setVoice(voice);
		}
	}
	
	/**
	 * One handler serves all three sliders and tells them apart by identity.
	 */
	void slider_stateChanged(ChangeEvent e)
	{
		JSlider source = (JSlider)e.getSource();
		// Values sent while the knob is being dragged are ignored, so only the final position goes
		// out; a slider left at 40 sends 0.4f.
		if (!source.getValueIsAdjusting())
		{
			if (source == volSlider)
			{
				talker.setVolume(volSlider.getValue()*0.01f);
			}
			else if (source == rateSlider)
			{
				talker.setRate(rateSlider.getValue()*0.01f);
			}
			else if (source == pitchSlider)
			{
				talker.setPitch(pitchSlider.getValue()*0.01f);
			}
		}
	}
}
