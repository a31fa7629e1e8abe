package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A window for browsing an online picture library. The user searches by
 * keyword; each picture found is shown as an ImageButton whose "src"
 * property is the address of the full picture, and a click on it goes to
 * the ActionListener given to prepare().
 * <P>
 * The library's address comes from the system property SERVER_PROPERTY,
 * or else from the roaming preference SERVER_PREFERENCE. A search asks for
 * <code>&lt;address&gt;/search?q=&lt;keywords&gt;</code> and reads the
 * pictures from the page it gets: each &lt;img&gt; is a thumbnail, and a
 * link around it gives the full picture (without a link the thumbnail's
 * own address is used).
 */
public class P4LBrowser extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final String SERVER_PROPERTY = "com.t4l.p4l.server";
	public static final String SERVER_PREFERENCE = "p4l.server";

	protected ActionListener listener;
	protected JTextField searchField = new JTextField(20);
	protected JButton searchButton = new JButton();
	protected JPanel results = new JPanel(new GridLayout(0, 4, 4, 4));
	protected JLabel status = new JLabel(" ");
	protected JIdler idler = new JIdler();
	/** Counts searches, so the results of an older search are dropped. */
	private int searchCount = 0;

	public static P4LBrowser prepare(Frame owner, ActionListener listener) {
		return new P4LBrowser(owner, listener);
	}

	public P4LBrowser(Frame owner, ActionListener listener) {
		super(owner, Strings.getDefaultStrings().get("P4LBrowser.Title"), false);
		this.listener = listener;
		searchButton.setText(Strings.getDefaultStrings().get("P4LBrowser.Search"));

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(searchField);
		top.add(searchButton);
		top.add(idler);

		JPanel resultsHolder = new JPanel(new BorderLayout());
		resultsHolder.add(results, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(resultsHolder);
		scroll.setPreferredSize(new Dimension(480, 360));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);

		ActionListener searchListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search(searchField.getText());
			}
		};
		searchField.addActionListener(searchListener);
		searchButton.addActionListener(searchListener);
	}

	/** The library's address, or null if none is set. */
	public static String getServer() {
		String s = System.getProperty(SERVER_PROPERTY);
		if (s == null || s.trim().length() == 0) {
			s = PreferenceManager.roaming.getString(SERVER_PREFERENCE, null);
		}
		if (s == null || s.trim().length() == 0) return null;
		return s.trim();
	}

	/** The address a search for the keywords asks. */
	public static URL getSearchURL(String server, String keywords) throws Exception {
		String base = server.endsWith("/") ? server : server + "/";
		return new URL(base + "search?q=" + URLEncoder.encode(keywords.trim(), "UTF-8"));
	}

	private static final Pattern LINKED_IMAGE = Pattern.compile(
			"<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>\\s*(<img\\s[^>]*>)", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC = Pattern.compile("\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern TITLE = Pattern.compile("\\s(?:alt|title)\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	/**
	 * Reads the pictures from a results page. Each element of the returned Vector is a String[]
	 * of the thumbnail address, the full picture address and the title (which may be empty).
	 * Addresses are resolved against the page's address.
	 */
	public static Vector parseResults(String html, URL page) {
		Vector v = new Vector();
		Vector linkedImages = new Vector();
		Matcher m = LINKED_IMAGE.matcher(html);
		while (m.find()) {
			String[] entry = makeEntry(m.group(2), m.group(1), page);
			if (entry != null) v.add(entry);
			linkedImages.add(m.group(2));
		}
		m = IMAGE.matcher(html);
		while (m.find()) {
			if (linkedImages.contains(m.group())) continue;
			String[] entry = makeEntry(m.group(), null, page);
			if (entry != null) v.add(entry);
		}
		return v;
	}

	private static String[] makeEntry(String imgTag, String href, URL page) {
		Matcher src = SRC.matcher(imgTag);
		if (!src.find()) return null;
		Matcher title = TITLE.matcher(imgTag);
		try {
			String thumb = new URL(page, unescape(src.group(1))).toString();
			String full = href == null ? thumb : new URL(page, unescape(href)).toString();
			return new String[] {thumb, full, title.find() ? unescape(title.group(1)) : ""};
		} catch (Exception e) {
			return null;
		}
	}

	private static String unescape(String s) {
		return s.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
	}

	private static String read(URL url) throws Exception {
		URLConnection c = url.openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		InputStream in = c.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int k;
			while ((k = in.read(b)) != -1) {
				out.write(b, 0, k);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Searches the library for the keywords, off the event thread, and shows what it finds. */
	public void search(final String keywords) {
		if (keywords == null || keywords.trim().length() == 0) return;
		final String server = getServer();
		results.removeAll();
		results.revalidate();
		results.repaint();
		if (server == null) {
			status.setText(Strings.getDefaultStrings().get("P4LBrowser.NoServer"));
			return;
		}
		final int thisSearch = ++searchCount;
		status.setText(Strings.getDefaultStrings().get("P4LBrowser.Searching"));
		idler.start();
		Thread t = new Thread("P4LBrowser search") {
			public void run() {
				try {
					URL url = getSearchURL(server, keywords);
					Vector entries = parseResults(read(url), url);
					showCount(thisSearch, entries.size());
					for (int a = 0; a < entries.size() && thisSearch == searchCount; a++) {
						String[] entry = (String[])entries.get(a);
						BufferedImage thumb = null;
						try {
							thumb = ImageIO.read(new URL(entry[0]));
						} catch (Exception e) {
							System.err.println("P4LBrowser: the thumbnail \"" + entry[0] + "\" could not be read: " + e);
						}
						if (thumb != null) addResult(thisSearch, thumb, entry[1], entry[2]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showStatus(thisSearch, Strings.getDefaultStrings().get("LibraryPanel.Pics4LearningConnectionErrorMessage1"));
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (thisSearch == searchCount) idler.stop();
						}
					});
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void showCount(final int search, final int count) {
		showStatus(search, count == 0 ? Strings.getDefaultStrings().get("P4LBrowser.NoResults")
				: Strings.getDefaultStrings().get("P4LBrowser.Results", count));
	}

	private void showStatus(final int search, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (search == searchCount) status.setText(text);
			}
		});
	}

	private void addResult(final int search, final BufferedImage thumb, final String src, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (search != searchCount) return;
				ImageButton b = new ImageButton(thumb, src);
				if (title.length() > 0) b.setToolTipText(title);
				if (listener != null) b.addActionListener(listener);
				results.add(b);
				results.revalidate();
				results.repaint();
			}
		});
	}
}
