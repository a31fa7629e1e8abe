/*
 * Renders a transition between two images as a frame-based Animation. Subclasses supply both
 * images for each frame, and paint turns the frame index into a progress from 0 to 1 and hands the
 * images to TransitionManager. Frame count and timing come from fps (a roaming preference, 24 by
 * default), the transition duration and an optional end delay that adds a held frame at each end.
 * main opens a small demo window for picking and playing a transition on two gradient images.
 */
package com.t4l.transition;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AnimationPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public abstract class TransitionAnimation implements Animation {
    Dimension size;
    Transition transitionName;
    TransitionOption transitionOption;
    float transitionDuration;

    public static void main( String[] args ) {
        FileManager.initialize( "Test" );
        PreferenceManager.initialize( "Test.pref", "Test2.pref" );
        ImageUtilities.initialize( true );
        TransitionManager.initialize();
        final BufferedImage bi1 = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );
        final BufferedImage bi2 = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g = bi1.createGraphics();
        g.setPaint( new GradientPaint( 0, 0, Color.red, 0, 100, Color.yellow ) );
        g.fillRect( 0, 0, 100, 100 );
        g.dispose();

        g = bi2.createGraphics();
        g.setPaint( new GradientPaint( 0, 0, Color.blue, 100, 0, Color.green ) );
        g.fillRect( 0, 0, 100, 100 );
        g.dispose();

        final JComboBox transitions = new JComboBox();
        final JComboBox options = new JComboBox();
        final AnimationPanel panel = new AnimationPanel( null, true, true );

        transitions.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The options follow the chosen transition; adding the first one starts it.
                options.removeAllItems();
                TransitionOption[] o = TransitionManager.getOptions( (Transition) transitions.getSelectedItem() );
                for ( int i = 0; i < o.length; i++ ) {
                    options.addItem( o[i] );
                }
            }
        } );
        options.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panel.setAnimation( new BasicTransitionAnimation( bi1, bi2, (Transition) transitions.getSelectedItem(),
                    (TransitionOption) options.getSelectedItem(), 5, 2 ) );
                panel.start();
            }
        } );

        // Both listeners are registered before the box is filled, so the first addItem selects the
        // first transition and its listener fills the options.
        final Transition[] t = TransitionManager.getTransitions( false );
        for ( int i = 0; i < t.length; i++ ) {
            transitions.addItem( t[i] );
        }

        JFrame f = new JFrame();
        f.getContentPane().setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        f.getContentPane().add( transitions, c );
        c.gridy++;
        f.getContentPane().add( options, c );
        c.gridy++;
        c.weighty = 1;
        f.getContentPane().add( panel, c );
        f.pack();
        f.show();
    }

    String name = "Untitled";
    float endDelay;

    int fps = PreferenceManager.roaming.getInt( "Frames.transitionRate", 24 );

    public TransitionAnimation( Dimension size, String transitionName, String transitionOption, float transitionDuration, float endDelay ) {
        this( size, TransitionManager.Legacy.getTransitionByName( transitionName ), TransitionManager.Legacy.getTransitionOptionByNames( transitionName, transitionOption ), transitionDuration, endDelay );
    }

    public TransitionAnimation( Dimension size, Transition transitionName, TransitionOption transitionOption, float transitionDuration, float endDelay ) {
        // Cloned so later changes to the caller's Dimension don't resize this animation.
        this.size = (Dimension) size.clone();
        this.transitionName = transitionName;
        this.transitionOption = transitionOption;
        this.transitionDuration = transitionDuration;
        this.endDelay = endDelay;
        // A null option leaves the option's name out of the title.
        if ( transitionOption != null ) {
            setName( transitionName.getLocalizedName() + " " + transitionOption.getLocalizedName() + " " + Strings.getDefaultStrings().get( "TransitionAnimation.Transition" ) );
        } else {
            setName( transitionName.getLocalizedName() + " " + Strings.getDefaultStrings().get( "TransitionAnimation.Transition" ) );
        }
    }

    public boolean canAdjustFps() {
        return true;
    }

    public AudioTrack getAudioTrack( int index ) {
        return null;
    }

    public int getAudioTrackCount() {
        return 0;
    }

    public int getFrameCount() {
        // For example, 24 fps, 2 s and a 0.5 s delay give 2 + 48 = 50 frames; the product is
        // truncated, so 24 × 1.3 s adds 31 frames.
        int i = ( ( endDelay > 0 ) ? /* a frame at the beginning */1 + /* and end */1 : 0 );
        return (int) ( i + ( fps * transitionDuration ) );
    }

    public int getFrameLength( int which, int timescale ) {
        // Every frame except a held end frame lasts timescale / fps, rounded up: 600 / 24 is
        // exactly 25, while 1000 / 24 gives 41, which becomes 42.
        if ( endDelay == 0 || !( which == 0 || which == getFrameCount() - 1 ) ) {
            int i = timescale / fps;
            if ( i * fps == timescale ) {
                return i;
            }
            return i + 1;
        }
        // Held end frames last endDelay in timescale units, rounded to the nearest: 0.5 s at 600
        // gives 300.
        return (int) ( endDelay * timescale + .5F );
    }

    public int getHeight() {
        return size.height;
    }

    public double getLength() {
        // The end delay is counted twice, once for each held frame.
        return transitionDuration + 2 * endDelay;
    }

    public String getName() {
        return name;
    }

    public int getPreferredTimeScale() {
        return fps;
    }

    public int getWidth() {
        return size.width;
    }

    public boolean isFrameAlphaEnabled( int idx ) {
        return true;
    }

    public boolean isRenameable() {
        return true;
    }

    public abstract BufferedImage getImage1( int frame );

    public abstract BufferedImage getImage2( int frame );

    public Rectangle[] paint( Graphics2D g, int frame ) {
        // Frame 0 maps to 0 and the last frame to 1; with 50 frames, frame 49 gives 49 / 49 = 1.
        // With a single frame, float 0 / 0 gives NaN.
        float progress = frame/(getFrameCount()-1f);
        BufferedImage bi1 = getImage1( frame );
        BufferedImage bi2 = getImage2( frame );
        g.setRenderingHints(VisualComponent.qualityHints);

        if( bi1 != null && bi2 != null ) {
            // Clearing to transparent first stops whatever g held from showing where the
            // transition leaves pixels untouched; SrcOver is then restored for the transition's
            // drawing.
            g.setComposite( AlphaComposite.Clear );
            g.fillRect( 0, 0, bi1.getWidth(), bi1.getHeight() );
            g.setComposite( AlphaComposite.SrcOver );

            // prepareTransition and finishedTransition bracket every frame, so each frame is
            // painted as its own run.
            TransitionManager.prepareTransition( transitionName, transitionOption, size );
            TransitionManager.paintTransition( g, bi1, bi2, transitionName, transitionOption, progress, true );
            TransitionManager.finishedTransition( transitionName, transitionOption, size );

            return new Rectangle[] { new Rectangle( 0, 0, size.width, size.height ) };
        } else {
            throw new RuntimeException( "At least one image for frame " + frame + " was null." );
        }
    }

    public void setFps( int fps ) {
        this.fps = fps;
    }

    public boolean setName( String name ) {
        // Returns false and changes nothing when the name is the same; otherwise it renames and
        // returns true.
        if ( this.name.equals( name ) ) {
            return false;
        }
        this.name = name;
        return true;
    }

}
