/*
 * Renders list entries that are ResourceObject or ResourceLabel values, either as thumbnail tiles
 * with a caption (icon mode) or as one-line rows with a small icon and text (list mode). One
 * painting component per mode is created up front and reused for every cell:
 * getListCellRendererComponent loads it with the cell's label and flags, and Swing then paints it.
 * When a JList is attached, mouse events on the list are passed on to the single selected label in
 * that cell's own coordinates, and any model contents change stops all playback. If a label's
 * preview is not current, a callback is passed along so that, when it reports, the matching cell
 * is found in the model and repainted on the event dispatch thread. The Columns subclass resizes
 * icon-mode tiles from the visible list width.
 */
package com.t4l.swing;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * <p>You can add this class to any JList to make it readily display
 * ResourceObject instances.</p>
 */
public class ResourceLabelListCellRenderer extends DefaultListCellRenderer {

  /**
   * Mode value for thumbnail tiles; getListCellRendererComponent compares mode against it with ==.
   */
  public static int ICON_MODE = 0;

  /**
   * Mode value for one-line rows: icon at the left, text beside it, decorations at the right.
   */
  public static int LIST_MODE = 1;

  /**
   * Pixel width of the empty border put on every label. It is read once in the constructor to
   * build emptyBdr, so changing it later has no effect on that border.
   */
  int inset = 5;

  Border emptyBdr;

  /**
   * Single icon-mode painter shared by all cells. Its state is whatever the last
   * getListCellRendererComponent call set.
   */
  ThumbnailComponent renderer;

  /**
   * Single list-mode painter shared by all cells, reloaded for each cell like renderer.
   */
  ListViewThumbnailComponent listRenderer;

  /**
   * On Windows the constructor replaces this default with a fixed light blue.
   */
  protected Color selectedColor = SystemColor.textHighlight;

  protected Color lightSelectedColor = new Color(211, 243, 255);

  /**
   * In icon mode the tile component is forced to this size. In list mode it becomes the icon box
   * size at each paint.
   */
  Dimension renderingSize = new Dimension(32, 32);

  /**
   * Null until setList gets a non-null list. The selected-label lookup and the list-mode row width
   * both depend on it.
   */
  JList list;

  /**
   * Icon mode with no list attached, so no mouse forwarding happens until setList is called.
   */
  public ResourceLabelListCellRenderer() {
    this(ICON_MODE);
  }

  public ResourceLabelListCellRenderer(int mode) {
    this(mode, null);
  }

  /**
   * Order matters here: mode and colours are set and the border is built from inset before both
   * painters are created with this as their owner. setList runs last, so listeners are only added
   * once everything they use exists.
   */
  public ResourceLabelListCellRenderer(int mode, JList jlist) {
    super();
    this.mode = mode;
    if (OSTricks.usingWindows) {
      selectedColor = new Color(152, 184, 254);
    }
    emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
    renderer = new ThumbnailComponent(this);
    listRenderer = new ListViewThumbnailComponent(this);
    setList(jlist);
  }

  /**
   * A null list is ignored and the previous list kept. Listeners are added on every call and none
   * are removed.
   */
  public void setList(JList jlist) {
    if (jlist == null) {
      return;
    }
    list = jlist;
    // Each handler acts only when exactly one ResourceLabel is selected, and it always targets
    // that cell, not the one under the pointer. The event is shifted by the cell origin, so a
    // click at (130, 250) over a cell at (120, 200) reaches the label as (10, 50). The cell is
    // then repainted because the label may have changed how it looks.
    list.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent me) {
          super.mouseClicked(me);
          ResourceLabel label = getSelectedResourceLabel();
          if (label == null) {
            return;
          }
          int selectedIndex = list.getSelectedIndex();
          Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
          me.translatePoint(-bounds.x, -bounds.y);
          label.mouseClicked(me);
          // Shift the shared event back so other listeners on the list still see list coordinates.
          me.translatePoint(bounds.x, bounds.y);
          list.repaint(bounds);
        }

        public void mousePressed(MouseEvent me) {
          super.mousePressed(me);
          ResourceLabel label = getSelectedResourceLabel();
          if (label == null) {
            return;
          }
          int selectedIndex = list.getSelectedIndex();
          Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
          me.translatePoint(-bounds.x, -bounds.y);
          label.mousePressed(me);
          me.translatePoint(bounds.x, bounds.y);
          list.repaint(bounds);
        }

        public void mouseReleased(MouseEvent me) {
          super.mouseReleased(me);
          ResourceLabel label = getSelectedResourceLabel();
          if (label == null) {
            return;
          }
          int selectedIndex = list.getSelectedIndex();
          Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
          me.translatePoint(-bounds.x, -bounds.y);
          label.mouseReleased(me);
          me.translatePoint(bounds.x, bounds.y);
          list.repaint(bounds);
        }

        public void mouseEntered(MouseEvent me) {
          super.mouseEntered(me);
          ResourceLabel label = getSelectedResourceLabel();
          if (label == null) {
            return;
          }
          int selectedIndex = list.getSelectedIndex();
          Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
          me.translatePoint(-bounds.x, -bounds.y);
          label.mouseEntered(me);
          me.translatePoint(bounds.x, bounds.y);
          list.repaint(bounds);
        }

        public void mouseExited(MouseEvent me) {
          super.mouseExited(me);
          ResourceLabel label = getSelectedResourceLabel();
          if (label == null) {
            return;
          }
          int selectedIndex = list.getSelectedIndex();
          Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
          me.translatePoint(-bounds.x, -bounds.y);
          label.mouseExited(me);
          me.translatePoint(bounds.x, bounds.y);
          list.repaint(bounds);
        }
    });

    // Drag and move events are forwarded with the same selected-cell translation and repaint as
    // the mouse handlers above.
    list.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        ResourceLabel label = getSelectedResourceLabel();
        if (label == null) {
          return;
        }
        int selectedIndex = list.getSelectedIndex();
        Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
        e.translatePoint(-bounds.x, -bounds.y);
        label.mouseDragged(e);
        e.translatePoint(bounds.x, bounds.y);
        list.repaint(bounds);
      }

      public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        ResourceLabel label = getSelectedResourceLabel();
        if (label == null) {
          return;
        }
        int selectedIndex = list.getSelectedIndex();
        Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
        e.translatePoint(-bounds.x, -bounds.y);
        label.mouseMoved(e);
        e.translatePoint(bounds.x, bounds.y);
        list.repaint(bounds);
      }
    });

    // Attached to the model the list has at this moment; a model set later gets no listener. Only
    // contents changes stop playback, while additions and removals do nothing.
    list.getModel().addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent event) {
      }

      public void intervalRemoved(ListDataEvent event) {
      }

      public void contentsChanged(ListDataEvent event) {
        ResourceLabel.stopAllPlayback();
      }
    });
  }

  /**
   * Returns null when no list is attached, when zero or several values are selected, or when the
   * single selected value is not itself a ResourceLabel. A selected ResourceObject is not
   * unwrapped here.
   */
  public ResourceLabel getSelectedResourceLabel() {
    if (list == null) {
      return null;
    }
    Object[] ob = list.getSelectedValues();
    if (ob.length == 1 && ob[0] instanceof ResourceLabel) {
      return (ResourceLabel) ob[0];
    }
    return null;
  }

  /**
   * Gates the hotspot, play button and web resource marks in both modes. On Linux it also controls
   * the white fill behind a thumbnail.
   */
  boolean paintDecorations = true;

  public void setPaintDecorations(boolean paintDecorations) {
    this.paintDecorations = paintDecorations;
  }

  /**
   * When true, unselected thumbnails get a faint two-stroke rounded shadow frame.
   */
  boolean paintUnselectedFrame = true;

  public void setPaintUnselectedFrame(boolean paintUnselectedFrame) {
    this.paintUnselectedFrame = paintUnselectedFrame;
  }

  /**
   * When true, unselected list rows are filled white on non-Linux platforms.
   */
  boolean paintBackground = true;

  public void setPaintbackground(boolean paintBackground) {
    this.paintBackground = paintBackground;
  }

  public Dimension getRenderingSize() {
    return renderingSize;
  }

  /**
   * In list mode this is read on every paint. In icon mode it is only used when a text box is
   * first created for a caption string not already cached, so cached captions keep their old size.
   */
  int fontSize = 11;

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Selects quality hints for caption text when true and preview hints when false.
   */
  boolean antialiasFont = true;

  public boolean isAntialiasFont() {
    return antialiasFont;
  }

  public void setAntialiasFont(boolean antialiasFont) {
    this.antialiasFont = antialiasFont;
  }

  /**
   * Stored by reference and read at render and paint time. Columns replaces it on each icon-mode
   * render.
   */
  public void setRenderingSize(Dimension renderingSize) {
    this.renderingSize = renderingSize;
  }

  int mode = ICON_MODE;

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Icon mode paints the add hotspot when this is true or the label is a container. List mode
   * paints it only when this is true.
   */
  boolean showAddHotspot = true;

  public void setShowAddHotspot(boolean showAddHotspot) {
    this.showAddHotspot = showAddHotspot;
  }

  /**
   * Applied at the start of each paint when non-null. Null leaves the graphics hints as Swing
   * supplied them.
   */
  RenderingHints renderingHints = ImageUtilities.qualityHints;

  public void setRenderingHints(RenderingHints renderingHints) {
    this.renderingHints = renderingHints;
  }

  float volume = 1.0f;
  /**
   * Only a real change is pushed, and only to the currently selected label. Every other label gets
   * the new volume the next time it is rendered, because getListCellRendererComponent sets it each
   * time.
   */
  public void setPlaybackVolume(float volume) {
    if(this.volume!=volume) {
      this.volume = volume;
      ResourceLabel sel = getSelectedResourceLabel();
      if(sel!=null) sel.setPlaybackVolume(volume);
    }
  }
  public float getPlaybackVolume() {
    return volume;
  }

  /**
   * When set, icon mode multiplies the image size by 1000 before fitting, so the shrink-to-fit
   * branch scales small images up. For example, a 40x20 image in a 96x76 box becomes 40000x20000,
   * the ratio is min(96/40000, 76/20000) = 0.0024, and it is drawn at 96x48.
   */
  boolean growImageToFit = false;
  
  /**
   * Default match is reference identity. Subclasses can override it so list elements match the
   * object a preview callback reports when the two are not the same instance.
   */
  protected boolean matchesForCallback(Object fromListModel, 
                                       Object fromLabelCallback) {
    if(fromListModel==fromLabelCallback) return true;
    return false;
  }

  /**
   * Handed to a label's preview request when the preview is not yet current, so the label can
   * report back and ask whether it is still shown.
   */
  class JListCallback implements RendererCallback {
    JList jlist;

    public JListCallback(JList list) {
      super();
      jlist = list;
    }

    /**
     * Null list or object is ignored. The search and repaint are queued onto the event dispatch
     * thread, and only the first matching cell is repainted. If nothing matches, for example
     * because the item has been removed, nothing happens.
     */
    public void update(final Object object) {
      if (jlist == null || object == null) {
        return;
      }
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          ListModel model = jlist.getModel();
          int size = model.getSize();
          int index = -1;
          for (int i = 0; i < size; i++) {
            if(matchesForCallback(model.getElementAt(i),object)) {
              index = i;
              break;
            }
          }
          if (index > -1) {
            jlist.repaint(jlist.getCellBounds(index, index));
          }
        }
      });
    }

    /**
     * Reports whether the object still matches some element of the model, using the same match
     * rule as update. It scans on the calling thread rather than the event thread.
     */
    public boolean isRenderable(Object object) {
      ListModel model = jlist.getModel();
      int size = model.getSize();
      int index = -1;
      for (int i = 0; i < size; i++) {
        if(matchesForCallback(model.getElementAt(i),object)) {
          index = i;
          break;
        }
      }
      if (index > -1) {
        return true;
      }
      return false;
    }
  }

  /**
   * Returns the painter for the current mode, loaded with the cell's label. Null value or list
   * gives that painter with no label, which paints only its base. Separators are returned as
   * themselves. ResourceObject values are unwrapped to their label, and any other type throws. A
   * mode that is neither constant returns the label component itself.
   */
  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean hasFocus) {
    if (value == null || list == null) {
      if (mode == LIST_MODE) {
        listRenderer.setObject(null);
        return listRenderer;
      }
      else {
        renderer.setObject(null);
        return renderer;
      }
    }

    // A disabled list never shows selection, so no highlight or selected-only decoration appears.
    if(!list.isEnabled()) isSelected = false;
    boolean enabled = list.isEnabled();

    if (value instanceof JSeparator) {
      ((JSeparator)value).setEnabled(false);
      return (JSeparator)value;
    }
    if (value instanceof ResourceObject) {
      value = ((ResourceObject) value).getResourceLabel();
    }
    if (!(value instanceof ResourceLabel)) {
      throw new IllegalArgumentException(
          "Only ResourceObject or ResourceLabel can be used in " +
          "the ResourceLabelListCellRenderer. Cannon construct with: " +
          value.getClass());
    }
    ResourceLabel label = (ResourceLabel) value;
    
    // Pushed on every render so each label carries the current renderer volume.
    label.setPlaybackVolume(volume);

    // The label's own border and selected flag are set because its selected state feeds the
    // decoration painting done from the label.
    label.setBorder(emptyBdr);
    label.setSelected(isSelected);

    if (mode == LIST_MODE) {
      listRenderer.setObject(label);
      listRenderer.setSelected(isSelected);
      listRenderer.setFocused(hasFocus);
      listRenderer.setEnabled(enabled);
      // A label whose preview is current gets no callback. Otherwise a fresh callback is made so
      // the cell can be repainted once the preview arrives.
      if(label.isUpdated()) listRenderer.setCallback(null);
      else listRenderer.setCallback(new JListCallback(list));
      // Set after setObject, so the background and opacity copied from the label there are
      // replaced by opaque white.
      listRenderer.setBackground(Color.white);
      listRenderer.setOpaque(true);
      return (Component) listRenderer;
    }
    else if (mode == ICON_MODE) {
      // The tile size is forced before painting because paintComponent lays everything out from
      // getWidth and getHeight.
      renderer.setPreferredSize(renderingSize);
      renderer.setMaximumSize(renderingSize);
      renderer.setMinimumSize(renderingSize);
      renderer.setSize(renderingSize);
      renderer.setObject(label);
      renderer.setSelected(isSelected);
      renderer.setFocused(hasFocus);
      renderer.setEnabled(enabled);
      if(label.isUpdated()) renderer.setCallback(null);
      else renderer.setCallback(new JListCallback(list));
      renderer.setBackground(Color.white);
      renderer.setOpaque(true);
      return (Component) renderer;
    }
    // Reached only when mode is neither ICON_MODE nor LIST_MODE.
    return (Component) label;
  }

  /**
   * Caption text box cached per caption string. renderedWidth remembers the width the truncation
   * was last computed for, and -1 forces a first measurement. textWidth and textHeight hold those
   * measured results.
   */
  static class RendereringSimpleTextBox extends SimpleTextBox {
    int renderedWidth;
    float textWidth;
    float textHeight;
    final ResourceLabelListCellRenderer owner;

    public RendereringSimpleTextBox(ResourceLabelListCellRenderer renderer,
                                    String fontName,
                                    int fontSize,
                                    String text,
                                    Color color,
                                    boolean antialias) {
      super(fontName, fontSize, text, color, antialias);
      owner = renderer; 
      renderedWidth = -1;
    }
  }

  /**
   * Icon-mode painter. It draws a framed, centred preview in the upper area and a truncated,
   * centred caption below it, then the decorations.
   */
  static class ThumbnailComponent extends JComponent {
    /**
     * Space around the image area. The image width is the component width minus the left and right
     * values.
     */
    Insets pad = new Insets(5, 5, 10, 10);
    int lastTextOffset = -1;
    ResourceLabel label;
    boolean selected = false;
    boolean focused = false;
    boolean enabled = true;
    RendererCallback callback;
    Dimension drawSize = new Dimension();
    Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight,
                                           Color.white);
    SimpleTextBox oldTB = new SimpleTextBox("Default", 11.0f,
                                            "Text", Color.black, true);

    Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
    BufferedImage imageBuffer;
    final ResourceLabelListCellRenderer owner;

    /**
     * Linux gets a non-opaque component, other platforms an opaque one with the panel background.
     * getListCellRendererComponent sets it opaque again on each render.
     */
    public ThumbnailComponent(ResourceLabelListCellRenderer renderer) {
      super();
      owner = renderer;
      if (OSTricks.usingLinux) {
        setOpaque(false);
      }
      else {
        setBackground(UIManager.getColor("Panel.background"));
        setOpaque(true);
      }
    }

    public void setObject(ResourceLabel label) {
      this.label = label;
    }

    public void setSelected(boolean b) {
      selected = b;
    }

    public void setFocused(boolean b) {
      focused = b;
    }

    /**
     * Only the local flag changes. The component's own enabled state is left alone, and painting
     * reads the flag to dim the preview.
     */
    public void setEnabled(boolean b) {
      enabled = b;
    }

    public void setCallback(RendererCallback callback) {
      this.callback = callback;
    }

    /**
     * Order of work: measure or fetch the caption, shift by the padding, draw the frame or focus
     * ring, then the white base and the fitted preview. After that it draws the caption and
     * decorations, undoing each translation so the graphics origin ends where it started.
     */
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (label == null) {
        return;
      }
      if (g == null) {
        return;
      }
      drawSize.width = getWidth() - pad.left - pad.right;

      Graphics2D g2 = (Graphics2D) g;
      if(owner.renderingHints!=null) g2.setRenderingHints(owner.renderingHints);

      // Compute text
      float textWidth = 0;
      float textHeight = 0;
      String s = label.getText();
      RendereringSimpleTextBox stb = null;
      // Captions are cached in Closet under the label text, so labels with identical text share
      // one box. Truncation runs again only when the tile width differs from the width last used.
      if (s != null && s.length() > 0) {
        stb = (RendereringSimpleTextBox) Closet.get(s);
        if (stb == null) {
          stb = new RendereringSimpleTextBox(
            owner, "Default", owner.getFontSize(), "", Color.black, true);
        }
        Closet.put(s, stb);
        if (stb.renderedWidth != drawSize.width) {
          stb.renderedWidth = drawSize.width;

          stb.setText(s);
          textWidth = stb.getWidth(g2);
          // Text that is too wide first loses words from the end, so "My Holiday Photos" becomes
          // "My Holiday..." and then "My...". Without spaces it drops four characters before
          // adding "...", so "Photograph" becomes "Photog..." and so on. At five characters or
          // fewer it becomes "...", which ends the loop even if that still does not fit.
          while (textWidth >= drawSize.width
                 && !s.equals("...")) {
            if (s.indexOf(' ') != -1) {
              s = s.substring(0, s.lastIndexOf(' ')) + "...";
            }
            else if (s.length() > 5) {
              s = s.substring(0, s.length() - 4) + "...";
            }
            else {
              s = "...";
            }
            stb.setText(s);
            textWidth = stb.getWidth(g2);
          }

          // Height is measured against the full component width, not the narrower image width.
          textHeight = stb.getHeight(g2, getWidth());
          stb.textWidth = textWidth;
          stb.textHeight = textHeight;
        }
        else {
          // Same width as before, so the stored measurements are reused without measuring again.
          textWidth = stb.textWidth;
          textHeight = stb.textHeight;
        }
      }
      g2.translate(pad.left, pad.top);

      // Compute and draw image
      BufferedImage iconImage = label.getPreview(callback);
      int objWidth = getWidth();
      // Image area height is the tile height minus the caption height and the top and bottom
      // padding. For a 96x96 tile with a 14 px caption: width 96-5-10 = 81, objHeight 82, height
      // 82-5-10 = 67.
      int objHeight = (int) (getHeight() - textHeight);
      float widthProportion = (float) drawSize.width / (float) objWidth;
      drawSize.height = (int) (1 + widthProportion * (float) objHeight);
      drawSize.height = objHeight - pad.top - pad.bottom;
      // Linux shifts the image area by half the left and top padding. This offset is undone after
      // the image is drawn.
      float dx = (OSTricks.usingLinux ? pad.left / 2.0f : 0);
      float dy = (OSTricks.usingLinux ? pad.top / 2.0f : 0);
      g2.translate(dx, dy);
      // A tile too small for any image area skips drawing entirely, and the else branch undoes the
      // padding shift.
      if (drawSize.width > 0 && drawSize.height > 0) {
        RenderingHints oldHints = g2.getRenderingHints();
        g2.setRenderingHints(ImageUtilities.qualityHints);

        // Unselected tiles get the optional shadow frame. Selected tiles, except on Linux, get a
        // focus ring, drawn with a faint grey instead when the label is disabled.
        if (!selected) {
          if(owner.paintUnselectedFrame) {
            // Draw cool base shadow
            g2.setColor(new Color(0, 0, 0, 20));
            g2.setStroke(new BasicStroke(2));
            g2.draw(new RoundRectangle2D.Float( -2, -1, drawSize.width + 3,
                drawSize.height + 2, 3, 3));
            g2.setColor(new Color(0, 0, 0, 30));
            g2.setStroke(new BasicStroke(1));
            g2.draw(new RoundRectangle2D.Float( -1, 0, drawSize.width + 1,
                drawSize.height + 0, 3, 3));
          }
        }
        else if (!OSTricks.usingLinux) {
          // RoundRect
          Shape shape = new RoundRectangle2D.Float( -1, 0, drawSize.width + 1,
              drawSize.height + 0, 3, 3);

          boolean heavy = (drawSize.width > 200 || drawSize.height > 200) ?
                          true : false;
          heavy = false;
          if (label.isEnabled()) {
            MiscAWT.paintFocus(g2, shape, heavy);
          }
          else {
            Color color = new Color(0.125f, 0.125f, 0.125f, 0.125f);
            MiscAWT.paintFocus(g2, shape, color, heavy);
          }
        }
        // Restore the hints that were active before the quality hints used for the frame.
        g2.setRenderingHints(oldHints);

        if (!OSTricks.usingLinux || owner.paintDecorations) {
          g2.setColor(Color.white);
          g2.fillRect(0, 0, drawSize.width, drawSize.height);
        }
        Composite c = g2.getComposite();
        // Half transparency when either the renderer flag or the label itself is disabled.
        if (!enabled || !label.isEnabled()) {
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
              0.5f));
        }
        int w = iconImage.getWidth();
        int h = iconImage.getHeight();
        if(owner.isGrowImageToFit()) {
          w = w*1000;
          h = h*1000;
        }
        // The image must fit with a 4 px margin, and only larger images are scaled, keeping their
        // aspect ratio. For example, a 160x80 image in an 84x64 area gives the ratio min(80/160,
        // 60/80) = 0.5 and is drawn at 80x40 at (2, 12). Smaller images are drawn at their own
        // size, centred.
        int iconWidth = drawSize.width - 4;
        int iconHeight = drawSize.height - 4;
        if (w > iconWidth || h > iconHeight) {
          double wratio = (double) iconWidth * 1.0 / ((double) w * 1.0);
          double hratio = (double) iconHeight * 1.0 / ((double) h * 1.0);
          double ratio = Math.min(wratio, hratio);
          w = (int) (w * ratio);
          h = (int) (h * ratio);
        }
        int x = (int) ( (drawSize.width - w) * 0.5f);
        int y = (int) ( (drawSize.height - h) * 0.5f);
        g2.drawImage(iconImage, x, y, w, h, null);
        // Undo the Linux offset and the left padding. The top padding stays in effect for the
        // caption and is removed after it.
        g2.translate(-dx, -dy);
        g2.setComposite(c);
        g2.translate( -pad.left, 0);

        lastTextOffset = objHeight + 3 + pad.top;

        // Draw Text
        if (s != null && s.length() > 0 && stb != null) {
          // The caption box starts 2 px below the image area and is 5 px wider on each side than
          // the image.
          stb.bounds = new Rectangle2D.Float(pad.left - 5, drawSize.height + 2,
                                             drawSize.width + 10, textHeight);
          stb.setHorizontalAlignment(0.5f);
          stb.setVerticalAlignment(0.0f);
          Composite c2 = g2.getComposite();
          if (!label.isEnabled()) {
            g2.setComposite(AlphaComposite.getInstance(
              AlphaComposite.SRC_OVER, 0.5f));
          }
          if(owner.isAntialiasFont()) g2.setRenderingHints(ImageUtilities.qualityHints);
          else g2.setRenderingHints(ImageUtilities.previewHints);
          stb.draw(g2, false, false);
          g2.setRenderingHints(oldHints);
          g2.setComposite(c2);

          // Only for a non-opaque tile: DstOver puts the rounded highlight and outline behind the
          // caption already drawn.
          if (!isOpaque()) {
            // Force the drawing of the "highlight" for the Text
            Shape textBackground = new RoundRectangle2D.Float(
                (float) stb.bounds.getX() - 3,
                (float) stb.bounds.getY() - 3,
                (float) stb.bounds.getWidth() + 6,
                (float) stb.bounds.getHeight() + 6,
                8,
                8);
            g2.setComposite(AlphaComposite.DstOver);
            g2.setColor(new Color(0, 0, 0, 50));
            g2.draw(textBackground);
            g2.setColor(SystemColor.textHighlight);
            g2.fill(textBackground);
            g2.setComposite(AlphaComposite.SrcOver);
          }
        }
        // The origin is back where it was when paint began.
        g2.translate(0, -pad.top);

        // Decorations need the owner flag and both enabled states. The hotspot box starts at
        // pad.left, while the play button and web resource boxes start at x = 1.
        if (owner.paintDecorations && enabled && label.isEnabled()) {
          drawBounds.setRect(pad.left, pad.top, pad.left + drawSize.width,
                             pad.top + drawSize.height - 1);
          if(owner.showAddHotspot || label.isContainer()) {
            LibraryFileLabel.paintHotspot(g2, label, selected, drawBounds);
          }
          
          drawBounds.setRect(1.0f, pad.top, pad.left + drawSize.width,
                             pad.top + drawSize.height - 1);
          owner.paintPlaybutton(g2, label, selected, drawBounds, false);
          LibraryFileLabel.paintWebResource(g2, label, selected, drawBounds, false);
        }
        drawBounds.setRect(1.0f, pad.top, pad.left + drawSize.width,
                               pad.top + drawSize.height - 1);
        // The subclass hook runs whether or not decorations are enabled, using the same graphics
        // object.
        owner.drawSpecialDecoration(g, label, selected, drawBounds, false);
      }
      else {
        g2.translate( -pad.left, -pad.top);
      }
    }
  }

  /**
   * Empty hook that subclasses can override to paint extra marks on a tile. Only icon mode calls
   * it, and it always passes listView as false.
   */
  protected void drawSpecialDecoration(Graphics g, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
    
  }
  
  /** Paint play button for selected labels. */
  protected void paintPlaybutton(Graphics g, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
    // Icon mode routes through this method, so overrides affect it. List mode calls
    // LibraryFileLabel.paintPlaybutton directly and bypasses it.
    if(isSelected) LibraryFileLabel.paintPlaybutton(g, label, isSelected, bounds, listView);
  }
  
  /**
   * List-mode painter. It draws the row background, a centred icon on the left and truncated text
   * beside it, plus an item count line for selected labels and the decorations at the right.
   */
  static class ListViewThumbnailComponent extends JComponent {
    Insets pad = new Insets(2, 2, 2, 2);
    /**
     * Replaced by the owner's rendering size at each paint. Until the first paint, setObject uses
     * this 32x32 value for the row height.
     */
    Dimension iconSize = new Dimension(32, 32);
    int lastTextOffset = -1;
    RendererCallback callback;
    ResourceLabel label;
    boolean selected = false;
    boolean focused = false;
    boolean enabled = true;
    Dimension drawSize = new Dimension();
    Color selectedColor = !OSTricks.usingLinux ?
                          MiscAWT.getColor(SystemColor.textHighlight,
                                           Color.white) :
                          UIManager.getColor("List.selectionBackground");
    /**
     * One text box shared by all rows. It is reset with setText and setAttributes on every paint.
     */
    StyledTextBox stb = new StyledTextBox();
    Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
    final ResourceLabelListCellRenderer owner;

    public ListViewThumbnailComponent(ResourceLabelListCellRenderer renderer) {
      super();
      owner = renderer;
      setBackground(UIManager.getColor("Panel.background"));
      setOpaque(true);
    }

    public void setCallback(RendererCallback callback) {
      this.callback = callback;
    }

    /**
     * With a list attached, the preferred width is the visible viewport width (or the list bounds)
     * minus the list insets, so rows span the view. The height is the icon height plus padding,
     * 32+2+2 = 36 by default. Without a list, the label's own preferred width is used.
     */
    public void setObject(ResourceLabel label) {
      this.label = label;
      if (label == null) {
        return;
      }
      if (owner.list != null) {
        Rectangle vbounds = owner.list.getBounds();
        if (owner.list.getParent() instanceof JScrollPane) {
          vbounds = ( (JScrollPane) owner.list.getParent()).
              getViewport().getVisibleRect();
        }
        Insets insets = owner.list.getInsets();
        if (insets != null) {
          vbounds.height = vbounds.height - insets.top - insets.bottom;
          vbounds.width = vbounds.width - insets.left - insets.right;
        }
        Dimension p = new Dimension();
        p.setSize(vbounds.getWidth(), iconSize.height + pad.top + pad.bottom);
        setPreferredSize(p);

      }
      else {
        setPreferredSize(new Dimension(label.getPreferredSize().width,
                                       iconSize.height + pad.top + pad.bottom));
      }

      setBackground(label.getBackground());
      setOpaque(label.isOpaque());
    }

    public void setSelected(boolean b) {
      selected = b;
    }

    public void setFocused(boolean b) {
      focused = b;
    }

    public void setEnabled(boolean b) {
      enabled = b;
    }

    /**
     * Fills the background, fits and centres the preview in the icon box, truncates and lays out
     * the text to the right, then draws the decorations. Each translation is undone before the
     * next step.
     */
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (label == null) {
        return;
      }
      if (g == null) {
        return;
      }
      iconSize = owner.getRenderingSize();
      Graphics2D g2 = (Graphics2D) g;
      if(owner.renderingHints!=null) g2.setRenderingHints(owner.renderingHints);
      // Background fills happen only off Linux: selected rows use selectedColor, and others are
      // filled white only if paintBackground is true.
      if (!OSTricks.usingLinux) {
        if (selected) {
          g2.setColor(selectedColor);
          g2.fillRect(0, 0, getWidth(), getHeight());
        }
        else {
          if(owner.paintBackground) {
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
          }
        }
      }

      // Width kept free at the right of the text for the add button, so the text never runs under
      // it.
      int hotspotWidth = LibraryFileLabel.addButton.getWidth();
      // Compute and draw image
      pad.top = (int) ( (getHeight() - iconSize.height) * 0.5);
      g2.translate(pad.left, pad.top);

      drawSize.width = getWidth() - pad.left - pad.right;
      float widthProportion = (float) drawSize.width /
          (float) iconSize.width;
      drawSize.height = (int) (1 + widthProportion * (float) iconSize.height);
      if (drawSize.width > 0 && drawSize.height > 0) {
        Composite c = g2.getComposite();
        if (!enabled || !label.isEnabled()) {
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
              0.5f));
        }
        BufferedImage preview = label.getPreview(callback);
        int w = preview.getWidth();
        int h = preview.getHeight();
        int iconWidth = iconSize.width;
        int iconHeight = iconSize.height;
        // The preview is scaled down to fit the icon box with no margin, keeping its aspect ratio,
        // and centred in that box.
        if (w > iconWidth || h > iconHeight) {
          double wratio = (double) iconWidth * 1.0 / ((double) w * 1.0);
          double hratio = (double) iconHeight * 1.0 / ((double) h * 1.0);
          double ratio = Math.min(wratio, hratio);
          w = (int) (w * ratio);
          h = (int) (h * ratio);
        }
        int x = (int) ( (iconSize.width - w) * 0.5);
        int y = (int) ( (iconSize.height - h) * 0.5);
        g2.drawImage(preview, x, y, w, h, null);
        g2.setComposite(c);
        g2.translate( -pad.left, 0);

        String s = label.getText();
        // Empty or null text becomes a single space so the attribute range 0 to length covers at
        // least one character.
        if(s==null || s.length()==0) s = " ";

        stb.setText(s);
        stb.setAttributes(0, s.length(),
                          null,
                          label.getForeground(),
                          "Default", owner.getFontSize(),
                          Boolean.FALSE,
                          Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                          Boolean.FALSE,
                          Boolean.FALSE, null, null, null, null, null);
        float height = stb.getHeight(g2, getWidth());
        float width = stb.getWidth(g2);

        // Text starts 3 px right of the icon. It is truncated with the same rules as icon mode
        // until it is narrower than the row width minus that start and the hotspot width.
        int stbLeft = pad.left + iconSize.width + 3;
        while (width >= getWidth() - stbLeft - hotspotWidth
               && !s.equals("...")) {
          if (s.indexOf(' ') != -1) {
            s = s.substring(0, s.lastIndexOf(' ')) + "...";
          }
          else if (s.length() > 5) {
            s = s.substring(0, s.length() - 4) + "...";
          }
          else {
            s = "...";
          }
          stb.setText(s);
          width = stb.getWidth(g2);
        }

        lastTextOffset = drawSize.height + 3 + pad.top;

        stb.bounds = new Rectangle2D.Float(stbLeft, 0, getWidth() - pad.left - pad.right, height);
        stb.setHorizontalAlignment(0.0f);
        stb.setVerticalAlignment(0.5f);

        // A selected label whose child count is zero or more gets a second, 10-point line such as
        // "3" plus the plural item string, or the singular one for exactly 1. A negative count
        // adds nothing.
        if(label.isSelected()) {
          int cs = label.getChildCount();
          if (cs >= 0) {
            String m = cs+" ";
            if(cs==1) m += Strings.getDefaultStrings().getString("Library.DirectoryItem");
            else m += Strings.getDefaultStrings().getString("Library.DirectoryItems");
            stb.insert(s.length(), "\n"+m);
            stb.setAttributes(s.length() + 1, s.length() + 1 + m.length(),
                              null,
                              label.getForeground(),
                              "Default", 10.0f, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE,
                                  Boolean.FALSE,
                                  Boolean.FALSE, Boolean.FALSE, null, null, null, null, null);
          }
        }

        // Center the text vertically
        float sh = stb.getHeight(g2);

        // Replace the padding shift with a move of two left paddings across and one that centres
        // the full text height in the row. For example, a 36 px row with 20 px of text moves down
        // 8.
        g2.translate( -pad.left, -pad.top);
        g2.translate(pad.left+pad.left, (getHeight() - sh) * 0.5f);
        Composite c2 = g2.getComposite();
        if (!label.isEnabled()) {
          g2.setComposite(AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.5f));
        }
        RenderingHints oldHints = g2.getRenderingHints();
        if(owner.isAntialiasFont()) g2.setRenderingHints(ImageUtilities.qualityHints);
        else g2.setRenderingHints(ImageUtilities.previewHints);
        stb.draw(g2, false, false);
        g2.setRenderingHints(oldHints);
        g2.setComposite(c2);
        g2.translate( -pad.left-pad.left, -((getHeight() - sh) * 0.5f));

        // Decoration bounds span the row width and reach from the top to half a button height
        // below the row's middle.
        if (owner.paintDecorations && enabled && label.isEnabled()) {
          double hb = LibraryFileLabel.addButton.getHeight() * 0.5;
          double hh = getHeight() * 0.5;
          drawBounds.setRect(0.0f, 0.0f, getWidth(), hh + hb);
          if(owner.showAddHotspot) LibraryFileLabel.paintHotspot(g2, label, selected, drawBounds);
          LibraryFileLabel.paintPlaybutton(g2, label, selected, drawBounds, true);
          LibraryFileLabel.paintWebResource(g2, label, selected, drawBounds, true);
        }
      }
      else {
        g2.translate( -pad.left, -pad.top);
      }
    }
  }

  /**
   * Icon-mode tiles are sized so columns tiles fill the visible width. For example, a 410 px view
   * with 5 px insets on each side leaves 400, so 4 columns give 98x100 tiles. This is recomputed
   * on every cell render, before the base method uses the size.
   */
  public static class Columns extends ResourceLabelListCellRenderer {
    int columns = 1;

    public Columns(int columns) {
      this.columns = columns;
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean hasFocus) {
      if (getMode() == ICON_MODE) {
        Rectangle vbounds = list.getBounds();
        if (list.getParent() instanceof JScrollPane) {
          vbounds = ( (JScrollPane) list.getParent()).
              getViewport().getVisibleRect();
        }
        Insets insets = list.getInsets();
        if (insets != null) {
          vbounds.height = vbounds.height - insets.top - insets.bottom;
          vbounds.width = vbounds.width - insets.left - insets.right;
        }

        int pad = 2;
        Dimension p = new Dimension();
        p.setSize(vbounds.getWidth() / columns - pad,
                  vbounds.getWidth() / columns);
        setRenderingSize(p);
      }
      return super.getListCellRendererComponent(list, value, index,
                                                isSelected, hasFocus);
    }
  }
  
  public boolean isGrowImageToFit() {
    return growImageToFit;
  }
  /**
   * Read on each icon-mode paint, so a change shows at the next repaint.
   */
  public void setGrowImageToFit(boolean growImageToFit) {
    this.growImageToFit = growImageToFit;
  }
}
