/*
 * Stand-in for the outside spell-check web service that com.t4l.spell.Pluralizer asks about each
 * candidate word ("spellcheck.php?language=...&word=..."). That service cannot be had, so this
 * small HTTP server on this machine answers the same request from a local word list: an empty
 * response when the word is in the list, otherwise one line naming the unknown word. Pluralizer
 * is pointed at it with the system property com.t4l.spell.Pluralizer.service, for example
 * -Dcom.t4l.spell.Pluralizer.service=http://localhost:8765/spellcheck.php?language=en_uk&word=
 *
 * Usage: java spellcheck.SpellCheckServer port wordlist
 * The word list is a text file with one word per line, or a zip file (such as the media folder's
 * Dictionaries/en_US.dic) whose first entry is such a text file.
 */
package spellcheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SpellCheckServer {
	HttpServer server;
	Set words;

	/**
	 * Starts answering on the loopback address. Port 0 picks a free port; see getPort().
	 */
	public SpellCheckServer(int port, Set words) throws IOException {
		this.words = words;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/spellcheck.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address Pluralizer appends each word to. */
	public String getServiceURL() {
		return "http://localhost:" + getPort() + "/spellcheck.php?language=en_uk&word=";
	}

	public void stop() {
		server.stop(0);
	}

	public boolean isKnown(String word) {
		return words.contains(word.toLowerCase());
	}

	void answer(HttpExchange exchange) throws IOException {
		String word = getParameter(exchange.getRequestURI().getRawQuery(), "word");
		String response = "";
		if (word == null)
			response = "missing word\n";
		else if (!isKnown(word))
			response = word + "\n";
		byte[] body = response.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String getParameter(String query, String name) throws IOException {
		if (query == null)
			return null;
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int i = pair.indexOf('=');
			if (i != -1 && pair.substring(0, i).equals(name))
				return URLDecoder.decode(pair.substring(i + 1), "UTF-8");
		}
		return null;
	}

	/**
	 * Reads a word list: one word per line, lowercased; a MySpell "/flags" ending is dropped.
	 */
	public static Set readWords(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] magic = new byte[2];
			boolean zipped = in.read(magic) == 2 && magic[0] == 'P' && magic[1] == 'K';
			in.close();
			in = new FileInputStream(file);
			if (zipped) {
				ZipInputStream zin = new ZipInputStream(in);
				in = zin;
				ZipEntry entry = zin.getNextEntry();
				if (entry == null)
					throw new IOException("empty word list: " + file);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			Set words = new HashSet();
			String line = br.readLine();
			while (line != null) {
				int slash = line.indexOf('/');
				if (slash != -1)
					line = line.substring(0, slash);
				line = line.trim();
				if (line.length() > 0)
					words.add(line.toLowerCase());
				line = br.readLine();
			}
			return words;
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java spellcheck.SpellCheckServer port wordlist");
			System.exit(1);
		}
		Set words = readWords(new File(args[1]));
		SpellCheckServer server = new SpellCheckServer(Integer.parseInt(args[0]), words);
		System.out.println("SpellCheckServer: " + words.size() + " words, " + server.getServiceURL());
	}
}
