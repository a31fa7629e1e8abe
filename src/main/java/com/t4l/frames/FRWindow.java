/*
 * Builds the main editing window of a frame animation program. One window holds one
 * VisualTreeAnimation, whose child 0 is the frame group visualRoot, plus its audio tracks,
 * selection model, action manager, editor, preview, frame tree, storyboard, timeline and menus.
 * Input from menus, toolbars, mouse and keys becomes actions run through the action manager; its
 * listener refreshes the timeline, queues thumbnails and updates the playback controls, while
 * updateMenus recomputes enabled states. The selection and timeline listeners keep the selection,
 * the selected time and the previewed canvas in step, guarded by adjustingTimeline. init must run
 * before anything reads the managers, and field initializers depend on their declaration order.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.AbstractVideoCapture;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.gif.Gif;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.RepaintableTabbedPane;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.PaddedIcon;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.job.RenderThumbnailJob;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Registered as a PreferenceHandler through PreferenceManager.addPreferenceHandler in
 * initializeMenuBar, which may return the action for the Preferences item added to the Edit menu.
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler {
		
	/**
	 * Read once from the default strings when the class is initialized.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.getDefaultStrings().get("WINDOW_DEFAULT_TEXT");
	
	JMenuBar mb = new JMenuBar();
	/**
	 * These button fields are filled by HorizontalToolbar.init while the toolbar field is being
	 * initialized. updateMenus enables them through toolbar.setEnabled, and initializeShapes hangs
	 * the shape popup on addShapeButton, so both need the toolbar built first.
	 */
	ToolbarButton cutButton;
	ToolbarButton copyButton;
	ToolbarButton pasteButton;
	ToolbarButton undoButton;
	ToolbarButton addShapeButton;
	ToolbarButton addTextButton;
	ToolbarButton addTransitionButton;
	ToolbarButton addTextEffectButton;
	ToolbarButton addAudioButton;
	ToolbarButton resizeButton;
	
	
	/**
	 * Selection model with this window's rules: visualRoot alone cannot be selected, a selection
	 * leading outside the animation is dropped, an empty selection falls back to a frame, and
	 * selecting a group while nothing is previewed shows the group's first frame.
	 */
	static class FRSelectionModel extends SimpleSelectionModel {
		final FRWindow frWindow;
		
		FRSelectionModel(FRWindow frWindow) {
			super();
			this.frWindow = frWindow;
		}
		
		
		public boolean setSelection(DocumentNode[] obj) {
			// SimpleSelectionModel waits for the event thread while it holds the selection, and
			// the event thread reads the selection while painting, so a change made on another
			// thread (as when a document loads) is made on the event thread instead.
			if (!SwingUtilities.isEventDispatchThread()) {
				// The request and a one-slot result array are captured because an anonymous
				// Runnable can only use final locals and cannot return a value. The recursive call
				// on the event thread then applies all the rules below.
				final DocumentNode[] request = obj;
				final boolean[] result = new boolean[1];
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						result[0] = setSelection(request);
					}
				});
				return result[0];
			}
			
			// does not allow this kind of selection
			if (obj != null && obj.length == 1 && obj[0] == frWindow.visualRoot) {
				// Refused outright: the method answers false and leaves the current selection as
				// it was.
				return false;
			}
			
			// if selection is not in animation, force it to be null
			if (obj != null && obj.length >= 1) {
				// Only obj[0] is checked. The loop climbs parents until it finds a node directly
				// under the animation, such as visualRoot or an audio track. Reaching null means
				// the node is not in this document, and the slot is nulled in the caller's array
				// so the next block treats the request as dropping the selection.
				DocumentNode t = obj[0];
				while (t != null && t.getParent() != frWindow.animation) {
					t = t.getParent();
				}
				
				if (t == null) {
					obj[0] = null;
				}
			}
			
			// if dropping selection, select the current canvas
			if (obj == null || obj.length == 0 || obj[0] == null) {
				// Fallback when the selection is dropped. If the previewed canvas still belongs to
				// this animation, it is reselected. If it belongs to another document, the canvas
				// at the timeline's time is used, or the one before it when there is one; with no
				// canvas at that time, canvas 0 is used. If nothing is previewed, the selection
				// stays empty.
				VisualCanvas vc = frWindow.getCanvas();
				if (vc != null && vc.getDocument().getRoot() != frWindow.animation) {
					double time = frWindow.timeline.getSelectedTime();
					vc = frWindow.visualRoot.getCanvasAtTime(time);
					if (vc == null) {
						vc = frWindow.visualRoot.getCanvas(0);
					} else {
						// Worked case: with frames A (0 to 1), B (1 to 2) and C (2 to 3) and the
						// timeline at 2.5, the lookup gives C, and C's previous canvas B is the
						// one selected.
						VisualCanvas vc2 = vc.getPreviousCanvas();
						if (vc2 != null) {
							vc = vc2;
						}
					}
				}
				
				if (vc != null) {
					obj = new DocumentNode[] {vc};
				}
			}
			
			// The array handed on may be the fallback built above rather than the caller's
			// request.
			boolean returnValue = super.setSelection(obj);
			
			// When a single group is selected and the preview shows nothing, the group's canvas at
			// index 0 is put in the preview without being selected.
			if (obj != null && obj.length == 1 && (obj[0] instanceof VisualCanvasGroup)) {
				VisualCanvas vc = frWindow.getCanvas();
				if (vc == null) {
					frWindow.vcp.setCanvas(((VisualCanvasGroup)obj[0]).getCanvas(0));
				}
			}
			
			return returnValue;
		}
	}
	
	
	/**
	 * Document editor for one window. reset empties the document in place, save first waits for
	 * background jobs, revertFile reloads the saved copy after a warning, and saveFile writes the
	 * animation to disk, asking for a destination when needed.
	 */
	static class FRDocumentEditor extends FileDocumentEditor {
		/**
		 * Starting point for the save dialog when the document has no saved file. It is null after
		 * construction and changes only through setLastSavedFile.
		 */
		File lastSavedFile;
		final FRWindow frWindow;
		
		
		/**
		 * The two constructors differ only in whether a PreferenceManager is passed on to the
		 * superclass; both start with no last saved file.
		 */
		public FRDocumentEditor(
			FRWindow frWindow,
			DocumentManager docManager, 
			SelectionModel selectionModel,
			ActionManager actionManager,
			PreferenceManager prefs, 
			Repaintable repaintable, 
			File file,
			VisualCanvasPanel vcp
		) {
			super(docManager, selectionModel, actionManager, prefs, repaintable, file, vcp);
			
			this.frWindow = frWindow;
			lastSavedFile = null;
		}


		public FRDocumentEditor(
			FRWindow frWindow,
			DocumentManager docManager, 
			SelectionModel selectionModel,
			ActionManager actionManager,
			Repaintable repaintable, 
			File file,
			VisualCanvasPanel vcp
		) {
			super(docManager, selectionModel, actionManager, repaintable, file, vcp);
			
			this.frWindow = frWindow;
			lastSavedFile = null;
		}


		/**
		 * Clears the window's document without closing the window, as close does for the last
		 * visible Frames window. The action history is reverted and the file lock dropped before
		 * the saved file is cleared. The preview is emptied before the frames go, and the
		 * selection is cleared after them.
		 */
		public void reset() {
			FRWindow document = frWindow;
			document.actionManager.revertPerformed();
			
			if (getSavedFile() != null) {
				setFileLocking(getSavedFile(), false);
			}
			setSavedFile(null);
			setName(Strings.getDefaultStrings().get("WINDOW_DEFAULT_DOCUMENT_NAME"));
			document.updateFrameTitle();

			document.vcp.setCanvas(null);
			// Each child of the animation, the frame group and every audio track, has its own
			// children replaced by an empty array, with the frame tree's model passed along. The
			// children of the animation themselves stay in place.
			for (int i = 0; i < document.animation.getChildCount(); i++) {
				document.animation.getChildAt(i).replaceAll(new DocumentNode[0], 0, (DefaultTreeModel) document.frameTree.getModel());
			}
			document.docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
			document.timeline.repaint();
			document.storyboard.repaint();
			document.updateMenus();
		}

		
		/**
		 * waitForBackgroundJobs runs first, so no queued background job is still running while the
		 * file is written. If the user cancels that wait, its UserCancelledException leaves this
		 * method without saving.
		 */
		public boolean save() {
			frWindow.waitForBackgroundJobs();
			return super.save();
		}
		
		
		/**
		 * Needs a saved file; without one, an error dialog is shown. After the user confirms a
		 * warning, the editor's lock on the file is released, the window loads the file again, and
		 * the action history is marked as reverted.
		 */
		public void revertFile() throws IOException {
			FRWindow document = frWindow;
			File f = getSavedFile();
			if (f == null) {
				MessageDialog.showErrorDialog(
					document, Strings.getDefaultStrings().get("RevertError")
				);
				return;
			}

			boolean b = MessageDialog.showWarningDialog(
				document, Strings.getDefaultStrings().get("RevertWarning"), true
			);
			
			if (b == false) {
				return;
			}

			setFileLocking(f, false);
			document.load(f, true);
			document.actionManager.revertPerformed();
			document.updateMenus();
		}

		
		public File getLastSavedFile() {
			return lastSavedFile;
		}
		
		
		public void setLastSavedFile(File f) {
			this.lastSavedFile = f;
		}
		

		/**
		 * Chooses a destination, trims the project, records ruler visibility, writes the zip with
		 * the editor's file lock, and then updates the saved file, history, recent list, title and
		 * animation name. Cancelling in the dialog or while trimming ends in the
		 * UserCancelledException branch, which restores the previous saved file and returns false.
		 * Any other exception does the same and also shows an error dialog.
		 */
		public boolean saveFile() throws IOException {
			File save = null;
			boolean ret = false;
			FeedbackMonitor feedbackMonitor = null;
			FRWindow frWindow2 = frWindow;
			File previousFile = getSavedFile();
			try {
				save = getSavedFile();
				// A new destination is asked for when there is no saved file, the file cannot be
				// written, or isVB2Doc accepts it. A file of that kind is therefore not written to
				// without going through the dialog.
				if (
					save == null
					|| !save.canWrite()
					|| isVB2Doc(save)
				) {
					// A valid lock held by the editor is released and its channel closed before
					// the dialog opens. A failure here is only logged.
					FileLock fl = getFileLock();
					if (fl != null && fl.isValid()) {
						try {
							fl.release();
							fl.channel().close();
						} catch (java.io.IOException err) {
							ErrorManager.println(err);
						} finally {
							fl = null;
						}
					}
					
					// The dialog starts at the current saved file when there is one, otherwise at
					// the last saved file, and also receives the document name and
					// Tech4Learning.FR_FILE.
					File destination = getLastSavedFile();
					String name = getName();
					if (save != null) {
						destination = save;
					}
						
					destination = MiscFileDialog.saveFileDialog(
						destination,
						frWindow,
						Strings.getDefaultStrings().get("SaveAnimationAsDialogTitle"), 
						name, 
						Tech4Learning.FR_FILE
					);

					if (destination == null) {
						throw new UserCancelledException();
					}
					
					save = destination;
				}

				feedbackMonitor = frWindow.showFeedbackMonitor(
					Strings.getDefaultStrings().get("WritingFile"),
					Strings.getDefaultStrings().get("SavingProgressDialogTitle")
				);
				
				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote(Strings.getDefaultStrings().get("CleaningProject"));
				
				// Members lying off their canvases, and audio entries outside the frames' time
				// span, are removed here as transparent actions before writing; see trimNode.
				frWindow2.trimProject(feedbackMonitor);
				
				// Stored as the string "true" or "false". setAnimation reads it back with
				// equalsIgnoreCase when a document is loaded.
				frWindow2.animation.setValue("rulers visible", (new Boolean(frWindow2.vcp.areRulersVisible())).toString());
				
				XMLZipWriter writer = new XMLZipWriter(
					save, 
					new XMLDocumentWrapper(
						frWindow2.animation, 
						save.getName(), 
						save.getPath()
					), 
					true,
					getFileLock()
				);

				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				
				// For a template, only the template flag is cleared and the method returns true.
				// The saved file, action history, title, recent list and animation name are left
				// untouched.
				if (isTemplate()) {
					feedbackMonitor.finish();
					setTemplate(false);
					return true;
				}
				
				// The writer's file, not save, becomes the saved file and supplies the animation
				// name, which is the file name with its suffix removed. A file named Walk with any
				// suffix names the animation Walk.
				setSavedFile(writer.file);
				
				frWindow2.actionManager.savePerformed();
				RecentDocumentMenu.documentOpened(getSavedFile(), System.currentTimeMillis());
				frWindow2.updateFrameTitle();
				
				feedbackMonitor.finish();
				
				String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				
				frWindow2.animation.setName(fileName);
				
				ret = true;
			} catch (UserCancelledException err) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(previousFile);
			} catch (Exception err) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				
				setSavedFile(previousFile);
				ErrorManager.showErrorDialog(
					Strings.getDefaultStrings().get("SavingError", err.getLocalizedMessage())
				);
				
				ErrorManager.println(err);
			}
			
			if (feedbackMonitor != null) {
				feedbackMonitor.finish();
			}

			return ret;
		}
	}
	
	
	
	
	
	/**
	 * updateMenus rewrites both labels: the total duration rounded to hundredths, and the
	 * visualRoot width and height.
	 */
	JLabel durationLabel = new JLabel();
	JLabel sizeLabel = new JLabel();
	/**
	 * Built lazily by getVideoCapture and set back to null whenever setCameraMode gives up.
	 */
	AbstractVideoCapture capture;
	/**
	 * The two mode buttons share a ButtonGroup and RoundedBorderUI, set up in the constructor.
	 * Their icon insets mirror each other: 1 pixel on the side where the buttons meet and 8 on the
	 * outer side.
	 */
	JToggleButton cameraButton = new JToggleButton(
		new PaddedIcon(
			Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), 
			new Insets(5, 1, 5, 8)
		)
	);
	JToggleButton editButton = new JToggleButton(
		new PaddedIcon(
			Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), 
			new Insets(5, 8, 5, 1)
		)
	);
	/**
	 * Both zoom buttons share addTimelineZoomActionListener, which tells them apart by the event
	 * source.
	 */
	AbstractButton zoomInTimeline = new ToolbarButton(
		Tech4Learning.getIcon("resources/zoomIn.gif"), 
		Strings.getDefaultStrings().get("ZoomInTooltip")
	);
	AbstractButton zoomOutTimeline = new ToolbarButton(
		Tech4Learning.getIcon("resources/zoomOut.gif"), 
		Strings.getDefaultStrings().get("ZoomOutTooltip")
	);
	FRTransitionPanel transitionPanel = new FRTransitionPanel(this);
	FRTextEffectPanel textEffectPanel = new FRTextEffectPanel(this);
	/**
	 * Ends text editing on every text box of the previewed canvas. It looks through any number of
	 * nested VisualScrollPane wrappers by always taking child 0, and repaints each box it changes.
	 * The constructor runs it whenever the storyboard or the frame tree gains focus.
	 */
	public Runnable deselectText = new Runnable() {
		public void run() {
			VisualCanvas vc = getCanvas();
			if (vc == null) {
				return;
			}
			
			for (int i = 0; i < vc.getChildCount(); i++) {
				VisualMember m = (VisualMember) vc.getChildAt(i);
				while (m instanceof VisualScrollPane) {
					m = (VisualMember) m.getChildAt(0);
				}
				
				if ((m instanceof VisualTextBox) && ((VisualTextBox) m).isEditing()) {
					((VisualTextBox) m).setEditing(false);
					getVisualCanvasPanel().getRepaintable().repaint(m);
				}
			}
		}
	};
	static long lastNewAnimationTime = 0;
	FRCanvasDimensionEditor canvasDimensionEditor;
	JDialog bcDialog;
	
	
	/**
	 * Main toolbar. Its constructor reads frWindow.actions and fills the window's button fields,
	 * so the actions field must be initialized earlier in declaration order than the toolbar
	 * field, as it is.
	 */
	static class HorizontalToolbar extends Toolbar {
		final FRWindow frWindow;
		
		
		public HorizontalToolbar(FRWindow frWindow) {
			super();
			
			this.frWindow = frWindow;
			init();
		}
		
		
		/**
		 * The buttons kept in window fields are made first so that updateMenus and
		 * initializeShapes can reach them. New, Open, Save and Make are added without being kept,
		 * and are enabled through toolbar.setEnabled with their actions.
		 */
		public void init() {
			frWindow.cutButton = frWindow.actions.makeToolbarButton(frWindow.actions.cut, false, false);
			frWindow.copyButton = frWindow.actions.makeToolbarButton(frWindow.actions.copy, false, false);
			frWindow.pasteButton = frWindow.actions.makeToolbarButton(frWindow.actions.paste, false, false);
			frWindow.undoButton = frWindow.actions.makeToolbarButton(frWindow.actions.undo, false, false);
			frWindow.addTextButton = frWindow.actions.makeToolbarButton(frWindow.actions.addText, false, false);
			frWindow.addTransitionButton = frWindow.actions.makeToolbarButton(frWindow.actions.transition, false, false);
			frWindow.addTextEffectButton = frWindow.actions.makeToolbarButton(frWindow.actions.textEffect, false, false);
			frWindow.resizeButton = frWindow.actions.makeToolbarButton(frWindow.actions.resize, false, false);
			frWindow.addShapeButton = frWindow.actions.makeToolbarButton(frWindow.actions.addShape, false, false);
			// The audio button is a popup that offers the file and recording actions under
			// addAudio.
			frWindow.addAudioButton = frWindow.actions.makeToolbarPopup(
				frWindow.actions.addAudio,
				new AbstractAction[] {frWindow.actions.addAudioFile, frWindow.actions.addAudioRecord},
				new boolean[] {true, true},
				false
			);

			add(frWindow.actions.makeToolbarButton(frWindow.actions.newAnimation, false, false));
			add(frWindow.actions.makeToolbarButton(frWindow.actions.openAnimation, false, false));
			add(frWindow.actions.makeToolbarButton(frWindow.actions.saveAnimation, false, false));
			add(frWindow.actions.makeToolbarButton(frWindow.actions.makeAnimation, false, false));

			addSeparator();
			add(frWindow.cutButton);
			add(frWindow.copyButton);
			add(frWindow.pasteButton);
			add(frWindow.undoButton);
			addSeparator();
			add(frWindow.addTextButton);
			add(frWindow.addShapeButton);
			add(frWindow.addAudioButton);
			addSeparator();
			add(frWindow.addTransitionButton);
			add(frWindow.addTextEffectButton);
			addSeparator();
			add(frWindow.resizeButton);
		}
	}
	
	
	/**
	 * Menu and toolbar events are dispatched by the identity of the event source. Anything not
	 * matched here goes to the window's ActionHandler.
	 */
	ActionListener actionListener = new ActionListener() {
		// The source is normalized to the button's Action, so menu items and toolbar buttons for
		// the same command fall into the same branch below.
		public void actionPerformed(final ActionEvent e) {
			// A menu item or toolbar button stands for its Action, as in ActionHandler.
			final Object src = (e.getSource() instanceof AbstractButton && ((AbstractButton) e.getSource()).getAction() != null) ? ((AbstractButton) e.getSource()).getAction() : e.getSource();

			// The Runnable is run at once, on the thread that delivered the event, so each branch
			// behaves as a direct call.
			new Runnable() {
				public void run() {
					// Several branches call helpers that only call handleAction. handleAction goes
					// straight to ActionHandler and not back through this listener, so no branch
					// loops.
					if (src == actions.addText) {
						addTextBox();
					} else if (src == actions.addShape) {
						shapeMenuRequested();
					} else if (src == actions.newGroup) {
						createNewGroup(true);
					} else if (src == actions.group) {
						group();
					} else if (src == actions.newAnimation) {
						new_();
					} else if (src == actions.addImage) {
						addImage();
					} else if (src == actions.addFrameFolder) {
						addFolder();
					} else if (src == actions.addFrameBlank) {
						addFrame((VisualCanvas) null);
					} else if (src == actions.paste) {
						// Pasting needs clipboard contents; without them, the command does
						// nothing.
						if (hasClipboardContents()) {
							paste();
						}
					} else if (src == actions.ungroup) {
						ungroup();
					} else if (src == actions.undo) {
						actionManager.undo();
					} else if (src == actions.openAnimation) {
						open();
					} else if (src == actions.saveAnimation) {
						save();
					} else if (src == actions.makeAnimation) {
						exportAnimation();
					} else if (src == actions.closeAnimation) {
						close();
					} else if (src == clearGuidesItem) {
						// clearGuidesItem is a plain item with no Action, so its source stays the
						// item itself. Guides are cleared only when the previewed canvas has
						// guides that are not locked.
						Guides guides = null;
						if (vcp != null && vcp.getCanvas() != null) {
							guides = vcp.getCanvas().getGuides();
							if (guides != null && !guides.areLocked()) {
								vcp.clearGuides();
							}
						}
					} else if (src == actions.resize) {
						openCanvasDimensionEditor(); 
					} else if (src == actions.transition) {
						// Tab 1 of leftTabs is the storyboard, added second in the constructor, so
						// both effect commands switch to it before toggling their panel.
						leftTabs.setSelectedIndex(1);
						storyboard.toggleTransitionPanel();
					} else if (src == actions.textEffect) {
						leftTabs.setSelectedIndex(1);
						storyboard.toggleTextEffectPanel();
					} else if (src == actions.selectSimilar) {
						selectSimilar();
					} else if (src == actions.delete) {
						// isLast turns false when any selected frame has a previous frame;
						// otherwise isFirst turns false when that frame has a next one. Any item
						// that is not a frame clears both. Both stay true for a lone frame, and
						// then every canvas is removed through one RemoveAction. Otherwise
						// deleteSelection runs with canDeleteFrame true, so a menu Delete may
						// remove the previewed frame. With frames A and B and only A selected, A
						// has a next frame, isFirst is false, and the normal path is taken.
						DocumentNode[] obj = getSelectionModel().getSelection();
						boolean isFirst = true;
						boolean isLast = true;
						for (int i = 0; i < obj.length; i++) {
							if (obj[i] instanceof VisualCanvas) {
								if (((VisualCanvas)obj[i]).getPreviousCanvas() != null) {
									isLast = false;
								} else if (((VisualCanvas)obj[i]).getNextCanvas() != null) {
									isFirst = false;
								}
							} else {
								isFirst = false;
								isLast = false;
							}
						}
						
						if (isFirst && isLast) {
							RemoveAction action;
							try {
								action = new RemoveAction(docEditor, visualRoot.getCanvases());
								docEditor.getActionManager().perform(action);
							} catch (LockedException e1) {
								e1.printStackTrace();
							}
						} else {
							deleteSelection(false, true);
						}
					} else {
						// Everything not matched above, such as cut or copy, goes to the window's
						// ActionHandler.
						actionHandler.actionPerformed(e);
					}
				}
			}.run();
		}
	};
	/**
	 * Built with actionListener, so that field must be initialized before this one.
	 */
	FRActions actions = new FRActions(true, actionListener);
	/**
	 * Made after actions. HorizontalToolbar and EmptyAnimationPanel, whose fields are initialized
	 * further down, read actions through frWindow.
	 */
	ActionHandler actionHandler = new ActionHandler(this);
	
	
	/**
	 * Runs the ActionHandler's branch for the action, as the action's menu item would.
	 */
	void handleAction(AbstractAction action) {
		// The action itself is the event source, matching how ActionHandler tells commands apart.
		// Calling ActionHandler directly keeps the helper methods from re-entering actionListener.
		actionHandler.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, null));
	}
	
	
	void new_() {
		handleAction(actions.newAnimation);
	}
	
	
	void addTextBox() {
		handleAction(actions.addText);
	}
	
	
	void addImage() {
		handleAction(actions.addImage);
	}
	
	
	void addFolder() {
		handleAction(actions.addFrameFolder);
	}
	
	
	void group() {
		handleAction(actions.group);
	}
	
	
	void save() {
		handleAction(actions.saveAnimation);
	}
	
	
	void openCanvasDimensionEditor() {
		handleAction(actions.resize);
	}
	
	
	/**
	 * Shows the shape thumbnails under the Shape button, unless the button has already shown them.
	 */
	void shapeMenuRequested() {
		// The popup opens at the button's lower left, at x 0 and y equal to the button height. It
		// is skipped while already visible or while the button is not showing.
		if (extraShapesPopup != null && !extraShapesPopup.isVisible() && addShapeButton.isShowing()) {
			extraShapesPopup.show(addShapeButton, 0, addShapeButton.getHeight());
		}
	}
	
	
	/**
	 * True when objects copied in this program, or anything on the system clipboard, can be pasted.
	 */
	boolean hasClipboardContents() {
		return ClipboardManager.javaObjects != null
			|| ClipboardManager.getClipboardContents(getPreferredClipboardTypes()) != null;
	}
	/**
	 * init creates these managers. The constructor calls init first, and getSimpleDocumentManager
	 * may call it as well. The fields carry no initializers, so values set by an earlier init call
	 * are not overwritten when the field initializers run.
	 */
	SimpleDocumentManager docManager;
	FRSelectionModel selectionModel;
	ActionManager actionManager;
	PreferenceManager docPrefs;
	FRDocumentEditor docEditor;
	FRPreview vcp;
	/**
	 * cardPanel switches between the "vcp" card, which is the preview, and the "empty" card, which
	 * is EmptyAnimationPanel; updateMenus picks the card.
	 */
	CardLayout cardLayout = new CardLayout();
	EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel(this);
	JPanel cardPanel = new JPanel(cardLayout);
	/**
	 * setAnimation calls assign on this object rather than replacing the field. visualRoot is its
	 * child 0, taken once in init.
	 */
	VisualTreeAnimation animation;
	public VisualCanvasGroup visualRoot;
	DefaultTreeModel treeModel;
	FRFrameTree frameTree; 
	HorizontalToolbar toolbar = new HorizontalToolbar(this);
	
	JScrollPane frameScrollPane; 
	FREditingPanel editingPanel;
	/**
	 * A counter rather than a flag, so each nested programmatic timeline move adds one.
	 * timelineListener ignores time changes while the counter is above zero.
	 */
	int adjustingTimeline = 0;
	
	/**
	 * Runs on every selection change. It takes the leading item's time span: the canvas span for
	 * visual components, the group span for groups, or the entry's own span for audio. It previews
	 * the canvas for components, and moves the timeline to the span start only when the selected
	 * time lies outside the span. Items outside visualRoot count as spanning the whole animation.
	 * Any other lead returns early, clearing the preview when there are no frames.
	 */
	ChangeListener selectionModelListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object obj = selectionModel.getLeadingSelection();
			VisualCanvas vc=null;
			
			double startTime;
			double endTime;
			double timelineTime = timeline.getSelectedTime();
		
			if (obj instanceof VisualComponent) {
				vc = ((VisualComponent)obj).getCanvas();
				vcp.setCanvas(vc);
				if (visualRoot.isAncestorOf(vc)) {
					startTime = visualRoot.getStartTimeOfCanvas(vc);
					endTime = startTime + vc.getDuration();
				} else {
					startTime = 0;
					endTime = visualRoot.getDuration();
				}
			} else if (obj instanceof VisualCanvasGroup) {
				VisualCanvasGroup g = (VisualCanvasGroup)obj;
				if (visualRoot.isAncestorOf(g)) {
					startTime = visualRoot.getStartTimeOfGroup(g);
					endTime = startTime + g.getDuration();
				} else {
					startTime = 0;
					endTime = visualRoot.getDuration();
				}
			} else if (obj instanceof AudioEntry) {
				AudioEntry a = (AudioEntry)obj;
				startTime = a.getStartTime();
				endTime = startTime + a.getDuration();
			} else {
				if (visualRoot.getChildCount() == 0) {
					vcp.setCanvas(null);
				}
				return;
			}
			
			// Each end moves inward by 0.0001, so a time on a shared boundary counts as outside
			// the frame that ends there. For a frame from 2.0 to 2.5 with the timeline at 2.5, the
			// span becomes 2.0001 to 2.4999. The time 2.5 is then outside, so the timeline jumps
			// to 2.0001 and the canvas at that time is previewed.
			startTime += 0.0001;
			endTime -= 0.0001;
			
			if (
				(startTime <= timelineTime) && (timelineTime <= endTime)
			) {
				// no need to adjust timeline, since selected time is within the range
			} else {
				// adjustingTimeline is raised around setSelectedTime so that timelineListener does
				// not answer this move by changing the selection again.
				adjustingTimeline++;
				timeline.setSelectedTime(startTime);
				
				VisualCanvas vc2 = visualRoot.getCanvasAtTime(startTime);
				// With no canvas at the start time, a start at or before 0 falls back to the first
				// canvas and any later start to the last.
				if (vc2 == null) {
					if (startTime <= 0) {
						vc2 = visualRoot.getFirstCanvas();
					} else {
						vc2 = visualRoot.getLastCanvas();
					}
				}
				vcp.setCanvas(vc2);
				adjustingTimeline--;
			}
		}
	};
	
	FRStoryboard storyboard;
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
	JPopupMenu extraShapesPopup;
	
	
	/**
	 * Steps the zoom by 0.1 per click and clamps it to the range 0 to 1, disabling the button that
	 * would leave the range. From 0.95, zoom in gives 1.05, which is clamped to 1 and disables
	 * zoom in. From 0.05, zoom out gives -0.05, which is clamped to 0 and disables zoom out.
	 */
	ActionListener addTimelineZoomActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			float z = timeline.getZoom();
			if (src == zoomInTimeline) {
				z += .1f;
			} else if (src == zoomOutTimeline) {
				z -= .1f;
			}
			
			if (z <= 0) {
				z = 0;
				zoomOutTimeline.setEnabled(false);
			} else {
				zoomOutTimeline.setEnabled(true);
			}
			
			if (z >= 1) {
				z = 1;
				zoomInTimeline.setEnabled(false);
			} else {
				zoomInTimeline.setEnabled(true);
			}
			
			timeline.setZoom(z);
		}
	};
	/**
	 * The constructor sets DO_NOTHING_ON_CLOSE, so closing from the window frame does nothing by
	 * itself. This listener hands the request to WindowManager.requestClose for this editor.
	 */
	WindowListener soundWindowListener = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			WindowManager.requestClose(docEditor, true, FRWindow.this);
		}
	};
	/**
	 * Skipped while adjustingTimeline is above zero. During playback, only the playback canvas
	 * follows the time, falling back to the last canvas for times after 0 and the first otherwise,
	 * and the selection is not touched. When stopped, the selection is synced to the time.
	 */
	PropertyChangeListener timelineListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (adjustingTimeline > 0) {
				return;
			} 
			
			if (evt.getPropertyName().equals("selected time")) {
				if (controller.isPlaying()) {
					double time = timeline.getSelectedTime();
					VisualCanvas vc = visualRoot.getCanvasAtTime(time);
					if (vc == null) {
						if (time > 0) {
							vc = visualRoot.getLastCanvas();
						} else {
							vc = visualRoot.getFirstCanvas();
						}
					}
					vcp.setPlaybackCanvas(vc);
				} else {
					syncSelectionToTimeline();
				}
			}
		}
	};
	/**
	 * Delete or Backspace on the timeline deletes the selection, except that deleteSelection(true)
	 * refuses when the only selected item is the previewed frame.
	 */
	KeyListener timelineKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			int code = e.getKeyCode();
			if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) {
				deleteSelection(true);
			}
		}
	};
	public FRController controller;
	
	/**
	 * Selects the canvas under the timeline's time when it differs from the previewed one. The
	 * time is read first and set back afterwards, because selecting the canvas fires
	 * selectionModelListener, which may jump the timeline to the canvas start. With no canvas at
	 * that time, exactly 0 falls back to the first canvas and any other time to the last.
	 */
	public void syncSelectionToTimeline() {
		Runnable runnable = new Runnable() {
			public void run() {
				double time = timeline.getSelectedTime();
				VisualCanvas vc = visualRoot.getCanvasAtTime(time);
				if (vc == null) {
					if (time == 0) {
						vc = visualRoot.getFirstCanvas();
					} else {
						vc = visualRoot.getLastCanvas();
					}
				}
					
				if (vcp.getCanvas() != vc) {
					DocumentNode topmost = vc;
					
					selectionModel.setSelection(new DocumentNode[] {topmost});
					timeline.setSelectedTime(time);
				}
			}
		};
		
		// Runs at once on the event thread. From any other thread, it is queued on the event
		// thread and the caller does not wait for it.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	/**
	 * Called from saveFile before writing. The monitor lets the user cancel, which throws
	 * UserCancelledException out of trimNode.
	 */
	public void trimProject(FeedbackMonitor p) {
		trimNode(animation, p);
	}
	
	/**
	 * Walks the tree depth first. Canvases and audio tracks are cleaned and not descended further;
	 * every other node recurses into its children. Cancellation is checked once per node visited.
	 */
	protected void trimNode(DocumentNode n, FeedbackMonitor p) {
		if (p.isCancelled()) {
			throw new UserCancelledException();
		}
		
		if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)n;

			for (int i = 0; i < vc.getChildCount(); i++) {
				VisualMember m = (VisualMember)vc.getChildAt(i);
				
				// Only direct members of the canvas are tested. A member whose bounds miss the
				// canvas rectangle entirely is removed. On an 800 by 600 canvas at the origin, a
				// member spanning x 900 to 950 goes, while one spanning 780 to 830 stays because
				// it overlaps.
				if (!vc.getBounds().intersects(m.getBounds())) {
					try {
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode[] {m});
						// Each removal goes through the action manager as a transparent action.
						// The loop waits for it to reach STATE_FINISHED before continuing.
						rm.setTransparent(true);
						actionManager.perform(rm);
						
						while (rm.getState() != com.t4l.action.Action.STATE_FINISHED) {
							try {
								Thread.sleep(40);
							} catch (Exception e2) {
								Thread.yield();
							}
						}
						// The removal shifts later members down by one, so the index steps back to
						// check the member that now sits in this slot.
						i--;
					} catch (LockedException e) {
						System.err.println("The following error occurred while trying to remove a member from a frame:");
						ErrorManager.println(e);
					}
				}
			}
		} else if (n instanceof AudioTrack) {
			AudioTrack t = (AudioTrack)n;
			
			// An entry is removed when it starts after the frames' total duration or ends before
			// 0. With a duration of 10, an entry starting at 12 goes, one from -5 to -1 goes, and
			// one from 9 to 15 stays.
			double d = visualRoot.getDuration();
			for (int i = 0; i < t.getChildCount(); i++) {
				AudioEntry e = (AudioEntry)t.getChildAt(i);
				if ((e.getStartTime() > d) || (e.getStartTime() + e.getDuration() < 0)) {
					try {
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode[] {e});
						rm.setTransparent(true);
						actionManager.perform(rm);
						
						while (rm.getState() != com.t4l.action.Action.STATE_FINISHED) {
							try {
								Thread.sleep(40);
							} catch (Exception e2) {
								Thread.yield();
							}
						}
						i--;
					} catch (LockedException e2) {
						System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
						ErrorManager.println(e2);
					}
				}
			}
		} else {
			for (int i = 0; i < n.getChildCount(); i++) {
				DocumentNode n2 = n.getChildAt(i); 
				trimNode(n2, p);
			}
		}
	}

	
	/**
	 * leftTabs holds the frame list at index 0 and the storyboard at 1; rightTabs holds the
	 * options panel at 0 and the library at 1, as added in the constructor.
	 */
	OnionSkinPanel onionSkin = new OnionSkinPanel(this);
	JTabbedPane leftTabs = new RepaintableTabbedPane();
	JTabbedPane rightTabs = new RepaintableTabbedPane();
	/**
	 * previewControls overlays previewControls1, which holds the mode buttons and labels, on
	 * previewControls2. previewControls2 is a card panel whose "edit" card holds the playback
	 * controller and whose "camera" card holds the snapshot button.
	 */
	JPanel previewControls = new JPanel();
	JPanel previewControls1 = new JPanel(new GridBagLayout());
	CardLayout controlsLayout = new CardLayout();
	JPanel previewControls2 = new JPanel(controlsLayout);
	JPanel editModeControls = new JPanel(new GridBagLayout());
	JPanel cameraModeControls = new JPanel(new GridBagLayout());
	JButton snapshotButton = new JButton();
	FRLibraryPanel library = new FRLibraryPanel(this);
	Toolbar addFrameToolbar = new Toolbar();
	/**
	 * Made in the constructor after init, since it needs the animation's list view, the selection
	 * model and the document editor.
	 */
	public FRTimeline timeline;

	
	/**
	 * All field initializers, including those declared below, have run before this body starts.
	 * init comes first because the timeline, frame tree, editing panel and menus read the managers
	 * and animation it creates. The menu bar is built near the end, so any earlier updateMenus
	 * call returns at once.
	 */
	public FRWindow() {
		super("Frames");

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setIconImage();
		init();
		timeline = new FRTimeline(this, animation.getListModelView(), 0, 24, selectionModel, docEditor);
		timeline.setInverted(true);

		try {
			// A failure while building the frame tree is printed, and construction goes on.
			frameTree = new FRFrameTree(this);
		} catch (Throwable e) {
			System.out.println(e);
			e.printStackTrace();
		}

		editingPanel = new FREditingPanel(this);
		
		vcp.addPropertyChangeListener(vcpListener);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
				
		// The small add-frame toolbar under the left tabs offers a blank frame, a frame from a
		// file and frames from a folder, with button text hidden.
		ToolbarButton addBlankFrameButton = new ToolbarButton(
			actions.addFrameBlank,
			3,
			false,
			false
		);
		
		ToolbarButton addFrameFromFileButton = new ToolbarButton(
			actions.addFrameFile,
			3,
			false,
			false
		);

		ToolbarButton addFrameFromFolderButton = new ToolbarButton(
			actions.addFrameFolder,
			3,
			false,
			false
		);
		
		addFrameToolbar.add(addBlankFrameButton);
		addFrameToolbar.add(addFrameFromFileButton);
		addFrameToolbar.add(addFrameFromFolderButton);
		addFrameToolbar.setTextVisible(false);
		
		snapshotButton.setIcon(new PaddedIcon(
			Tech4Learning.getIcon("frames/resources/buttonSnapPicture.png"), 
			new Insets(0, 1, 0, 0)
		));
		snapshotButton.setToolTipText(Strings.getDefaultStrings().get("CAPTURE_TIP"));

	
		// Content pane grid: row 0 holds the toolbar across all columns. In rows 1 and 2, the left
		// tabs span both rows, the preview cards sit above the middle controls in the centre
		// column, and the right tabs span both rows. Row 3 holds the timeline across all columns.
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 10.0f;
		c.weighty = 0.0f;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 10, 5, 10);
		c.gridwidth = GridBagConstraints.REMAINDER;
		JPanel toolbarPanel = new JPanel(new GridBagLayout());
		getContentPane().add(toolbarPanel, c);
		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 0.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 10, 0, 10);
		frameScrollPane = new JScrollPane(frameTree);
		OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(leftTabs);
		OptionsTabbedPaneUI ui2 = new OptionsTabbedPaneUI(rightTabs);
		leftTabs.setUI(ui);
		rightTabs.setUI(ui2);
		leftTabs.add(frameScrollPane, Strings.getDefaultStrings().get("FrameList"));
		frameScrollPane.setMinimumSize(new Dimension(250, 200));
		leftTabs.setMinimumSize(new Dimension(250, 200));
		frameScrollPane.setPreferredSize(new Dimension(250, 200));
		leftTabs.setPreferredSize(new Dimension(250, 200));
		
		
			
		JPanel middlePanel = new JPanel(new GridBagLayout());
		c.gridheight = 2;
		JPanel leftPanel = new JPanel(new GridBagLayout());
		getContentPane().add(leftPanel, c);
		c.gridx++;
		c.weightx = 1.0f;
		c.gridheight = 1;
		cardPanel.add(vcp, "vcp");
		cardPanel.add(emptyPanel, "empty");
		getContentPane().add(cardPanel, c);
		c.gridy++;
		c.weighty = 0.0f;
		getContentPane().add(middlePanel, c);	
		c.gridx++;
		c.weightx = 0.0f;
		c.gridy--;
		c.gridheight = 2;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 10, 0, 10);
		getContentPane().add(rightTabs, c);
		c.gridy += 2;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.weighty = 0.0f;
		c.weightx = 0.0f;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 10);
		c.gridheight = 1;
		JPanel timelinePanel = new JPanel(new GridBagLayout());
		getContentPane().add(timelinePanel, c);
	
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		leftPanel.add(leftTabs, c);
		StubPanel stubPanel = new StubPanel(new GridBagLayout());
		c.gridy++;
		c.weighty = 0.0f;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(stubPanel, c);
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(5, 4, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0f;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		stubPanel.add(addFrameToolbar, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 0, 2, 8);
		stubPanel.add(onionSkin, c);
		docManager.addDocumentEditor(docEditor);
		storyboard = new FRStoryboard(this);
		leftTabs.add(storyboard, Strings.getDefaultStrings().get("Storyboard"));
		selectionModel.addChangeListener(selectionModelListener);
		// Needs addShapeButton, which HorizontalToolbar already made during field initialization.
		initializeShapes();
		c.gridx = 0;
		c.gridy = 0; 
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.gridheight = 1;
		// Both control panels are stacked in an OverlayLayout and made non-opaque, so the mode
		// buttons and labels show together with whichever card is current.
		middlePanel.add(previewControls, c);
		previewControls.setLayout(new OverlayLayout(previewControls));
		previewControls.add(previewControls1);
		previewControls.add(previewControls2);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		JToolBar modeToolbar = new JToolBar();
		modeToolbar.setFloatable(false);
		modeToolbar.add(editButton);
		modeToolbar.add(cameraButton);
		editButton.setToolTipText(Strings.getDefaultStrings().get("EDIT_MODE_TIP"));
		cameraButton.setToolTipText(Strings.getDefaultStrings().get("CAMERA_MODE_TIP"));
		previewControls1.add(modeToolbar, c);
		c.gridy++;
		previewControls1.add(durationLabel, c);
		c.gridy++;
		previewControls1.add(sizeLabel, c);
		sizeLabel.setFont(sizeLabel.getFont().deriveFont(11.0f));
		durationLabel.setFont(sizeLabel.getFont());
		c.anchor = GridBagConstraints.SOUTHWEST;
		previewControls.setOpaque(false);
		previewControls1.setOpaque(false);
		previewControls2.setOpaque(false);
		previewControls2.add(editModeControls, "edit");
		previewControls2.add(cameraModeControls, "camera");
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(5, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTH;
		c.anchor = GridBagConstraints.NORTH;
		// controller must exist before timelineListener, actionManagerListener or the pre-action
		// listener fires, since each of them reads it.
		controller = new FRController(this);
		editModeControls.add(controller, c);
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		editModeControls.add(JobManager.background.createLabeledIdler(), c);
		c.gridy++;
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.gridy++;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.gridx = 0;
		c.gridy = 0;
		BasicTimelineUI tui = timeline.getUI();
		// Moves the zoom-in button down by the thumb height plus the timeline's top inset plus 5
		// pixels. A 12 pixel thumb and a 2 pixel inset give 19.
		int trackOffset = tui.getThumbHeight() + timeline.getInsets().top + 5;
		c.insets = new Insets(trackOffset, 0, 0, 5);
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		timelinePanel.add(zoomInTimeline, c);
		c.gridy++;
		c.insets = new Insets(0, 0, 0, 5);
		timelinePanel.add(zoomOutTimeline, c);
		c.gridy++;
		c.weighty = 1.0f;
		c.insets = new Insets(0, 0, 0, 0);
		timelinePanel.add(new JPanel(), c);
		c.gridx++;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.gridheight = GridBagConstraints.REMAINDER;
		timelinePanel.add(timeline, c);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.insets = new Insets(5, 0, 0, 0);
		cameraModeControls.add(snapshotButton, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		cameraModeControls.add(JobManager.background.createLabeledIdler(), c);
		zoomInTimeline.addActionListener(addTimelineZoomActionListener);
		zoomOutTimeline.addActionListener(addTimelineZoomActionListener);
		// Zoom out starts disabled; the zoom listener enables it once the zoom rises above 0.
		zoomOutTimeline.setEnabled(false);
		timeline.addKeyListener(timelineKeyListener);
		timeline.addPropertyChangeListener(timelineListener);
		rightTabs.add(editingPanel, Strings.getDefaultStrings().get("Options"));
		rightTabs.add(library, Strings.getDefaultStrings().get("Library")); 
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		toolbarPanel.add(toolbar, c);
		c.gridx ++;
		c.weightx = 0.0f;
		c.anchor = GridBagConstraints.NORTHEAST;
		// Shown only when Frames.screenSizeWrong is set. Clicking it runs the minimum requirements
		// check again against 1024 by 768.
		final JButton warningButton = new JButton(
			new ImageIcon(
				Tech4Learning.class.getResource("resources/warning.gif")
			)
		);
		warningButton.setUI(new EmptyButtonUI(true));
		warningButton.setVisible(Frames.screenSizeWrong);
		warningButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Frames.checkMinimumRequirements(FRWindow.this, new Dimension(1024, 768), "Frames", false, false, false);
			}
		});
		toolbarPanel.add(warningButton, c);
		pack();
		
		
		addWindowListener(soundWindowListener);
		// The change listener is attached before editButton.setSelected(true). That first event
		// finds wasInCameraMode false, so starting up in edit mode does nothing.
		cameraButton.addChangeListener(modeListener);
		editButton.addChangeListener(modeListener);
		snapshotButton.setUI(new CircleButtonUI(37.0f));
		ButtonGroup bg = new ButtonGroup();
		bg.add(cameraButton);
		bg.add(editButton);
		editButton.setSelected(true);
		cameraButton.setUI(new RoundedBorderUI());
		editButton.setUI(new RoundedBorderUI());
		cameraButton.setBorder(new EmptyBorder(3, 4, 3, 4));
		editButton.setBorder(new EmptyBorder(3, 4, 3, 4));
		cameraButton.setOpaque(false);
		editButton.setOpaque(false);
		cameraButton.setBorderPainted(false);
		editButton.setBorderPainted(false);
		cameraButton.setContentAreaFilled(false);
		editButton.setContentAreaFilled(false);
		
		// Each snapshot becomes a frame named from a counter kept in visualRoot under
		// "snapshotCounter". With no counter, the name uses 1 and 2 is stored; the next snapshot
		// uses 2 and stores 3. The frame is JPEG-encoded and added as a camera frame, which the
		// pre-action listener does not switch back to edit mode.
		snapshotButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractVideoCapture c = getVideoCapture();
				BufferedImage bi = c.getSnapshotImage();
				Number n = (Number)visualRoot.getValue("snapshotCounter");
				if (n == null) {
					n = new Integer(1);
				}
				int ctr = n.intValue();
				String name = Strings.getDefaultStrings().get("SnapshotFrameName", ctr++);
				visualRoot.setValue("snapshotCounter", new Integer(ctr));
				addFrame(bi, name, true, true);
			}
		});
		
		// The selected left tab is kept in roaming preferences under "frame.storyboard.tab" and
		// restored here. Each change stores it again and refreshes the menus, since expand and
		// collapse depend on the frame list tab.
		int p = PreferenceManager.roaming.getInt("frame.storyboard.tab", 0);
		leftTabs.setSelectedIndex(p);
		leftTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int p = leftTabs.getSelectedIndex();
				PreferenceManager.roaming.setInt("frame.storyboard.tab", p);
				updateMenus();
			}
		});
		
		// A double click outside capture mode, with a frame previewed, opens the editing panel's
		// tab for VisualShape on a Mac and for VisualComponent elsewhere. On the timeline, any
		// click also takes focus. After a double click, a synthetic mouse-moved event on that
		// tab's component goes to the shared ToolTipManager, which handles it as pointer movement
		// over the tab.
		MouseListener doubleClickListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Class c = null;
				if (!isCaptureMode() && e.getClickCount() >= 2) {
					if (vcp != null && vcp.getCanvas() != null) {
						if (OSTricks.usingMac) {
							editingPanel.openTab(c = VisualShape.class);
						} else {
							editingPanel.openTab(c = VisualComponent.class);
						}
					}
				}
				
				if (timeline == e.getSource()) {
					timeline.requestFocus();
					if (c != null) {
						ToolTipManager.sharedInstance().mouseMoved(
							new MouseEvent(editingPanel.getTabComponent(c), 0, System.currentTimeMillis(), 0, 0, 0, 0, false)
						);
					}
				}
			}
		};

		vcp.getContentPanel().addMouseListener(doubleClickListener);
		timeline.addMouseListener(doubleClickListener);
	
		// Queues a background job that builds the preference dialog, so the dialog may already
		// exist when preferencesRequested runs.
		preferencesPrepare();

		initializeMenuBar();
		getActionManager().addActionListener(actionManagerListener);
		updateMenus();
		
		// The window starts blocked. blockRegRunnable is scheduled repeatedly with an interval of
		// 50 and unblocks the window once Frames.checkedRegistration is true.
		block();
		ActionManager.scheduleTimedRunnable(blockRegRunnable, 50);
		WindowManager.handleNewFrame(this, false, false, false);
		
		WindowManager.addWindowChangeListener(captureChangeListener);
		addWindowFocusListener(captureWindowFocusListener);
		FocusListener textFocusListener = new FocusListener() {
			public void focusGained(FocusEvent e) {
				deselectText.run();
			}
			
			public void focusLost(FocusEvent e) {
			}
		};
		
		storyboard.addFocusListener(textFocusListener);
		frameTree.addFocusListener(textFocusListener);

		leftTabs.setToolTipTextAt(0, Strings.getDefaultStrings().get("FrameList_tip"));
		leftTabs.setToolTipTextAt(1, Strings.getDefaultStrings().get("Storyboard_tip"));
		rightTabs.setToolTipTextAt(0, Strings.getDefaultStrings().get("Options_tip"));
		rightTabs.setToolTipTextAt(1, Strings.getDefaultStrings().get("Library_tip"));
		
		// Records which of the storyboard list, frame tree, timeline and preview last gained or
		// lost focus, and when. selectAll uses the record to pick a view after focus has left
		// them.
		FocusListener focusListener = new FocusListener() {
			public void focusLost(FocusEvent e) {
				Object src = e.getSource();
				lastMainComponentWithFocus = src;
				lastMainComponentFocusTime = System.currentTimeMillis();
			}
			
			public void focusGained(FocusEvent e) {
				focusLost(e);
			}
		};
		
		storyboard.list.addFocusListener(focusListener);
		frameTree.addFocusListener(focusListener);
		timeline.addFocusListener(focusListener);
		vcp.getContentPanel().addFocusListener(focusListener);
		
		// Runs before every action. If playback is running, it stops and edit mode returns. In
		// capture mode, an AddAction of any type but 4 also returns to edit mode. Type 4 is what
		// addFrame passes for camera frames, so snapshots keep the camera running.
		actionManager.addPreActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				Action action = (Action)a.getSource();
				if (controller.isPlaying()) {
					controller.stop();
					setEditMode();
				}

				
				if (isCaptureMode() && (action instanceof AddAction)) {
					int type = ((AddAction)action).getType();
					if (type != 4) {
						setEditMode();
					}
				}

			}
		});
	}
	
	/**
	 * Runs until registration has been checked, then stops its own schedule and unblocks the
	 * window.
	 */
	private Runnable blockRegRunnable = new Runnable() {
		public void run() {
			if (!Frames.checkedRegistration()) {
				return;
			}
			
			ActionManager.stopRunnable(blockRegRunnable);
			unBlock();
		}
	};
	
	/**
	 * Written by the focus listener in the constructor, together with lastMainComponentFocusTime.
	 */
	Object lastMainComponentWithFocus;
	long lastMainComponentFocusTime = 0;


	LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");
	JMenuItem newItem, openItem, closeItem, revertItem, saveItem, saveAsItem, makeItem, batchItem, chromaItem;
	JMenuItem groupItem, ungroupItem, newGroupItem, collapseItem, expandItem;
	JMenu recentDocMenu;
	public JCheckBoxMenuItem showRulersItem, showGuidesItem;
	JCheckBoxMenuItem snapGuidesItem, lockGuidesItem;
	JMenuItem clearGuidesItem, cropToGuidesItem;
	JMenuItem undoItem, redoItem;
	public JMenuItem cutItem, copyItem, pasteItem, pasteMultipleItem, selectAllItem, selectSimilarItem, deleteItem, duplicateItem;
	JMenuItem unselectItem;
	public JCheckBoxMenuItem fillHandlesItem, nodeHandlesItem;
	JMenu editMenu, frameMenu;
	JMenu fileMenu = new JMenu(Strings.getDefaultStrings().get("FileMenuName"));
	JMenu viewMenu = new JMenu(Strings.getDefaultStrings().get("ViewMenuName"));
	JMenu helpMenu = new JMenu(Strings.getDefaultStrings().get("HelpMenuName"));

			
	/**
	 * Builds the File, Edit, View, Frame, Options, Window and Help menus, in that order. Most
	 * items come from FRActions and share actionListener. The view checkboxes go to
	 * viewMenuListener, and clearGuidesItem, having no Action, is matched by identity in
	 * actionListener.
	 */
	protected void initializeMenuBar() {
		ResourceMenuItem r;
	
		editMenu = new JMenu(Strings.getDefaultStrings().get("EditMenuName"));
		frameMenu = new JMenu(Strings.getDefaultStrings().get("FrameMenuName"));
		
		newGroupItem = actions.makeMenuItem(actions.newGroup, false); 
		groupItem = actions.makeMenuItem(actions.group, false);
		ungroupItem = actions.makeMenuItem(actions.ungroup, false);

		frameMenu.add(actions.makeMenuItem(actions.addFrameBlank, false));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFile, true));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFolder, true));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.addImage, true));
		frameMenu.add(actions.makeMenuItem(actions.addText, false));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.stepNext, false));
		frameMenu.add(actions.makeMenuItem(actions.stepPrev, false));
		frameMenu.addSeparator();
		frameMenu.add(newGroupItem);
		frameMenu.add(groupItem);
		frameMenu.add(ungroupItem);

		newItem = actions.makeMenuItem(actions.newAnimation, false);
		openItem = actions.makeMenuItem(actions.openAnimation, true);
		revertItem = actions.makeMenuItem(actions.revertAnimation, true);
		saveItem = actions.makeMenuItem(actions.saveAnimation, false);
		closeItem = actions.makeMenuItem(actions.closeAnimation, false);
		saveAsItem = actions.makeMenuItem(actions.saveAnimationAs, true);
		makeItem = actions.makeMenuItem(actions.makeAnimation, true);
		batchItem = actions.makeMenuItem(actions.openBatchConverter, true);
		chromaItem = actions.makeMenuItem(actions.doChromakeying, true);
		cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides, false);
		
		recentDocMenu = new RecentDocumentMenu(this, this, 10);
		
		recentDocMenu.setIcon(closeItem.getIcon());
		
		collapseItem = actions.makeMenuItem(actions.collapse, false);
		expandItem = actions.makeMenuItem(actions.expand, false);
		showRulersItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.showRulers"));
		showGuidesItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.showGuides"));
		snapGuidesItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.snapGuides"));
		lockGuidesItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.lockGuides"));
		clearGuidesItem = new JMenuItem(Strings.getDefaultStrings().get("Frames.clearGuides"));
		nodeHandlesItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.nodeHandles"));
		fillHandlesItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("Frames.fillHandles"));
		cropToGuidesItem.setIcon(clearGuidesItem.getIcon());
		showRulersItem.addItemListener(viewMenuListener);
		showGuidesItem.addItemListener(viewMenuListener);
		snapGuidesItem.addItemListener(viewMenuListener);
		lockGuidesItem.addItemListener(viewMenuListener);
		clearGuidesItem.addActionListener(actionListener);
		nodeHandlesItem.addItemListener(viewMenuListener);
		fillHandlesItem.addItemListener(viewMenuListener);
		
		// Node and paint handles start hidden, matching the two checkboxes cleared at the end of
		// this method.
		vcp.setShowNodeHandles(false);
		vcp.setShowPaintHandles(false);
		
		fileMenu.add(newItem);
		fileMenu.add(openItem);
		fileMenu.add(recentDocMenu);
		fileMenu.add(revertItem);
		fileMenu.add(closeItem);
		fileMenu.addSeparator();
		fileMenu.add(saveItem);
		fileMenu.add(saveAsItem);
		fileMenu.addSeparator();
		fileMenu.add(makeItem);
		fileMenu.add(batchItem);
		// The exit item, and the preferences item further down, appear only when ExitManager or
		// PreferenceManager hands back an action for them.
		Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			fileMenu.addSeparator();
			JMenuItem exitItem = new JMenuItem(exitAction);
			exitItem.setIcon(closeItem.getIcon());
			fileMenu.add(exitItem);
		}

		viewMenu.add(showRulersItem);
		viewMenu.addSeparator();
		viewMenu.add(showGuidesItem);
		viewMenu.add(snapGuidesItem);
		viewMenu.add(lockGuidesItem);
		viewMenu.add(clearGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(cropToGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(nodeHandlesItem);
		viewMenu.add(fillHandlesItem);
		viewMenu.addSeparator();
		viewMenu.add(collapseItem);
		viewMenu.add(expandItem);
		
		expandItem.setIcon(fillHandlesItem.getIcon());
		collapseItem.setIcon(fillHandlesItem.getIcon());
		
		library.addViewControls(viewMenu, true);
		

		undoItem = actions.makeMenuItem(actions.undo, false);
		redoItem = actions.makeMenuItem(actions.redo, false);
		copyItem = actions.makeMenuItem(actions.copy, false);
		cutItem = actions.makeMenuItem(actions.cut, false);
		pasteItem = actions.makeMenuItem(actions.paste, false);
		pasteMultipleItem = actions.makeMenuItem(actions.pasteMultiple, false);
		deleteItem = actions.makeMenuItem(actions.delete, false);
		duplicateItem = actions.makeMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeMenuItem(actions.selectAll, false);
		selectSimilarItem = actions.makeMenuItem(actions.selectSimilar, false);
		unselectItem = actions.makeMenuItem(actions.unselect, false);

		
		editMenu.add(undoItem);
		editMenu.add(redoItem);
		editMenu.addSeparator();
		editMenu.add(cutItem);
		editMenu.add(copyItem);
		editMenu.add(pasteItem);
		editMenu.addSeparator();
		editMenu.add(deleteItem);
		editMenu.add(duplicateItem);
		editMenu.add(selectAllItem);
		editMenu.add(selectSimilarItem);
		editMenu.add(unselectItem);
		editMenu.addSeparator();
		editMenu.add(chromaItem);
		Action prefAction = PreferenceManager.addPreferenceHandler(this);
		if (prefAction != null) {
			editMenu.addSeparator();
			JMenuItem prefItem = new JMenuItem(prefAction);
			prefItem.setIcon(closeItem.getIcon());
			editMenu.add(prefItem);
		}
		
		// A failure to set the backup URL key is logged, and the help item is still added.
		r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRHelpMenuItem", Strings.getDefaultStrings().get("HelpPath"), false);
			
		try {
			r.setBackupURLKey("HelpBackupURL");
		} catch (Exception e) {
			ErrorManager.println(e);
		}
			
		helpMenu.add(r);
		
		r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRUpdateAndNews", "UpdateURL", false);
		helpMenu.add(r);
		helpMenu.addSeparator();
		
		FRRegistrar.global.getCode();
		
		// The first line takes the application version and build number as arguments; the second
		// is plain localized text.
		LocalizedString aboutText = new LocalizedString.Complex().append(
			new LocalizedString.Basic(
				Strings.getDefaultStrings(), 
				"AboutLine1", 
				new String[] {Float.toString(Frames.getApplicationVersion()), BuildInfo.buildNumber}
			)
		).append("\n").append(
			Strings.getDefaultStrings(), 
			"AboutLine2"
		);

		
		JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(
			this, 
			Tech4Learning.class.getResource("frames/resources/fr_about.png"), 
			FRRegistrar.global,
			Strings.getDefaultStrings(), 
			"AboutFRMenuItem",
			"AboutFRDialogTitle",
			aboutText
		);
		
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		
		r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL", false);
		helpMenu.add(r);
		
		// Icons are stripped from every item of the Frame menu. JMenu.getItem returns null for
		// separators, which are skipped.
		for (int i = 0; i < frameMenu.getItemCount(); i++) {
			if (frameMenu.getItem(i) != null) {
				JMenuItem item = frameMenu.getItem(i);
				item.setIcon(null);
			}
		}
		
		mb.add(fileMenu);
		mb.add(editMenu);
		mb.add(viewMenu);
		mb.add(frameMenu);
		mb.add(optionsMenu);
		mb.add(WindowMenu.createJMenu(this));
		mb.add(helpMenu);
		setJMenuBar(mb);
		
		nodeHandlesItem.setSelected(false);
		fillHandlesItem.setSelected(false);
		
		new DebugMenu(mb);
	}
	
	
	/**
	 * Debug text for a tree path, listing each component's class name and node name in a Vector's
	 * string form. Every path component must be a DocumentNode, or the cast fails.
	 */
	public static String toString(TreePath p) {
		Vector v = new Vector();
		
		for (int i = 0; i < p.getPathCount(); i++) {
			Object obj = p.getPathComponent(i);
			v.add(obj.getClass().getName() + " " + ((DocumentNode)obj).getName());
		}
		
		return v.toString();
	}
	
	
	public boolean isResolvingFiles () {
		return false;
	}

	
	/**
	 * Dissolves one selected group, the last one found in the selection; with no group selected,
	 * it throws NullPointerException with a localized message. A ReorderAction moves the group's
	 * children to the group's own position, and then the emptied group is removed. The removal is
	 * marked transparent only when a reorder came before it. Any failure is printed.
	 */
	public void ungroup() {
		Object[] obj = selectionModel.getSelection();
		VisualCanvasGroup vcg = null;

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvasGroup) {
				vcg = (VisualCanvasGroup)obj[i];
			}
		}
		
		if (vcg == null) {
			throw new NullPointerException(
				Strings.getDefaultStrings().get("UngroupError1")
			);
		}

		TreePosition tp = TreePosition.forNode(vcg);
		DocumentNode[] n = vcg.getChildArray();
		try {
			if (n.length > 0) {
				ReorderAction action = new ReorderAction(
					docEditor, n, tp, frameTree
				);
				
				docEditor.getActionManager().perform(action);
			}
			RemoveAction a2 = new RemoveAction(docEditor, new DocumentNode[] {vcg});
			a2.setTransparent(n.length > 0);
			docEditor.getActionManager().perform(a2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Adds a new group named from the "new_group_counter" value, which addGroup shares. The first
	 * group gets UNTITLED_FIRST_GROUP and stores 1; the next gets UNTITLED_NTH_GROUP with "2" and
	 * stores 2. With fromSelection, the selected frames and groups are then moved into it in tree
	 * order, and the group becomes the selection.
	 */
	public void createNewGroup(boolean fromSelection) {
		Object[] obj = getSortedSelection();
		int ctr = 0;
		
		// Two passes, one to count and one to copy, keep only the frames and groups from the
		// sorted selection.
		for (int i = 0; i < obj.length; i++) {
			if ((obj[i] instanceof VisualCanvas) || (obj[i] instanceof VisualCanvasGroup)) {
				ctr++;
			}
		}
		
		Object[] obj2 = new Object[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if ((obj[i] instanceof VisualCanvas) || (obj[i] instanceof VisualCanvasGroup)) {
				obj2[ctr++] = obj[i];
			}
		}
		
		obj = obj2;
		
		VisualCanvasGroup g = new VisualCanvasGroup(true);
		Number t = (Number) animation.getValue("new_group_counter");
		
		if (t == null) {
			g.setName(Strings.getDefaultStrings().get("UNTITLED_FIRST_GROUP"));
			t = new Integer(1);
		} else {
			t = new Integer(t.intValue() + 1);
			g.setName(Strings.getDefaultStrings().get("UNTITLED_NTH_GROUP", t.toString()));
		}
		
		animation.setValue("new_group_counter", t);
		
		// With a lead selection in the frame tree, fromSelection puts the group at the lead node's
		// own position; otherwise it goes after that node as a sibling. While the target parent
		// refuses a group, the position climbs one level. Without a lead, the group goes first
		// under visualRoot.
		TreePath p;
		TreePosition tp;
		int index;
		
		// put after selected object if anything is selected
		if (frameTree.getLeadSelectionPath() != null) {
			p = TreePosition.getTreeNodePath(
				(TreeNode) frameTree.getLeadSelectionPath().getLastPathComponent(),
				frameTree.getRoot()
			);
			
			if (fromSelection) {
				tp = TreePosition.forNode(((DocumentNode.TreeNodeView)p.getLastPathComponent()).getDocumentNode());
			} else {
				tp = TreePosition.forSibling(((DocumentNode.TreeNodeView)p.getLastPathComponent()).getDocumentNode());
			}
			
			while (!TreePosition.canAcceptChild(tp.parent, g, false)) {
				tp = TreePosition.forSibling(tp.parent);
			}
			
			// The index is one past the sibling's index in the chosen parent.
			index = tp.parent.getIndex(tp.sibling) + 1;
		} else { 
			tp = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		}
		
		try {
			com.t4l.action.Action action = new AddAction(docEditor, tp.parent, g, index, false, 0);
			docEditor.getActionManager().perform(action);
			
			if (fromSelection) {
				Vector list = new Vector();
				for (int i = 0; i < obj.length; i++) {
					if (obj[i] instanceof VisualCanvas) {
						list.add(obj[i]);
					} else if (obj[i] instanceof VisualCanvasGroup) {
						list.add(obj[i]);
					} else if (obj[i] instanceof VisualComponent) {
						list.add(((VisualComponent)obj[i]).getCanvas());
					}
					
				}
				
				DocumentNode[] nodes = (DocumentNode[])list.toArray(new DocumentNode[list.size()]);
				tp = TreePosition.forNewChild(g);
				// The reorder is transparent and leaves the new group selected.
				action = new ReorderAction(docEditor, nodes, tp, frameTree);
				action.setTransparent(true);
				action.setSelectionAfterAction(new DocumentNode[] {g});
				docEditor.getActionManager().perform(action); 
			}
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Called after the action manager performs an action. A CombinedAction is split so that each
	 * part is judged on its own.
	 */
	ActionListener actionManagerListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src instanceof CombinedAction) {
				Action[] a = ((CombinedAction)src).getActions();
				for (int i = 0; i < a.length; i++) {
					evaluate(a[i]);
				}
				return;
			} else if (src instanceof Action) {
				evaluate((Action)src);
				return;
			}
		}

		
		// Timing changes (reorders, durations, additions and audio entry changes) make the
		// timeline recompute its times; removals and renames only repaint it. A visual action
		// queues a thumbnail render for every canvas without a thumbnail, each render reporting to
		// renderFinishedListener, and the playback controls re-check their state last. Action here
		// is javax.swing.Action, and the project's action type is written out in full.
		// addAudioTrack assigns one to the other, which shows the project type is a
		// javax.swing.Action too.
		private void evaluate(Action src) {
			if ((src instanceof ReorderAction) || (src instanceof SetDurationAction) || (src instanceof AddAction) || (src instanceof ChangeAudioEntryAction)) {
				timeline.notifyTimeChanged();
			} else if ((src instanceof RemoveAction) || (src instanceof SetNameAction)) {
				timeline.repaint();
			}

			if ((src instanceof com.t4l.action.Action) && ((com.t4l.action.Action)src).isVisual()) {
				Iterator i = visualRoot.getCanvasIterator();
				while(i.hasNext()) {
					VisualCanvas vc = (VisualCanvas)i.next();
					if (!vc.hasThumbnail()) {
						RenderThumbnailJob.guaranteeJobFor(FRWindow.this, vc, 50, null, renderFinishedListener, null);
					}
				}
			}
			
			controller.updateEnabledState();
				
		}
	};

	
	ChangeListener renderFinishedListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// It follows every pending job of the window, the storyboard's too, so whichever job
			// finishes last enables the controls again.
			RenderThumbnailJob[] jobs = RenderThumbnailJob.getJobs(FRWindow.this);
			for (int i = 0; i < jobs.length; i++) {
				jobs[i].addChangeListener(this);
			}
			// The controller stays disabled until RenderThumbnailJob reports every job of this
			// window finished. loadDocument also calls this method with a null event.
			controller.setEnabled(RenderThumbnailJob.isFinished(FRWindow.this));
		}
	};
	
	
	/**
	 * wasInCameraMode keeps the many change events a button sends (armed, pressed, rollover and so
	 * on) from rerunning a switch. Camera mode starts only when the camera button has focus and is
	 * selected, so selecting it from code does nothing here. A failed setCameraMode leaves the
	 * flag false.
	 */
	ChangeListener modeListener = new ChangeListener() {
		boolean wasInCameraMode = false;
		
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (
				(src == cameraButton)
				&& (cameraButton.hasFocus())
				&& (cameraButton.isSelected())
				&& !wasInCameraMode
			) {
				wasInCameraMode = setCameraMode();
			} else if (
				(src == editButton)
				&& (editButton.isSelected())
				&& wasInCameraMode
			) {
				setEditMode();
				wasInCameraMode = false;
			}
		}
	};

	
	/**
	 * Turns on camera mode after three checks. isQTJavaWorking must be true; on Windows, the
	 * folder holding Frames.jar must accept a new file; and the capture must accept the frame
	 * size. A failed check returns to edit mode, drops the capture and answers false.
	 */
	public boolean setCameraMode() {
		if (!QTMiddleMan.isQTJavaWorking()) {
			String msg = Strings.getDefaultStrings().get("NO_QUICKTIME");
			MessageDialog.showWarningDialog(this, msg, null);
			editButton.setSelected(true);
			setEditMode();
			capture = null;
			return false;
		}

		if (OSTricks.usingWindows) {
			File file = MiscIO.findFile("Frames.jar", System.out);
			String s = file.getAbsolutePath();
			// The folder is the path up to the last separator, the directory holding the jar. A
			// uniquely named probe file is created there and then deleted.
			s = s.substring(0, s.lastIndexOf(File.separator));
			file = new File(s);

			File test = MiscIO.getUniqueFile(new File(file, "xOx1.dat"));
			boolean created = false;
			try {
				created = test.createNewFile();
			} catch (IOException e) { }
			
			if (!created) {
				String msg = Strings.getDefaultStrings().get("NO_WRITE_ACCESS");
				MessageDialog.showErrorDialog(this, msg, null);
				editButton.setSelected(true);
				setEditMode();
				capture = null;
				return false;
			}
			
			test.delete();
		}
		
		if (controller.isPlaying()) {
			controller.stop();
		}
		
		controlsLayout.show(previewControls2, "camera");
		AbstractVideoCapture c = getVideoCapture();
		
		// The frame size is visualRoot's width and height, each falling back separately to the
		// "Frames.frameDimension" preference, whose default is 800 by 600.
		Dimension d = PreferenceManager.roaming.getDimension(
			"Frames.frameDimension",
			new Dimension(800, 600)
		);
		
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		
		if (w <= 0) {
			w = d.width;
		}

		if(h <= 0) {
			h = d.height;
		}
		
		int width = w;
		int height = h;
		
		String s = c.getSetupError(new Dimension(width, height));
		if (s != null) {
			MessageDialog.showErrorDialog(this, s);
			editButton.setSelected(true);
			setEditMode();
			capture = null;
			return false;
		}
		
		editingPanel.updateEverything();
		updateMenus();
		return true;
	}

	
	/**
	 * Shows the edit controls, disposes the capture when one is available, refreshes the editing
	 * panel and selects the edit button so the mode toggles agree with the state.
	 */
	public void setEditMode() {
		controlsLayout.show(previewControls2, "edit");
		AbstractVideoCapture c = getVideoCapture();
		if (c != null) {
			c.dispose();
		}
		editingPanel.updateEverything();
		editButton.setSelected(true);
		updateMenus();
	}

	
	/**
	 * No garbage-collection job runs during playback; otherwise the superclass decides.
	 */
	protected boolean shouldRunGCJob() {
		if (controller.isPlaying()) {
			return false;
		}
		
		return super.shouldRunGCJob();
	}

	
	/**
	 * Re-adds a whole track at an offset: each entry is placed at time plus its own start, and all
	 * the resulting adds are performed as one CombinedAction. An entry starting at 1.5 in a track
	 * added at 4 lands at 5.5. The entries are moved, with their start times set in place, not
	 * cloned. Without changeSelection, the current selection is kept after the action. Returns
	 * null when nothing could be placed or the perform failed.
	 */
	public com.t4l.action.Action addAudioTrack(double time, AudioTrack track, boolean changeSelection) {
		Vector v = new Vector();
		
		for (int i = 0; i < track.getChildCount(); i++) {
			AudioEntry e = track.getAudioEntry(i);
			Action action = addAudioEntry(time + e.getStartTime(), e);
			if (action != null) {
				v.add(action);
			}
		}
		
		if (v.size() >= 1) {
			try {
				CombinedAction a = new CombinedAction(v);
				if (!changeSelection) {
					a.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
				}
				docEditor.getActionManager().perform(a);
				return a;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	
	/**
	 * Needs at least one frame and throws with a localized message otherwise. A null file opens an
	 * audio file dialog, and cancelling it returns quietly. A file that cannot become an
	 * AudioEntry throws with its name, while a failure to place the entry is only logged.
	 */
	public void addAudioFile(File file, String name) {	
		if (
			(visualRoot.getAllCanvases() == null)
			|| (visualRoot.getAllCanvases().length == 0)
		) {
			throw new RuntimeException(
				Strings.getDefaultStrings().get("AudioErrorNoFrames")
			);
		}

		if (file == null) {
			file = MiscFileDialog.openFileDialog(
				null, 
				this,
				AudioUtilities.getFilenameFilter(), 
				Strings.getDefaultStrings().get("AudioFileDialogTitle")
			);
			
			if (file == null) {
				return;
			}
		}

		AudioEntry e;
		
		try {
			e = new AudioEntry(file);
			if (name != null) {
				e.setName(name);
			}
		} catch (Exception e2) {
			ErrorManager.println(e2);
			throw new RuntimeException(
				Strings.getDefaultStrings().get("AudioError1", file.getName())
			);
		}
		
		try {
			addAudioEntry(e, file);
		} catch (RuntimeException e2) {
			ErrorManager.println(e2);
		}
	}

	
	/**
	 * Places the entry at the timeline's selected time and performs the add. When no track can
	 * take it, it throws, naming the file if one was given.
	 */
	public void addAudioEntry(AudioEntry e, File file) {
		final com.t4l.action.Action a = addAudioEntry(timeline.getSelectedTime(), e);
		
		if (a != null) {
			docEditor.getActionManager().perform(a);
		} else {
			if (file == null) {
				throw new RuntimeException(
					Strings.getDefaultStrings().get("AudioError2")
				);
			} else {
				throw new RuntimeException(
					Strings.getDefaultStrings().get("AudioError3", file.getName())
				);
			} 
		}  
	}

	/**
	 * The clipboard entry is cloned first, so it stays usable for another paste.
	 */
	protected void pasteAudioEntry(AudioEntry e) {
		com.t4l.action.Action action = addAudioEntry(timeline.getSelectedTime(), (AudioEntry)e.cloneNode());
		if (action != null) {
			docEditor.getActionManager().perform(action);
		}
	}
	
	
	/**
	 * All entries go to the same selected time and are performed one at a time rather than
	 * combined, so each can land on a different track. Once two tracks exist and neither has room,
	 * each further entry shows the error dialog.
	 */
	private void addAudioEntries(AudioEntry[] entries) {
		for (int i = 0; i < entries.length; i++) {
			com.t4l.action.Action action = addAudioEntry(timeline.getSelectedTime(), entries[i]);
			if (action != null) {
				docEditor.getActionManager().perform(action);
			}
		}
	}
	

	/**
	 * Sets the entry's start time, then looks for a track with room, trying the highest-numbered
	 * track first. If no track has room and there are fewer than two tracks, a new track is added
	 * here and the action adding the entry to it is returned. If two tracks exist and both are
	 * full, an error dialog is shown and null is returned. Any exception is printed and also gives
	 * null.
	 */
	private com.t4l.action.Action addAudioEntry(double startTime, AudioEntry e) {
		try {
			e.setStartTime(startTime);
			
			com.t4l.action.Action action = null;
			// Counts down from the highest track. The null check keeps the first fit found, which
			// is the highest-numbered track with room.
			for (int i = animation.getAudioTrackCount()-1; i >= 0; i--) {
				if (action == null && JTimeline.proofInsertion(animation.getAudioTrack(i), e, e.getStartTime(), e.getDuration())) {
					action = new AddAction(
						docEditor, animation.getAudioTrack(i), e, false, 0
					);
				}
			}
			
			if (action == null) {
				// The new track is added and performed at once as a transparent action, so it
				// exists before the caller performs the returned add into it.
				if (animation.getAudioTrackCount() < 2) {
					AudioTrack newTrack = new AudioTrack();
					com.t4l.action.Action action1 = new AddAction(docEditor, animation, newTrack, false, 0);

					action1.setTransparent(true);
					docEditor.getActionManager().perform(action1);

					return new AddAction(docEditor, newTrack, e, false, 0);
				} else {							
					MessageDialog.showErrorDialog(this, Strings.getDefaultStrings().get("AudioError3", e.getName()));
				}
			}
			
			return action;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		return null;
	}

	
	
	/**
	 * Onion skin checkbox. Turning it on makes the currently previewed canvas the preview's
	 * previous canvas, turning it off clears that, and the preview repaints either way.
	 */
	static class OnionSkinPanel extends JPanel {
		JCheckBox button;
		ActionListener onionListener;
		final FRWindow frWindow;
		
		
		public boolean isActive() {
			return button.isSelected();
		}
		
		
		public OnionSkinPanel(FRWindow frWindow) {
			super(new GridBagLayout());
			this.frWindow = frWindow;

			button = new JCheckBox(Strings.getDefaultStrings().get("OnionSkin"));

			onionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isActive()) {
						frWindow.vcp.setPreviousCanvas(frWindow.vcp.getCanvas());
					} else {
						frWindow.vcp.setPreviousCanvas(null);
					}

					frWindow.vcp.repaint();
				}
			};

			GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 1.0;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.BOTH;
			add(button, c);
			
			button.addActionListener(onionListener);
			button.setToolTipText(Strings.getDefaultStrings().get("OnionSkin_tip"));
		}
		
		
		/**
		 * Enables only the checkbox. The panel's own enabled flag is left as it is, since super is
		 * not called.
		 */
		public void setEnabled(boolean b) {
			button.setEnabled(b);
		}
	}
	
	
	/**
	 * CoolShapes.global is shared by every window, so the built-in shapes are added to it only
	 * once per run. Later windows copy its current members into their thumbnails.
	 */
	private static boolean addedGlobalShapes = false;
	
	
	/**
	 * Builds the shape popup that hangs from addShapeButton: a vertically scrolling grid of
	 * thumbnails from CoolShapes.global, refreshed whenever that collection changes. Choosing a
	 * thumbnail while a frame is previewed leaves capture mode, names the member and puts the
	 * preview into shape mode for it. Choosing nothing clears the mode.
	 */
	protected void initializeShapes() {
		extraShapesPopup = new JPopupMenu();
		
		CoolShapes.global.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
			}
		});
	
		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 1.0f;
		c2.weighty = 1.0f;
		c2.fill = GridBagConstraints.BOTH;
		
		JScrollPane scrollPane = new JScrollPane(
			extraShapesThumbs, 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		
		extraShapesPopup.add(scrollPane, c2);
		scrollPane.getVerticalScrollBar().setBlockIncrement(105);
		scrollPane.getVerticalScrollBar().setUnitIncrement(25);
		addShapeButton.setPopupMenu(extraShapesPopup);
		
		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e3) {
				VisualMember member = extraShapesThumbs.getSelectedMember();
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp == null || vcp.getCanvas() == null) {
					return;
				}

				if (member != null) {
					if (isCaptureMode()) {
						setEditMode();
					}
					
					member.setName(Strings.getDefaultStrings().get("COOL_SHAPES_NAME"));
					vcp.setShapeMode(member);
				} else {
					vcp.setMode(VisualCanvasPanel.NO_MODE);
				}

				extraShapesPopup.setVisible(false);
			}
		});
		
		if (!addedGlobalShapes) {
			addedGlobalShapes = true;
			CoolShapes global = CoolShapes.global;
			// The listener above is already registered when these seven snippet resources are
			// added, so any change event from the add reaches this window's thumbnails.
			global.add(new URL[] {
				FRWindow.class.getResource("resources/circle.snippet"),
				FRWindow.class.getResource("resources/square.snippet"),
				FRWindow.class.getResource("resources/triangle.snippet"),
				FRWindow.class.getResource("resources/star.snippet"),
				FRWindow.class.getResource("resources/cross.snippet"),
				FRWindow.class.getResource("resources/diamond.snippet"),
				FRWindow.class.getResource("resources/roundedrect.snippet")
			});
		} else {
			extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
		}

		Dimension d;
		// The size follows the shape count. Up to 7 shapes fit one row at 35 pixels each plus 30,
		// so 7 shapes give 275 by 45. From 8 to 14 shapes the size is 275 by 80, and above that
		// 275 by 115 with scrolling.
		int count = CoolShapes.global.getVisualMembers().length;
		if (count <= 7) {
			d = new Dimension(35 * count + 30, 45);
		} else if (count <= 14) {
			d = new Dimension(275, 80);
		} else {
			d = new Dimension(275, 115);
		}
		
		scrollPane.setPreferredSize(d);
		scrollPane.setMaximumSize(d);
	}
	
	
	/**
	 * Null when isQTJavaWorking is false. Otherwise the capture is made once, at
	 * getDefaultDimension, and its change events repaint the preview while this window is the
	 * active one.
	 */
	public AbstractVideoCapture getVideoCapture() {
		if (!QTMiddleMan.isQTJavaWorking()) {
			return null;
		}

		if (capture == null) {
			Dimension d = getDefaultDimension();
			capture = new QTVideoCapture(this, d);
			capture.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (isActive()) {
						vcp.repaint();
					}
				}
			});
		}
		
		return capture;
	}

	
	/**
	 * Each side falls back separately to the preference size. A visualRoot of 0 by 480 with the
	 * default 800 by 600 preference gives 800 by 480.
	 */
	public Dimension getDefaultDimension() {
		Dimension pd = PreferenceManager.roaming.getDimension(
			"Frames.frameDimension",
			new Dimension(800, 600)
		);

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		
		if (w <= 0) {
			w = pd.width;
		}

		if (h <= 0) {
			h = pd.height;
		}
		
		return new Dimension(w, h);
	}

	
	/**
	 * Capture mode counts only while isQTJavaWorking is true, whatever the camera button shows.
	 */
	public boolean isCaptureMode() {
		if (!QTMiddleMan.isQTJavaWorking()) {
			return false;
		}

		return cameraButton.isSelected();
	}
	
	
	/**
	 * Leaves camera mode when another window becomes the foremost one.
	 */
	ChangeListener captureChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			FRWindow f = FRWindow.this;
			if (f.isCaptureMode() && !f.equals(WindowManager.getForemost())) {
				setEditMode();
			}
		}
	};

	
	/**
	 * The camera preview starts when this window gains focus in capture mode and stops when it
	 * loses focus; failures are printed.
	 */
	WindowFocusListener captureWindowFocusListener = new WindowFocusListener() {
		public void windowGainedFocus(WindowEvent e) {
			if (isCaptureMode() && (getVideoCapture() != null)) {
				try {
					getVideoCapture().startPreviewing();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		
		public void windowLostFocus(WindowEvent e) {
			if (isCaptureMode() && (getVideoCapture() != null)) {
				try {
					getVideoCapture().stopPreviewing();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	};

	
	/**
	 * Creates the window's model once; a second call returns at once. The editor is built without
	 * a repaintable or preview panel and gets both afterwards, because FRPreview itself needs the
	 * editor. The repaintable sends audio repaints to the timeline and everything else to the
	 * preview, and repaintAll does both.
	 */
	private void init() {
		if (docManager != null) {
			return;
		}

		docManager = new SimpleDocumentManager(this);
		selectionModel = new FRSelectionModel(this);
		actionManager = new ActionManager();
		docPrefs = new PreferenceManager("FR Doc Properties", new Properties());
		docEditor = new FRDocumentEditor(this, docManager, selectionModel, actionManager, docPrefs, null, null, null);
		vcp = new FRPreview(this, docEditor);

		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] obj) {
				return vcp.getRepaintable().getBounds(obj);
			}

			public void repaint(Object obj) {
				if (obj instanceof AudioEntry || obj instanceof AudioTrack) {
					timeline.repaint();
				} else {
					vcp.getRepaintable().repaint(obj);
				}
			}

			// The whole array still goes to the preview after the timeline is repainted for any
			// audio items in it.
			public void repaint(Object[] obj) {
				for (int i = 0; i < obj.length; i++) {
					if (obj[i] instanceof AudioEntry || obj[i] instanceof AudioTrack) {
						timeline.repaint();
					} 
				}
				vcp.getRepaintable().repaint(obj);
			}

			public void repaint(Rectangle rect) {
				vcp.getRepaintable().repaint(rect);
			}

			public void repaintAll() {
				vcp.getRepaintable().repaintAll();
				timeline.repaint();
			}
		};

		docEditor.setRepaintable(repaintable);
		docEditor.setVisualCanvasPanel(vcp);
		actionManager.setDocumentEditor(docEditor);

		// visualRoot is child 0 of the new animation, and the tree model is rooted at its tree
		// node view.
		animation = new VisualTreeAnimation(2);
		visualRoot = (VisualCanvasGroup)animation.getChildAt(0);
		treeModel = new DefaultTreeModel(visualRoot.getTreeNodeView());
	}
	
	
	/**
	 * A change of the preview's "VisualCanvas Property" refreshes the menus.
	 */
	PropertyChangeListener vcpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("VisualCanvas Property")) {
				updateMenus();
			}
		}
	};

	
	/**
	 * Built by the background job from preferencesPrepare or, failing that, on demand by
	 * preferencesRequested.
	 */
	PreferenceDialog prefDialog;
	SelectionComparator selectionComparator;

	
	public boolean supportsTabbedDocuments() {
		return false;
	}

	
	/**
	 * Waits for background jobs, which can throw UserCancelledException, then opens the export
	 * dialog on the event thread. If any visible application window's first document is dirty or
	 * never saved, the user is asked first. An answer of 1 saves this window's document on a new
	 * thread and exports only if that save succeeds. The Make button is enabled again once the
	 * dialog's show returns or throws.
	 */
	public void exportAnimation() {
		waitForBackgroundJobs();
		final AnimationExportDialog ae = new AnimationExportDialog(this, animation);
	
		final Runnable exportRunnable = new Runnable() {
			public void run() {
				try {
					ae.show();
				} finally {
					toolbar.setEnabled(actions.makeAnimation, true);
				}
			}
		};
		
		final String exportSaveKey = "save.before.export";
		// print the movie to a file
		Frame[] f = WindowManager.getVisibleFrames();
		boolean isDirty = false;
		
		for (int i = 0; i < f.length; i++) {
			Frame fr = f[i];
			// Every ApplicationFrame's document manager must hold a FileDocumentEditor at index 0,
			// or the cast fails.
			if (fr instanceof ApplicationFrame) {
				DocumentManager docManager = ((ApplicationFrame)fr).getDocumentManager();
				FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(0);
				File saved = de.getSavedFile();
				if (de.isDirty() || saved == null) {
					isDirty = true;
				}
			}
		}

		if (isDirty) {
			String msg = Strings.getDefaultStrings().get("SaveBeforeExportMessage");
			String title = Strings.getDefaultStrings().get("SaveBeforeExportTitle");
			int r = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON, msg, null, MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS), null, null, exportSaveKey, true);
			if (r == 1) {
				Thread thread = new Thread("save") {
					public void run() {
						if (docEditor.save()) {
							SwingUtilities.invokeLater(exportRunnable);
						}
					}
				};
				
				thread.start();
				return;
			}
		}
		
		SwingUtilities.invokeLater(exportRunnable);
	}
	
	
	/**
	 * Blocks the calling thread until the shared background job manager is finished. It polls
	 * every 50 ms, sets the manager active when it is not, and shows progress as a percent. A
	 * fraction of 0.374 shows 37, and values outside 0 to 1 are clamped to 0 or 100. Cancelling
	 * the monitor throws UserCancelledException. On a Mac, a further 50 ms pause follows
	 * completion.
	 */
	public void waitForBackgroundJobs() {
		if (JobManager.background.isFinished()) {
			return;
		}
		
		FeedbackMonitor monitor = showFeedbackMonitor(
			0.0f, 
			Strings.getDefaultStrings().get("BackgroundJobs"),
			Strings.getDefaultStrings().get("BackgroundJobsDialogTitle")
		);
		
		monitor.setMaximum(100);

		
		while (!JobManager.background.isFinished() && !monitor.isCancelled()) {
			if (!JobManager.background.isActive()) {
				JobManager.background.setActive(true);
			}
			int i = (int)(JobManager.background.getFraction() * 100.0f);

			if (i < 0) {
				i = 0;
			}
			if (i > 100) {
				i = 100;
			}

			monitor.setProgress(i);

			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}

		if (monitor.isCancelled()) {
			throw new UserCancelledException();
		}
		
		monitor.finish();

		if (OSTricks.usingMac) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		
	}

	
	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}


	/**
	 * On platforms other than Mac, the application icon is loaded, kept in
	 * Tech4Learning.frameIconImage and set on this frame; on a Mac, nothing is set.
	 */
	protected void setIconImage() {
		if (!OSTricks.usingMac) {
			Tech4Learning.frameIconImage = Tech4Learning.getImage("frames/resources/appicon.jpg");
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	
	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	
	/**
	 * Calls init first, so the manager exists even when it is asked for before the constructor
	 * body runs.
	 */
	public SimpleDocumentManager getSimpleDocumentManager() {
		init();
		return docManager;
	}

	
	
	public LocalizedMenu getObjectMenu() {
		return optionsMenu;
	}


	public void setSelectedCanvas(VisualCanvas canvas) {
		vcp.setCanvas(canvas);
	}
	
	
	/**
	 * Puts a loaded animation in a window. This window is reused for a revert, or when its
	 * document is untouched (not dirty, no actions performed) and has no saved file on disk;
	 * otherwise a new FRWindow opens. A fresh window with nothing done loads in place, while one
	 * with a frame added, or one showing a saved file, opens a new window. The first frame is
	 * selected, the file is recorded, and files isVB2Doc accepts are forced dirty so they count as
	 * unsaved.
	 */
	public boolean loadDocument(Object obj, File file, boolean resultOfRevert, String creatorName) {
		if (!(obj instanceof VisualTreeAnimation)) {
			throw new IllegalArgumentException("Unsupported class type: " + obj.getClass().getName()); 
		}
		
		ActionManager a = getDocumentEditor().getActionManager();
		boolean documentUntouched = !a.isDirty() && (a.getPerformedActionCount() == 0);
		boolean savedFile = false;
			
		File file2 = docEditor.getSavedFile();
		if (file2 != null && file2.exists()) {
			savedFile = true;
		}
		
		FRWindow w = null;
		if (!resultOfRevert && (!documentUntouched || savedFile)) {
			w = new FRWindow();
		} else {
			w = this;
		}
		
		w.setAnimation((VisualTreeAnimation)obj);
		VisualCanvas vc = w.visualRoot.getFirstCanvas();
		if (vc != null) {
			w.selectionModel.setSelection(new DocumentNode[] {vc});
		}
		
		w.docEditor.setSavedFile(file);
	
		if (isVB2Doc(file)) {
			w.actionManager.setForcedDirty(true);
		}

		w.updateFrameTitle();

		if (w != this) {
			w.pack();
			w.setVisible(true);	
		}
		
		// The labels, menus and playback controls are refreshed once the whole animation is in;
		// a revert otherwise keeps the ones shown while the old frames were being replaced.
		final FRWindow loaded = w;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loaded.updateMenus();
				loaded.renderFinishedListener.stateChanged(null);
			}
		});
		return true;
	}
	
	
	public void setAnimation(final VisualTreeAnimation a) {
		// The tree, and the lists and timeline that show it, change on the event thread only.
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					setAnimation(a);
				}
			});
			return;
		}
		long time = System.currentTimeMillis();
		// The animation field is not replaced: assign is called on it, then the tree model is told
		// that visualRoot's structure changed, and the frame tree and timeline rebuild. The ruler
		// flag written by saveFile is restored when present.
		animation.assign(a, false);
		String s = (String) a.getValue("rulers visible");
		if (s != null) {
			vcp.setRulersVisible(s.equalsIgnoreCase("true"));
		}
		treeModel.nodeStructureChanged(visualRoot.getTreeNodeView());
		frameTree.reloadAnimation();
		timeline.revalidate();
		timeline.notifyTimeChanged();
		time = System.currentTimeMillis() - time;
		System.out.println("BUILDING TIME = " + time);
	}
	
	
	/**
	 * With five or more windows already open, an error is shown. Otherwise the file is opened on
	 * an OpenAnimationThread.
	 */
	protected void open() {
		int openDocs = WindowManager.getOpenWindowCount();
		
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(
				this, 
				Strings.getDefaultStrings().get("OpeningExceedingMaxError")
			);

			return;
		}
		
		new OpenAnimationThread(this).start();
	}
	
	
	/**
	 * Turns each visible, non-directory image file in a folder into a frame and adds them all in
	 * one call after the current selection. Files are sorted with NaturalFileComparator, except in
	 * an IPhotoAlbumFile, which also supplies each frame's name. A file that fails to load is
	 * printed and skipped. Cancelling throws UserCancelledException, and the monitor is finished
	 * either way.
	 */
	public com.t4l.action.Action addFolder(File folder) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException(
				"This method requires a directory.  The file \"" + folder.getName() + "\" is not a directory."
			);
		}
		
		Vector v = new Vector();
		File[] files = folder.listFiles();
		FeedbackMonitor monitor = showFeedbackMonitor(
			0.0f, 
			Strings.getDefaultStrings().get("LoadingFiles"),
			Strings.getDefaultStrings().get("OpeningFolderDialogTitle")
		);
		
		monitor.setMaximum(files.length);
		
		try {
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort) {
				Arrays.sort(files, new NaturalFileComparator());
			}
			
			for (
				int i = 0;
				i < files.length;
				i++
			) {
				monitor.setProgress(i);
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				if (
					!files[i].isHidden() 
					&& !files[i].isDirectory() 
					&& Tech4Learning.getGraphicImageFileFilter().accept(folder, files[i].getName())
				) {
					try {
						String name = null;
						if (folder instanceof IPhotoAlbumFile) {
							name = ((IPhotoAlbumFile)folder).getName(files[i]);
						}
						
						VisualCanvas vc = createCanvas(files[i], true, name);
						v.add(vc);
					} catch (Exception e) {
						// just not add the file
						e.printStackTrace();
					}

				}
			}
			
			return addFramesOrGroups((VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]));
		} finally {
			monitor.finish();
		}
	}


	/**
	 * Images are scaled to the frame size without reading the scaling preferences, and every
	 * member is unlocked before the superclass adds it.
	 */
	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {
		resizeImages(member, false);
		
		for (int i = 0; i < member.length; i++) {
			member[i].setLocked(false);
		}
		
		super.add(member, loc, type, center, resize, transparent);
	}

	
	/**
	 * Recurses into every child, so images nested inside groups are resized too.
	 */
	protected void resizeImages(VisualComponent[] c, boolean checkPrefs) {
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof VisualImage) {
				resizeImage((VisualImage)c[i], checkPrefs);
			}
			for (int j = 0; j < c[i].getChildCount(); j++) {
				resizeImages(new VisualComponent[] {(VisualComponent) c[i].getChildAt(j)}, checkPrefs);
			}
		}
	}

	
	/**
	 * Nothing happens until visualRoot exists with a nonzero width and height. With checkPrefs,
	 * the "Frames.scaleToFit" and "Frames.scaleProportionally" preferences, both true by default,
	 * are passed on.
	 */
	private void resizeImage(VisualImage vi, boolean checkPrefs) {
		if (visualRoot == null) {
			return;
		}
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		if ((w == 0) || (h == 0)) {
			return;
		}
		
		if (checkPrefs) {
			boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
			boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true); 
			vi.scaleToFitInside(w, h, proportional, scale);
		} else {
			vi.scaleToFitInside(w, h);
		}
	}

	
	/**
	 * The target is visualRoot's size, each side falling back to the preference size. The image is
	 * scaled when it exceeds the target on either side or when "Frames.scaleToFit" is on, so with
	 * the default every image is scaled. With scaleToFit off, a 640 by 480 image for an 800 by 600
	 * frame comes back as the same object, which tells createCanvas it was not resized.
	 */
	protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {
		Dimension d = PreferenceManager.roaming.getDimension(
			"Frames.frameDimension",
			new Dimension(800, 600)
		);

		int w = d.width;
		int h = d.height;
		
		if (visualRoot != null) {
			int vw = visualRoot.getWidth();
			int vh = visualRoot.getHeight();
			if (vw > 0) {
				w = vw;
			}
			
			if (vh > 0) {
				h = vh;
			}
		}
		
		boolean b = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		if ((bi.getWidth() > w || bi.getHeight() > h) || b) {
			boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
			return ImageUtilities.createScaledImage(bi, w, h, proportional, checkInImage);
		}
		
		return bi;
	}
	
	
	/**
	 * Fits a frame's contents to the animation frame size and then gives the canvas that size; a
	 * canvas already that size is left alone. Scaling is forced when the canvas is larger on
	 * either side.
	 */
	protected void resizeCanvas(VisualCanvas vc) {
		if (visualRoot == null) {
			return;
		}
		
		Dimension d = PreferenceManager.roaming.getDimension(
			"Frames.frameDimension",
			new Dimension(800, 600)
		);

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		
		if (w <= 0) {
			w = d.width;
		}

		if (h <= 0) {
			h = d.height;
		}
		
		if ((vc.getWidth() == w) && (vc.getHeight() == h)) {
			return;
		}
		
		boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true); 

		if ((vc.getWidth() > w) || (vc.getHeight() > h)) {
			scale = true;
		}
		
		if (scale) {
			AffineTransform t = null;
			
			if (proportional) {
				int vw = vc.getWidth();
				int vh = vc.getHeight();
				// Proportional scaling uses the smaller of the width and height ratios, so the
				// canvas fits inside the frame, and centres the result. Example: a frame of 800x600
				// and a canvas of 1600x900 give a ratio of 800/1600 = 0.5, so the canvas becomes
				// 800x450 placed at (0, 75).
				double ratio = Math.min((double)w / vw, (double)h / vh);
				// nw and nh are cut to whole pixels, and w / 2 and h / 2 are integer divisions.
				// For a 1000 by 700 canvas in an 800 by 600 frame, the ratio is min(0.8, 0.857) =
				// 0.8, giving 800 by 560 placed at (0, 20).
				double nw = (int)(vw * ratio);
				double nh = (int)(vh * ratio);

				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Rectangle2D newRect = new Rectangle2D.Double(w / 2 - nw / 2., h / 2 - nh / 2., nw, nh);
				t = AffineTransformUtils.createTransform(oldRect, newRect);
			} else {
				// Without proportional scaling, the contents stretch to fill the frame exactly.
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Rectangle2D newRect = new Rectangle2D.Double(0, 0, w, h);
				t = AffineTransformUtils.createTransform(oldRect, newRect);
			}

			vc.transformContents(t);
		} else {
			// Unscaled contents keep their size and are centred. With scaleToFit off, a 640 by 480
			// canvas in an 800 by 600 frame gets ratio 1 and an offset of (80, 60).
			float wRatio = (float)w / vc.getWidth();
			float hRatio = (float)h / vc.getHeight();
			float ratio = 1;
			
			if (wRatio < 1 || hRatio < 1) {
				ratio = Math.min(wRatio, hRatio);
			}
			
			float newW = vc.getWidth() * ratio;
			float newH = vc.getHeight() * ratio;
			AffineTransform t = new AffineTransform(ratio, 0.0f, 0.0f, ratio, (w - newW) / 2, (h - newH) / 2);
			vc.transformContents(t);
		}
	
		vc.setWidth(w);
		vc.setHeight(h);
	}

	
	/**
	 * Builds one frame from a file. An image file becomes a VisualImage on a canvas sized to the
	 * possibly resized image. Any other file is parsed as a document and cleaned by
	 * filterParsedNode, and a canvas found there is converted to a member. The document's global
	 * image filter is copied onto the canvas while its thumbnail is cached, then removed. A
	 * defaultName overrides the file's localized name.
	 */
	protected VisualCanvas createCanvas(File file, boolean cache, String defaultName) {
		String name = null;
		if (defaultName != null) {
			name = defaultName;
		} else {
			name = MiscIO.getLocalizedFilename(file);
		}

		// An image that fails to decode gives a NullPointerException.
		if (ImageUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {
			BufferedImage bi = ImageUtilities.createBufferedImage(file);
			if (bi == null) {
				throw new NullPointerException();
			}
			
			BufferedImage bi2 = resizeImage(bi, true);
			boolean resized = bi != bi2;
			bi = bi2;
			String type = MiscIO.getFileType(file, true);
			boolean isJPEG = type.equals("jpeg") || type.equals("jpg");
			VisualImage vi = new VisualImage(bi, isJPEG);

			// The original file is remembered only when the image was not resized, which
			// resizeImage signals by returning the same object.
			if (!resized) {
				vi.setOriginalFile(file);
			}
			
			if (defaultName != null) {
				vi.setName(defaultName);
			} else {
				vi.setName(Strings.getDefaultStrings().get("Image", name));
			}
	
			VisualCanvas vc = new VisualCanvas(
				PreferenceManager.roaming.getColor(
					"Frames.frameBackground",
					Color.black
				),
				bi.getWidth(),
				bi.getHeight()
			);
			vc.setName(name);
			
			Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
			// Here the canvas is resized before the image is added. In the other branch it is
			// resized after the member is added, so transformContents scales that member.
			resizeCanvas(vc);

			vc.add(vi, true);
			
			// With cache set, the thumbnail is rendered and checked in, the canvas is cached, and
			// the full image is checked in with ImageUtilities.
			if (cache) {
				ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
				vc.cache();
				
				ImageUtilities.checkinImage(bi);
			}
			
			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
			
			return vc;
		} else {
			VisualMember m;

			try {
				DocumentNode v = parse(file, null, false);
				filterParsedNode(v);
				
				if (v instanceof VisualCanvas) {
					m = ((VisualCanvas)v).convertToVisualMember(true);
				} else if (v instanceof VisualMember) {
					m = (VisualMember) v;
				} else {
					throw new IllegalArgumentException(
						"The file \"" + file.getName() 
						+ "\" contained an unexpected data type.  (" 
						+ v.getClass().getName()
						+ ")"
					);
				}

				VisualCanvas vc = new VisualCanvas(
					PreferenceManager.roaming.getColor(
						"Frames.frameBackground",
						Color.black
					),
					m.getWidth(),
					m.getHeight()
				);
				
				Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
				
				m.setLocked(false);
				fitMemberOnCanvas(vc, m);
				vc.setName(name);
				m.setName(name);
				vc.add(m, true);
				resizeCanvas(vc);
				
				if (cache) {
					ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
					vc.cache();
				}
				
				vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
				return vc;
			} catch (Exception e) {
				// UserFriendlyException passes through unchanged. Anything else, including the
				// unexpected-type error above, is logged and replaced by an
				// IllegalArgumentException naming the file.
				if (e instanceof UserFriendlyException) {
					throw (UserFriendlyException) e;
				}
				
				ErrorManager.println(e);
				
				throw new IllegalArgumentException(
					Strings.getDefaultStrings().get("ReadError1", file.getName())
				);
			}
		}
	}


	/**
	 * Adds a whole project file as a group. Called on the event thread, it works on a new thread;
	 * otherwise it runs in the caller's thread. A file isVB2Doc accepts is first read by
	 * VBAnimation and converted, and if that throws, the generic parse is tried. A parse failure
	 * is logged and rethrown as a RuntimeException naming the file, unless the user cancelled.
	 */
	public void addFRFile(final File file) {
		Runnable runnable = new Runnable() {
			public void run() {
				FeedbackPanel pm = showFeedbackMonitor(
					Strings.getDefaultStrings().get("AddingFRFile"),
					Strings.getDefaultStrings().get("ReadingFileDialogTitle")
				);
				
				if (isVB2Doc(file)) {
					FileInputStream fileIn = null;
					try {
						fileIn = new FileInputStream(file);
						
						VBAnimation a = new VBAnimation(fileIn, pm);
						
						pm.setIndeterminate(true);
						pm.setNote(Strings.getDefaultStrings().get("Converting20File"));
						VisualTreeAnimation va = a.convertToVisualAnimation();

						addFRFile(va, MiscIO.getLocalizedFilename(file));
						return;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The catch-all around close also covers a stream that never opened.
						try { fileIn.close(); } catch (Exception e) { }
						pm.finish();
					}
				}
				
				try {
					DocumentNode n = parse(file, pm, false);
					VisualTreeAnimation va = (VisualTreeAnimation)n;

					addFRFile(va, MiscIO.getLocalizedFilename(file));
				} catch (Exception e) {
					ErrorManager.println(e);
					
					if (!pm.isCancelled()) {
						throw new RuntimeException(
							Strings.getDefaultStrings().get("ReadError2", file.getName())
						);
					}
				} finally {
					pm.finish();
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread(runnable);
			t.start();
		} else {
			runnable.run();
		}
	}
	
	/**
	 * With another Frames window visible, this one closes through WindowManager. The last window
	 * is kept open: on a new thread the user is asked, and a yes empties it through
	 * docEditor.reset.
	 */
	public void close() {
		Frame[] f = WindowManager.getVisibleFrames();
		int ctr = 0;	
			for (int i = 0; i < f.length; i++) {
			if (f[i] instanceof FRWindow) {	
				ctr++;
			}
		}
		if (ctr > 1) {	
			WindowManager.tryToClose(this, true);
		} else {
			Runnable runnable = new Runnable() {
				public void run() {
					if (WindowManager.askToClose(docEditor, true, FRWindow.this)) {
						docEditor.reset();
					}
				}
			};
			
			Thread t = new Thread(runnable);
			t.start();
		}
	}
	
	/**
	 * Adds the file's frames as one group, named as the file, and waits up to 1.5 s, polling every
	 * 50 ms, for the group to join this animation. Its audio tracks are then added, offset by the
	 * group's start time.
	 */
	protected void addFRFile(VisualTreeAnimation a, String name) {
		a.setStrictRules(false);
		VisualCanvasGroup g = (VisualCanvasGroup)a.getChildAt(0);
		g.setName(name);
		addFrameOrGroup(g);
		long startTime = System.currentTimeMillis();
		// The wait ends when the group's document root becomes this animation or after 1.5 s,
		// whichever comes first; the method goes on either way.
		while (g.getDocument().getRoot() != animation) {
			if (System.currentTimeMillis() - startTime >= 1500) {
				break;
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		double t = visualRoot.getStartTimeOfGroup(g);

		// Children after index 0 of the imported animation are cast to audio tracks.
		for (int i = 1; i < a.getChildCount(); i++) {
			com.t4l.action.Action action1 = addAudioTrack(t, (AudioTrack)a.getChildAt(i), false);
			
			if (action1 != null) {
				action1.setTransparent(true);
			}
		}
	}
	
	/**
	 * Files that addAnimation takes return null here, since it imports them itself.
	 */
	public com.t4l.action.Action addFrame(File file, boolean cache) {
		if (addAnimation(file, null)) {
			return null;
		}
		
		VisualCanvas vc = createCanvas(file, cache, null);
		return addFrame(vc);
	}
	
	
	/**
	 * A gif that Gif.isAnimatedGif rejects is treated as a still image. Any other file with a
	 * FrameImporter is imported by an ImporterThread, which is started when on the event thread
	 * and run in place elsewhere; Thread.run executes on the caller's thread.
	 */
	public boolean addAnimation(File file, String name) {
		if (
			MiscIO.getSuffix(file).equalsIgnoreCase("gif")
			&& !Gif.isAnimatedGif(file)
		) {
			// just process as a regular file
			return false;
		}

		FrameImporter i = MovieUtilities.getFrameImporter(file);
		if (i != null) {
			Thread importerThread = new ImporterThread(this, i, name);
			if (SwingUtilities.isEventDispatchThread()) {
				importerThread.start();
			} else {
				importerThread.run();
			}
			return true;
		}

		return false;
	}

	
	/**
	 * Turns an Animation into one frame group at visualRoot's current size and adds it. Off the
	 * event thread it runs inline; on the event thread a new thread is started.
	 */
	public void addAnimation(final Animation animation, final String dialogText, final String dialogTitle) {
		Runnable runnable = new Runnable() {
			public void run() {
				FeedbackMonitor monitor = showFeedbackMonitor(
					dialogTitle,
					dialogText
				);
				
				try {
					Dimension d = new Dimension(visualRoot.getWidth(), visualRoot.getHeight());
					VisualCanvasGroup vcg = new VisualCanvasGroup(
						animation, 
						monitor, 
						d, 
						null, 
						null, 
						true
					);
					
					addFramesOrGroups(new DocumentNode[] {vcg});
				} finally {
					monitor.finish();
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread(runnable);
			t.start();
		} else {
			runnable.run();
		}
	}
	
	
	/**
	 * Cleans a parsed node tree. Each VisualImage is run through CropJob, and an image left at 1
	 * by 1 whose single data element is 0 is removed from its parent. Every VisualCanvas gets an
	 * active white background.
	 */
	protected void filterParsedNode(DocumentNode n) {
		if (n instanceof VisualImage) {
			BufferedImage bi = ((VisualImage)n).getBufferedImage();
			CropJob j = new CropJob((VisualImage)n);
			j.run();
			bi = ((VisualImage)n).getBufferedImage();
			if (bi.getWidth() == 1 && bi.getHeight() == 1) {
				int[] i = new int[1];
				bi.getRaster().getDataElements(0, 0, 1, 1, i);
				if (i[0] == 0) { // transparent in 1x1 image, looks blank.
					n.removeFromParent();
				}
			}
		}
		
		// The child count is read before each recursion; if it shrank, the index steps back. With
		// children A, B and C and A removed, the loop looks at index 0 again and finds B.
		for (int i = 0; i < n.getChildCount(); i++) {
			int count = n.getChildCount();
			filterParsedNode(n.getChildAt(i));
			if (n.getChildCount() < count) {
				i--;
			}
		}
		
		if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)n;
			vc.setBackgroundFill(Color.white);
			vc.setBackgroundFillActive(true);
		}
	}
	
	
	/**
	 * The image goes onto a canvas of the animation frame size without scaling. Camera frames use
	 * add type 4, which the pre-action listener lets pass without leaving capture mode. The canvas
	 * already has the frame size, so resizeCanvas in addFramesOrGroups leaves it alone.
	 */
	public void addFrame(BufferedImage bi, String name, boolean encodeAsJPEG, boolean fromCamera) {
		VisualImage vi = new VisualImage(bi, encodeAsJPEG);
		
		Dimension d = PreferenceManager.roaming.getDimension(
			"Frames.frameDimension",
			new Dimension(800, 600)
		);
		
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		
		if (w <= 0) {
			w = d.width;
		}

		if (h <= 0) {
			h = d.height;
		}
		
		VisualCanvas vc = new VisualCanvas(
			PreferenceManager.roaming.getColor(
				"Frames.frameBackground",
				Color.black
			),
			w,
			h
		);

		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
		vc.add(vi, true);
		ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
		vc.cache();
		
		if (name != null) {
			vc.setName(name);
		}
		
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
		
		if (fromCamera) {
			addFrame(vc, 4);
		} else {
			addFrame(vc);
		}
	}

	
	public com.t4l.action.Action addFrame(VisualCanvas c) {
		return addFrame(c, 0);
	}
	
	
	/**
	 * A null canvas means a blank frame at the animation frame size, named from
	 * "blank_frame_counter". The first is UNTITLED_FIRST_FRAME and stores 1; the second is
	 * UNTITLED_NTH_FRAME with "2" and stores 2.
	 */
	public com.t4l.action.Action addFrame(VisualCanvas c, int addType) {
		if (c == null) {
			Dimension d = PreferenceManager.roaming.getDimension(
				"Frames.frameDimension",
				new Dimension(800, 600)
			);

			int w = visualRoot.getWidth();
			int h = visualRoot.getHeight();
			
			if (w <= 0) {
				w = d.width;
			}

			if (h <= 0) {
				h = d.height;
			}
			
			c = new VisualCanvas(
				PreferenceManager.roaming.getColor(
					"Frames.frameBackground",
					Color.black
				),
				w,
				h
			);

			Number t = (Number) animation.getValue("blank_frame_counter");
			
			if (t == null) {
				c.setName(Strings.getDefaultStrings().get("UNTITLED_FIRST_FRAME"));
				t = new Integer(1);
			} else {
				t = new Integer(t.intValue() + 1);
				c.setName(Strings.getDefaultStrings().get("UNTITLED_NTH_FRAME", t.toString()));
			}
			
			animation.setValue("blank_frame_counter", t);
		}
		
		return addFrameOrGroup(c, addType);
	}
	
	
	/**
	 * A null group becomes a new empty group, named from the same "new_group_counter" that
	 * createNewGroup uses.
	 */
	public void addGroup(VisualCanvasGroup vcg) {
		if (vcg == null) {
			vcg = new VisualCanvasGroup(true);
			Number t = (Number) animation.getValue("new_group_counter");
			
			if (t == null) {
				vcg.setName(Strings.getDefaultStrings().get("UNTITLED_FIRST_GROUP"));
				t = new Integer(1);
			} else {
				t = new Integer(t.intValue() + 1);
				vcg.setName(Strings.getDefaultStrings().get("UNTITLED_NTH_GROUP", t.toString()));
			}
			
			animation.setValue("new_group_counter", t);
		}
		
		addFrameOrGroup(vcg);
	}

	
	protected com.t4l.action.Action addFrameOrGroup(DocumentNode c) {
		return addFrameOrGroup(c, 0);
	}
	
	
	protected com.t4l.action.Action addFrameOrGroup(DocumentNode c, int addType) {
		return addFramesOrGroups(new DocumentNode[] {c}, addType);
	}

	
	protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] c) {
		return addFramesOrGroups(c, 0);
	}

	
	/**
	 * Inserts after the selection's last item in tree order, else after the leading selection; a
	 * member stands for its frame. In the frame list, the anchor climbs to a node the tree shows.
	 * A frame anchor gets the new nodes after it. A group anchor receives a single new frame at
	 * its end, unless groups or several nodes are added or it is collapsed and not empty; then
	 * they go after it. In the storyboard, the anchor climbs to a child of visualRoot. Durations
	 * and sizes are set before the add.
	 */
	protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] c, int addType) {
		DocumentNode[] obj = getSortedSelection();
		DocumentNode l = null;
		
		if (obj != null && obj.length > 0) {
			l = obj[obj.length - 1];
		} else {
			l = selectionModel.getLeadingSelection();
		}
		
		AddAction action = null;
		
		if (l instanceof VisualMember) {
			l = ((VisualMember)l).getCanvas();
		}
		
		try {
			DocumentNode p = visualRoot;
			
			int i;
			int groupCtr = 0;
			
			for (int j = 0; j < c.length; j++) {
				if (c[j] instanceof VisualCanvasGroup) {
					groupCtr++;
				}
			}
				
			if (leftTabs.getSelectedIndex() == 0) {
				if (l instanceof VisualCanvas || l instanceof VisualCanvasGroup) {
					TreePath path = TreePosition.getPath(l, visualRoot);
					
					
					// Nodes inside a collapsed group are hidden, so the anchor becomes the nearest
					// ancestor the tree shows.
					while (l != null && !frameTree.isVisible(path)) {
						l = l.getParent();
						path = TreePosition.getPath(l, visualRoot);
					}
				}
				

				if (l instanceof VisualCanvas) {
					VisualCanvas l2 = (VisualCanvas)l;
					
					if ((p = l2.getParent()) == null) {
						p = visualRoot;
					}

					i = p.getIndex(l2) + 1;
				} else if (l instanceof VisualCanvasGroup) {
					TreePath path = TreePosition.getPath(l, visualRoot);
					
					p = (VisualCanvasGroup)l;
					
					if (p == null) {
						p = visualRoot;
						i = p.getChildCount();
					} else {
						// Adding one blank frame with an expanded group G as the anchor appends it
						// to G. If G is collapsed and holds frames, the frame goes right after G
						// instead.
						if (groupCtr > 0 || c.length > 1 || (p.getChildCount() > 0 && frameTree.isCollapsed(path))) {
							p = p.getParent();
							i = p.getIndex((VisualCanvasGroup)l) + 1;
						} else {
							i = p.getChildCount();
						}
					}
				} else { 
					i = p.getChildCount();
				}
			} else {
				// In the storyboard, the anchor climbs to its top-level ancestor. Without one, the
				// nodes go at the end of visualRoot.
				while (l != null && l.getParent() != visualRoot) {
					l = l.getParent();
				}
				
				if (l == null || l.getParent() != visualRoot) {
					i = p.getChildCount();
				} else {
					i = p.getIndex(l) + 1;
				}
			}
			
			if (p == null) {
				throw new NullPointerException("No parent node.");
			}

			setDefaultDuration(c);
			resizeCanvases(c);
			action = new AddAction(getDocumentEditor(), p, c, i, false, addType);
			if (action != null) {
				docEditor.getActionManager().perform(action);
			}
			
			return action;
		} catch (LockedException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
	private void resizeCanvases(DocumentNode[] c) {
		for (int i = 0; i < c.length; i++) {
			DocumentNode n = c[i]; 
			if (n instanceof VisualCanvas) {
				resizeCanvas((VisualCanvas)c[i]);
			} else if (n instanceof VisualCanvasGroup) {
				resizeCanvases(((VisualCanvasGroup)n).getChildArray());
			}
		}
	}

	
	/**
	 * Frames lacking either a "cadence" or a "timescale" value get timescale 600 and a cadence of
	 * "Frames.frameTicks" times 600, rounded. The default 0.5 gives 300.5, cut to 300, and a
	 * preference of 1/12 gives 50. Frames that carry both values keep them.
	 */
	private void setDefaultDuration(DocumentNode[] c) {
		int newTimeScale = 600;
		int newCadence = (int)(PreferenceManager.roaming.getFloat("Frames.frameTicks", 1f/2f) * 600.0f + .5);
		
		for (int i = 0; i < c.length; i++) {
			DocumentNode n = c[i]; 
			if (n instanceof VisualCanvas) {
				Number cadence = (Number)((VisualCanvas) n).getValue("cadence");
				Number timescale = (Number)((VisualCanvas) n).getValue("timescale");
				
				if (cadence == null || timescale == null) {
					((VisualCanvas) n).setCadence(newCadence);
					((VisualCanvas) n).setTimeScale(newTimeScale);
				}
			} else if (n instanceof VisualCanvasGroup) {
				setDefaultDuration(((VisualCanvasGroup)n).getChildArray());
			}
		}
	}
	
	
	/**
	 * True for a path ending in ".vbd", matched case-sensitively, or for a file whose first byte
	 * is 'P'. A file that cannot be opened, or an empty one where read gives -1, counts as false.
	 */
	public static boolean isVB2Doc(File file) {
		if (file.getAbsolutePath().endsWith(".vbd")) {
			return true;
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int i = in.read();
			if (i != 'P') {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
		
		return true;
	}
	
	
	/**
	 * Files isVB2Doc accepts are converted by VBAnimation first. A RuntimeException there falls
	 * back to the superclass parser, while a checked exception, such as one from opening the file,
	 * leaves this method.
	 */
	public DocumentNode parse(File file, FeedbackPanel pm, boolean revert) throws Exception {
		if (isVB2Doc(file)) {
			if (pm != null) {
				pm.setNote(Strings.getDefaultStrings().get("OpeningDocument"));
				pm.setTitle(Strings.getDefaultStrings().get("OpeningDocumentDialogTitle"));
			}
			
			FileInputStream fileIn = null;
			
			try {
				fileIn = new FileInputStream(file);
				VBAnimation a = new VBAnimation(fileIn, pm);
				if (pm != null) {
					pm.setIndeterminate(true);
					pm.setNote(Strings.getDefaultStrings().get("Converting20Format"));
				}
				VisualTreeAnimation va = a.convertToVisualAnimation();
				if (pm != null) {
					pm.finish();
				}
				
				return va;
			} catch (RuntimeException e) {
				// fall back to the default parser below
				e.printStackTrace();
			} finally {
				try { fileIn.close(); } catch (Exception e) { }
			}
		}
		
		return super.parse(file, pm, revert);
	}


	/**
	 * A paste that reaches beyond the previewed frame, because a selected component sits on
	 * another frame or a group is selected, runs the superclass paste on a new thread; otherwise
	 * it runs in place. paste2 lets that thread reach super.paste.
	 */
	public void paste() {
		boolean pasteToMulitple = false;
		Object[] s = selectionModel.getSelection(); 
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof VisualComponent) {
				if (((VisualComponent)s[i]).getCanvas() != vcp.getCanvas()) {
					pasteToMulitple = true;
					break;
				}
			} else if (s[i] instanceof VisualCanvasGroup) {
				pasteToMulitple = true;
				break;
			}
		}
		
		if (!pasteToMulitple) {
			super.paste();
		} else {
			Thread thread = new Thread() {
				public void run() {
					paste2();
				}
			};
			
			thread.start();
		}
	}
	
	
	final void paste2() {
		super.paste();
	}


	/**
	 * Pastes the clipboard's members into every selected frame. In-program objects are preferred
	 * over the system clipboard, a Vector is spread into its items, and frames or groups are
	 * refused. Nodes are cloned so the clipboard stays intact, members are unlocked, and other
	 * objects are converted to members and laid out. The targets are the frames of selected
	 * components plus every frame of selected groups, each listed once by identity. Each frame
	 * gets its own clones, and all the adds are performed as one CombinedAction; cancelling
	 * performs nothing.
	 */
	protected void pasteMultiple() {
		Object obj = ClipboardManager.javaObjects;
		if (obj == null) {
			obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		}
		
		Object[] array;
		if (obj instanceof Vector) {
			array = ((Vector)obj).toArray();
		} else {
			array = new Object[] { obj };
		}

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualCanvas || array[i] instanceof VisualCanvasGroup) {
				throw new RuntimeException(
					"Cannot paste a frame or a group into multiple frames."
				);
			}
		}

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof DocumentNode) {
				array[i] = ((DocumentNode)array[i]).cloneNode();
			}
		}
		Vector members = new Vector();
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualMember) {
				((VisualMember)array[i]).setLocked(false);
				members.add(array[i]);
			} else {
				try {
					VisualMember[] m = VisualMember.createVisualMember(array[i], null);
					layoutPastedObjects(m);

					for (int j = 0; j < m.length; j++) {
						members.add(m[j]);
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		
		if (members.size() == 0) {
			throw new RuntimeException(
				Strings.getDefaultStrings().get("MultiplePasteError1")
			);
		}
		
		// A text box on frame 1 plus a group holding frames 2 and 3 gives targets 1, 2 and 3. With
		// two members on the clipboard, three adds of two clones each are combined.
		Vector list = new Vector();
		Object[] s = selectionModel.getSelection(); 
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent)s[i]).getCanvas();
				boolean contains = false;
				
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j) == vc) {
						contains = true;
					}
				}
				
				if (!contains) {
					list.add(vc);
				}
			} else if (s[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] vc = ((VisualCanvasGroup)s[i]).getCanvases();
				for (int j = 0; j < vc.length;) {
					boolean contains = false;
					for (int k = 0; k < list.size(); k++) {
						if (list.get(k) == vc[j]) {
							contains = true;
						}
					}
					
					if (!contains) {
						list.add(vc[j]);
					}
					
					j++;
				}
			}
		}
		
		if (list.size() == 0) {
			throw new RuntimeException(
				Strings.getDefaultStrings().get("PasteError1")
			);
		}
		
		FeedbackMonitor monitor = showFeedbackMonitor(
			Strings.getDefaultStrings().get("PASTING"),
			Strings.getDefaultStrings().get("PASTING")
		);
		
		Vector actions = new Vector();
		
		try {
			for (int i = 0; i < list.size(); i++) {
				VisualCanvas vc = (VisualCanvas) list.get(i); 
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				
				monitor.setProgress(i);
				DocumentNode[] children = new DocumentNode[members.size()];
				for (int j = 0; j < children.length; j++) {
					children[j] = ((VisualMember)members.get(j)).cloneNode();
				}
				
				AddAction action = new AddAction(docEditor, vc, children, false, 1);
				actions.add(action);
			}
			
			CombinedAction a = new CombinedAction(actions);
			actionManager.perform(a);
		} catch (UserCancelledException e) {
			
		} catch (LockedException e) {
			e.printStackTrace();
		} finally {
			monitor.finish();
		}
	}

	
	/**
	 * When any group is pasted, only the groups are added; otherwise any frames are added, and
	 * anything else goes to the superclass.
	 */
	public void pasteObjects(Object[] obj) {
		int groupCtr = 0;
		int canvasCtr = 0;
		
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvasGroup) {
				groupCtr++;
			} else if (obj[i] instanceof VisualCanvas) {
				canvasCtr++;
			}
		}
		
		if (groupCtr > 0) {
			VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
			groupCtr = 0;
			
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualCanvasGroup) {
					group[groupCtr++] = (VisualCanvasGroup)obj[i];
				}
			}
			
			addFramesOrGroups(group);
		} else if (canvasCtr > 0) {
			VisualCanvas[] c = new VisualCanvas[canvasCtr];
			canvasCtr = 0;
			
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualCanvas) {
					c[canvasCtr++] = (VisualCanvas)obj[i];
				}
			}
			
			addFramesOrGroups(c);
		} else {
			super.pasteObjects(obj);
		}
	}

	
	/**
	 * Crops every frame to the current canvas's guides, which must exist. Two or more horizontal
	 * guides set the top and height from the outermost pair, and two or more vertical guides set
	 * the left and width the same way. On an 800 by 600 frame with horizontal guides at 100 and
	 * 500 and one vertical guide, the rectangle is (0, 100, 800, 400). The selection is kept.
	 */
	public void cropToGuides() {
		VisualCanvas vc = getCanvas();
		
		Guides guides = vc.getGuides();
		if (guides == null) {
			throw new NullPointerException(
				"There are no guides."
			);
		}
		Rectangle2D r = vc.getBounds();
		
		if (guides.getHorizontalGuideCount() >= 2) {
			double y1 = guides.getMinHorizontalGuide();
			double y2 = guides.getMaxHorizontalGuide();
			r.setFrame(r.getX(), y1, r.getWidth(), y2 - y1);
		}
		
		if (guides.getVerticalGuideCount() >= 2) {
			double x1 = guides.getMinVerticalGuide();
			double x2 = guides.getMaxVerticalGuide();
			r.setFrame(x1, r.getY(), x2 - x1, r.getHeight());
		}
		
		try {
			CropCanvasAction action = new CropCanvasAction(docEditor, visualRoot.getCanvases(), r);
			action.setSelectionAfterAction(selectionModel.getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only files with the FR_FILE or VBD_FILE suffix, compared without regard to case, go on the
	 * recent list.
	 */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		String suffix = MiscIO.getSuffix(file);
		if (!suffix.equalsIgnoreCase(Tech4Learning.FR_FILE) && !suffix.equalsIgnoreCase(Tech4Learning.VBD_FILE)) {
			return false;
		}
		return true;
	}

	
	/**
	 * Uses the dialog built in the background, or builds it now. A load failure is ignored, and
	 * the library is refreshed after showDialog returns.
	 */
	public void preferencesRequested() {
		if (prefDialog == null) {
			prefDialog = new PreferenceDialog(this, makeGeneralPrefs(this));
			prefDialog.addPreference(new MoviePreference());
			prefDialog.addPreference(new FramePreference());
		}
		
		try {
			prefDialog.load();
		} catch (Exception ex) { }

		prefDialog.showDialog(this, Strings.getDefaultStrings().get("WINDOW_PREFERENCES_DIALOG_NAME"));
		library.update();
	}

	
	/**
	 * The queued job, at priority 100, posts the dialog's construction to the event thread, where
	 * Swing components are built, and prints how long it took.
	 */
	public void preferencesPrepare() {
		if (prefDialog == null) {
			JobManager.background.addJob(new Job() {
				public int getPriority() {
					return 100;
				}
				
				public void run() {
					Runnable runnable = new Runnable() {
						public void run() {
							long s = System.currentTimeMillis();
							
							prefDialog = new PreferenceDialog(FRWindow.this, makeGeneralPrefs(FRWindow.this));
							prefDialog.addPreference(new MoviePreference());
							prefDialog.addPreference(new FramePreference());
							
							System.out.println(
								"Preferences constructed: " + 
								(System.currentTimeMillis() - s) + "ms"
							);
						}
					};
					
					SwingUtilities.invokeLater(runnable);
				}
			});
		}
	}
				
				
	public boolean usesMagnificationSlider() {
		return false;
	}
	
	
	/**
	 * Recomputes the enabled, selected and visible states of menus, toolbar buttons and labels
	 * from the selection, the document and the mode. It returns at once until initializeMenuBar
	 * has made editMenu. The preview card shows EmptyAnimationPanel only when there are no frames
	 * and the camera is off.
	 */
	public void updateMenus() {
		if (editMenu == null) {
			return;
		}
		
		if ((visualRoot.getChildCount() == 0) && !isCaptureMode()) {
			cardLayout.show(cardPanel, "empty");
		} else {
			cardLayout.show(cardPanel, "vcp");
		}
		
		Object[] obj = getSelectionModel().getSelection();
		Object lead = getSelectionModel().getLeadingSelection();
		boolean isAnythingLocked = false;
		boolean containsOnlyCanvasesOrGroups = obj.length > 0;
		boolean containsAnyShapes = false;
		boolean containComplicatedFills = false;
		int groupCount = 0;
		
		boolean multipleCanvases = false;
		boolean canvasPresent = false;
		int unGroupedCanvasCount = 0;
		
		// One pass over the selection gathers locks, counts of frames and groups, whether more
		// than one frame is involved, and fill kinds. A frame counts as one and a group counts its
		// frames, so two frames, a group of two frames, or a one-frame group plus a frame all set
		// multipleCanvases.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent)obj[i];
				
				if (vc.isLocked()) {
					isAnythingLocked = true;
				}
			}
			
			if (obj[i] instanceof VisualCanvas) {
				unGroupedCanvasCount++;
				if (!canvasPresent) {
					canvasPresent = true;
				} else {
					multipleCanvases = true;
				}
			} else if (obj[i] instanceof VisualCanvasGroup) {
				int n = ((VisualCanvasGroup)obj[i]).getCanvasCount();
				if (n > 1) {
					multipleCanvases = true;
				} else if (n == 1) {
					if (!canvasPresent) {
						canvasPresent = true;
					} else {
						multipleCanvases = true;
					}
				}
			}
			
			if (!(obj[i] instanceof VisualCanvas) && !(obj[i] instanceof VisualCanvasGroup)) {
				containsOnlyCanvasesOrGroups = false;
			}
			
			if (obj[i] instanceof Fillable) {
				containsAnyShapes = true;
				Paint p = ((Fillable)obj[i]).getFill();
				if (!(p instanceof Color)) {
					containComplicatedFills = true;
				}
			}
			
			if (obj[i] instanceof VisualCanvasGroup) {
				groupCount++;
			}
		}
		
		
		// Group needs at least two frames and groups together, so one frame plus one group enables
		// it. Ungroup needs exactly one group.
		groupItem.setEnabled(unGroupedCanvasCount + groupCount > 1);
		ungroupItem.setEnabled(groupCount == 1);

		// Paint handles need a fill that is some Paint other than a plain Color; node handles need
		// any Fillable.
		fillHandlesItem.setEnabled(containComplicatedFills);
		nodeHandlesItem.setEnabled(containsAnyShapes);

		pasteMultipleItem.setEnabled(multipleCanvases);
		
		boolean saveable = actionManager.isDirty();
		// "windowModified" is the root pane client property the Mac look and feel reads to mark a
		// window as edited.
		getRootPane().putClientProperty("windowModified", new Boolean(saveable));
		
		boolean isEmpty = visualRoot.getChildCount() == 0;
		
		
		MiscAWT.setEnabled(fileMenu, actions.saveAnimation, saveable && !isEmpty);
		MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isEmpty);
		toolbar.setEnabled(actions.saveAnimation, saveable && !isEmpty);
		MiscAWT.setEnabled(fileMenu, actions.makeAnimation, visualRoot.getCanvasCount() > 0);
		toolbar.setEnabled(actions.makeAnimation, visualRoot.getCanvasCount() > 0);
		
		MiscAWT.setEnabled(editMenu, actions.undo, actionManager.canUndo());
		MiscAWT.setEnabled(editMenu, actions.redo, actionManager.canRedo());
		toolbar.setEnabled(actions.undo, actionManager.canUndo());
		
		expandItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getExpandableNodeCount() > 0);
		collapseItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getCollapsableNodeCount() > 0);
		
		boolean canvasVisible = vcp.getCanvas() != null;

		toolbar.setEnabled(actions.addShape, canvasVisible);
		toolbar.setEnabled(actions.addText, canvasVisible);
		toolbar.setEnabled(actions.addAudio, canvasVisible);
		toolbar.setEnabled(actions.paste, canvasVisible);
		
		MiscAWT.setEnabled(editMenu, actions.paste, canvasVisible);
		MiscAWT.setEnabled(frameMenu, actions.addText, canvasVisible);
		MiscAWT.setEnabled(frameMenu, actions.addImage, canvasVisible);
		
		double duration = visualRoot.getDuration();
		// Rounded to hundredths: a duration of 3.456 becomes (int)(345.6 + 0.5) = 346, shown as
		// 3.46.
		String s = new Float((int)(duration * 100. + .5) / 100F).toString();
		durationLabel.setText(Strings.getDefaultStrings().get("durationLabel", s));
		durationLabel.setEnabled(duration > 0);
		
		int width = visualRoot.getWidth();
		int height = visualRoot.getHeight();
		sizeLabel.setEnabled((width != 0) && (height != 0));
		sizeLabel.setText(Strings.getDefaultStrings().get("sizeLabel", width, height));
		
		MiscAWT.setEnabled(fileMenu, actions.revertAnimation, actionManager.isDirty() && docEditor.getSavedFile() != null);
		toolbar.setEnabled(actions.transition, canvasVisible);
		toolbar.setEnabled(actions.resize, canvasVisible);
		MiscAWT.setEnabled(frameMenu, actions.newGroup, canvasVisible);
		showRulersItem.setEnabled(canvasVisible);
		
		if (actionManager.canUndo() || visualRoot.getChildCount() > 0) {
			MiscAWT.setEnabled(editMenu, actions.selectAll, true);
		} else {
			MiscAWT.setEnabled(editMenu, actions.selectAll, false);
		}

		MiscAWT.setEnabled(editMenu, actions.unselect, obj.length > 0);

		// Onion skin needs two frames, or one while the camera is on.
		int minCanvasCountForOS = 2;
		if (isCaptureMode()) {
			minCanvasCountForOS = 1;
		}
		onionSkin.setEnabled(visualRoot.getCanvasCount() >= minCanvasCountForOS);
		
		if (obj.length > 0) {
			MiscAWT.setEnabled(editMenu, actions.copy, true);
			toolbar.setEnabled(actions.copy, true);
			MiscAWT.setEnabled(editMenu, actions.duplicate, true);
			MiscAWT.setEnabled(editMenu, actions.cut, !isAnythingLocked);
			toolbar.setEnabled(actions.cut, !isAnythingLocked);
			MiscAWT.setEnabled(editMenu, actions.delete, !isAnythingLocked);
		} else {
			MiscAWT.setEnabled(editMenu, actions.copy, false);
			toolbar.setEnabled(actions.copy, false);
			MiscAWT.setEnabled(editMenu, actions.cut, false);
			toolbar.setEnabled(actions.cut, false);
			MiscAWT.setEnabled(editMenu, actions.duplicate, false);
			MiscAWT.setEnabled(editMenu, actions.delete, false);
		}
		
		Guides guides = null;
		if (vcp != null && vcp.getCanvas() != null) {
			guides = vcp.getCanvas().getGuides();
		}

		// Guide items have three states. Without a guides object, all are disabled. Visible guides
		// enable items by guide count, unless there are no guides and the rulers are hidden.
		// Hidden guides leave only Show Guides enabled.
		if (guides == null) {
			showGuidesItem.setEnabled(false);
			clearGuidesItem.setEnabled(false);
			snapGuidesItem.setEnabled(false);
			lockGuidesItem.setEnabled(false);
			cropToGuidesItem.setEnabled(false);
		} else if (guides.areVisible()) {
			if (guides.getGuidesCount() == 0 && !vcp.areRulersVisible()) {
				showGuidesItem.setEnabled(false);
				clearGuidesItem.setEnabled(false);
				snapGuidesItem.setEnabled(false);
				lockGuidesItem.setEnabled(false);
				cropToGuidesItem.setEnabled(false);
			} else {
				showGuidesItem.setSelected(true);
				snapGuidesItem.setSelected(guides.isGuideSnapOn());

				showGuidesItem.setEnabled(true);
				clearGuidesItem.setEnabled(guides.getGuidesCount() > 0);
				lockGuidesItem.setEnabled(guides.getGuidesCount() > 0);
				snapGuidesItem.setEnabled(guides.getGuidesCount() > 0);
				// Crop to guides needs two guides on at least one axis, matching what cropToGuides
				// uses.
				cropToGuidesItem.setEnabled(
					guides.getHorizontalGuideCount() >= 2 || guides.getVerticalGuideCount() >= 2
				);
			}
		} else {
			showGuidesItem.setSelected(false);
			snapGuidesItem.setSelected(false);
			lockGuidesItem.setEnabled(false);

			showGuidesItem.setEnabled(true);
			clearGuidesItem.setEnabled(false);
			snapGuidesItem.setEnabled(false);
			cropToGuidesItem.setEnabled(false);
		}
		
		VisualCanvas vc = vcp.getCanvas();
		
		controller.updateEnabledState();
		
		if (vc == null) {
			MiscAWT.setEnabled(frameMenu, actions.stepNext, false);
			MiscAWT.setEnabled(frameMenu, actions.stepPrev, false);
		} else {
			MiscAWT.setEnabled(
				frameMenu, 
				actions.stepNext, 
				vc.getNextCanvas() != null
			);

			MiscAWT.setEnabled(
				frameMenu, 
				actions.stepPrev, 
				vc.getPreviousCanvas() != null
			);
		}
		
		// Text effects need the selection to involve exactly one frame, with components counting
		// as their frame. That frame must hold a text box directly or inside one scroll pane.
		boolean textBoxFound = false;
		
		boolean multipleFramesSelected = false;
		Object[] sel = getSelectionModel().getSelection();
		VisualCanvas fCanvas = null;
		
		for (int i = 0; i < sel.length; i++) {
			Object o = sel[i];
			if (o instanceof VisualComponent) {
				o = ((VisualComponent)o).getCanvas();
			}
			
			if (o instanceof VisualCanvas) {
				if (fCanvas != null && fCanvas != o) {
					multipleFramesSelected = true;
					break;
				}
				
				fCanvas = (VisualCanvas)o;
			}
		}
		
		if (fCanvas != null && !multipleFramesSelected) {
			for (int i = 0; i < fCanvas.getChildCount(); i++) {
				VisualMember m = (VisualMember)fCanvas.getChildAt(i);
				if (m instanceof VisualScrollPane) {
					m = (VisualMember)((VisualScrollPane)m).getChildAt(0); 
				}
				if (m instanceof VisualTextBox) {
					textBoxFound = true;
				}
			}
		}
		
		toolbar.setEnabled(actions.textEffect, textBoxFound);
		// Chroma key is enabled when any frame holds an image or a group as a direct member.
		chromaItem.setEnabled(getFirstChromaKeyableMember(false) != null);
		
		boolean show = false;
		// Select similar is shown only for a single selection. Its label names graphics, text,
		// shapes or frames according to the lead's type, checked in that order.
		if (obj.length == 1) {
			if (lead instanceof VisualImage || lead instanceof VisualGroup) {
				show = true;
				selectSimilarItem.setText(
					actions.getShortDescription("selectSimilar")
					+ " "
					+ Strings.getDefaultStrings().get("SELECT_ALL_GRAPHICS")
				);
			} else if (lead instanceof VisualTextBox) {
				show = true;
				selectSimilarItem.setText(
					actions.getShortDescription("selectSimilar")
					+ " "
					+ Strings.getDefaultStrings().get("SELECT_ALL_TEXT")
				);
			} else if (lead instanceof VisualShape) {
				show = true;
				selectSimilarItem.setText(
					actions.getShortDescription("selectSimilar")
					+ " "
					+ Strings.getDefaultStrings().get("SELECT_ALL_SHAPES")
				);
			} else if (lead instanceof VisualCanvas) {
				show = true;
				selectSimilarItem.setText(
					actions.getShortDescription("selectSimilar")
					+ " "
					+ Strings.getDefaultStrings().get("SELECT_ALL_FRAMES")
				);
			}
		}
		
		selectSimilarItem.setVisible(show);
		// Audio recording needs isQTJavaWorking to be true.
		toolbar.setEnabled(actions.addAudioRecord, QTMiddleMan.isQTJavaWorking());
	}
	
	
	/**
	 * Orders tree nodes by a key summed from their child index at each level up to visualRoot. A
	 * frame at index 2 inside a group at index 1 gets 3, and a top-level frame at index 0 gets 0
	 * and sorts first. Both nodes must have parents; anything that is not a TreeNode compares
	 * equal.
	 */
	class SelectionComparator implements Comparator {
		public int compare(Object first, Object second) {
			if ((first instanceof TreeNode) && (second instanceof TreeNode)) {
				TreeNode node0 = (TreeNode)first;
				TreeNode parent0 = ((TreeNode)first).getParent();
				int index0 = parent0.getIndex(node0);
				while (parent0.getParent() != null && parent0 != visualRoot) {
					node0 = parent0;
					parent0 = parent0.getParent();
					index0 += parent0.getIndex(node0);
				}

				TreeNode node1 = (TreeNode)second;
				TreeNode parent1 = ((TreeNode)second).getParent();
				int index1 = parent1.getIndex(node1);
				while (parent1.getParent() != null && parent1 != visualRoot) {
					node1 = parent1;
					parent1 = parent1.getParent();
					index1 += parent1.getIndex(node1);
				}
				
				return index0 - index1;
			}
			
			return 0;
		}
	}
	
	
	private DocumentNode[] getSortedSelection() {
		if (selectionComparator == null) {
			selectionComparator = new SelectionComparator();
		}
		
		DocumentNode[] obj = selectionModel.getSelection();
		if (obj == null) {
			return null;
		}
		
		List selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	
	protected void deleteSelection(boolean fromKey) {
		deleteSelection(fromKey, false);
	}
	
	
	/**
	 * Nothing happens on an empty selection. From a key, a selection of only the previewed frame
	 * is not deleted unless canDeleteFrame is set. The superclass is always called with false.
	 */
	protected void deleteSelection(boolean fromKey, boolean canDeleteFrame) {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		Object[] s = docEditor.getSelectionModel().getSelection();
		if (s.length == 0) {
			return;
		}
		
		if (s.length == 1 && s[0] == getCanvas() && fromKey && !canDeleteFrame) {
			return;
		}
		
		super.deleteSelection(false);
	}
	
	
	/**
	 * Frames and groups are cloned and added after the selection, and audio entries are cloned and
	 * placed at the timeline's time. When either kind is present, other selected items are not
	 * duplicated. Only a selection with neither kind goes to the superclass, which alone uses
	 * offset.
	 */
	protected boolean duplicateSelection(boolean offset) {
		Object[] obj = getSortedSelection();
		Vector clones = null;
		Vector audio = null;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvas) {
				if (clones == null) {
					clones = new Vector();
				}
				clones.add(((VisualCanvas)obj[i]).cloneNode());
			} else if (obj[i] instanceof VisualCanvasGroup) {
				if (clones == null) {
					clones = new Vector();
				}
				clones.add(((VisualCanvasGroup)obj[i]).cloneNode());
			} else if (obj[i] instanceof AudioEntry) {
				if (audio == null) {
					audio = new Vector();
				}
				audio.add(((AudioEntry)obj[i]).cloneNode());
			}
		}

		if (clones == null && audio == null) {
			return super.duplicateSelection(offset);
		} else {
			if (clones != null) {
				addFramesOrGroups((DocumentNode[])clones.toArray(new DocumentNode[clones.size()]));
			}
			if (audio != null) {
				addAudioEntries((AudioEntry[])audio.toArray(new AudioEntry[audio.size()]));
			}
				
			return true;
		}
	}
	
	
	/**
	 * The view that selects all is the storyboard, frame tree or timeline, whichever has focus or
	 * had it last; otherwise the superclass selects.
	 */
	public void selectAll() {
		if (storyboard.hasFocus() || lastMainComponentWithFocus == storyboard.list) {
			storyboard.selectAll();
		} else if (frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
			frameTree.selectAll();
		} else if (timeline.hasFocus() || lastMainComponentWithFocus == timeline) {	
			timeline.selectAll();
		} else {
			super.selectAll();
		}
	}

	
	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	
	/**
	 * Applies View menu checkbox changes. Show guides needs the previewed frame to have guides,
	 * and lock and snap change only while the guides are visible. The menus are refreshed after
	 * every change.
	 */
	class ViewMenuListener implements ItemListener, ActionListener {
		public void itemStateChanged(ItemEvent e) {
			Object src = e.getSource();
			Guides guides = null;
			
			if (vcp != null && vcp.getCanvas() != null) {
				guides = vcp.getCanvas().getGuides();
			}

			if (src == showRulersItem) {
				vcp.setRulersVisible(showRulersItem.isSelected());
			} else if (src == nodeHandlesItem) {
				vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
			} else if (src == fillHandlesItem) {
				vcp.setShowPaintHandles(fillHandlesItem.isSelected());
			} else if (src == showGuidesItem && guides != null) {
				guides.setVisible(showGuidesItem.isSelected());
				vcp.repaint();
			} else if (src == lockGuidesItem && guides != null) {
				if (guides.areVisible()) {
					guides.setLocked(lockGuidesItem.isSelected());
				}
			} else if (src == snapGuidesItem && guides != null) {
				if (guides.areVisible()) {
					guides.setGuideSnapOn(snapGuidesItem.isSelected());
				}
			}
			
			updateMenus();
		}
		
		public void actionPerformed(ActionEvent e) {
		}
	}
	
	ViewMenuListener viewMenuListener = new ViewMenuListener();

	
	/**
	 * Two rows for the ruler's context menu: the ruler toggle, then the guide items.
	 */
	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[][] {
			{showRulersItem},
			{showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}
		};
	}

	
	/**
	 * Edits the project chroma key on a sample image. The filter starts from roaming preferences
	 * (global on, green, tolerance -0.5 by default) unless the document already holds a Chromakey
	 * as its global image filter; that one is edited instead. A clone taken before the dialog
	 * shows whether anything changed. On a dialog result of 1 with a change, the settings are
	 * saved to preferences, and a SetImageFilterAction on the document root sets the filter when
	 * it is global or clears it otherwise. Failures show an error dialog.
	 */
	public void setProjectChromakey() {
		Chromakey chromakeyFilter = new Chromakey();
		
		chromakeyFilter.setChromaKeying(false);
		chromakeyFilter.setGlobalKey(PreferenceManager.roaming.getBoolean("filter.chromakey.global", true));
		chromakeyFilter.setChromaKeyColor(PreferenceManager.roaming.getColor("filter.chromakey.color", Color.green));
		chromakeyFilter.setChromaRange(PreferenceManager.roaming.getFloat("filter.chromakey.tolerance", -.5f));

		DocumentNode realRoot = visualRoot.getDocument().getRoot();
		
		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		if (pf != null && (pf instanceof Chromakey)) {
			chromakeyFilter = (Chromakey)pf;
		}
		
		VisualMember chromaMember = getFirstChromaKeyableMember(true);
		if (chromaMember == null) {
			throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete."); 
		}
		
		BufferedImage image = null;
		boolean cached = false;
		
		// A group is painted with its own filters removed and then has them restored, so the
		// dialog sees it unfiltered. A member that was cached before is cached again afterwards.
		if (chromaMember instanceof VisualImage) {
			cached = chromaMember.isCached();
			image = ((VisualImage)chromaMember).getBufferedImage();
		} else if (chromaMember instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup)chromaMember;
			cached = chromaMember.isCached();
			
			ImageFilter[] f = vg.getImageFilter();
			vg.setImageFilter(null);
			vg.setDirty(true);
			image = MiscAWT.paint(new Object[] {vg}, null, false, false, true);
			vg.setImageFilter(f);
		}
		
		if (image == null) {
			throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
		}
		
		Chromakey originalFilter = null;
		try {
			originalFilter = (Chromakey)chromakeyFilter.clone();
		} catch (CloneNotSupportedException e) { }
		
		int value = FRChromakeyDialog.showDialog(this, image, chromakeyFilter);
		if (cached) {
			chromaMember.cache();
		}
		
		if (value == 1 && !chromakeyFilter.equals(originalFilter)) {
			PreferenceManager.roaming.setBoolean("filter.chromakey.global", chromakeyFilter.isGlobalKey());
			PreferenceManager.roaming.setColor("filter.chromakey.color", chromakeyFilter.getChromaKeyColor());  
			PreferenceManager.roaming.setFloat("filter.chromakey.tolerance", chromakeyFilter.getChromaRange());
			
			try {
				SetImageFilterAction action;
				
				if (chromakeyFilter.isGlobalKey()) {
					action = new SetImageFilterAction(docEditor, new DocumentNode[] {realRoot}, chromakeyFilter, true, false);
				} else {
					action = new SetImageFilterAction(docEditor, new Object[] {realRoot}, null, true);
				}
				
				docEditor.getActionManager().perform(action);
			} catch (Exception e) {
				ErrorManager.showErrorDialog(e, false, true);
			}
		}
	}

	/**
	 * Finds an image or group to key. With checkSelection, it tries the lead selection, then any
	 * selected item, then the previewed frame's direct members. In every case it then tries the
	 * direct members of all frames in order. checkSelection needs a previewed frame. Returns null
	 * when nothing qualifies.
	 */
	private VisualMember getFirstChromaKeyableMember(boolean checkSelection) {
		if (checkSelection) {
			Object sel = selectionModel.getLeadingSelection();
			if (sel != null) {
				if (sel instanceof VisualImage) {
					return (VisualImage)sel;
				} else if (sel instanceof VisualGroup) {
					return (VisualGroup)sel;
				}
			}

			Object[] s = selectionModel.getSelection();
			for (int i = 0; i < s.length; i++) {
				sel = s[i];
				if (sel != null) {
					if (sel instanceof VisualImage) {
						return (VisualImage)sel;
					} else if (sel instanceof VisualGroup) {
						return (VisualGroup)sel;
					}
				}
			}
			
			VisualCanvas vc = vcp.getCanvas();
			int c = vc.getChildCount();
			
			for (int i = 0; i < c; i++) {
				DocumentNode node = vc.getChildAt(i);
				if (node instanceof VisualImage) {
					return (VisualImage)node;
				} else if (node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		Iterator i = visualRoot.getCanvasIterator();
		while (i.hasNext()) {
			VisualCanvas vc = (VisualCanvas)i.next();
			int c = vc.getChildCount();
			for (int j = 0; j < c; j++) {
				DocumentNode node = vc.getChildAt(j);
				if (node instanceof VisualImage) {
					return (VisualImage)node;
				} else if (node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Shown in place of the preview when there are no frames: two texts around large add-frame
	 * buttons, with fillers above and below taking the spare height so the content sits in the
	 * middle. Dragging over the panel thickens its border from a 1 pixel gray line to a 2 pixel
	 * dark gray line, and a drop or an exit restores it.
	 */
	static class EmptyAnimationPanel extends JPanel {
		SimpleTextBoxComponent text1;
		SimpleTextBoxComponent text2;
		Toolbar myToolbar;
		DropTargetListener dropTargetListener;
		Border normalBorder;
		Border draggingBorder;
		
		final FRWindow frWindow;
		
		public void setDraggingOver(boolean b) {
			if (b) {
				setBorder(draggingBorder);
			} else {
				setBorder(normalBorder);
			}
		}
		
		
		public EmptyAnimationPanel(FRWindow frWindow) {
			super(new GridBagLayout());
			
			this.frWindow = frWindow;
			text1 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText1"), 18.f);
			text2 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText2"), 14.f); 
			myToolbar = new Toolbar();
			
			dropTargetListener = new DropTargetListener() {
				public void dragEnter(DropTargetDragEvent dtde) {
					frWindow.requestFocus();
					setDraggingOver(true);
				}

				public void dragOver(DropTargetDragEvent dtde) {}

				public void dropActionChanged(DropTargetDragEvent dtde) {}

				public void dragExit(DropTargetEvent dte) {
					setDraggingOver(false);
				}

				public void drop(DropTargetDropEvent dtde) {
					setDraggingOver(false);
				}
			};

			normalBorder = new LineBorder(Color.gray, 1);
			draggingBorder = new LineBorder(Color.darkGray, 2);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			add(new JPanel(), c);
			c.gridy++;
			c.weighty = 0.0f;
			c.insets = new Insets(5, 5, 5, 5);
			add(text1, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			ToolbarButton addBlankFrameButton = new ToolbarButton(
				frWindow.actions.addFrameBlank,
				3,
				false,
				false
			);
			
			ToolbarButton addFrameFromFileButton = new ToolbarButton(
				frWindow.actions.addFrameFile,
				3,
				false,
				false
			);

			ToolbarButton addFrameFromFolderButton = new ToolbarButton(
				frWindow.actions.addFrameFolder,
				3,
				false,
				false
			);
			
			addBlankFrameButton.setIcon(new ImageIcon(
				FRWindow.class.getResource(
					"resources/toolbarFrameBlank32.png"
				)
			));
			
			addFrameFromFileButton.setIcon(new ImageIcon(
					FRWindow.class.getResource(
						"resources/toolbarFrameFile232.png"
					)
				)
			);
			
			addFrameFromFolderButton.setIcon(new ImageIcon(
					FRWindow.class.getResource(
						"resources/toolbarFrameFolder232.png"
					)
				)
			);
			
			myToolbar.add(addBlankFrameButton);
			myToolbar.add(addFrameFromFileButton);
			myToolbar.add(addFrameFromFolderButton);
			myToolbar.setTextVisible(false);
			
			add(myToolbar, c);
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(text2, c);
			c.gridy++;
			c.weighty = 1.0f;
			add(new JPanel(), c);
			
			setBorder(normalBorder);
			new DropTarget(this, dropTargetListener);
		}
	}
	
	
	/**
	 * Library sources start off for My Documents and Photos everywhere, and for My Pictures on a
	 * Mac; all others start on.
	 */
	public boolean getMediaLibraryDefaultState(String key) {
		if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) {
			return false;
		}
		    
		if (OSTricks.usingMac) {
			if (key.equals(LibraryPanel.KEY_MYPICTURES)) {
				return false;
			}
		}

		if (key.equals(LibraryPanel.KEY_PHOTOS)) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * The Mac list adds KEY_IPHOTO; otherwise both lists hold the same keys in the same order.
	 */
	public String[] getMediaLibraryKeys() {
		if (OSTricks.usingMac) {
			return new String[] { 
				LibraryPanel.KEY_MYDOCUMENTS, 
				LibraryPanel.KEY_MYPICTURES, 
				LibraryPanel.KEY_CLIPART, 
				LibraryPanel.KEY_PHOTOS, 
				LibraryPanel.KEY_SOUNDS, 
				LibraryPanel.KEY_IPHOTO, 
				LibraryPanel.KEY_ITUNES, 
				LibraryPanel.KEY_TUTORIALS, 
				LibraryPanel.KEY_PICS4LEARNING 
			};
		}
		
		return new String[] { 
			LibraryPanel.KEY_MYDOCUMENTS, 
			LibraryPanel.KEY_MYPICTURES, 
			LibraryPanel.KEY_CLIPART, 
			LibraryPanel.KEY_PHOTOS, 
			LibraryPanel.KEY_SOUNDS, 
			LibraryPanel.KEY_ITUNES, 
			LibraryPanel.KEY_TUTORIALS, 
			LibraryPanel.KEY_PICS4LEARNING 
		};
	}
	
	
	/**
	 * With a frame as lead, every frame is selected. Otherwise every direct member of every frame
	 * whose class is exactly the lead's is selected, with images and groups counted as one family.
	 * Focus then moves to the preview's content panel. A lead selection is required.
	 */
	protected void selectSimilar() {
		DocumentNode cur = getSelectionModel().getLeadingSelection();
		boolean isImageOrGroup = cur instanceof VisualImage || cur instanceof VisualGroup;
		boolean isCanvas = cur instanceof VisualCanvas;
				
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Vector list = new Vector();
		
		VisualCanvas[] canvii = visualRoot.getCanvases();
		for (int i = 0; i < canvii.length; i++) {
			VisualCanvas canvas = canvii[i];
			
			if (!isCanvas) {
				for (int j = 0; j < canvas.getChildCount(); j++) {
					DocumentNode c = canvas.getChildAt(j);
					if (c.getClass().equals(cur.getClass())) {
						list.add(c);
					} else if (isImageOrGroup && (c instanceof VisualImage || c instanceof VisualGroup)) {
						list.add(c);
					}
				}
			} else {
				list.add(canvas);
			}
		}
		
		getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
		vcp.getContentPanel().requestFocus();
	}

	
	protected Collection getDefinedPreferences() {
		throw new RuntimeException("FRWindow.buildPreferenceDialog");
	}


	protected void handlePreferencesUpdate() {
		throw new RuntimeException("FRWindow.handlePreferencesUpdate");
	}
}
