/*
 * JComboBox that keeps the items it was given in itemKeys and shows a translation for each one. A
 * plain String is a key shown through strings.get, and any other object is shown as it is.
 * updateLocale rebuilds the model from itemKeys in the new locale, sorts it when alwaysSort is
 * set, and selects the same entry again. Items should be added and removed through addItem and
 * removeItem, which keep itemKeys and the model in step.
 */
package com.t4l.i18n;

import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class LocalizedComboBox extends JComboBox implements Localizable {

    Strings strings;
    String key;
    /**
     * Items in the order they were added, before translation; the model holds their shown forms.
     */
    ArrayList itemKeys = new ArrayList();
    boolean alwaysSort = false;
    
    public LocalizedComboBox(Strings strings, String key) {
        this(strings, key, null, false);
    }
    
    public LocalizedComboBox(Strings strings, String key, String[] items) {
        this(strings, key, items, false);
    }

    public LocalizedComboBox() {
    }
    
    public LocalizedComboBox(Strings strings, String key, boolean alwaysSort) {
        this(strings, key, null, alwaysSort);
    }

    
    public LocalizedComboBox(Strings strings, String key, 
            String[] items, boolean alwaysSort) {
        
        this.strings = strings;
        this.key = key;
        this.alwaysSort = alwaysSort;
        
        if (items != null) {
            // The comparator returns a String item itself, so plain keys are ordered by key text,
            // not by translated text.
            if (alwaysSort)
                Arrays.sort(items, comparator);
            
            for (int i=0; i < items.length; i++)
                addItem(items[i]);
        }
        // Empties and rebuilds the list that addItem has just filled, and sets the tooltip.
        updateLocale(strings.getLocale());
    }

    public void addItem(Object item) {
        itemKeys.add(item);
        _addItem(item);
    }
    
    public void removeItem(Object item) {
        // Removes the first equal key, and the shown form of that item from the model.
        itemKeys.remove(item);
        super.removeItem(shownItem(item));
    }
    
    private void _addItem(Object item) {
        super.addItem(shownItem(item));
    }
    
    /**
     * A plain String is treated as a key and shown translated when a table is set. Other objects
     * are shown as they are.
     */
    private Object shownItem(Object item) {
        if (item instanceof String 
                && ! (item instanceof LocalizedString)
                && strings != null)
            return strings.get((String) item);
        else
            return item;
    }
    
    Comparator comparator = new Comparator() {
        
        NaturalStringComparator stringComparator = 
            new NaturalStringComparator();
    
        public int compare(Object obj1, Object obj2) {
            String s1 = get(obj1);
            String s2 = get(obj2);
            return stringComparator.compare(s1, s2);
        }
        
        // Any other object falls back to toString, so a null item cannot be compared.
        public String get(Object obj) {
            if (obj instanceof String)
                return (String) obj;
            else if ( obj instanceof LocalizedString)
                return ((LocalizedString) obj).getLocalizedText();
            else if ( obj instanceof JTextComponent)
                return ((JTextComponent) obj).getText();
            else if ( obj instanceof JLabel)
                return ((JLabel) obj).getText();
            else
                return obj.toString();
        }
    };
    
    public void updateLocale(Locale l) {
        
        // The selection is saved before the model is emptied and is set again afterwards. A plain
        // String key whose translation is selected is found before the locale changes.
        Object selectedKey = null;
        // Example: the key "red" is shown as strings.get("red"); if that text is selected,
        // selectedKey becomes "red", and after the switch its new translation is selected. If two
        // keys translate to the same text, the first one found wins.
        Object value = getSelectedItem();
        if (strings != null && value != null) {
            Iterator keys = itemKeys.iterator();
            while (keys.hasNext() && selectedKey == null) {
                Object item = keys.next();
                if (item instanceof String 
                        && ! (item instanceof LocalizedString)
                        && value.equals(strings.get((String) item)))
                    selectedKey = item;
            }
        }
        
        if (strings != null)
            strings.setLocale(l);
        
        // A non-null key needs a non-null table here.
        if (key != null)
            setToolTipText(strings.get(key + "Tip"));

        super.removeAllItems();

        
        Object[] array = new Object[itemKeys.size()];
        int ctr = 0;
        
        Iterator iter = itemKeys.iterator();

        while (iter.hasNext()) {
            Object item = iter.next();
            // Localizable items such as LocalizedString objects are translated in place before
            // they are added again.
            if (item instanceof Localizable)
                ((Localizable) item).updateLocale(l);
            array[ctr++] = item;
        }
                
        // Add the keys to the comboboxes.
        if (alwaysSort)
            Arrays.sort(array, comparator);
        
        for (int i=0; i < array.length; i++)
            _addItem(array[i]);
        
        if (selectedKey != null)
            value = strings.get((String) selectedKey);
        // A selected value that is not a key's translation is selected again as the same object.
        setSelectedItem(value);
    }
}
