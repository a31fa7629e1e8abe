/*
 * Paints an Aqua-style look for a tabbed component panel: gradient-filled tabs with a cut-corner
 * outline, a ">>" overflow button, and a band of colored stripes under the main panel. The
 * selected and unselected tab fills are each rendered once into an off-screen image, which is
 * replaced only when a tab is larger than it; each paint then copies from that image. Gradient
 * paints are memoized in a static table keyed by colors and height. Background colors come from
 * walking up the component's parents, with the look-and-feel panel color as fallback. The band
 * array sets the main panel's bottom inset and the stripes drawn under the panel and along the tab
 * row.
 */
package com.t4l.swing.tabs;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class AquaTabbedComponentPanelUI extends TabbedComponentPanelUI {
    Paint selectedFill;
    Paint inactiveFill;

    Paint selectedFrame = new Color(30, 93, 178);
    Paint inactiveFrame = new Color(140, 140, 140);
    int height = 18;
    SimpleTextBox moreButtonText = new SimpleTextBox("Arial", 12.0f, ">>", Color.darkGray, true);
    SimpleTextBox selectedMoreButtonText = new SimpleTextBox("Arial", 12.0f, ">>", Color.black, true);
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    Insets moreButtonInsets = new Insets(0, 4, 0, 4);
    /**
     * Clears the button area, then shifts the origin so the text's box ends at the right edge: x =
     * buttonRect.width - d.width + left inset, so with width 40 and d.width 30 the text starts at
     * 14. On focus a dotted rectangle is drawn in the text color around the bounds that draw
     * returned.
     */
    public void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus, Rectangle buttonRect) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground(t));
        g2.fillRect(0,0,buttonRect.width, buttonRect.height);
        // Besides measuring, this call sets both text boxes' bounds, so it must run before either
        // box draws.
        Dimension d = getMoreButtonSize();
        g2.translate(buttonRect.width - d.width + moreButtonInsets.left, buttonRect.height/2-d.height/2);
        Rectangle2D r;
        Color color;
        if(isSelected) {
            r = selectedMoreButtonText.draw(g2, false, false);
            color = selectedMoreButtonText.getColor();
        } else {
            r = moreButtonText.draw(g2, false, false);
            color = moreButtonText.getColor();
        }
        if(hasFocus) {
            g2.setColor(color);
            g2.setStroke(dottedStroke);
            g2.drawRect(-2, 0, (int)r.getWidth()+2, (int)r.getHeight()+4 );
        }
    }
    /**
     * Width is the selected text measured with a 999 limit plus 4 padding; both boxes get that
     * same bounds. The result adds 1 and the insets, so text measuring 14 wide gives (int)(1+18) +
     * 4 + 4 = 27.
     */
    public Dimension getMoreButtonSize() {
        float width = selectedMoreButtonText.getWidth(frc, 999) + 4;
        float height = selectedMoreButtonText.getHeight(frc);
        selectedMoreButtonText.bounds = new Rectangle2D.Float(0,0,width,height);
        moreButtonText.bounds = new Rectangle2D.Float(0,0,width,height);
        return new Dimension((int) (1+width) + moreButtonInsets.left + moreButtonInsets.right,
                             (int) (1+height) + moreButtonInsets.top + moreButtonInsets.bottom);
    }

    /**
     * Shared by every instance of this UI; the key is built from the colors' strings and the
     * height, so equal inputs reuse one paint.
     */
    static Hashtable macFillTable = new Hashtable();
    public static Paint getMacFill(Color theme, Color accent, float height) {
        String key = ""+theme+" "+accent+" "+height;
        Paint p = (Paint)macFillTable.get(key);
        if(p==null) {
            // Upper and middle are blends of the theme color with white, using weights .8 and .5.
            Color upper = MiscAWT.blendColors(theme, Color.white, .8f);
            Color middle = MiscAWT.blendColors( theme, Color.white, .5f);
            // The stops at .5 and .51 sit almost together, so the fill changes sharply near
            // mid-height.
            float[] f = {.1f, .5f, .51f, 1};
            Color[]c = {upper, middle, middle, theme, accent};
            p = new GradientPaintExt(0,0,0,height, f, c);
            macFillTable.put(key,p);
        }
        return p;
    }
    /**
     * Climbs the parent chain until some component reports a background; a component that isn't a
     * Container ends the climb after one try. If nothing is found, the UIManager
     * "Panel.background" color is used.
     */
    private Color getBackground(Component c) {
        Color bkgnd = null;
        while(bkgnd==null && c!=null) {
            bkgnd = c.getBackground();

            if(c instanceof Container) {
                c = ((Container)c).getParent();
            }else {
                c=null;
            }
        }
        if(bkgnd ==null) bkgnd = UIManager.getColor("Panel.background");
        return bkgnd;
    }
    BasicStroke plainStroke = new BasicStroke(1);
    /**
     * Dashes one pixel on and one pixel off; used for every focus mark.
     */
    BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, new float[]{1,1}, 0);

    /**
     * Cached tab fills, one per state. They only grow; a replaced image goes back through
     * checkinImage before a larger one is checked out.
     */
    BufferedImage activeBackground = null;
    BufferedImage inactiveBackground = null;

    public void paintTab(Graphics g, JTab tab, TabbedComponentPanel t) {
        Graphics2D g2 = (Graphics2D) g;
        // Antialiasing is turned off so the one-pixel outline and corner steps land on whole
        // pixels.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Color bkgnd = getBackground(tab);
        g2.setPaint(bkgnd);
        g2.fillRect(0,0, tab.getWidth(), tab.getHeight());
        // getTabShape starts at (0,0), so tx and ty are both 0 here.
        Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());
        int tx,ty,tw,th;
        tx = tabShape.getBounds().x;
        ty = tabShape.getBounds().y;
        tw = tab.getWidth();
        th = tab.getHeight();
        BufferedImage bgImage = null;
        if(tab.isSelected()) {
            // The image is rebuilt only if it is narrower or shorter than this tab; a smaller tab
            // reuses it and copies only its top-left tw by th region.
            if(activeBackground == null || activeBackground.getWidth()<tw|| activeBackground.getHeight() < th) {
                long s = System.currentTimeMillis();
                if(activeBackground!=null) ImageUtilities.checkinImage(activeBackground);
                activeBackground = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g3 = activeBackground.createGraphics();
                // The accent color comes from the UIManager key "accentLight", with a fixed blue
                // if the key is unset.
                Color c = UIManager.getColor("accentLight");
                if(c==null) c = new Color(144, 182, 225);
                selectedFill = getMacFill(c, new Color(194, 238, 252), tab.getHeight());
                g3.setPaint(selectedFill);
                g3.fill(tabShape);
                g3.dispose();
                if(Debugger.isDebugging()) System.err.println("AquaTabbedComponentPanelUI activeBackground: "+(System.currentTimeMillis()-s));
            }
            bgImage = activeBackground;
        } else {
            if(inactiveBackground == null || inactiveBackground.getWidth()<tw|| inactiveBackground.getHeight() < th) {
                long s = System.currentTimeMillis();
                if(inactiveBackground!=null) ImageUtilities.checkinImage(inactiveBackground);
                inactiveBackground = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g3 = inactiveBackground.createGraphics();
                Color c = UIManager.getColor("inactiveCaption");
                c = new Color(221,221,221);
                inactiveFill = getMacFill(c, Color.white, tab.getHeight());

                g3.setPaint(inactiveFill);
                g3.fill(tabShape);
                g3.dispose();
                if(Debugger.isDebugging()) System.err.println("AquaTabbedComponentPanelUI activeBackground: "+(System.currentTimeMillis()-s));
            }
            bgImage = inactiveBackground;
        }
        // Copies the source region (0,0)-(tw,th) to the same-sized destination at (tx,ty), so no
        // scaling occurs.
        g2.drawImage(bgImage, tx, ty, tx+tw, ty+th, 0,0,tw, th, null);
        if(tab.isSelected()) {
            g2.setPaint(selectedFrame);
        } else {
            g2.setPaint(inactiveFrame);
        }
        // The outline is drawn after the fill so it covers the gradient's edge pixels.
        g2.setStroke(plainStroke);
        g2.draw(tabShape);
        // The focus rectangle sits 2 pixels inside the tab. For unselected tabs it starts one row
        // lower and is one row shorter, clearing the top line drawn below.
        if(tab.hasFocus()) {
            g2.setStroke(dottedStroke);
            if(tab.isSelected()) {
                g2.drawRect(2, 2, tab.getWidth()-5, tab.getHeight()-5);
            } else {
                g2.drawRect(2, 3, tab.getWidth()-5, tab.getHeight()-6);
            }

        }
        // Unselected tabs get a top line in the darkest band color, continuing the stripe that
        // paintTabRowBackground draws. Selected tabs skip it, so they appear joined to the panel.
        if(!tab.isSelected()) {
            g2.setStroke(plainStroke);
            g.setColor(band[band.length-1]);
            g.drawLine(0,0,tab.getWidth()-1,0);
        }
    }
    /**
     * For width 50 and height 18 the points are (0,0), (0,15), (2,17), (47,17), (49,15), (49,0).
     * The bottom corners are cut by 2-pixel diagonals, and drawing the polygon closes it back
     * along the top edge.
     */
    protected Shape getTabShape(int tabWidth, int tabHeight) {
        Polygon p = new Polygon();
        p.addPoint(0,0);
        p.addPoint(0,tabHeight-3);
        p.addPoint(2,tabHeight-1);
        p.addPoint(tabWidth-3,tabHeight-1);
        p.addPoint(tabWidth-1,tabHeight-3);
        p.addPoint(tabWidth-1,0);
        return p;
    }
    public Insets getTabInsets(TabbedComponentPanel t) {
        return new Insets(0,0,0,0);
    }
    public Insets getMainPanelInsets(TabbedComponentPanel t) {
        if(t.getTabCount()>0) {
            // The bottom inset equals the number of band stripes, leaving room for them under the
            // content.
            return new Insets(5,5, band.length, 5);
        } else {
            return new Insets(5,5,5,5);
        }
    }
    /**
     * Stripe colors from top to bottom. The last one is also used for the lines along the tab row
     * and the tops of unselected tabs.
     */
    Color[] band = new Color[] {
        new Color(163, 220, 255),
        new Color(128, 189, 255),
        new Color(95, 163, 231),
        new Color(175, 206, 238),
        new Color(0, 86, 189)
    };
    /**
     * Two frames are drawn just outside r and extended down by k to cover the stripe area. For r =
     * (10,10,100,50) and k = 5, the gray frame spans y 9 to 65, and the stripes fill rows 61 to
     * 65. The last stripe therefore repaints the frame's bottom edge.
     */
    public void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t) {
        int k = band.length;
        if(t.getTabCount() ==0) k = 0;
        g.setColor(Color.lightGray);
        g.drawRect(r.x-2, r.y-2, r.width+3, r.height+1+k);

        g.setColor(Color.gray);
        g.drawRect(r.x-1, r.y-1, r.width+1, r.height+1+k);
        // No stripes are drawn when there are no tabs, or when there is a single tab and the panel
        // doesn't show a lone tab.
        if(t.getTabCount()<=0 || (t.getTabCount() == 1 && !t.showsOnlyOneTab())) return;
        for(int i=0; i<band.length; i++) {
            g.setColor(band[i]);
            g.drawLine(r.x, r.y+r.height+i+1, r.x+r.width-1, r.y+r.height+i+1);
        }
    }
    public void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r) {
        g.setColor(getBackground(t));
        g.fillRect(0,0,(int)r.getWidth()+1, (int)r.getHeight()+1);
        g.setColor(band[band.length-1]);
        // The line is inset 5 pixels on each side to match the main panel's side insets; adding
        // .99 rounds the width up.
        g.drawLine(5,0,(int)(r.getWidth()+0.99)-5,0);
    }
    public void paintBackground(Graphics g, TabbedComponentPanel t) {
        g.setColor(getBackground(t));
        g.fillRect(0,0,t.getWidth(),t.getHeight());
    }
}
