/*
 * Shows the canvas of every open document as a wrapping thumbnail list that the user can resize,
 * lets the user open images or folders into it, and turns the list order into a screen, movie or
 * web slide show. SlideSet adapts the MutableDocumentManager into the list model, so cells, their
 * order and the selected cell come from the document manager rather than from a private copy. For
 * each cell the renderer fetches a SlideSorterCanvasResourceObject from two canvas-keyed
 * WeakHashMaps guarded by cacheLock, and that object renders and caches a preview with the current
 * theme and page type. Changes to the slide show settings re-render the cached previews off the
 * event thread, and a ListAnimator, which updateMode enables only in the slide mode, takes over
 * painting of the list. The constructor must build the list before the slider panel, because the
 * slider's listener resizes the renderer and list created there.
 */
package com.t4l.slideshow;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.SitePublisher;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ListAnimator;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualList;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Represents the scrapbook over top of the canvas screen.
 * 
*/
public class SlideSorter extends ApplicationFrame.MainPanelComponent {

  /**
   * A VisualList that ignores renaming, deleting and drops, and shows the
   * slide context menu.
   */
  private static final class SlideSorterVisualList extends VisualList {
    /**
     * Outer sorter, used to reach the host's editing panel, the list model and the
     * canvas-switching logic.
     */
    final SlideSorter sorter;

    /**
     * Dragging out of the list is turned off; the list still shows canvases from the given model
     * and shares the sorter's selection model.
     */
    private SlideSorterVisualList(SlideSorter sorter, javax.swing.ListModel model, SelectionModel m) {
      super(model, m);
      this.sorter = sorter;
      setDragEnabled(false);
    }

    @Override
    public void setName(String newName, int index) {
    }

    /**
     * Lets the host's slide editing panel fill a fresh menu for the clicked canvas; the menu is
     * shown at the mouse point only when that panel added at least one item, and the return value
     * reports whether it was shown.
     */
    @Override
    public boolean showPopup(MouseEvent e, int index) {
      EditingPanel slideEditingPanel = sorter.host.getSlideEditingPanel();
      Object target = sorter.list.getModel().getElementAt(index);
      JPopupMenu popup = new JPopupMenu();
      slideEditingPanel.updateContextMenu(popup, (DocumentNode) target, e.getPoint());
      if (popup.getComponentCount() > 0) {
        popup.show(sorter.list, e.getX(), e.getY());
        return true;
      }
      return false;
    }

    /**
     * Opens the double-clicked canvas in the main canvas view and consumes the event.
     */
    @Override
    protected void handleDoubleClick(MouseEvent e, int i) {
      sorter.switchViewToCanvas(sorter.list.getModel().getElementAt(i));
      e.consume();
    }

    @Override
    public void delete(int[] indices) {
    }

    @Override
    public void drop(Object[] draggedObjects, int insertionIndex) {
      System.out.println("dropped in slidesorter: " + draggedObjects + " " + insertionIndex);
    }

    /**
     * When slide animation is enabled, the list is only painted by the
     * ListAnimator.
     */
    public void paint(Graphics g) {
      // The animation preference defaults to true, and in that case the list paints itself only
      // when the Graphics carries the ListAnimator's FROM_LIST_ANIMATOR hint set to TRUE, so
      // ordinary repaints draw nothing.
      boolean useAnimator = PreferenceManager.roaming.getBoolean(ANIMATE_SLIDES_PREFERENCE, true);
      Boolean fromListAnimator = (Boolean) ((Graphics2D) g).getRenderingHint(ListAnimator.FROM_LIST_ANIMATOR);
      if (!useAnimator || Boolean.TRUE.equals(fromListAnimator)) {
        super.paint(g);
      }
    }
  }

  /**
   * Roaming preference key; when it is false, SlideSorterVisualList paints normally instead of
   * deferring to the ListAnimator.
   */
  public static final String ANIMATE_SLIDES_PREFERENCE = "SlideSorter.AnimateSlides";

  /**
   * Roaming preference key holding the last thumbnail width chosen with the size slider.
   */
  protected static final String THUMBNAIL_SIZE_PREFERENCE = "SlideSorter.CanvasThumbnailSize";

  protected static final int DEFAULT_THUMBNAIL_SIZE = 256;

  /**
   * Lower bound of the thumbnail size slider, whose range runs to MAX_THUMBNAIL_SIZE; both are
   * cell widths in pixels.
   */
  protected static final int MIN_THUMBNAIL_SIZE = 64;

  protected static final int MAX_THUMBNAIL_SIZE = 512;

  /**
   * List background: white on Linux, otherwise the look and feel's panel background.
   */
  private static final Color mainBackground = (OSTricks.usingLinux ? Color.white : UIManager.getColor("Panel.background"));

  /**
   * Background of the bottom strip holding the slider and the open buttons.
   */
  private static final Color lowerBackground = ImageBlender.LIGHT_BLUE;

  /**
   * Drop target that routes outside drags over the list to ExternalDropListener.
   */
  private DropTarget dropTarget;

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  /**
   * Distinct subclass of SimpleSelectionModel for the sorter's selection; it adds no behaviour.
   */
  static class SlideSelectionModel extends SimpleSelectionModel {
  }

  /**
   * Shared between the list and the host's selection model delegate, with which the constructor
   * registers it.
   */
  private SelectionModel selectionModel = new SlideSelectionModel();

  /**
   * Frame that supplies the document manager, editing panel and feedback monitors used here;
   * several actions cast it to PixieFrame.
   */
  protected MDIApplicationFrame host;

  /**
   * The MutableDocumentManager collective.
   */
  protected MutableDocumentManager documentManager;

  /**
   * The image list (UI component).
   */
  VisualList list;

  /**
   * Renderer for the image list.
   */
  ResourceLabelListCellRenderer renderer;

  /**
   * Settings for the output: playing, transition speed, etc.
   */
  VisualCanvasSlideShowSettings slideShowSettings = new VisualCanvasSlideShowSettings();

  /**
   * Refreshes the previews when the theme or output settings change.
   */
  PropertyChangeListener settingsListener = new PropertyChangeListener() {
    // Only the theme, output format and title-page settings change what a preview looks like here;
    // any of them re-renders every cached preview in the background and repaints the list. The
    // null check covers events that arrive before buildListPanel assigns the list.
    public void propertyChange(PropertyChangeEvent evt) {
      boolean needRepaint = false;
      if ("CURRENT_THEME".equals(evt.getPropertyName())) {
        needRepaint = true;
      }
      if ("OUTPUT_FORMAT".equals(evt.getPropertyName())) {
        needRepaint = true;
      }
      if ("HTML_INCLUDE_TITLE_PAGE".equals(evt.getPropertyName())) {
        needRepaint = true;
      }
      if (list != null && needRepaint) {
        refreshCachedCanvases();
        list.repaint();
      }
    }
  };

  /***************************************************************************
   * Default theme resource location.
   */
  public static final URL defaultThemeURL = SlideSorter.class.getResource("resources/default_theme.wbx");

  /**
   * Second bundled theme resource beside defaultThemeURL; the constructor loads only
   * defaultThemeURL.
   */
  public static final URL defaultBlackThemeURL = SlideSorter.class.getResource("resources/default_black_theme.wbx");

  /**
   * Resource object for a canvas that caches a preview image, rendered with
   * the current theme if there is one.
   */
  static class SlideSorterCanvasResourceObject extends CanvasResourceObject {

    /**
     * Weak so that this object, stored as a value in the sorter's WeakHashMap keyed by the same
     * canvas, does not keep that key reachable and stop the entry from being dropped.
     */
    final Reference canvasRef;

    /**
     * Last rendered preview; a replaced image is handed back through ImageUtilities.checkinImage.
     */
    BufferedImage cachedPreview;

    /**
     * Time the preview was stored, -1 until the first render; compared with the canvas's last
     * thumbnail time to tell whether the preview is stale.
     */
    long cachedTime;

    File cachedPreviewFile;

    /**
     * Page type the renderer asked for, from this canvas's position in the list; starts at 1.
     */
    int pageType;

    /**
     * Page type the cached preview was rendered with, so a later change of position can be
     * detected.
     */
    int pageTypeOfPreview;

    /**
     * Theme the preview was rendered with, or null for a plain thumbnail; it is compared by
     * identity, so a new theme instance makes the preview stale.
     */
    SlideShowTheme currentTheme;

    final SlideSorter sorter;

    /**
     * The superclass gets null and the canvas is reached only through canvasRef. cachedTime starts
     * at -1 and there is no preview, so nothing counts as current until the first render.
     */
    public SlideSorterCanvasResourceObject(SlideSorter sorter, VisualCanvas c) {
      super(null);
      this.sorter = sorter;
      cachedTime = -1;
      pageType = 1;
      pageTypeOfPreview = 1;
      canvasRef = new WeakReference(c);
    }

    public String toString() {
      return "SlideSorterCanvasResourceObject: " + canvasRef.get();
    }

    public VisualCanvas getCanvas() {
      return (VisualCanvas) canvasRef.get();
    }

    /**
     * Only records the type; the preview is re-rendered lazily once isPreviewUpToDate sees that
     * the type it would use differs from pageTypeOfPreview.
     */
    synchronized protected void setPageType(int newType) {
      if (newType != pageType) {
        pageType = newType;
      }
    }

    /**
     * Hands back any cached preview image when this object is garbage collected.
     */
    protected void finalize() {
      checkinPreview();
    }

    /**
     * Returns false without work when the preview is current. The new image is rendered outside
     * the lock, then swapped in under the lock with the old image checked in first, so the slow
     * render does not hold the lock.
     */
    public boolean updatePreview() {
      if (isPreviewUpToDate()) {
        return false;
      }
      BufferedImage preview = createPreview();
      synchronized (this) {
        checkinPreview();
        cachedPreview = preview;
        cachedTime = System.currentTimeMillis();
      }
      return true;
    }

    /**
     * Calling it when no preview is cached only sets the field to null again.
     */
    public synchronized void checkinPreview() {
      if (cachedPreview != null) {
        ImageUtilities.checkinImage(cachedPreview);
      }
      cachedPreview = null;
    }

    /**
     * Regenerates only when the looser acceptable check fails, so a page-type change alone keeps
     * the current image; may return null when theme rendering fails.
     */
    protected BufferedImage getPreview() {
      if (!isPreviewAcceptablyUpToDate()) {
        updatePreview();
      }
      return cachedPreview;
    }

    /**
     * With a theme, asks it to render the canvas for the page type and records both the page type
     * and the theme used; an exception is logged and yields null, which leaves hasPreview false.
     * Without a theme, a plain thumbnail is made at the list's fixed cell size.
     */
    protected BufferedImage createPreview() {
      if (sorter.getSlideShowSettings().getCurrentTheme() != null) {
        try {
          pageTypeOfPreview = getPageTypeForPreview();
          currentTheme = sorter.getSlideShowSettings().getCurrentTheme();
          return sorter.getSlideShowSettings().getCurrentTheme().getImageWithTheme(getCanvas(), pageTypeOfPreview);
        } catch (Exception e) {
          ErrorManager.println(e);
          return null;
        }
      } else {
        currentTheme = null;
        return getThumbnail(new Dimension(sorter.list.getFixedCellWidth(), sorter.list.getFixedCellHeight()), true);
      }
    }

    /**
     * Page types apply only to output format 0, the web format in doSlideShow; for any other
     * format the preview uses page type 0. Example: a pageType of 3 gives 3 under format 0 and 0
     * under format 2.
     */
    private synchronized int getPageTypeForPreview() {
      boolean useButtons = (sorter.getSlideShowSettings().getOutputFormat() == 0);
      int pageTypeToUse = pageType;
      if (!useButtons) {
        pageTypeToUse = 0;
      }
      return pageTypeToUse;
    }

    /**
     * Stricter than isPreviewAcceptablyUpToDate because it also requires the page type to match,
     * except while the ListAnimator is animating, when the existing image is kept and no re-render
     * starts mid-animation.
     */
    public synchronized boolean isPreviewUpToDate() {
      if (!isPreviewAcceptablyUpToDate()) {
        return false;
      }
      if (sorter.animator.isAnimating()) {
        return true;
      }
      if (getPageTypeForPreview() != pageTypeOfPreview) {
        return false;
      }
      return true;
    }

    /**
     * Acceptable means a preview exists, the canvas has a thumbnail made no later than the
     * preview, and the current theme is the same instance used to render it. Example: a preview
     * cached at 1000 and a canvas thumbnail made at 1200 give a stale preview.
     */
    protected synchronized boolean isPreviewAcceptablyUpToDate() {
      if (cachedPreview != null && getCanvas().hasThumbnail() && getCanvas().getLastThumbnailMade() <= cachedTime && sorter.getSlideShowSettings().getCurrentTheme() == currentTheme) {
        return true;
      }
      return false;
    }

    /**
     * This is the test ListAnimator.isSlow uses to find selected cells that still need rendering.
     */
    public synchronized boolean hasPreview() {
      if (cachedPreview != null) {
        return true;
      }
      return false;
    }
  }

  /**
   * Constructor.
   */
  public SlideSorter(MDIApplicationFrame host) {
    // The selection model is registered with the host first, so the host sees sorter selections.
    // The default theme is set before the settings listener is added, so that first assignment
    // triggers no refresh; a failure to load it is logged and construction continues.
    super(new BorderLayout());

    this.host = host;
    host.getSelectionModelDelegate().addSelectionModel(selectionModel);

    try {
      SlideShowTheme defaultTheme = new SlideShowTheme(defaultThemeURL, false, false);
      slideShowSettings.setCurrentTheme(defaultTheme);
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    slideShowSettings.addPropertyChangeListener(settingsListener);

    /**
     * Get the document manager from the host app.
     */
    documentManager = (MutableDocumentManager) host.getDocumentManager();

    // documentManager must be set before this call, since buildListPanel builds the SlideSet from
    // it; this call must also come before buildSliderPanel, whose slider listener uses the
    // renderer and list made here.
    buildListPanel();
    buildSliderPanel();

  }

  /**
   * Put the icon list panel in the center.
   */
  private void buildListPanel() {
    /**
     * Create the UI list component. We populate its model and set up its
     * renderer.
     */
    this.canvasList = new SlideSet(this, documentManager);
    // The SlideSet wraps the document manager as the list model, so list order is document-editor
    // order.
    list = new SlideSorterVisualList(this, canvasList.getListModel(), getSelectionModel());
    list.setBackground(mainBackground);

    // Copies a settled list selection into the document manager as the selected editor; adjusting
    // events and an empty selection (index -1) are ignored.
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (list.getSelectedIndex() >= 0 && !list.getValueIsAdjusting()) {
          documentManager.setSelectedDocumentEditor(list.getSelectedIndex());
        }
      }
    });

    renderer = new ResourceLabelListCellRenderer(ResourceLabelListCellRenderer.ICON_MODE, list) {
      // This renderer never animates the selected cell.
      public boolean animatesSelectedCellIfAnimatingIsEnabled() {
        return false;
      }

      // Finds this cell's position in the printable slide list. When that list holds the canvases
      // themselves, the position is the canvas's own index there; with a printable theme it holds
      // LazyThemeSlide wrappers, so the wrapper around this canvas is searched for. An exception
      // is logged and leaves the position at 0.
      public int getSlideIndex(int index) {
        int placeInSet = 0;
        VisualCanvas canvasToRender = (VisualCanvas) list.getModel().getElementAt(index);
        try {
          Slide[] set = getPrintableSlideList();
          List slideList = Arrays.asList(set);
          // canvasIndex starts as the list index only when no theme is set; -1 triggers the search
          // for a wrapper.
          int canvasIndex = getSlideShowSettings().getCurrentTheme() == null ? index : -1;
          if (canvasIndex < 0) {
            for (int i = 0; i < set.length; i++) {
              if (set[i] instanceof LazyThemeSlide) {
                LazyThemeSlide slide = (LazyThemeSlide) set[i];
                assert slide != null;
                assert canvasToRender != null;
                if (slide.getCanvas() != null && slide.getCanvas().equals(canvasToRender)) {
                  canvasIndex = slideList.indexOf(slide);
                  break;
                }
              }
            }
          }
          // A direct match succeeds when the printable list is the plain canvas list; otherwise it
          // gives -1 and the wrapper position found above is used.
          placeInSet = slideList.indexOf(canvasToRender);
          if (placeInSet < 0) {
            placeInSet = canvasIndex;
          }
        } catch (Exception e) {
          ErrorManager.println(e);
        }
        return placeInSet;
      }

      // Page type from position: 2 for the first slide unless a title page is included, 3 for the
      // last, 1 otherwise. Example with three canvases and no title page: positions 0, 1, 2 give
      // 2, 1, 3; with one canvas and a title page, position 0 gives 3.
      protected ResourceObject getResourceObject(JList list, Object value, int index) {
        VisualCanvas canvasToRender = (VisualCanvas) value;
        int placeInSet = getSlideIndex(index);
        setText(canvasToRender.getName());
        int pageType = (placeInSet == 0 && !getSlideShowSettings().isHtmlIncludingTitlePage()) ? 2 : (placeInSet + 1 == list.getModel().getSize() ? 3 : 1);
        // The returned object is cached per canvas and gets its requested page type updated.
        ResourceObject ro = getResourceObjectFor(canvasToRender, new Integer(pageType));
        assert (ro == null && canvasToRender == null) || ro != null : canvasToRender;
        return ro;
      }
    };
    // Initial cell rendering size of 128x96 with quality hints; the slider listener replaces the
    // size once it reacts.
    renderer.setShowAddHotspot(false);
    renderer.setGrowImageToFit(true);
    renderer.setRenderingSize(new Dimension(128, 96));
    renderer.setMode(ResourceLabelListCellRenderer.ICON_MODE);
    renderer.setRenderingHints(ImageUtilities.qualityHints);
    list.setCellRenderer(renderer);
    renderer.setList(list);
    // A visibleRowCount of -1 with HORIZONTAL_WRAP makes Swing fill each row with as many cells as
    // fit the width.
    list.setVisibleRowCount(-1);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    // Multiple intervals may be selected, and the close, duplicate and rotate actions act on
    // whatever set is selected.
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    list.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

    /***************************************************************************
     * Set up scrolling for the list.
     */
    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.setAlignmentX(.5f);
    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.add(scrollPane, BorderLayout.CENTER);
    listPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));

    /***************************************************************************
     * Attach the ListAnimator to the list.
     */
    attachListAnimator();

    /***************************************************************************
     * Add drop target listening to the list.
     */
    ExternalDropListener dtListener = new ExternalDropListener();
    // Copy or move drags onto the list go to ExternalDropListener, which also drives the
    // animator's drag-over feedback; the final true makes the target active at once.
    dropTarget = new DropTarget(list, DnDConstants.ACTION_COPY_OR_MOVE, dtListener, true);

    add(listPanel, BorderLayout.CENTER);

  }

  public DropTarget getDropTarget() {
    super.getDropTarget();
    return super.getDropTarget();
  }

  /**
   * This method attaches a list animator to the list and switches the
   * rendering hints while it animates or the selection changes.
   */
  private void attachListAnimator() {
    // isSlow reports true when any selected canvas has no cached preview yet; the lookup creates a
    // cache entry if needed but passes null, so the entry's page type is unchanged.
    animator = new ListAnimator(list) {

      public boolean isSlow() {
        boolean oneSlowSelected = false;
        int[] selected = list.getSelectedIndices();
        for (int i = 0; i < selected.length; i++) {
          Object matchToResource = list.getModel().getElementAt(selected[i]);
          ResourceObject ro = getResourceObjectFor((VisualCanvas) matchToResource, null);
          if (ro instanceof CanvasResourceObject) {
            CanvasResourceObject cro = (CanvasResourceObject) ro;
            if (!cro.hasPreview()) {
              oneSlowSelected = true;
            }
          }
        }
        return oneSlowSelected;
      }
    };
    // While the animator runs, cells use the cheaper previewHints; when it stops, the quality
    // hints return and the list repaints, unless the mouse is still down, in which case the
    // preview hints stay.
    animator.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("animating")) {
          boolean animating = ((Boolean) evt.getNewValue()).booleanValue();
          boolean dragging = list.isMouseDown();
          if (animating) {
            renderer.setRenderingHints(ImageUtilities.previewHints);
          } else if (!dragging) {
            renderer.setRenderingHints(ImageUtilities.qualityHints);
            list.repaint();
          }
        }
      }
    });
    // During selection drags, suspended model changes or a held mouse button, cells render with
    // previewHints; a settled selection switches them back to qualityHints.
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        boolean s = list.isSuspendingModelChangesUntilMouseReleased();
        boolean m = list.isMouseDown();
        if (e.getValueIsAdjusting() || s || m) {
          renderer.setRenderingHints(ImageUtilities.previewHints);
        } else {
          renderer.setRenderingHints(ImageUtilities.qualityHints);
        }
      }
    });
    // One listener object feeds both mouse and mouse-motion events to the animator.
    ListAnimator.Listener listener = new ListAnimator.Listener(animator);
    list.addMouseListener(listener);
    list.addMouseMotionListener(listener);
  }

  /**
   * This method builds the lower panel with the thumbnail size slider and the
   * buttons for opening images and folders.
   */
  private void buildSliderPanel() {
    // A one-cell GridLayout makes the inner GridBag panel fill the whole bottom strip.
    JPanel sliderPanel = new JPanel(new GridLayout(1, 1));
    add(sliderPanel, BorderLayout.SOUTH);
    sliderPanel.setOpaque(true);
    sliderPanel.setBackground(lowerBackground);
    JPanel innerPanel = new JPanel(new GridBagLayout());
    innerPanel.setBackground(lowerBackground);
    sliderPanel.add(innerPanel);

    // The slider takes the spare width (weightx 1); the buttons added later get weightx 0 and keep
    // their preferred width.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.EAST;

    // Slider for the thumbnail size
    final JSlider iconSizeSlider = new LocalizedSlider(MIN_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);
    ((LocalizedSlider) iconSizeSlider).setToolTipText(Strings.getDefaultStrings(), "SlideSorter.IconSizeSliderTip");
    innerPanel.add(iconSizeSlider, gbc);
    // The listener is added before the stored size is set, so applying that size goes through the
    // same path as a user drag; the fallback of 256 equals DEFAULT_THUMBNAIL_SIZE.
    iconSizeSlider.addChangeListener(new SliderListener(iconSizeSlider));
    iconSizeSlider.setValue(PreferenceManager.roaming.getInt(THUMBNAIL_SIZE_PREFERENCE, 256));
    iconSizeSlider.setOpaque(false);
    iconSizeSlider.setBackground(lowerBackground);

    Icon smallImageIcon = Tech4Learning.getIcon("themes/resources/buttonPageFile.png");

    LocalizedToolbarButton imageButton = new LocalizedToolbarButton(smallImageIcon, "SlideSorter.OpenImageTip", Strings.getDefaultStrings(), "SlideSorter.OpenImage");
    imageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Opens one chosen image through the host frame; a cancelled dialog returns null and
        // nothing happens.
        File file = MiscFileDialog.openFileDialog(null, (PixieFrame) host, Tech4Learning.getGraphicImageFileFilter(), Strings.getDefaultStrings().getString(
            "Tech4Learning.SupportedFiles"));
        if (file != null) {
          ((PixieFrame) host).open(file);
        }
      }
    });
    gbc.weightx = 0;
    innerPanel.add(imageButton, gbc);

    LocalizedToolbarButton folderButton = new LocalizedToolbarButton(Tech4Learning.getIcon("themes/resources/buttonPageFolder.png"), "SlideSorter.OpenFolderTip", Strings.getDefaultStrings(), "SlideSorter.OpenFolder");
    folderButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The folder is held in a one-element array so the anonymous Runnable can read it.
        // Collecting runs off the event thread behind an indeterminate feedback monitor, which is
        // finished even when opening throws an exception, because the catch comes before finish.
        final File[] dir = new File[] { MiscFileDialog.openFolderDialog(null, (PixieFrame) host, null) };
        if (dir[0] != null) {
          MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            public void run() {
              FeedbackMonitor feedbackMonitor = host.showFeedbackMonitor(Strings.getDefaultStrings().get("SlideSorter.CollectingToScrapbook"), Strings.getDefaultStrings().get(
                  "SlideSorter.CollectingTitle"));
              feedbackMonitor.setIndeterminate(true);
              try {
                ((PixieFrame) host).open(new File[] { dir[0] }, feedbackMonitor, PixieFrame.COLLECT_MODE);
              } catch (Exception e) {
                ErrorManager.println(e);
              }
              feedbackMonitor.finish();
            }
          });

        }
      }
    });
    innerPanel.add(folderButton, gbc);
  }

  /**
   * This class resizes the thumbnails when the slider value changes.
   */
  private final class SliderListener implements ChangeListener {

    private final JSlider iconSizeSlider;

    /**
     * A value of -1 never equals a slider value, which lies between 64 and 512, so the first event
     * always applies a size.
     */
    private int lastSliderValue = -1;

    private SliderListener(JSlider iconSizeSlider) {
      this.iconSizeSlider = iconSizeSlider;
    }

    /**
     * Repeated events with an unchanged value return early. The height holds a 4:3 image plus 20
     * pixels: a width of 256 gives 256*3/4+20 = 212 and a width of 64 gives 68. The renderer
     * switches to previewHints, which the animator and selection listeners later restore to
     * quality hints, and the width is saved as the roaming preference.
     */
    public void stateChanged(ChangeEvent e) {
      int sliderValue = iconSizeSlider.getValue();
      if (sliderValue == lastSliderValue) {
        return;
      }
      lastSliderValue = sliderValue;
      int iconWidth = sliderValue;
      int iconHeight = iconWidth * 3 / 4 + 20;
      renderer.setRenderingSize(new Dimension(iconWidth, iconHeight));
      renderer.setRenderingHints(ImageUtilities.previewHints);
      list.invalidate();
      list.setFixedCellWidth(iconWidth);
      list.setFixedCellHeight(iconHeight);
      PreferenceManager.roaming.setInt(THUMBNAIL_SIZE_PREFERENCE, iconWidth);
    }
  }

  /***************************************************************************
   * Control the slide show.
   */
  public void doSlideShow() {
    // Dispatches on the output format: 2 runs on screen, 1 exports a movie and 0 publishes to the
    // web; any other value does nothing. Without a list there are no slides to read, so it throws.
    if (list == null) {
      throw new RuntimeException("Cannot run slide show in slide sorter");
    }
    if (getSlideShowSettings().getOutputFormat() == 2) {
      doScreenSlideShow();
    } else if (getSlideShowSettings().getOutputFormat() == 1) {
      doMovieSlideShow();
    } else if (getSlideShowSettings().getOutputFormat() == 0) {
      doWebSlideShow();
    }
  }

  /**
   * Create the movie slide show.
   */
  protected void doMovieSlideShow() {
    // The movie is 800x600 and built from the list without requiring a theme or buttons.
    // SimpleAnimationExportDialog is used when QTMiddleMan reports that it is working, otherwise
    // AnimationExportDialog; any failure is logged, not thrown.
    try {
      SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), getSlideList(false, false), getSlideShowSettings(), null, false);
      if (QTMiddleMan.isQTJavaWorking()) {
        SimpleAnimationExportDialog d = new SimpleAnimationExportDialog(host, animation);
        d.show();
      } else {
        AnimationExportDialog d = new AnimationExportDialog(host, animation);
        d.show();
      }
    } catch (Exception e) {
      ErrorManager.println(e);
    }

  }

  /**
   * Prepare the canvases for web slide show by grouping them and clearing
   * their publish names.
   */
  protected void prepareCanvasesForWebSlideShow(VisualCanvas[] canvases) {
    VisualCanvasGroup group = new VisualCanvasGroup(false);
    group.addAll(0, Arrays.asList(canvases));
    // Runs before both publishing and the zip export, so every canvas enters them with no publish
    // name set.
    for (int i = 0; i < canvases.length; i++) {
      canvases[i].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
    }
  }

  /**
   * Exports the canvases' group as a zip of XML. An empty array, or a first canvas without a
   * group, ends silently. The current theme's URL is stored on the group, so a theme must be set.
   * The save dialog runs on the event thread and this method waits for it; a cancelled dialog
   * throws UserCancelledException, which the outer catch logs.
   */
  protected void saveForWebBlender(final VisualCanvas[] canvases) {
    if (canvases.length == 0) {
      return;
    }
    final VisualCanvasGroup group = canvases[0].getCanvasGroup();
    if (group == null) {
      return;
    }
    group.setValue("theme", new URLResource(getSlideShowSettings().getCurrentTheme().getURL()));
    try {
      final File[] destination = new File[1];
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          destination[0] = MiscFileDialog.saveFileDialog(null, host, Strings.getDefaultStrings().get("SlideShow.HTMLExport.ToWebBlender.DialogTitle"), Strings.getDefaultStrings().get(
              "SlideShow.HTMLExport.ToWebBlender.DefaultName"), Tech4Learning.WEBBLENDER_FILE);
        }
      });
      if (destination[0] == null) {
        throw new UserCancelledException();
      }
      // Writing runs off the event thread behind an indeterminate monitor. If the user cancels,
      // the method returns without the finished dialog; otherwise the first dialog button (index
      // 0) opens the written file through OSTricks.openFile.
      MiscAWT.runOffEventDispatchThread(false, new Runnable() {
        public void run() {
          FeedbackMonitor feedbackMonitor = host.showFeedbackMonitor(Strings.getDefaultStrings().get("SlideShow.HTMLExport.ToWebBlender.ProgressText"), Strings.getDefaultStrings().get(
              "SlideShow.HTMLExport.ToWebBlender.ProgressTitle"));
          feedbackMonitor.setIndeterminate(true);
          try {
            XMLZipWriter writer = new XMLZipWriter(destination[0], new XMLDocumentWrapper(group, destination[0].getName(), destination[0].getPath()));
            writer.setFeedbackMonitor(feedbackMonitor);
            writer.run();
            if (feedbackMonitor.isCancelled()) {
              return;
            }
            feedbackMonitor.finish();
            int launchOption = MessageDialog.showDialog(host, Strings.getDefaultStrings().get("publishedFinishedDialogTitle"), MessageDialog.INFORMATION_ICON, Strings.getDefaultStrings().get(
                "SlideShow.HTMLExport.ToWebBlender.FinishedMessage"), null, new String[] { Strings.getDefaultStrings().get("SlideShow.HTMLExport.ToWebBlender.OpenWB"),
                Strings.getDefaultStrings().get("SlideShow.HTMLExport.ToWebBlender.OK") }, null, null, null, true);
            if (launchOption == 0) {
              OSTricks.openFile(destination[0]);
            }
          } catch (Exception e) {
            ErrorManager.println(e);
          }
        }
      });
    } catch (Exception e) {
      ErrorManager.println(e);
    }
  }

  /**
   * Create the web slide show.
   */
  protected void doWebSlideShow() {
    // All work runs off the event thread. Running text and title-page text are passed only when
    // their settings are enabled. getSlideList with themeRequired true throws when no theme is
    // set, which is logged, leaves slides null and closes the monitor. Otherwise each slide is
    // reduced to its canvas with progress shown per slide, the canvases are prepared, and the
    // destination setting picks the zip export (14) or a SitePublisher target.
    try {
      MiscAWT.runOffEventDispatchThread(false, new Runnable() {
        public void run() {
          FeedbackMonitor monitor = host.showFeedbackMonitor(Strings.getDefaultStrings().get("SlideShow.HTMLExport.PreparingTitle"), Strings.getDefaultStrings().get(
              "SlideShow.HTMLExport.Preparing"));
          monitor.setIndeterminate(true);

          String replacementText = null;
          if (getSlideShowSettings().isHtmlIncludingRunningText()) {
            replacementText = getSlideShowSettings().getHtmlRunningText();
          }
          String titleText = null;
          if (getSlideShowSettings().isHtmlIncludingTitlePage()) {
            titleText = getSlideShowSettings().getHtmlTitlePageText();
          }

          Slide[] slides = null;
          try {
            slides = getSlideList(true, true, titleText, replacementText);
          } catch (Exception e) {
            ErrorManager.println(e);
          }
          if (slides == null) {
            monitor.finish();
          }
          if (slides != null && !monitor.isCancelled()) {
            monitor.setIndeterminate(false);
            monitor.setMaximum(slides.length);
            VisualCanvas[] canvases = new VisualCanvas[slides.length];
            for (int a = 0; a < slides.length; a++) {
              if (monitor.isCancelled()) {
                return;
              }
              monitor.setProgress(a);
              monitor.setNote(Strings.getDefaultStrings().get("SlideShow.HTMLExport.PreparingSlide") + " " + slides[a].getName());
              // A plain VisualCanvas is used as it is, and a LazyThemeSlide contributes the canvas
              // it wraps.
              if (slides[a] instanceof VisualCanvas) {
                canvases[a] = (VisualCanvas) slides[a];
              } else if (slides[a] instanceof LazyThemeSlide) {
                canvases[a] = ((LazyThemeSlide) slides[a]).getCanvas();
              }

            }
            monitor.setNote(Strings.getDefaultStrings().get("SlideShow.HTMLExport.Preparing"));
            monitor.setIndeterminate(true);
            prepareCanvasesForWebSlideShow(canvases);
            if (monitor.isCancelled()) {
              return;
            }
            monitor.finish();
            if (getSlideShowSettings().getHtmlExportDestination() == 14) {
              saveForWebBlender(canvases);
            } else {
              publish(canvases);
            }
          }
        }
      });
    } catch (Exception e) {
      ErrorManager.println(e);
    }
  }

  /**
   * Runs on the event thread without waiting. Destinations 10 to 13 pick file, FTP, WebDAV or zip
   * publishing; any other value does nothing.
   */
  private void publish(final VisualCanvas[] canvases) {
    MiscAWT.runInEventDispatchThread(false, new Runnable() {
      public void run() {
        SitePublisher publisher = new SitePublisher(host);
        switch (getSlideShowSettings().getHtmlExportDestination()) {
          case 10: {
            publisher.publishFile(canvases);
            break;
          }
          case 11: {
            publisher.publishFTP(canvases);
            break;
          }
          case 12: {
            publisher.publishWebDav(canvases);
            break;
          }
          case 13: {
            publisher.publishZIP(canvases);
          }
        }
      }
    });

  }

  /**
   * Create the screen slide show.
   */
  protected void doScreenSlideShow() {
    // Slides come without a theme requirement or buttons. Building the slide list or the SlideShow
    // taking over a second is logged to standard error. Any failure is logged and rethrown as a
    // RuntimeException whose message wraps the cause's localized message between two localized
    // strings.
    try {
      long time = System.currentTimeMillis();
      Slide[] canvases = getSlideList(false, false);
      time = System.currentTimeMillis() - time;
      if (time > 1000) {
        System.err.println("getThemedCanvasList() took " + time + " ms");
      }

      time = System.currentTimeMillis();
      SlideShow slideshow = new SlideShow(host, canvases, slideShowSettings);
      time = System.currentTimeMillis() - time;
      if (time > 1000) {
        System.err.println("Constructing VisualCanvasSlideShow() took " + time + " ms");
      }

      slideshow.start();
    } catch (Exception e) {
      ErrorManager.println(e);
      throw new RuntimeException(Strings.getDefaultStrings().getString("VisualCanvasSlideShow.UnableToStart1") + e.getLocalizedMessage() + Strings.getDefaultStrings().getString(
          "VisualCanvasSlideShow.UnableToStart2"));
    }
  }

  /**
   * Convenience form with no title slide and no running text.
   */
  public Slide[] getSlideList(boolean themeRequired, boolean includeButtons) throws Exception {
    return getSlideList(themeRequired, includeButtons, null, null);
  }

  /**
   * A SlideList that may safely be used by printer. It will not use themes if
   * the current theme is not printable.
   */
  public Slide[] getPrintableSlideList() throws Exception {
    // Themed slides are used only when the theme reports that it is printable; with no theme or a
    // non-printable one, the plain canvases are returned.
    SlideShowTheme currentTheme = getSlideShowSettings().getCurrentTheme();
    if (currentTheme != null && currentTheme.isPrintable()) {
      return getSlideList(false, false, null, null);
    } else {
      return getCanvasList();
    }
  }

  /**
   * Returns an array of VisualSlide's that will work for either a slide show
   * or the book print feature. Makes lazy theme slides.
   */
  private Slide[] getSlideList(boolean themeRequired, boolean includeButtons, String titleText, String replacementText) throws Exception {
    // Without a theme, returns the plain canvases, or throws when a theme is required. With a
    // theme, each canvas becomes a LazyThemeSlide, preceded by a title slide when titleText is
    // set. With includeButtons the first slide gets page type 2, the last 3 and the rest 1;
    // without it all get 0. Example: three canvases with a title give title, 1, 1, 3; without a
    // title they give 2, 1, 3.
    Slide[] slides;
    if (getSlideShowSettings().getCurrentTheme() == null) {
      if (themeRequired) {
        throw new RuntimeException("Must have theme enabled for themed canvas group export");
      } else {
        return getCanvasList();
      }
    } else {
      SlideShowTheme theme = getSlideShowSettings().getCurrentTheme();
      VisualCanvas[] canvases = getCanvasList();
      int offset = 0;
      if (titleText != null) {
        slides = new LazyThemeSlide[canvases.length + 1];
        offset = 1;
        slides[0] = new LazyThemeSlide(theme, includeButtons, titleText);
      } else {
        slides = new LazyThemeSlide[canvases.length];
      }
      for (int a = 0; a < canvases.length; a++) {
        int pageType = (includeButtons ? 1 : 0);
        // The first-slide test comes first, so a single canvas without a title gets 2 rather than
        // 3.
        if (includeButtons && ((a + offset) == 0)) {
          pageType = 2;
        } else if (includeButtons && (a + 1 == canvases.length)) {
          pageType = 3;
        }
        slides[a + offset] = new LazyThemeSlide(theme, canvases[a], pageType, replacementText);
      }
    }
    return slides;
  }

  /**
   * Canvases in list-model order, which is document-editor order.
   */
  private VisualCanvas[] getCanvasList() {
    VisualCanvas[] canvases = new VisualCanvas[this.list.getModel().getSize()];
    for (int i = 0; i < this.list.getModel().getSize(); i++) {
      Object o = list.getModel().getElementAt(i);
      canvases[i] = (VisualCanvas) o;
    }
    return canvases;
  }

  /**
   * Get the number of <code>VisualCanvas</code> objects in the slide list.
   */
  public int getCanvasCount() {
    return this.list.getModel().getSize();
  }

  public VisualCanvasSlideShowSettings getSlideShowSettings() {
    return slideShowSettings;
  }

  /**
   * When double clicking a canvas, show that canvas in the main window and
   * switch view to that window.
   */
  protected void switchViewToCanvas(Object canvas) {
    // Non-canvas values, including the null returned for index -1, are ignored.
    if (canvas instanceof VisualCanvas) {
      host.setSelectedCanvas((VisualCanvas) canvas);
      ((PixieFrame) host).setMode("DEFAULT_APPLICATION_FRAME_MODE");
    }
  }

  /**
   * The animator is enabled only in the slide mode, and cache entries for canvases modified since
   * they were cached are discarded on every mode change.
   */
  public void updateMode(String oldMode, String newMode) {
    super.updateMode(oldMode, newMode);
    animator.setEnabled("MDI_APPLICATION_FRAME_SLIDE_MODE".equals(newMode));
    updateCachedCanvases();
  }

  /**
   * Also scrolls the list so that the selected cell is visible.
   */
  public void setSelectedIndex(int i) {
    list.setSelectedIndex(i);
    list.ensureIndexIsVisible(i);
  }

  /**
   * Time each cached resource object was created, keyed by canvas and compared with the canvas's
   * last modification time.
   */
  Map canvasResourceObjectTimes = new WeakHashMap();

  /**
   * Maps each canvas to its SlideSorterCanvasResourceObject; weak keys let an entry go once its
   * canvas is no longer reachable elsewhere.
   */
  Map canvasResourceObjectCache = new WeakHashMap();

  /**
   * Guards both maps; it is held while the maps are read or changed, but not while previews
   * render.
   */
  Object cacheLock = new Object();

  /**
   * Hands back any cached preview image, drops the canvas from both maps and repaints, so the next
   * render builds a fresh resource object.
   */
  protected void clearCachedCanvas(VisualCanvas c) {
    synchronized (cacheLock) {
      if (canvasResourceObjectCache.containsKey(c)) {
        SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject) canvasResourceObjectCache.get(c);
        if (ro.hasPreview()) {
          ro.checkinPreview();
        }
      }
      canvasResourceObjectCache.remove(c);
      canvasResourceObjectTimes.remove(c);
      list.repaint();
    }

  }

  /**
   * Stale canvases are collected first and removed after the iteration, because removing from a
   * map while iterating its entry set throws ConcurrentModificationException. clearCachedCanvas
   * takes cacheLock again, which Java monitors allow from the same thread.
   */
  protected void updateCachedCanvases() {
    synchronized (cacheLock) {
      Iterator cacheIter = canvasResourceObjectCache.entrySet().iterator();
      ArrayList toRemove = new ArrayList();
      while (cacheIter.hasNext()) {
        Map.Entry entry = (Map.Entry) cacheIter.next();
        VisualCanvas c = (VisualCanvas) entry.getKey();
        if (!isCachedResourceObjectValid(c)) {
          toRemove.add(c);
        }
      }
      Iterator removeIter = toRemove.iterator();
      while (removeIter.hasNext()) {
        VisualCanvas remove = (VisualCanvas) removeIter.next();
        clearCachedCanvas(remove);
      }
    }
  }

  /**
   * Valid only when a creation time is recorded and the canvas has not been modified since then.
   * Example: an entry cached at 1000 for a canvas modified at 1500 is invalid, and the next
   * getResourceObjectFor replaces it.
   */
  protected boolean isCachedResourceObjectValid(VisualCanvas c) {
    Long lastUpdate = (Long) canvasResourceObjectTimes.get(c);
    if (lastUpdate == null || c == null) {
      return false;
    } else if (lastUpdate.longValue() < c.getLastModifiedTime()) {
      System.out.println("invalid " + c + ": lastUpdate is " + lastUpdate.longValue() + " but mod " + c.getLastModifiedTime());
      return false;
    } else {
      return true;
    }
  }

  /**
   * The resource objects are copied under the lock and rendered without it, so rendering does not
   * block lookups. getPreview re-renders only the previews that are not acceptably current, then
   * the list repaints; the whole job runs off the event thread without waiting.
   */
  protected void refreshCachedCanvases() {
    MiscAWT.runOffEventDispatchThread(false, new Runnable() {
      public void run() {
        List canvases;
        synchronized (cacheLock) {
          canvases = new ArrayList(canvasResourceObjectCache.values());
        }
        Iterator cacheIter = canvases.iterator();
        while (cacheIter.hasNext()) {
          SlideSorterCanvasResourceObject canvas = (SlideSorterCanvasResourceObject) cacheIter.next();
          if (Debugger.isDebugging()) {
            System.out.println("refresh " + canvas.getName());
          }
          canvas.getPreview();
        }
        list.repaint();
      }
    });
  }

  /**
   * Hands back every cached preview image before emptying both maps.
   */
  protected void clearCachedCanvases() {
    synchronized (cacheLock) {
      Set keys = canvasResourceObjectCache.keySet();
      Iterator i = keys.iterator();
      while (i.hasNext()) {
        Object key = i.next();
        SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject) canvasResourceObjectCache.get(key);
        if (ro.hasPreview()) {
          ro.checkinPreview();
        }
      }
      canvasResourceObjectCache.clear();
      canvasResourceObjectTimes.clear();
    }
  }

  /**
   * Returns null for a null canvas. A missing or stale entry is replaced with a new resource
   * object stamped with the current time. A non-null pageType updates the cached object's
   * requested page type; null leaves it unchanged.
   */
  protected ResourceObject getResourceObjectFor(VisualCanvas c, Integer pageType) {
    if (c == null) {
      return null;
    }
    SlideSorterCanvasResourceObject cro = null;
    synchronized (cacheLock) {
      if (!canvasResourceObjectCache.containsKey(c) || !isCachedResourceObjectValid(c)) {
        if (Debugger.isDebugging()) {
          System.out.println(c + " not found in cache: adding");
        }
        ResourceObject resourceObject = new SlideSorterCanvasResourceObject(this, c);
        canvasResourceObjectCache.put(c, resourceObject);
        canvasResourceObjectTimes.put(c, new Long(System.currentTimeMillis()));
      }
      cro = (SlideSorterCanvasResourceObject) canvasResourceObjectCache.get(c);
      if (pageType != null) {
        cro.setPageType(pageType.intValue());
      }
    }
    return cro;
  }

  /**
   * Closes from the highest index down, so closing one editor does not shift the indices of those
   * not yet closed.
   */
  public void doCloseSelectedPictures() {
    int[] selection = list.getSelectedIndices();
    for (int i = selection.length - 1; i >= 0; i--) {
      WindowManager.tryToClose(host.getDocumentManager().getDocumentEditor(selection[i]), true);
    }
    list.clearSelection();
  }

  public void doUnselect() {
    list.setSelection(null);
  }

  public void doSelectAll() {
    list.setSelectionInterval(0, list.getModel().getSize() - 1);
  }

  /**
   * Duplicates go right after the highest selected index, in selection order, and stop at the
   * first one the host refuses. The copies are then selected, clamped to the last index. Example:
   * a selection of {1, 3} gives maxIndex 3, copies at 4 and 5, and a new selection of 4 to 5.
   */
  public void doDuplicate() {
    int[] selection = list.getSelectedIndices();
    int maxIndex = -1;
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] > maxIndex) {
        maxIndex = selection[i];
      }
    }
    for (int i = 0; i < selection.length; i++) {
      boolean added = ((PixieFrame) host).addDuplicateCanvas(canvasList.getCanvasAt(selection[i]), maxIndex + 1 + i);
      if (!added) {
        break;
      }
    }
    int lastIndex = list.getModel().getSize() - 1;
    int begin = Math.min(maxIndex + 1, lastIndex), end = Math.min(maxIndex + selection.length, lastIndex);
    list.setSelectionInterval(begin, end);
    list.ensureIndexIsVisible(begin);
  }

  public void doRotateClockwise() {
    doTransform(3);
  }

  public void doRotateCounterclockwise() {
    doTransform(2);
  }

  /**
   * Perform the transformation (rotate 90, flip horizontal, etc.).
   */
  private void doTransform(int type) {
    // For each selected canvas, makes its editor the selected one while
    // PxMainImageEditor.transformCanvas runs, then clears the selected editor and drops the cached
    // preview so the rotated canvas is re-rendered. Type 3 comes from doRotateClockwise and type 2
    // from doRotateCounterclockwise.
    int[] selection = list.getSelectedIndices();
    for (int i = 0; i < selection.length; i++) {
      VisualCanvas c = canvasList.getCanvasAt(selection[i]);
      this.host.getDocumentManager().setSelectedDocumentEditor(selection[i]);
      PxMainImageEditor.transformCanvas(type, c, host, host.getDocumentManager().getDocumentEditor(selection[i]), true, new DocumentNode[0]);
      this.host.getDocumentManager().setSelectedDocumentEditor(null);
      clearCachedCanvas(c);
    }
  }

  /**
   * The <code>SlideSet</code> class represents all of the <code>VisualCanvas</code>
   * objects in the document manager that are <code>FileDocumentEditor</code>
   * objects.
   */
  public static class SlideSet {

    /**
     * Source of the list's size and canvases; null gives an empty model.
     */
    DocumentManager openDocuments;

    ListModel model;

    /**
     * Kept in a field; it calls updateThumbnails whenever the document manager reports a change.
     */
    private ChangeListener updateThumbnailsListener;

    final SlideSorter sorter;

    /**
     * Registers the change listener and refreshes once before the data listener is added.
     * Additions go through updateThumbnails, which fires only per-cell content changes, while
     * content changes and removals are forwarded to the list model with the manager's indices.
     */
    public SlideSet(final SlideSorter sorter, MutableDocumentManager openDocuments) {
      this.sorter = sorter;
      model = new ListModel(this);
      updateThumbnailsListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          updateThumbnails();
        }
      };
      this.openDocuments = openDocuments;
      openDocuments.addChangeListener(updateThumbnailsListener);
      updateThumbnails();
      //	Trap changes to the document manager: adding, removing and clearing
      openDocuments.addListDataListener(new ListDataListener() {
        public void contentsChanged(ListDataEvent e) {
          model.fireContentsChanged(e.getSource(), e.getIndex0(), e.getIndex1());
        }

        public void intervalAdded(ListDataEvent e) {
          updateThumbnails();
        }

        public void intervalRemoved(ListDataEvent e) {
          model.fireIntervalRemoved(e.getSource(), e.getIndex0(), e.getIndex1());
        }
      });
    }

    /**
     * Returns the canvas of the document editor at <code>index</code>, or
     * <code>null</code> if there are no open documents.
     */
    public VisualCanvas getCanvasAt(int index) {
      // A null manager yields null; otherwise the editor at index is cast to FileDocumentEditor
      // and its panel's canvas is returned.
      if (openDocuments == null) {
        return null;
      }
      FileDocumentEditor editor = (FileDocumentEditor) openDocuments.getDocumentEditor(index);
      return editor.getVisualCanvasPanel().getCanvas();
    }

    /**
     * The <code>ListModel</code> class provides a list model wrapper for the <code>
     * SlideSet</code> class.
     */
    public static class ListModel extends AbstractListModel {

      final SlideSet set;

      /**
       * Constructor.
       */
      public ListModel(SlideSet set) {
        this.set = set;
      }

      /**
       * This method returns the item at index <code>index</code>, or
       * <code>null</code> if <code>index</code> is -1.
       */
      public Object getElementAt(int index) {
        if (index == -1) {
          return null;
        }
        return set.getCanvasAt(index);
      }

      /**
       * Overridden in this package so that SlideSet, which is outside the AbstractListModel
       * hierarchy, may call these protected fire methods.
       */
      protected void fireContentsChanged(Object source, int index0, int index1) {
        super.fireContentsChanged(source, index0, index1);
      }

      protected void fireIntervalAdded(Object source, int index0, int index1) {
        super.fireIntervalAdded(source, index0, index1);
      }

      protected void fireIntervalRemoved(Object source, int index0, int index1) {
        super.fireIntervalRemoved(source, index0, index1);
      }

      /**
       * Zero when no document manager is attached.
       */
      public int getSize() {
        return set.openDocuments == null ? 0 : set.openDocuments.getDocumentEditorCount();
      }
    }

    public ListModel getListModel() {
      return model;
    }

    /**
     * For each open editor that has a canvas, waits on the event thread while every cell holding
     * that same canvas instance fires a contents change, prompting the list to redraw it. The work
     * grows with the square of the editor count.
     */
    final void updateThumbnails() {
      for (int i = 0; i < openDocuments.getDocumentEditorCount(); i++) {
        final VisualCanvas c = getCanvasAt(i);
        if (c != null) {
          MiscAWT.runInEventDispatchThread(true, new Runnable() {
            public void run() {
              // Refresh the list cell that shows this canvas
              for (int index = 0; index < model.getSize(); index++) {
                if (getCanvasAt(index) == c) {
                  model.fireContentsChanged(SlideSet.this, index, index);
                }
              }
            }
          });
        }
      }
    }
  }

  /**
   * This class manages the external drops onto the list.
   */
  private final class ExternalDropListener implements DropTargetListener {

    /**
     * This method returns true if the drag is acceptable or false
     * otherwise.
     */
    boolean isDragOk(DropTargetDragEvent e) {
      // Every drag is accepted, so the reject branches below are not taken.
      return true;
    }

    /**
     * Starts the animator's drag-over feedback at the pointer.
     */
    public void dragEnter(DropTargetDragEvent e) {
      if (!isDragOk(e)) {
        e.rejectDrag();
        return;
      }

      animator.startDragOver(e.getLocation());
      e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * Moves the animator's insertion point with the pointer.
     */
    public void dragOver(DropTargetDragEvent e) {
      if (!isDragOk(e)) {
        e.rejectDrag();
        return;
      }
      animator.setDragOverInsertionLocation(e.getLocation());
      e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dropActionChanged(DropTargetDragEvent e) {
      if (!isDragOk(e)) {
        e.rejectDrag();
        return;
      }
      e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * Drops the animator's drag-over feedback when the pointer leaves.
     */
    public void dragExit(DropTargetEvent e) {
      animator.cancelDragOver();
    }

    /**
     * Picks a flavor, rejects drops that have no flavor or allow neither copy nor move, then
     * accepts the drop and reads the data, treating a null result as a failure. Strings are used
     * directly, streams are decoded into a string with zero chars dropped, and any other type ends
     * the drop unsuccessfully.
     */
    public void drop(final DropTargetDropEvent e) {
      DataFlavor[] flavors = e.getCurrentDataFlavors();
      if (flavors == null || flavors.length == 0) {
        e.rejectDrop();
        animator.cancelDragOver();
        return;
      }
      DataFlavor chosen = null;
      if (e.isLocalTransfer()) {
        // Return the first flavor that is both supported locally and
        // by the source.
        for (int i = 0; i < flavors.length; i++) {
          if (e.isDataFlavorSupported(flavors[i])) {
            chosen = flavors[i];
            break;
          }
        }
      } else {
        // Take the first offered flavor.
        chosen = flavors[0];
      }
      if (chosen == null) {
        e.rejectDrop();
        animator.cancelDragOver();
        return;
      }
      int sourceActions = e.getSourceActions();
      if ((sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
        e.rejectDrop();
        return;
      }
      Object data = null;
      try {
        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        data = e.getTransferable().getTransferData(chosen);
        if (data == null) {
          throw new NullPointerException();
        }
      } catch (Throwable t) {
        t.printStackTrace();
        e.dropComplete(false);
        animator.cancelDragOver();
        return;
      }
      animator.endDragOver(e.getLocation(), e.getTransferable());

      String s = null;
      if (data instanceof String) {
        s = (String) data;
      } else if (data instanceof InputStream) {
        // A missing or unsupported charset parameter falls back to the platform default: the
        // two-argument InputStreamReader constructor throws in both cases, and the catch retries
        // without a charset.
        String charset = chosen.getParameter("charset");
        if (charset != null) {
          charset = charset.trim();
        }
        InputStream is = (InputStream) data;
        InputStreamReader isr = null;
        try {
          isr = new InputStreamReader(is, charset);
        } catch (Exception uee) {
          isr = new InputStreamReader(is);
        }
        StringBuffer buffer = new StringBuffer();
        int in = -1;
        try {
          while ((in = isr.read()) >= 0) {
            if (in != 0) {
              buffer.append((char) in);
            }
          }
        } catch (IOException ioe) {
          // A read failure ends the drop unsuccessfully and shows the message in an error dialog.
          System.err.println("cannot read" + ioe);
          e.dropComplete(false);
          String message = "Bad drop\n" + ioe.getMessage();
          JOptionPane.showMessageDialog(SlideSorter.this, message, "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        s = buffer.toString();
      } else {
        System.out.println("drop: rejecting");
        e.dropComplete(false);
        return;
      }

      e.dropComplete(true);
    }
  }

  /**
   * SlideSet backing the list; assigned in buildListPanel.
   */
  private SlideSet canvasList;

  /**
   * Created in attachListAnimator and read by the resource objects, the drop listener and
   * updateMode.
   */
  private ListAnimator animator;
}
