/*
 * Builds a modal dialog that renders the given visual members into one bitmap, previews it as PNG
 * or JPEG along with the encoded file size, and on OK replaces those members in the document with
 * a single new image. setMembers checks the selection, sorts it, picks a default format and calls
 * writeImage. After that, changes to the format buttons, quality slider or background well run
 * writeImage again, which repaints the bitmap into bi and, for JPEG, keeps the encoded bytes in
 * data. saveChanges reads bi or data, writes a temporary file and performs one combined
 * remove-and-add action through the frame's action manager.
 */
package com.t4l.wb.editor;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *A wizard dialog that asks the user to choose a format and quality,
 *then flattens the passed in elements into a new bitmap within this
 *same document.
 */
class OptimizeDialog extends JDialog {
	JTextPane text = new JTextPane();

	JLabel label1 = new JLabel("Image Format:");
	JPanel formatRow = new JPanel(new GridBagLayout());
	JPanel row1 = new JPanel(new GridBagLayout());
	JPanel row2 = new JPanel(new GridBagLayout());
	JPanel options = new JPanel(new GridBagLayout());
	JRadioButton jpegButton = new JRadioButton("JPEG");
	JLabel sizeLabel = new JLabel("File Size: ??? K");
	JRadioButton pngButton = new JRadioButton("PNG");
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");
	ColorWell well = new ColorWell(Color.gray);
	JLabel wellLabel = new JLabel("Background Color:");
	/**
	 * Range 0 to 100; its value is passed straight to the JPEG encoder as the quality setting.
	 */
	FloatSlider quality = new FloatSlider(0f, 100f);
	JLabel qualityLabel = new JLabel("Image Quality:");
	JLabel qualityText = new JLabel("(" + quality.getValue() + ")");
	
	
	/**
	 * Greater than zero while the background color is being set
	 * programmatically, so the well's events are ignored.
	 */
	int adjustingColor;
	/**
	 * Fired by the color well; renders the preview again with the new background, unless
	 * setMembers is setting the color itself.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingColor > 0) return;
			writeImage();
		}
	};
	
	/**
	 * Shared by both format buttons and the quality slider. PNG disables the background and
	 * quality controls because the PNG path paints with no background color and uses no quality;
	 * JPEG enables them. Every event then refreshes the quality text and renders the preview
	 * again.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object src=e.getSource();
			if (src==pngButton) {
				well.setEnabled(false);
				wellLabel.setEnabled(false);
				quality.setEnabled(false);
				qualityLabel.setEnabled(false);
			} else if (src==jpegButton) {
				well.setEnabled(true);
				wellLabel.setEnabled(true);
				quality.setEnabled(true);
				qualityLabel.setEnabled(true);
			}
			qualityText.setText("("+quality.getValue()+")");
			writeImage();
		}
	};
	
	
	/**
	 * Used for the document editor, the action manager and error dialogs; it is separate from the
	 * owner frame passed to super.
	 */
	ApplicationFrame frame;
	public OptimizeDialog(JFrame frame, VisualMember[] data, ApplicationFrame aframe) 
	{
		super(frame, "Optimize For Web", true);
		this.frame = aframe;
		// One GridBagConstraints object is reused for every add, so each field changed for one
		// component must be reset before the next.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.weightx=1;
		c.weighty=0;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(8, 8, 3, 8);
		getContentPane().add(text, c);
		
		c.insets = new Insets(3, 8, 3, 3);
		c.gridy++;
		getContentPane().add(formatRow, c);
		c.gridy++;
		getContentPane().add(sizeLabel, c);
		c.gridy++;
		getContentPane().add(row1, c);
		c.gridy++;
		getContentPane().add(row2, c);
		c.gridy++;
		c.weighty=1;
		c.fill=GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		// Only the preview row gets vertical weight and fills both ways, so extra dialog height
		// goes to the image.
		getContentPane().add(imagePanel, c);
		c.gridy++;
		c.weighty=0;
		c.anchor=GridBagConstraints.EAST;
		c.weightx=0;
		getContentPane().add(options, c);

		// Resets the constraints so the same object can lay out each inner row panel, each
		// starting at cell 0,0.
		c.gridx=0;
		c.gridy=0;
		c.weightx=0;
		c.anchor=GridBagConstraints.CENTER;
		c.weighty=1;
		c.insets = new Insets(0, 0, 0, 6);
		formatRow.add(label1, c);

		c.gridx++;
		formatRow.add(jpegButton, c);
		c.gridx++;
		formatRow.add(pngButton, c);
		c.gridx++;
		c.weightx=1;
		// Empty panels with weightx 1 take the spare width and keep the controls packed to the
		// left.
		JPanel fluff = new JPanel();
		formatRow.add(fluff, c);

		c.gridx=0;
		c.gridy=0;
		c.weightx=0;
		row1.add(wellLabel, c);

		c.gridx++;
		row1.add(well, c);
		fluff = new JPanel();
		c.weightx=1;
		row1.add(fluff, c);

		c.gridx=0;
		c.gridy=0;
		c.weightx=0;
		row2.add(qualityLabel, c);
		c.gridx++;
		row2.add(quality, c);
		c.gridx++;
		row2.add(qualityText, c);
		fluff = new JPanel();
		c.weightx=1;
		row2.add(fluff, c);

		c.gridx=0;
		c.gridy=0;
		c.weightx=1;
		c.weighty=0;
		fluff = new JPanel();
		// Here the filler comes first, so Cancel and OK are pushed to the right edge.
		options.add(fluff, c);
		c.gridx++;
		c.weightx=0;
		options.add(cancelButton, c);
		c.gridx++;
		options.add(okButton, c);
		
		
		// The group makes the two formats exclusive. Listeners are attached before setMembers so
		// that its setSelected call fires the change listener.
		ButtonGroup bg=new ButtonGroup();
		bg.add(pngButton);
		bg.add(jpegButton);
		pngButton.addChangeListener(changeListener);
		jpegButton.addChangeListener(changeListener);
		quality.addChangeListener(changeListener);
		
		// Throws a RuntimeException for an animation or a locked member, so in those cases the
		// constructor fails.
		setMembers(data);
		// Pressing Enter in the dialog triggers OK and so saveChanges.
		getRootPane().setDefaultButton(okButton);
		well.addActionListener(actionListener);
		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		text.setEditable(false);
		text.setOpaque(false);
		addWindowListener(windowListener);
		imagePanel.setMode(BufferedImagePanel.MOVE_MODE);
	}
	protected void cleanUp()	{
		
		
	}
	WindowListener windowListener = new WindowAdapter() {
		public void windowClosed(WindowEvent e) {
			cleanUp();
		}
	};

	
	/**
	 * On OK the dialog hides only if saveChanges succeeds. A RuntimeException shows a generic
	 * error and leaves the dialog open, so the user can try again or cancel.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src=e.getSource();
			if (src==cancelButton) {
				cleanUp();
				setVisible(false);
			} else {
				try {
					saveChanges();
					setVisible(false);
				} catch (RuntimeException ex) {
					MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("ActionManager.ActionError"));
				}
			}
		}
	};
	
	/**
	 * Members in the canvas's sorted order, set by setMembers; members[0] decides the canvas and
	 * the insert position on save.
	 */
	VisualMember[] members;
	/**
	 * Latest flattened bitmap from writeImage, used by the PNG save.
	 */
	BufferedImage bi;
	/**
	 * PNG is encoded again from the current bitmap. JPEG reuses the bytes from the last preview,
	 * so the saved file matches the size shown. Exceptions are printed and rethrown, so the
	 * caller can keep the dialog open.
	 */
	public void saveChanges() {
		try {
			File f;
			byte[] data;
			if (pngButton.isSelected()) {
				f = FileManager.createTempFile(null, "image", "png", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PngImageToolkit.exportPNG(bi, baos, true);
				data = baos.toByteArray();
			} else {
				f = FileManager.createTempFile(null, "image", "jpg", true);
				data = this.data;
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
			VisualImage vi = new VisualImage(f, null);
			vi.setBounds(MiscAWT.getBounds(members));
			VisualCanvas canvas = members[0].getCanvas();
			// The index of the first sorted member is read before the removal runs and is used as
			// the insert position, so the image lands where that member was.
			int index = canvas.getIndex(members[0]);
			DocumentEditor de = frame.getDocumentEditor();
			RemoveAction raction = 
				new RemoveAction(de, members);
			AddAction aaction = new AddAction(de, canvas, vi, index, false, 0);
			// Remove and add are combined so the action manager runs them as one action.
			CombinedAction action = new CombinedAction(raction, aaction);
			frame.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	BufferedImagePanel imagePanel = new BufferedImagePanel();
	/**
	 * Last JPEG encoding from writeImage; null after a PNG preview.
	 */
	byte[] data;
	/**
	 * Every member is checked first, so the method throws before any state changes. vms must be
	 * non-empty, since vms[0] is read.
	 */
	public void setMembers(VisualMember[] vms) {
		for (int i=0; i<vms.length; i++) {
			if (vms[i] instanceof VisualAnimationMember) {
				throw new RuntimeException("You cannot flatten an animation.  JPEGs and PNGs cannot be used to encode an animation.");
			}
			if (vms[i].isLocked()) {
				throw new RuntimeException("At least one of these objects is locked, you cannot optimize locked objects.");
			}
		}
		VisualCanvas vc = vms[0].getCanvas();
		Paint paint = vc.getFill();
		// Only a solid Color fill can seed the well; any other paint leaves the well's current
		// color.
		if (paint instanceof Color) {
			// The counter is raised around setColor so any action event from the well is ignored;
			// members is not set yet, so writeImage could not run here.
			adjustingColor++;
			well.setColor((Color) paint);
			adjustingColor--;
		}
        // members must be assigned before a radio button is selected below, because selecting one
        // fires the change listener, which calls writeImage.
        DocumentNode[] dns = vc.sortChildren(vms);
        this.members = new VisualMember[dns.length];
        for(int i=0;i<dns.length;i++){
	        members[i] = (VisualMember) dns[i];
		}
		
		if (vms.length==1 && vms[0] instanceof VisualImage) {
			VisualImage vi = (VisualImage) vms[0];
			text.setText("You have an image selected.");
			// A single image defaults to JPEG only when its original file type is jpeg or jpg in
			// any letter case; every other type gives PNG.
			String imageType = MiscIO.getFileType(vi.getOriginalFile(), false);
			imageType = imageType.toLowerCase();
			if (imageType.equals("jpeg") || imageType.equals("jpg")) {
				jpegButton.setSelected(true);
			} else {
				pngButton.setSelected(true);
			}
		} else if (vms.length==1) {
			text.setText("You have an object selected.  By default it will be exported as a PNG.");
			pngButton.setSelected(true);
		} else {
			text.setText("You have "+vms.length+" objects selected.  They would not normally be exported as 1 image, but here you can flatten them together as 1 image if you like.");
			pngButton.setSelected(true);
		}
		lastSetMembers=System.currentTimeMillis();
		// The explicit call keeps the preview and size label in step with the final state.
		writeImage();
	}
	
	long lastSetMembers=0;
	JPGEncoder jpgEncoder = new JPGEncoder();
	protected void writeImage() {
		if (bi==null)
			ImageUtilities.checkinImage(bi);
		// PNG paints with a null background; JPEG uses the well's color as its background.
		Color c=well.getColor();
		if (pngButton.isSelected()) c=null;
		bi = MiscAWT.paint(members, c, false, false, true);
		// The preview is capped at 500 per side, plus 30 of padding: an 800x300 bitmap gives
		// 530x330, and a 200x100 one gives 230x130.
		Dimension dim = new Dimension(bi.getWidth(), bi.getHeight());
		boolean force=false;
		if (dim.width>500) {
			force=true;
			dim.width=500;
		}
		if (dim.height>500) {
			force=true;
			dim.height=500;
		}
		dim.width+=30;
		dim.height+=30;
		imagePanel.setPreferredSize(dim);
		imagePanel.setForcedZoom("ZOOM TO 100");
		try {
			if (pngButton.isSelected()) {
				imagePanel.setImage(bi);
				// The PNG is encoded here only to measure its length for the label; saveChanges
				// encodes it again.
				FakeOutputStream fos = new FakeOutputStream();
				PngImageToolkit.exportPNG(bi, fos, true);
				fos.close();
				// Drops earlier JPEG bytes so that data only ever holds output that matches the
				// current format.
				data=null;
				long len = fos.getLength();
				sizeLabel.setText("File Size: "+describeSize(len));
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int q = quality.getValue();
				JimiWriter jw = Jimi.createJimiWriter("image/jpeg", baos);
				JPGOptions jo=new JPGOptions();
				jo.setQuality(q);
				jw.setOptions(jo);
				jw.setSource(bi);
				jw.putImage(baos);

				baos.close();
				// The bytes are kept for saveChanges and then decoded, so the preview shows the
				// real JPEG compression.
				data = baos.toByteArray();
				imagePanel.setImage(
					ImageUtilities.createBufferedImage(data, "jpeg"));
				long len = data.length;
				sizeLabel.setText("File Size: "+describeSize(len));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sizeLabel.setText("Unknown File Size: Error Occurred");
			imagePanel.setImage(bi);
		}
	}
	/**
	 * Gives KB, or MB once the size is above 1024 KB. For example, 1536 bytes gives "1.5 KB".
	 * 3,000,000 bytes is 2929.7 KB, so it becomes 2.861 MB and prints "2.9 MB".
	 */
	protected String describeSize(long len) {
		float kb=(float)len/1024f;
		if (kb>1024) {
			float mb = (float) len/1024f / 1024f;
			return describeSize(mb)+" MB";
		}
		return describeSize(kb)+" KB";
	}
	/**
	 * Rounds to one decimal place: 12.34 becomes (int)(123.4+0.5)=123, then 12.3. Float.toString
	 * adds ".0" to whole values, for example "5.0".
	 */
	protected String describeSize(float kb) {
		int pow=10;
		int i=(int)(kb*pow+.5f);
		kb=(float)i;
		kb/=pow;
		return Float.toString(kb);
	}
}
