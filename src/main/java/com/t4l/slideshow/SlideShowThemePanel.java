package com.t4l.slideshow;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.themes.ThemeList;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel listing the available slide show themes and applying the chosen one to the SlideSorter's settings.
 */
public class SlideShowThemePanel extends JPanel implements Localizable, ThemeList.ThemeListConsumer {
    /** Localization key of the apply button */
    public static final String APPLY_THEME_KEY = "SlideShow.ApplyTheme";

    ApplicationFrame af;
    SlideSorter sorter;
    Color bkgnd;
    JList list;                     // the actual component
    protected ThemeList model;             // data model for list

    LocalizedButton applyTheme;
    protected int DEFAULT_ICON_SIZE = 0;
    LocalizedButton browseButton;

    public boolean showNavigationControls() {
        return true;
    }


    //-----------------------------------------------
    // constructors

    public SlideShowThemePanel(ApplicationFrame af, SlideSorter sorter) {
        this.af = af;
        this.sorter = sorter;
        // Instance field initializers run before this body, so actionListener, mouseListener and
        // updateButtonsRunnable already exist when init() registers them.
        init();
    }


    //-----------------------------------------------
    // public API

    /**
     * Enabling and disabling this panel directly maps to enablement of the list.
     */
    public void setEnabled(boolean enabled) {
        // Only the list and the apply button change; super.setEnabled() is never called.
        list.setEnabled(enabled);

        // we want apply theme to be disabled if there's no selection
        if (enabled) {
            updateButtonsRunnable.run();
        } else {
            // Clearing the selection fires the selection listener; the explicit disable below
            // keeps the button off regardless.
            list.clearSelection();
            applyTheme.setEnabled(enabled); // will disable
        }
    }


    //-----------------------------------------------
    // private implementation

    protected void init() {
        bkgnd = ImageBlender.LIGHT_ORANGE;
        setBorder(new RoundedBorder(bkgnd));

        // we'll put our main content in a component that uses the GridBagLayout
        JPanel realContents = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;

        // here is what we'll show
        setLayout(new GridBagLayout());
        add(realContents, constraints);

        // Only the width is fixed, at 200; the height keeps the current preferred height.
        Dimension size = this.getPreferredSize();
        size.width = 200;
        setPreferredSize(size);

        realContents.setPreferredSize(size);

        // a fixed width for the preferred size keeps the panel from asking for more space

        // add the 'browse for theme' button
        ImageIcon browseIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonBrowseFiles.png"));
        browseButton = new LocalizedButton(browseIcon);
        browseButton.addActionListener(actionListener);
        browseButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                              "SlideShow.BrowseForThemeTip"));

        // we don't need a real toolbar, but one is handy for the look and feel
        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new BorderLayout());
        toolbar.setFloatable(false);
        toolbar.setBackground(bkgnd);
        browseButton.setOpaque(false);
        toolbar.add(browseButton, BorderLayout.EAST);
        MiscAWT.tintPanel(toolbar, bkgnd);

        // start with a default model for the list
        model = new ThemeList(this, Strings.getDefaultStrings(), true, 128);

        // if the themes directory exists, load all the themes
        loadThemes();

        // now to actually add our list and a model to it
        list = new JList<>(model);
        list.setBackground(Color.white);
        list.setOpaque(true);

        // custom cell renderer to add the icons and text labels
        ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.Columns(2);
        list.setCellRenderer(renderer);
        // With HORIZONTAL_WRAP, a visible row count of -1 fits as many cells per row as the width
        // allows.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setValueIsAdjusting(true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // add some actions
        list.addMouseListener(mouseListener);

        list.addListSelectionListener( new ListSelectionListener(){
            @Override
            public void valueChanged( ListSelectionEvent e ) {
                // Runs on every selection change, including clearSelection(), so the apply button
                // tracks whether anything is selected.
                updateButtonsRunnable.run();
            }
        });

        list.addMouseMotionListener(new SlideShowThemeMotionListener(this));

        // now we need to wrap this as the viewport of a scrollpane
        renderer.setList(list);
        JScrollPane scrollingList = new JScrollPane(list);

        // and buttons
        applyTheme = new LocalizedButton(Strings.getDefaultStrings(), APPLY_THEME_KEY);
        // Nothing is selected yet, so the button starts disabled.
        applyTheme.setEnabled(false);
        applyTheme.addActionListener(actionListener);
        applyTheme.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                          "SlideShow.ApplyThemeTip"));

        // time to layout
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 3, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        realContents.add(toolbar, gbc);

        // add the scroll pane, which takes up most space
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weighty = 1;

        realContents.add(scrollingList, gbc);

        // finally add the buttons
        JPanel applyPanel = new JPanel(new GridLayout(1, 0));
        applyPanel.add(applyTheme);
        // With fill NONE, the apply panel keeps its preferred size and the carried-over CENTER
        // anchor centres it.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy = 2;
        gbc.weighty = 0;
        realContents.add(applyPanel, gbc);

        // all done
        MiscAWT.tintPanel(realContents, bkgnd);
    }

    /**
     * refresh list of available themes
     */
    protected void loadThemes() {
        // Themes load only from an existing, readable directory; otherwise the model is left as it
        // is, which after updateLocale() means empty.
        File themesDir = MiscIO.getMediaDirectory("Slideshow Themes");
        if (themesDir != null && themesDir.isDirectory() && themesDir.canRead()) {
            model.loadThemes(themesDir);
        }
    }

    public  void setListFontSize(float size){
        list.setFont(list.getFont().deriveFont(size));
    }

    public void setListIconSize(int size) {

        DEFAULT_ICON_SIZE = size;

        // A size of zero or less is stored but nothing is rescaled. Only entries present now are
        // resized, and each is scaled from its current icon image, not from an original.
        if (DEFAULT_ICON_SIZE > 0) {
            int count = list.getModel().getSize();
            for (int i = 0; i < count; i++) {
                // Every model element must be a JLabel whose icon is an ImageIcon, or the casts
                // throw.
                JLabel item = (JLabel) list.getModel().getElementAt(i);
                Image image = ((ImageIcon)item.getIcon()).getImage();
                // Width and height both take the given size, so non-square images are stretched
                // square.
                ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE,
                                                                       Image.SCALE_FAST));
                item.setIcon(icon);
            }
        }
    }


    //-----------------------------------------------
    // private implementation

    ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            if( src == browseButton ) {
                try {
                    // The chosen file itself is passed on as the theme resource; a cancelled
                    // dialog returns null and nothing is applied.
                    File chosenTheme = MiscFileDialog.openFileDialog(null, af, Tech4Learning.getWBFileFilter(), null);
                    if (chosenTheme != null) {
                        applyTheme(chosenTheme);
                    }
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                    return;
                }
            }

            if( src == applyTheme ) {
                applySelectedTheme();
            }
        }
    };

    /**
     * The user has chosen a theme in the list; apply it via setCurrentTheme() on the SlideShowSettings
     */
    protected void applySelectedTheme(){
        ResourceLabel selection = (ResourceLabel) list.getSelectedValue();
        if (selection == null )
            return;

        // getObject() supplies the resource the theme is loaded from.
        applyTheme(selection.getObject());
    }

    /**
     * Loads the given theme resource in a background thread and makes it the current theme.
     */
    protected void applyTheme(final Object themeResource){

        // Everything in run() executes on the new thread, including the calls to the feedback
        // monitor and the sorter settings; the apply button is updated on the event dispatch thread.
        Runnable applyThemeRunnable = new Runnable(){
            @Override
            public void run(){
                final FeedbackMonitor monitor = af.showFeedbackMonitor(
                         Strings.getDefaultStrings().get("SlideShow.LoadingThemeText"),
                         Strings.getDefaultStrings().get("SlideShow.LoadingThemeTitle"));
                        monitor.setIndeterminate(true);

                try {
                    // The theme is fully loaded before cancellation is checked; a cancel during
                    // loading discards it and leaves the current theme unchanged.
                    SlideShowTheme newTheme = new SlideShowTheme(themeResource, false);
                    if (!monitor.isCancelled()) {
                        monitor.setNote(Strings.getDefaultStrings().get("SlideShow.ApplyingThemeText"));
                        sorter.getSlideShowSettings().setCurrentTheme(newTheme);
                    }
                } catch (Exception e){
                    // Failures are only logged, so the button update and monitor.finish() below
                    // still run and the monitor closes.
                    ErrorManager.println(e);
                }

                SwingUtilities.invokeLater(updateButtonsRunnable);
                monitor.finish();
            };
        };

        // run this in a background thread to ensure the gui can update
        new Thread(applyThemeRunnable).start();
    }


    /**
     * when there is a selection, enable the apply button.  when there's not, disable it
     */
    Runnable updateButtonsRunnable = new Runnable() {
        public void run() {
            // if the list is empty or nothing is selected, the apply button should be disabled.
            Object obj = list.getSelectedValue();
            if (obj == null) {
                applyTheme.setEnabled(false);
                return;
            }

            // otherwise a theme is selected, so enable the button.
            applyTheme.setEnabled(true); }
    };

    /** this guy handles when the user clicks in the cell. */
    MouseListener mouseListener = new SlideShowThemeClickListener(this);


    //-----------------------------------------------
    // localization

    public void updateLocale(final Locale locale) {
        // The model is emptied and reloaded on the event dispatch thread, either directly or via
        // invokeLater.
        Runnable refresh = new Runnable(){
            public void run(){
                 // reload all the themes
                model.removeAllElements();
                loadThemes();
            }
        };

        if( SwingUtilities.isEventDispatchThread() )
            refresh.run();
        else
            SwingUtilities.invokeLater(refresh);
    }

    /////////////////////////
    // ThemeListConsumer implementation

    @Override
    public void startUpdate(){
    }

    /**
     * ThemeList progress notifications are accepted but nothing is done with them.
     */
    @Override
    public void handleUpdate( int id ){
    }

    @Override
    public void completeUpdate(){
    }

    @Override
    public void reset(){
    }
}
