/*
 * Builds the Swing panel for a LensFlare filter, with sliders for diameter (the filter's scale)
 * and length, each running 0 to 1, and an AnglePanel that places the light. The angle is not
 * stored in the filter. getLightAngle derives it from the light's position, and setLightAngle
 * turns a chosen angle back into a position on a square ring around the image centre. Slider
 * changes and angle actions each write into the filter and then fire a ChangeEvent, while
 * updatePanel copies filter values back, all guarded by the shared adjustingControls flag.
 */
package com.t4l.raster.filters.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.LensFlare;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LensFlareEditor extends ImageFilterEditor {
	String DIAMETER_LABEL_KEY="LensFlare.Diameter";
	String LENGTH_LABEL_KEY="LensFlare.Length";
	String DIAMETER_TIP_KEY="LensFlare.DiameterTip";
	String LENGTH_TIP_KEY="LensFlare.LengthTip";
	String ANGLE_LABEL_KEY="LensFlare.Angle";
	String ANGLE_TIP_KEY="LensFlare.AngleTip";
	LensFlare filter;
	SimplePanel simplePanel;
	public LensFlareEditor(LensFlare filter) {
		super(filter);
		this.filter=filter;
		simplePanel=new SimplePanel(this);
	}
	/**
	 * Guard flag shared by updatePanel and both listeners. While it is true, control events are
	 * ignored, so refreshing the controls from the filter does not write back into it.
	 */
	boolean adjustingControls=false;
	static class SimplePanel extends JPanel {
		LocalizedFloatSlider lengthSlider,diameterSlider;
		AnglePanel anglePanel;
		LocalizedString angleTip;
		ChangeListener changeListener;
		final LensFlareEditor owner;
		public void updatePanel() {
			// Reads the localized tooltip again on every refresh, so the angle panel's tip matches
			// the strings in use at that moment.
			anglePanel.setToolTipText(angleTip.getLocalizedText());
			owner.adjustingControls=true;
			lengthSlider.setFloatValue(owner.filter.getLength());
			diameterSlider.setFloatValue(owner.filter.getScale());
			anglePanel.setAngle(owner.getLightAngle());
			owner.adjustingControls=false;
		}
		public SimplePanel(LensFlareEditor editor) {
			super(new GridBagLayout());
			owner=editor;
			anglePanel=new AnglePanel();
			angleTip=new LocalizedString.Basic(Strings.getDefaultStrings(),editor.ANGLE_TIP_KEY);
			changeListener=new ChangeListener() {
				// Handles only the two sliders. The angle panel reports through its own
				// ActionListener below, which goes through setLightAngle instead of a plain
				// setter.
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					owner.filter.setLength(lengthSlider.getFloatValue());
					owner.filter.setScale(diameterSlider.getFloatValue());
					owner.fireChangeListener(new ChangeEvent(SimplePanel.this));
					owner.adjustingControls=false;
				}
			};
			lengthSlider=new LocalizedFloatSlider(0f,1f,editor.LENGTH_TIP_KEY);
			diameterSlider=new LocalizedFloatSlider(0f,1f,editor.DIAMETER_TIP_KEY);
			anglePanel.setToolTipText(angleTip.getLocalizedText());
			anglePanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					owner.setLightAngle(anglePanel.getAngle());
					// The event's source is the angle panel itself, not this panel as in the
					// slider listener.
					owner.fireChangeListener(new ChangeEvent(anglePanel));
					owner.adjustingControls=false;
				}
			});
			lengthSlider.addChangeListener(changeListener);
			diameterSlider.addChangeListener(changeListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.NONE;
			c.insets=normalInsets;
			add(new LocalizedLabel(editor.DIAMETER_LABEL_KEY),c);
			c.gridy++;
			add(new LocalizedLabel(editor.LENGTH_LABEL_KEY),c);
			c.gridy++;
			add(new LocalizedLabel(editor.ANGLE_LABEL_KEY),c);
			c.gridy=0;
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1;
			add(diameterSlider,c);
			c.gridy++;
			add(lengthSlider,c);
			c.gridy++;
			add(anglePanel,c);
			c.gridy++;
			c.gridx=0;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.weighty=1;
			add(new JPanel(),c);
		}
	}
	/**
	 * dx and dy are the light's offset from the centre 0.5,0.5. The angle is measured clockwise
	 * from straight up, as setLightAngle expects, and lies within 0..2*PI. A light at 0.75,0.5
	 * gives PI/2, and a light exactly at the centre gives 0.
	 */
	private float getLightAngle() {
		float dx=filter.getLightX()-0.5f;
		float dy=filter.getLightY()-0.5f;
		float a=(float)Math.atan2(dx,-dy);
		return a<0 ? a+pi2 : a;
	}
	/**
	 * PI/4, the half-width of each of the four sectors that setLightAngle uses.
	 */
	float eight=(float)(Math.PI/4);
	/**
	 * A full turn, used to bring negative angles into 0..2*PI and to place the last sector
	 * boundary at 7*PI/4.
	 */
	float pi2=(float)(2*Math.PI);
	/**
	 * Pins one coordinate to 0.25 or 0.75 according to which sector, bounded at odd multiples of
	 * PI/4, holds the angle, and derives the other coordinate from it. For example, 0 gives
	 * 0.5,0.25, PI/2 gives 0.75,0.5 and PI gives 0.5,0.75. A negative angle, as the angle panel
	 * gives, is first turned by 2*PI, and NaN falls through to the last.
	 */
	final void setLightAngle(float angle) {
		float nx=-1,ny=-1;
		if (angle<0) angle+=pi2;
		// Top sector below PI/4. PI/8 gives x = 0.5 + 0.414*0.25, about 0.604, with y pinned at
		// 0.25.
		if (angle<eight) {
			ny=0.25f;
			nx=0.5f+(float)(Math.tan(angle)*ny);
		} else if (angle<Math.PI-eight) {
			nx=0.75f;
			ny=0.5f-(float)(Math.cos(angle)*0.25f);
		} else if (angle<Math.PI+eight) {
			ny=0.75f;
			nx=0.5f+(float)(Math.sin(angle)*0.25f);
		} else if (angle<pi2-eight) {
			nx=0.25f;
			ny=0.5f-(float)(Math.cos(angle)*nx);
		} else {
			ny=0.25f;
			nx=0.5f+(float)(Math.tan(angle)*ny);
		}
		filter.setLightX(nx);
		filter.setLightY(ny);
	}
	public JPanel getPanel() {
		return simplePanel;
	}
	public void updatePanel() {
		simplePanel.updatePanel();
	}
	/**
	 * Keeps the typed field and the base class's filter on the same object. The controls change
	 * only when updatePanel is called afterwards.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof LensFlare) {
			this.filter=(LensFlare)filter;
			super.filter=filter;
		} else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
