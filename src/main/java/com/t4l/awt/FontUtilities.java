package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SplashScreen;
import com.t4l.text.BasicElement;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/** Useful methods for finding fonts and other font related stuff
*/
public class FontUtilities
{
    /** The default font choice for this Java session. */
    private static Font _defaultFont = null;

    /** Returns the default font choice for this Java session. */
    public static Font defaultFont()
    {
        // Once set, by the first successful lookup below or by setDefaultFont, this value is
        // returned for the rest of the session.
        if(_defaultFont != null) return _defaultFont;
        if(fontList == null)
        {
            if(Debugger.isDebugging())System.err.println("FontUtilities.defaultFont() was called prior to initializing fonts.");
            // Before initFonts has filled fontList, a fresh Arial 24 is returned without caching
            // it, so a later call can still pick from the real list.
            return new Font("Arial", Font.PLAIN, 24);
        }
        String prefFont = "Arial";
        // On Linux the look-and-feel label font's family is preferred over Arial when one is
        // defined.
        if(OSTricks.usingLinux)
        {
            Font tf = UIManager.getFont("Label.font");
            if(tf != null) prefFont = tf.getFamily();
        }
        // Matching is by substring in sorted order, so the first name containing "Arial" wins,
        // whether it is "Arial" itself or a longer name that sorts ahead of it.
        for(int i=0; i<fontList.length; i++)
            if(fontList[i].indexOf(prefFont) != -1)
            {
                _defaultFont = new Font(fontList[i], Font.PLAIN, 24);
                return _defaultFont;
            }
        // Second pass with a hyphenated name; only names containing "Sans-Serif" literally match.
        prefFont = "Sans-Serif";
        for(int i=0; i<fontList.length; i++)
            if(fontList[i].indexOf(prefFont) != -1)
            {
                _defaultFont = new Font(fontList[i], Font.PLAIN, 24);
                return _defaultFont;
            }
        // With neither preference found, the alphabetically first font is used; an empty fontList
        // makes this throw ArrayIndexOutOfBoundsException.
        _defaultFont = new Font(fontList[0], Font.PLAIN, 24);
        return _defaultFont;
    }

    /** Sets the default font which will be returned from defaultFont() for the remainder of the session. */
    public static void setDefaultFont(Font font) { _defaultFont = font; }

    /** Set this flag to force the use of the WebSafeFont set when displaying fonts.  (Usage: do this before you call initFonts.) */
    static public boolean RESTRICT_TO_WEBSAFE_FONTS = false;

    /**
     * Builds the cached list without touching any UI if needed, and returns that same array, so
     * every caller shares one instance.
     */
    public static String[] getAllFonts()
    {
        initFonts(null, null, null);
        return fontList;
    }
    static String[] fontList = null;

    /** Builds the list of fonts for the combo box and, if present, the given menu.
     * <br>The menu and menuListeners are allowed to both be null if you just want to cache the font list.
     */
    public static void initFonts(JComboBox fontChoice, JMenu menu, ItemListener menuListener)
    {
        // Whichever path fills fontList first decides its contents; the other path reuses it
        // instead of rebuilding.
        if(RESTRICT_TO_WEBSAFE_FONTS) {
            initWebSafeFonts(fontChoice, menu, menuListener);
            return;
        }

        SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("FontChooser.AddingFontMessage"));
         
        long startTime = System.currentTimeMillis();
        if(fontList == null) // the font list is only built once
        {
            String [] javaFonts = {
                "Serif",
                "SansSerif",
                "Monospaced",
                "Dialog",
                "DialogInput",
                "Default"
            };

            // [1] Get the Font list quickly
            String [] list;
            try {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                list = ge.getAvailableFontFamilyNames();
            } catch (Throwable e) {
                ErrorManager.println(e);
                // If the platform cannot list family names, this fixed set is used instead.
                list = new String [] {"Arial", "Comic Sans", "Georgia", "Times New Roman", "Trebuchet", "Verdana"};
            }
            // Sorting before filtering keeps fontList alphabetical, which both the default font
            // search and the combo box order depend on.
            Arrays.sort(list);
            
            if(PreferenceManager.roaming.getBoolean("fontDebugInfo",false)) {
                System.out.println("~~~ Listing " + list.length+" fonts:");
                for(int i=0; i< list.length; i++) {
                    System.out.println((i+1)+": \"" + list[i]+"\"");
                }
            }
            
            // [2] Add them to the vector, skipping names we probably don't want to use
            Vector vector = new Vector();
            String defaultFamily = "Helvetica";
            for(int i= 0; i< list.length; i++)
            {
                String fontName = list[i];
                // Java logical names are dropped case-insensitively, as are empty names and names
                // starting with "#".
                for(int j=0; j<javaFonts.length; j++) if( fontName!= null && fontName.equalsIgnoreCase(javaFonts[j])) fontName = null;
                if(fontName != null && fontName.length() > 0 && !fontName.startsWith("#"))
                {
                    vector.add(fontName);
                    SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("FontChooser.AddingFontMessage")+" - " + fontName);
                }
            }
            SplashScreen.setDisplayText("");
            if(Debugger.isDebugging()) System.err.println("Cached fonts ("+ (System.currentTimeMillis() - startTime)+" ms)");

            // [3] Now test + note glitches/errors for each font:
            startTime = System.currentTimeMillis();

            fontList = (String[]) vector.toArray(new String[vector.size()]);

            // This pass walks the unfiltered list, so logical names excluded above are rendered
            // too.
            if(PreferenceManager.roaming.getBoolean("fontDebugInfo",false)) {
                // now test each font separately:
                System.out.println("~~~ Testing each font separately:");
                JLabel label = new JLabel();
                // One image is reused for every font; it is cleared with the Clear composite
                // before each one so earlier glyphs do not remain.
                BufferedImage bi = new BufferedImage(500, 30, BufferedImage.TYPE_INT_ARGB);
                for(int i=0; i<list.length; i++) {
                    Font font = findFont(list[i]).deriveFont(Font.PLAIN, 20);
                    label.setText(list[i]);
                    label.setLocation(0,20);
                    label.setFont(font);
                    label.setSize(label.getPreferredSize());
                    java.awt.Graphics2D g = bi.createGraphics();
                    g.setComposite(java.awt.AlphaComposite.Clear);
                    g.fillRect(0,0, bi.getWidth(), bi.getHeight());
                    g.setComposite(java.awt.AlphaComposite.SrcOver);
                    label.paint(g);
                    g.setFont(font);
                    for(char b='a';b<'z';b++){
                        g.drawString(""+b, 5,20);
                    }
                    g.dispose();
                    System.out.println("\tSuccessfully rendered: "+ list[i]);
                }
            }
        }

        // defaultFont() depends on fontList, so it must run after the list is built; called
        // earlier it would return the uncached Arial fallback.
        String defaultFontName = defaultFont().getFamily();

        // Items are added only to an empty combo box, so repeated calls do not duplicate them;
        // selecting by index i assumes the box holds fontList in the same order.
        boolean addToComboBox = (fontChoice != null) && (fontChoice.getItemCount() == 0);
        for(int i=0; i< fontList.length; i++ )
        {
            String name = fontList[i];

            // Each call appends a full set of menu items, so the same menu should be passed only
            // once.
            if(menu != null) {
                final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
                menu.add(menuItem);
                if(menuListener != null) menuItem.addItemListener(menuListener);
                // The default is matched by exact family name, not by the substring rule used in
                // defaultFont().
                if(defaultFontName.equals(name)) menuItem.setState(true);
            }

            if(fontChoice != null) {
                if(addToComboBox) fontChoice.addItem(name);
                if(defaultFontName.equals(name)) fontChoice.setSelectedIndex(i);
            }
        }

        SplashScreen.setDisplayText("");
    }

    /** Installs only those fonts known to be Web safe.  This process is called from initFonts(), so all you need to do is set the flag 'RESTRICT_TO_WEBSAFE_FONTS' to enable.
     * <pre>If the current default font has a match in the WebSafeFont list, the default font is switched to that web safe font.</pre>
     * See Also: com.t4l.html.WebSafeFont
     */
    static private void initWebSafeFonts(JComboBox fontChoice, JMenu menu, ItemListener menuListener)
    {
        // Set before the list check, so translateFontName starts mapping names even when fontList
        // was already filled by the full path.
        usingWebSafeFonts = true;
        SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("FontChooser.AddingWebSafeFonts"));

        long startTime = System.currentTimeMillis();
        // If fontList already exists, the web safe list is not loaded and the default font is not
        // adjusted.
        if(fontList == null)
        {
            // [1] Load the font list
            fontList = WebSafeFont.getWebSafeFontList();

            // [2] adjust the default font if need be
            Font f = FontUtilities.defaultFont();
            // defaultFont() above ran after fontList was replaced, so it searched only the web
            // safe names.
            WebSafeFont wf = WebSafeFont.getWebSafeFont(f.getFamily());
            if(wf == null) wf = WebSafeFont.getWebSafeFont(f.getName()); // it may be an internal family name instead

            // The web safe face replaces the default but keeps the previous point size.
            if(wf != null) setDefaultFont(wf.getFont().deriveFont(f.getSize2D())); // we found a match in the web safe list
            // otherwise we just leave it as it was before.
        }
        
        String defaultFontName = FontUtilities.defaultFont().getFamily();

        boolean addToComboBox = (fontChoice != null) && (fontChoice.getItemCount() == 0);
        for(int i=0; i< fontList.length; i++ )
        {
            String name = fontList[i];

            if(menu != null)
            {
                final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
                menu.add(menuItem);
                if(menuListener != null) menuItem.addItemListener(menuListener);
                if(defaultFontName.equals(name)) menuItem.setState(true);
            }

            if(fontChoice != null) {
                if(addToComboBox) fontChoice.addItem(name);
                if(defaultFontName.equals(name)) fontChoice.setSelectedIndex(i);
            }
        }

        SplashScreen.setDisplayText("");
    }

    public static boolean usingWebSafeFonts = false;

    /** Replaces the <code>fontName</code> with a web safe font name when web safe fonts are in use.
     * @see com.t4l.html.WebSafeFont
     */
    static public String translateFontName(String name){
        // Names pass through unchanged unless web safe mode was entered; unmatched names also pass
        // through.
        if(! usingWebSafeFonts ) return name;
        
        WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
        if(wsf != null) name = wsf.getFontName();
        
        return name;
    }

    // [MAC SPECIFIC] caches of which font families support bold and italic
    static private Hashtable italicTable;
    static private Hashtable boldTable;
    static private FontRenderContext frc;

    static public boolean isItalicSupported(Font font){
        // Only Mac fonts are tested; every other platform reports true.
        if(OSTricks.usingMac) {
            String key;
            Boolean b;

            if(italicTable == null) italicTable = new Hashtable();
            key = font.getFamily();
            // Results are cached by family but tested with the font name, so the first font of a
            // family seen decides for all its faces.
            b = (Boolean) italicTable.get(key);
            if(b == null) {
                b = new Boolean(FontUtilities.hasItalic(font.getName()));
                italicTable.put(key, b);
            }
            return b.booleanValue();
        }
        return true;
    }

    static public boolean isBoldSupported(Font font)
    {
        if(OSTricks.usingMac)
        {
            String key;
            Boolean b;

            if(boldTable == null) boldTable = new Hashtable();
            if(frc == null) frc = new FontRenderContext(new AffineTransform(), true, true);
            key = font.getFamily();
            b = (Boolean) boldTable.get(key);
            if(b == null) {
                b = new Boolean(hasBold(font.getName()));
                boldTable.put(key, b);
            }
            return b.booleanValue();
        }
        return true;
    }

    static private boolean hasBold(String s)
    {
        // A family has no separate bold face when the bold derivation reports the same face name
        // as the plain one.
        Font f1 = Font.decode(s).deriveFont(Font.PLAIN);
        String fontName = f1.getFontName();
        if(fontName.equals(f1.deriveFont(Font.BOLD).getFontName())) return false;
        return true;
    }

    static private boolean hasItalic(String s)
    {
        Font f1 = Font.decode(s).deriveFont(Font.PLAIN);
        String fontName = f1.getFontName();
        if(fontName.equals(f1.deriveFont(Font.ITALIC).getFontName())) return false;
        return true;
    }

    /** If the font is not available, a suitable replacement will be provided:  {Arial}
     */
    static public Font makeWebSafe(Font f)
    {
        if(isWebSafe(f)) return f;

        // Replacement keeps style and size; the family is always Arial.
        return new Font("Arial", f.getStyle(), f.getSize());
    }

    static final private String[] weblist = { "arial", "comicsans", "courier", "georgia", "timesnewroman", "trebuchet", "verdana" };

    static public boolean isWebSafe(Font f)
    {
        String name = f.getFamily();
        name = MiscIO.replaceText(name, " ", ""); // Trebuchet MS -> TrebuchetMS
        name = MiscIO.replaceText(name, "-", ""); // Free-Serif -> FreeSerif
        // Suffixes are stripped before lowercasing, so only uppercase "MT" or "MS" is removed,
        // e.g. "Comic Sans MS" -> "ComicSans" -> "comicsans".
        if(name.endsWith("MT")) name = name.substring(0, name.length()-2); // Arial MT -> Arial
        if(name.endsWith("MS")) name = name.substring(0, name.length()-2); // TrebuchetMS -> Trebuchet
        name = name.toLowerCase();
        for(int i=0; i< weblist.length; i++) if(weblist[i].equals(name)) return true;
        System.err.println("makeWebSafe could not validate " + name);
        return false;
    }

    /** Strips the family name from the official font name.  Example:  "Arial Bold" to "Bold"
     */
    static public String stripFontName(Font myFont)
    {
        String family = myFont.getFamily();
        String name = myFont.getName();

        String s1 = family.toUpperCase();
        String s2 = name.toUpperCase();
        // Family is searched case-insensitively and only its first occurrence is removed: "Arial
        // Bold" -> "" + " " + "Bold" -> "Bold"; a name equal to its family gives "".
        if(s2.indexOf(s1) != -1)
        {
            String s3 = name.substring(0, s2.indexOf(s1));
            String s4 = name.substring(s2.indexOf(s1)+s1.length());
            String s = s3.trim()+" "+s4.trim();
            return s.trim();
        }
        return name;
    }

    private static Hashtable foundTable = new Hashtable();

    static private Font[] allFonts;

    /** Locates the system font that best matches the given name.
     *<br>Returns a plain Font of that name with size 14 if no match is found.
     */
    static public Font findFont(String name){ return findFont(name, false); }
    /** Locates the system font that best matches the given name.
     *<br>Returns a plain Font of that name with size 14 if no match is found.
     */
    static public Font findFont(String name, boolean includeFeedback)
    {
        // The full font list is fetched once per session, so feedback printing happens only on the
        // first call.
        if(allFonts == null)
        {
            allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            for(int i=0;i<allFonts.length && includeFeedback;i++) System.out.println(allFonts[i].getName()+"    "+allFonts[i].getFontName()+"    "+allFonts[i].getFamily());
        }

        // Misses are cached as well, so a repeated unknown name returns the same plain 14pt Font
        // object.
        Font f = (Font) foundTable.get(name);

        if(f != null)
        {
            return f;
        }

        String originalName = name;
        new TreeMap();
        Vector rightFamily = new Vector();
        Vector plainPossibilities = new Vector();
        Vector otherPossibilities = new Vector();
        // Name matching is done only on Mac; elsewhere the result is always a plain 14pt Font of
        // the requested name.
        if(OSTricks.usingMac)
        {
            // Both sides are stripped so "Lucida Grande" and "LucidaGrande" compare equal.
            name = strip(name);
            for(int i=0; i<allFonts.length; i++)
            {
                String fontName = strip(allFonts[i].getName()); // LucidaGrande
                String fontFontName = strip(allFonts[i].getFontName()); // i.e., Bold Arial = ArialBold
                String fontFamily = strip(allFonts[i].getFamily()); // Arial
                if(fontFamily.equals(name))
                {
                    if(includeFeedback)System.out.println(originalName+" exactly matched "+allFonts[i].getName()+"    "+allFonts[i].getFontName()+"     "+allFonts[i].getFamily());
                    // An exact family match with no style word in its name returns at once; styled
                    // faces of that family are held as a fallback.
                    if(fontName.indexOf("bold") == -1 && fontName.indexOf("italic") == -1 && fontName.indexOf("oblique") == -1 && fontName.indexOf("condensed") == -1)
                    {
                        foundTable.put(originalName, allFonts[i]); // system should return the exact family name next time
                        return allFonts[i]; // DONE
                    }
                    rightFamily.add(allFonts[i]);
                }
                else if((fontFamily.indexOf(name) != -1) || (fontName.indexOf(name) != -1) || (fontFontName.indexOf(name) != -1))
                {
                    if(includeFeedback)System.out.println(originalName+" weakly matched "+allFonts[i].getName()+"    "+allFonts[i].getFontName()+"     "+allFonts[i].getFamily());
                    if(fontName.indexOf("bold") == -1 && fontName.indexOf("italic") == -1 && fontName.indexOf("oblique") == -1 && fontName.indexOf("condensed") == -1)
                        plainPossibilities.add(allFonts[i]);
                    else otherPossibilities.add(allFonts[i]);
                }
            }

            // Priority: exact family with style, then plain substring match, then styled substring
            // match; within each group the first in getAllFonts order wins.
            if(rightFamily.size() > 0)
            {
                foundTable.put(originalName, rightFamily.elementAt(0)); // system should return the exact family name next time
                return (Font) rightFamily.elementAt(0);
            }

            if(plainPossibilities.size() > 0)
            {
                foundTable.put(originalName, plainPossibilities.elementAt(0)); // system should return the exact family name next time
                return (Font) plainPossibilities.elementAt(0);
            }

            if(otherPossibilities.size() > 0)
            {
                foundTable.put(originalName, otherPossibilities.elementAt(0)); // system should return the exact family name next time
                return (Font) otherPossibilities.elementAt(0);
            }

            if(includeFeedback) System.err.println("FontUtilities found no match for the font \""+name+"\"");
        }

        f = new Font(originalName, Font.PLAIN, 14);
        foundTable.put(originalName, f);
        return f;
    }

    /** Returns the string in lowercase WITHOUT any whitespace. Also strips any hyphen. */
    static public String strip(String s)
    {
        // Example: "Times New-Roman" -> "timesnewroman".
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if( !(Character.isWhitespace(c) || (c == '-')) ) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Returns an AttributeSet representing the combination of attributes found in the font.
    <br>Does not include the foreground color.
     */
    static public AttributeSet getAttributeSet(Font font)
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute(BasicElement.FontFamily, font.getFamily());
        set.addAttribute(BasicElement.FontSize, new Integer(font.getSize()));
        set.addAttribute(BasicElement.Bold, new Boolean(font.isBold()));
        set.addAttribute(BasicElement.Italic, new Boolean(font.isItalic()));
        set.addAttribute(BasicElement.Transform, font.getTransform());
        return set;
    }

    /** Returns true if the attributes of the first set match those of the second set.
     * String values are compared ignoring case and spaces.
     * @param ignoreTransientProperties an optimization that prevents checking misspelling highlights since they vary from paragraph to paragraph
     */
    static public boolean attributesEquals(AttributeSet set1, AttributeSet set2, boolean ignoreTransientProperties)
    {
        // With ignoreTransientProperties the counts may differ; only set1's keys are walked.
        if( (set1.getAttributeCount() != set2.getAttributeCount()) && !ignoreTransientProperties) return false;
        Enumeration e1 = set1.getAttributeNames();
        while(e1.hasMoreElements())
        {
            Object key = e1.nextElement();

            boolean ignore = false;
            if(ignoreTransientProperties)
            {
                if( key.equals(BasicElement.Misspelling)
                || key.equals(BasicElement.MisspellingStart)
                || key.equals(BasicElement.MisspellingEnd)) ignore = true;
                else if(key.equals(BasicElement.Foreground))
                {
                    // Foreground is skipped only when both sets carry a hyperlink foreground, and
                    // likewise for underline below.
                    if( set1.getAttribute(BasicElement.HyperlinkForeground) != null
                    && set2.getAttribute(BasicElement.HyperlinkForeground) != null ) ignore = true;
                }
                else if(key.equals(BasicElement.Underline))
                {
                    if( set1.getAttribute(BasicElement.HyperlinkUnderline) != null
                    && set2.getAttribute(BasicElement.HyperlinkUnderline) != null ) ignore = true;
                }
            }

            if(! ignore )
            {
                Object v1 = set1.getAttribute(key);
                Object v2 = set2.getAttribute(key);
                if(v2 == null) return false;
                if( (v1 instanceof String) && (v2 instanceof String))
                {
                    String s1 = ((String)v1).toLowerCase();
                    String s2 = ((String)v2).toLowerCase();
                    int l2 = s2.length();
                    int l1 = s1.length();
                    // An empty string matches only an empty string; otherwise spaces are ignored,
                    // so "Times New Roman" matches "timesnewroman".
                    if( ( (l1 == 0) || (l2 == 0)) && (l1 != l2) ) return false;
                    int i1 = 0;
                    int i2 = 0;
                    char[] ch1 = s1.toCharArray();
                    char[] ch2 = s2.toCharArray();
                    char c1;
                    char c2;
                    while(i1 < l1)
                    {
                        c1 = ch1[i1];
                        if(c1 == ' ') i1++;
                        else
                        {
                            if(i2 >= l2) return false;
                            c2 = ch2[i2];
                            while(c2 == ' ')
                            {
                                i2++;
                                if( i2 >= l2 ) return false;
                                c2 = ch2[i2];
                            }
                            if(c1 != c2) return false;
                            i1++;
                            i2++;
                        }
                    }
                    while(i2 < l2) if(ch2[i2++] != ' ') return false;
                }
                else
                {
                    if(! v1.equals(v2))
                    {
                        return false;
                    }
                }
            }
        }

        return true; // every compared attribute matched
    }

    /** If the provided font can display the character, return it.  If not... check using the PUA+ slot. */
    static public char shiftChar(Font font, char c)
    {
        if(font.canDisplay(c)) return c;

        // 0xF000+ supported
        char shifted = (char) (c + 0xF000);
        if(font.canDisplay(shifted)) return shifted;

        // give up
        return c;
    }

    /** Iterates through the string adding each character.  Shifts the unicode position slightly as need be for font symbol selection as needed.
     * @see shiftChar(Font, char)
     */
    static public String shiftString(Font font, String s)
    {
        // canDisplayUpTo returns -1 when every character is displayable, which skips the
        // per-character work; characters no slot can show stay unchanged.
        if(font.canDisplayUpTo(s) == -1) return s;

        StringBuffer result = new StringBuffer();
        for(int i=0; i < s.length(); i++) result.append(shiftChar(font, s.charAt(i)));
        return result.toString();
    }
}
