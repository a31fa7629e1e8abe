package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A JPanel that Localization reaches when the language changes.
 * <P>Each subclass says in updateLocale which of its own texts to
 * look up again; the components it holds are walked by Localization
 * on their own.
 */
public abstract class LocalizedPanel extends JPanel implements Localizable {

    public LocalizedPanel() {
        super();
    }

    public LocalizedPanel(LayoutManager layout) {
        super(layout);
    }
}
