/*
 * Abstract JLabel for a file, folder or other resource in a browsable view. Subclasses supply the
 * object, its preview and its icon rendering, which startIconUpdate hands to an IconUpdater
 * thread. The static paint helpers draw overlay buttons: add or open-folder, audio play/stop, and
 * a web badge. Each helper records where it drew its button as the hotspot or playspot rectangle,
 * and the mouse handlers later test those rectangles to fire ActionListeners or toggle an audio
 * preview. All labels share one static audio player, so only one preview plays at a time.
 */
package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * File/directory icon.
 * 
 */
public abstract class ResourceLabel extends JLabel implements Comparable,
    MouseListener, MouseMotionListener {


  public abstract boolean updateIcon();

  public abstract boolean isUpdated();

  public abstract Object getObject();

  protected abstract boolean _isContainer();

  boolean isContainer = false;
  boolean isContainerTested = false;

  /**
   * The subclass answer is computed on first call and cached, so _isContainer runs at most once
   * per label.
   */
  public boolean isContainer() {
    if (!isContainerTested) {
      isContainer = _isContainer();
      isContainerTested = true;
    }
    return isContainer;
  }

  public abstract BufferedImage getPreview();

  public int getChildCount() {
    // Returns -1 unless a subclass overrides it.
    return -1;
  }

  public BufferedImage getPreview(RendererCallback callback) {
    // Asking for a preview with a callback also starts background rendering if the icon is not yet
    // updated. The current preview is returned at once, even if it is still the unrendered one.
    if (callback != null && !isUpdated()) {
      startIconUpdate(callback);
    }
    return getPreview();
  }

  // Queue of labels waiting to render large images
  static RenderQueue largeImageQueue = new RenderQueue();

  /**
   * Set once an icon update thread has been started for this label.
   */
  boolean isUpdating = false;

  public void startIconUpdate(RendererCallback callback) {
    // Guards against duplicate threads: nothing starts once the icon is updated or an updater has
    // already begun.
    if (!isUpdated() && !isUpdating) {
      Thread updater = new IconUpdater(
          this,
          "Rendering: " + getText(),
          callback);
      updater.start();
    }
  }

  /**
   * Starts at 32x32; setIconSize stores the caller's Dimension itself rather than a copy.
   */
  Dimension defaultIconDimension = new Dimension(32, 32);

  /**
   * Get the icon size
   * 
   * @return The icon size
   */
  public Dimension getIconSize() {
    return defaultIconDimension;
  }

  /**
   * Set the icon size
   * 
   * @param i
   *          The icon size
   */
  public void setIconSize(Dimension i) {
    defaultIconDimension = i;
  }

  /* *************************************
   *
   * Comparable interface
   *
   * *************************************
   */

  /**
   * Compares this object with the specified object for order. Returns a
   * negative integer, zero, or a positive integer as this object is less than,
   * equal to, or greater than the specified object.
   * 
   * @param obj
   *          The Object to be compared.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   * @throws ClassCastException
   *           if the specified object's type prevents it from being compared to
   *           this Object.
   */
  public int compareTo(Object obj) {
    // Labels order by text, ignoring case, so "apple" sorts before "Banana". Any other type,
    // including null through getClass, throws.
    if (!(obj instanceof ResourceLabel)) {
      throw new ClassCastException("A ResourceLabel object expected, but got a " + obj.getClass());
    }
    return getText().compareToIgnoreCase(((ResourceLabel) obj).getText());
  }

  /* *************************************
   *
   * misc
   *
   * *************************************
   */

  // Tracks if the icon is selected in the UI
  boolean isSelected = false;

  public void setSelected(boolean isSelected) {
    // Only a change from selected to unselected stops the shared audio preview; re-selecting has
    // no effect on it.
    if (this.isSelected == true && isSelected == false) {
      stopAudio();
    }
    this.isSelected = isSelected;
  }

  public boolean isSelected() {
    return isSelected;
  }

  // Tracks if the audio playback icon is showing
  boolean isPreviewing = false;

  public void setPreviewing(boolean isPreviewing) {
    // Repaints because the play overlay switches between its play and stop images on this flag.
    this.isPreviewing = isPreviewing;
    repaint();
  }

  public boolean isPreviewing() {
    return isPreviewing;
  }

  boolean isPressed = false;

  public void setPressed(boolean isPressed) {
    this.isPressed = isPressed;
  }

  public boolean isPressed() {
    return isPressed;
  }

  /*
   Hotspot for adding to library/opening folders
   
   +---------------+
   |               |
   |               |
   |          +++++|
   |          +   +|
   |          +   +|
   |          +   +|
   |          +++++|
   |   [play] [add]|
   +---------------+
   */
  Rectangle hotspot = new Rectangle(0, 0, 0, 0);

  public void setHotspot(Rectangle r) {
    hotspot = r;
  }

  public void setHotspot(int x, int y, int w, int h) {
    // Mutates the current rectangle in place. setHotspot(Rectangle) replaces the reference, so
    // after it this call writes into the caller's rectangle.
    hotspot.setRect(x, y, w, h);
  }

  public Rectangle getHotspot() {
    return hotspot;
  }

  boolean isPlayPressed = false;

  public void setPlayPressed(boolean isPressed) {
    isPlayPressed = isPressed;
  }

  public boolean isPlayPressed() {
    return isPlayPressed;
  }

  /*
   Hotspot for previewing audio files
   
   +---------------+
   |               |
   |               |
   |          +++++|
   |          +   +|
   |          +   +|
   |          +   +|
   |          +++++|
   |   [play] [add]|
   +---------------+
   */
  Rectangle playspot = new Rectangle(0, 0, 0, 0);

  public void setPlayspot(Rectangle r) {
    playspot = r;
  }

  public void setPlayspot(int x, int y, int w, int h) {
    // Like setHotspot, this writes into whatever Rectangle is currently held, in place.
    playspot.setRect(x, y, w, h);
  }

  public Rectangle getPlayspot() {
    return playspot;
  }

  /* *************************************
   *
   * Renderer icons
   *
   * *************************************
   */

  public static BufferedImage addButton = null;
  /**
   * Overlay images shared by every label, loaded once by the static initializer below. The paint
   * helpers call getWidth on them directly.
   */
  static BufferedImage dirClosedButton = null;
  static BufferedImage dirOpenButton = null;
  static BufferedImage playButton = null;
  static BufferedImage playUnselectedButton = null;
  static BufferedImage stopButton = null;
  public static BufferedImage webResourceIcon14 = null;
  public static BufferedImage webResourceIcon18 = null;

  static {
    // Resources resolve relative to the package of LibraryFileLabel.
    addButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryInsert.png"));
    dirClosedButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryFolder.png"));
    dirOpenButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryOFolder.png"));
    playButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryPlay.png"));
    playUnselectedButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryPlayUnselected.png"));
    stopButton = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/buttonLibraryStop.png"));
    webResourceIcon14 = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/iconMediaServer14.png"));
    webResourceIcon18 = ImageUtilities.createBufferedImage(LibraryFileLabel.class
       .getResource("resources/iconMediaServer18.png"));
  }

  /**
   * Extra pixels added to both dimensions of the folder buttons; at 0 they draw at their natural
   * size.
   */
  private static int folderSizeOffset = 0;

  public static void paintHotspot(Graphics g, ResourceLabel label,
      boolean isSelected, Rectangle bounds) {

    // Disabled labels get no overlay and keep their previous hotspot.
    if (!label.isEnabled()) {
      return;
    }

    boolean isDirectory = label.isContainer();
    // Draw add/folder icon
    if (isSelected) {
      int x = bounds.x;
      int y = bounds.y;
      int w = bounds.width;
      int h = bounds.height;
      int bw = w;
      int bh = h;
      // A pressed button draws one pixel down and right to look pushed in.
      if (label.isPressed()) {
        x++;
        y++;
      }
      if (isDirectory) {
        bw = dirOpenButton.getWidth();
        bh = dirOpenButton.getHeight();
        bw += folderSizeOffset;
        bh += folderSizeOffset;
        // Buttons sit in the bottom-right corner: with bounds 0,0,100,80 and a 16x16 image the
        // button lands at 84,64, and that becomes the hotspot.
        g.drawImage(dirOpenButton, x + (w - bw), y + (h - bh), bw, bh, null);
      }
      else {
        bw = addButton.getWidth();
        bh = addButton.getHeight();
        g.drawImage(addButton, x + (w - bw), y + (h - bh), null);
      }
      // Update the hotspot
      label.setHotspot(x + (w - bw), y + (h - bh), bw, bh);
    }
    else if (isDirectory) {
      // An unselected folder shows the closed-folder badge but does not update the hotspot; hit
      // tests ignore unselected labels anyway.
      int bw = dirClosedButton.getWidth();
      int bh = dirClosedButton.getHeight();
      int x = bounds.x;
      int y = bounds.y;
      int w = bounds.width;
      int h = bounds.height;
      bw += folderSizeOffset;
      bh += folderSizeOffset;
      g.drawImage(dirClosedButton, x + (w - bw), y + (h - bh), bw, bh, null);
    }
  }

  public static void paintPlaybutton(Graphics g2, ResourceLabel label,
      boolean isSelected, Rectangle bounds, boolean listView) {

    if (!label.isEnabled()) {
      return;
    }

    boolean isDirectory = label.isContainer();
    // Draw play/stop icon
    if (!isDirectory) {
      // Draws on a copy of the Graphics so the alpha composite set below does not leak into the
      // caller's painting. The copy is disposed on both exit paths.
      Graphics2D g = (Graphics2D) g2.create();
      Object obj = label.getObject();
      File file = getResourceFile(obj);

      // Only non-container labels whose resolved file the audio player supports get a play button.
      if (file == null || !SimpleAudioPlayer.supportsFile(file)) {
        g.dispose();
        return;
      }
      java.awt.image.BufferedImage icon = null;
      if (isSelected) {
        if (label.isPreviewing()) {
          icon = stopButton;
        }
        else {
          icon = playButton;
        }
      }
      else {
        icon = playUnselectedButton;
        // Unselected labels show the play button at 80% opacity.
        AlphaComposite semiTransAlphaComposit = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.8f);
        g.setComposite(semiTransAlphaComposit);
      }

      int bw = icon.getWidth();
      int bh = icon.getHeight();
      int x = bounds.x;
      int y = bounds.y;
      int w = bounds.width;
      int h = bounds.height;
      if (label.isPlayPressed()) {
        x++;
        y++;
      }
      if (listView) {
        // List view places the button one icon width plus 3 px left of the bottom-right slot,
        // beside the add button. With w=200 and a 16-px icon it lands at x+165.
        g.drawImage(icon, x + (w - (bw * 2) - 3), y + (h - bh), null);
        label.setPlayspot(x + (w - (bw * 2) - 3), y + (h - bh), bw, bh);
      }
      else {
        // Grid view puts it in the bottom-left corner.
        g.drawImage(icon, x, y + (h - bh), null);
        label.setPlayspot(x, y + (h - bh), bw, bh);
      }
      g.dispose();
    }
  }

  public static File getResourceFile(Object obj) {
    // Unwraps in layers: label to its object, ResourceObject to its object, and a VisualComponent
    // to the file of its AudioEntry. Null comes back whenever the end result is not a File.
    if (obj instanceof ResourceLabel) {
      obj = ((ResourceLabel) obj).getObject();
    }
    if (obj instanceof ResourceObject) {
      obj = ((ResourceObject) obj).getObject();
    }

    if (obj instanceof VisualComponent) {
      Object ae = ((VisualComponent) obj).getValue(AudioUtilities.KEY_AUDIO);
      if (ae != null && ae instanceof AudioEntry) {
        obj = ((AudioEntry) ae).getFile();
      }
    }

    if (!(obj instanceof File)) {
      return null;
    }
    return (File) obj;
  }

  public static void paintWebResource(Graphics g, ResourceLabel label,
      boolean isSelected, Rectangle bounds, boolean listView) {

    if (!label.isEnabled()) {
      return;
    }

    URL u = null;
    if (label.getObject() instanceof ExtendedURL) {
      u = ((ExtendedURL) label.getObject()).getURL();
    }
    // A plain URL is checked after ExtendedURL, so for a plain URL it wins.
    if (label.getObject() instanceof URL) {
      u = (URL) label.getObject();
    }
    // URLs whose protocol starts with "file" are local, so they get no web badge.
    if (u != null && u.getProtocol().startsWith("file")) {
      u = null;
    }

    boolean isWebResource = u != null;

    if (isWebResource) {
      if (listView) {
        // The badge is drawn at fixed coordinates near the top-left of the Graphics, not relative
        // to bounds: 14 px in list view, 18 px otherwise.
        g.drawImage(webResourceIcon14, 5, 2, 14, 14, null);
      }
      else {
        g.drawImage(webResourceIcon18, 2, 2, 18, 18, null);
      }
    }

  }

  /* *************************************
   *
   * Overlay functions
   *
   * *************************************
   */

  Vector listeners = new Vector();

  /**
   * Listeners are kept in registration order; a listener added twice is called twice.
   */
  public void addActionListener(java.awt.event.ActionListener actionListener) {
    listeners.add(actionListener);
  }

  public void removeListener(java.awt.event.ActionListener actionListener) {
    listeners.remove(actionListener);
  }

  public void fireActionListeners(ActionEvent e) {
    // Listeners are invoked in order on the calling thread, and an exception stops the rest.
    for (int i = 0; i < listeners.size(); i++) {
      ActionListener a = (ActionListener) listeners.get(i);
      a.actionPerformed(e);
    }
  }

  /* *************************************
   *
   * Custom mouse handlers
   *
   * *************************************
   */

  public void mouseDragged(MouseEvent e) {
    // A drag clears both pressed flags so that releasing elsewhere is not treated as a button
    // click.
    setPressed(false);
    setPlayPressed(false);
  }

  /**
   * Overlay button handler. Sets the tooltip & clears the pressed state
   */
  public void mouseMoved(MouseEvent e) {
    // Moving the mouse cancels any press. Over a button, the label's own tooltip is saved once in
    // tooltip and replaced by a hint; moving off the buttons restores it.
    setPressed(false);
    setPlayPressed(false);
    if (isSelected()) {
      if (isHotspotClick(e.getPoint())) {
        if (this.tooltip == null) {
          this.tooltip = getToolTipText();
        }
        if (isContainer()) {
          setToolTipText(Strings.getDefaultStrings().getString(
              "LibraryFileLabel.ClickToOpenFolderTip"));
        }
        else {
          setToolTipText(Strings.getDefaultStrings().getString(
              "LibraryFileLabel.ClickToAddFileTip"));
        }
      }
      else if (isPlayspotClick(e.getPoint())) {
        if (this.tooltip == null) {
          this.tooltip = getToolTipText();
        }
        if (isPreviewing()) {
          setToolTipText(Strings.getDefaultStrings().getString(
              "LibraryFileLabel.ClickToStopPreviewTip"));
        }
        else {
          setToolTipText(Strings.getDefaultStrings().getString(
              "LibraryFileLabel.ClickToPreviewTip"));
        }
      }
      else if (this.tooltip != null && !getToolTipText().equals(this.tooltip)) {
        setToolTipText(this.tooltip);
      }
    }
    else if (this.tooltip != null && !getToolTipText().equals(this.tooltip)) {
      setToolTipText(this.tooltip);
    }
  }

  /**
   * Unselected labels never report a hit, so a rectangle left from an earlier paint cannot trigger
   * actions.
   */
  public boolean isHotspotClick(Point p) {
    if (!isSelected()) {
      return false;
    }
    Rectangle h = getHotspot();
    return h.contains(p);
  }

  public boolean isPlayspotClick(Point p) {
    if (!isSelected()) {
      return false;
    }
    Rectangle h = getPlayspot();
    return h.contains(p);
  }

  /**
   * A click counts only if the press began on the same button, tracked by mousePressed. The action
   * command is the label text, or "play " plus the text for the play button, which is how
   * listeners tell them apart.
   */
  public void mouseClicked(MouseEvent e) {

    /*
     Overlay button event handler.
     
     If the button is clicked, fire ActionListeners.
     */
    if (e.getClickCount() == 1) {
      // only react if the press started on the same button
      if (isPressed() && isHotspotClick(e.getPoint())) {
        ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
            getText());
        fireActionListeners(a);
        setPressed(false);
      }
      else if (isPlayPressed() && isPlayspotClick(e.getPoint())) {
        ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
            "play " + getText());
        fireActionListeners(a);
        setPlayPressed(false);

        // The play button toggles: it starts a preview when none is showing and otherwise stops
        // and disposes the player.
        if (!isPreviewing()) {
          playFile(this);
        }
        else {
          // stop previewing
          stopAudio();
        }
      }
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
    // Only single presses are recorded; they pair with a single click in mouseClicked.
    if (e.getClickCount() == 1) {
      if (isHotspotClick(e.getPoint())) {
        setPressed(true);
      }
      else if (isPlayspotClick(e.getPoint())) {
        setPlayPressed(true);
      }
    }
  }

  public void mouseReleased(MouseEvent e) {
  }

  /* *************************************
   *
   * Audio preview code
   *
   * *************************************
   */

  float volume = 1f;
  /**
   * One player shared by every label; starting a preview on one label replaces another label's
   * file.
   */
  private static SimpleAudioPlayer audioPlayer = null;

  public void setPlaybackVolume(float volume) {
    // The volume is stored per label and pushed to the shared player only when it changes.
    if (this.volume != volume) {
      this.volume = volume;
      if (audioPlayer != null) {
        audioPlayer.setVolume(volume);
      }
    }
  }

  public float getPlaybackVolume() {
    if (audioPlayer != null) {
      // Reads back from the live player, so the stored value follows changes made through the
      // player.
      this.volume = audioPlayer.getVolume();
    }
    return this.volume;
  }

  private void playFile(final ResourceLabel label) {
    File file = getResourceFile(label);
    if (file == null) {
      return;
    }

    // The player work runs later on the event thread. Failures are printed, and the previewing
    // flag is then left as it was.
    Runnable r = new Runnable() {
      public void run() {
        try {
          // With no player a new one starts on this file. The same file toggles between stop and
          // start, and a different file replaces the current one and starts.
          if (audioPlayer == null) {
            audioPlayer = SimpleAudioPlayer.getAudioPlayer(file);
            audioPlayer.setVolume(volume);
            audioPlayer.start();
          }
          else {
            audioPlayer.setVolume(getPlaybackVolume());
            File af = audioPlayer.getFile();
            if (af != null && af.equals(file)) {
              if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
              }
              else {
                audioPlayer.start();
              }
            }
            else {
              audioPlayer.setFile(file);
              audioPlayer.start();
            }
          }
          setPreviewing(true);
          // Each play call registers this label's listener, so the player's state changes keep
          // isPreviewing in step.
          audioPlayer.addChangeListener(audioPlayerChangeListener);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    SwingUtilities.invokeLater(r);
  }

  private void stopAudio() {
    setPreviewing(false);
    // The player is stopped, disposed and dropped, so the next play creates a new one. Exceptions
    // are ignored.
    if (audioPlayer != null) {
      try {
        audioPlayer.stop();
        audioPlayer.dispose();
        audioPlayer.removeChangeListener(audioPlayerChangeListener);
        audioPlayer = null;
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Stop all playback for this class
   */
  public static void stopAllPlayback() {
    // Static counterpart of stopAudio. It drops every label's listener, and no label's previewing
    // flag is cleared here.
    if (audioPlayer != null) {
      try {
        audioPlayer.stop();
        audioPlayer.dispose();
        audioPlayer.removeAllChangeListeners();
        audioPlayer = null;
      }
      catch (Exception e) {
      }
    }
  }

  ChangeListener audioPlayerChangeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      SimpleAudioPlayer obj = (SimpleAudioPlayer) e.getSource();
      try {
        // Mirrors the player's playing state into the previewing flag, which repaints the play or
        // stop button.
        if (obj.isPlaying()) {
          setPreviewing(true);
        }
        else {
          setPreviewing(false);
        }
      }
      catch (Exception e1) {
      }
    }
  };

  String tooltip;

  /**
   * Coordinates large-image rendering across IconUpdater threads. Only one label holds the lock at
   * a time, and other updaters poll until it frees.
   */
  static class RenderQueue extends Stack {

    ResourceLabel lock = null;

    public synchronized void addToQueue(ResourceLabel label) {
      // A label already waiting is moved to the top instead of being added twice.
      if (contains(label)) {
        remove(label);
      }
      push(label);
    }

    public synchronized boolean lock(ResourceLabel label) {
      // The lock is granted when it is free, or when this same label already holds it.
      if (lock != null && lock != label) {
        return false;
      }
      lock = label;
      return true;
    }

    public synchronized void release(ResourceLabel label) {
      // Safe to call for a label that never queued or locked: removing an absent element does
      // nothing, and the lock is cleared only for its holder.
      remove(label);
      if (lock == label) {
        lock = null;
      }
    }
  }

}
