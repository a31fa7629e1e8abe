/*
 * Builds a modal dialog, owned by the given frame, that stacks an image, an optional line of text
 * and an optional link in one GridBagLayout column. The image panel can take focus, and releasing
 * any key on it closes the dialog. setVisible(true), show and toFront each pack first, so the
 * non-resizable dialog fits its content.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends JDialog {

    ImagePanel imagePanel;
    /**
     * Stays null when no link text is given.
     */
    JLink link;

    public AboutBox(JFrame host, BufferedImage image, String frameName, String optionalText, String moreInfoLink) {
        super(host, frameName, true);
        initialize(image, optionalText, moreInfoLink);
    }

    /**
     * A null image throws before any layout is built.
     */
    protected void initialize(BufferedImage image, String optionalText, String moreInfoLink) {
        imagePanel = new ImagePanel(image) {

            // Lets the panel receive focus and so the key events that close the dialog.
            @Override
            public boolean isFocusTraversable() {
                return true;
            }
        };
        imagePanel.setBorderThickness(0);
        if (image == null) {
            throw new RuntimeException("About image not loaded!");
        }

        setResizable(false);

        imagePanel.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                dispose();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 5, 5, 5);
        // Only the image row takes extra height; later rows set weighty back to 0.
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        panel.add(imagePanel, c);

        if (optionalText != null) {
            JLabel label = new JLabel(optionalText);
            c.gridx = 0;
            // gridy grows once per added row, so with both options the text is row 1, the caption
            // row 2 and the link row 3.
            c.gridy++;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(5, 10, 2, 10);
            panel.add(label, c);
        }
        if (moreInfoLink != null) {
            link = new JLink(moreInfoLink);
            c.gridx = 0;
            c.gridy++;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(5, 10, 2, 10);
            panel.add(new JLabel("For more information, please visit:"), c);
            c.gridy++;
            // Bigger bottom inset leaves a margin under the last row.
            c.insets = new Insets(2, 10, 15, 10);
            panel.add(link, c);
        }

        setContentPane(panel);

        pack();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    @Override
    public void setVisible(boolean visible) {
        // Repacks only when showing.
        if (visible) {
            pack();
        }
        super.setVisible(visible);
    }

    @Override
    public void toFront() {
        pack();
        super.toFront();
    }

    @Override
    public void show() {
        pack();
        super.show();        
    }

}
