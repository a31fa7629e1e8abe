package com.t4l.spell;

import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 *
 *  This program reads in a list of words, and produces a list of words
 *  that includes those words, plus generated plural forms.
 *
 *  For each word in the input set:
 *  1. The word itself is written out.
 *  2. Candidate forms are generated: -s and -es are added, -y becomes -ies,
 *		-f and -fe become -ves, -us becomes -i, -is becomes -es, -on becomes -a,
 *		-ex becomes -ices, -x becomes -ces and -e becomes -ion.
 *  3. Each candidate is sent to the spellcheck service, and is written out
 *		only when the service returns an empty response.
 *
 */
public class Pluralizer {
	
	PrintStream out;	//stream for writing good words
	MeasuredInputStream in;

	/**
	 * Processes every non-empty line of src, writing the results
	 * to dst and updating the progress bar as src is read.
	 */
	public Pluralizer(File src, File dst, JProgressBar progressBar) throws IOException{
		try{
			dst.createNewFile(); //first create it, then access it as a stream.
			// Auto-flush and the same ISO-8859-1 charset as the input mean each word reaches the
			// file as soon as it is printed.
			out=new PrintStream(new FileOutputStream(dst),	true, "ISO-8859-1");
			in=new MeasuredInputStream(new FileInputStream(src));
			BufferedReader br=new BufferedReader(
				new InputStreamReader(in, "ISO-8859-1"));

			String word=br.readLine();
			while (word!=null){
				if (word.length()>0){
					process(word,true);
				}
				word=br.readLine();
				// For example, 500 of 2000 bytes read gives 0.25, so a bar maximum of 100 shows
				// 25.
				float progress=(float)in.getBytesRead() / (float)src.length();
				progressBar.setValue((int)(progressBar.getMaximum()*progress));
			}
		}finally{
			// Each close is guarded separately, so a failure, even on a stream never opened, does
			// not skip the other.
			try {out.close();}catch(Exception e){}
			try {in.close(); } catch (Exception e){}
		}
	}

	Vector processing = new Vector();
	LinkedList processed = new LinkedList();
	char[] badChars =
		new char[]{
			'\u221a'/*√*/, 
			'\u00b7'/*·*/, 
			'\u00a9'/*©*/, 
			'\u2260'/*≠*/, 
			'\u00b1'/*±*/, 
			'\u00b0'/*°*/, 
			'\u2265'/*≥*/, 
			'\u222B'/*∫*/, 
			'\u00ba'/*º*/, 
			'\u00db'/*Û*/, 
			'\u00c8'/*È*/, 
			'\u00b7'/*·*/, 
			'\u00cc'/*Ì*/, 
			'\u00d2'/*Ò*/, 
			'\u02d9'/*˙*/, 
			'\u00b8'/*¸*/
		};

	public void process(String word, boolean includeThisWordNow) throws IOException{
		// Lowercased first so that case variants share one entry in processing, processed and map.
		word=word.toLowerCase();
		
		if (processing.contains(word)) return; //avoid loops

		if (processing.size()>8){
			return;
		}

		// Each word is expanded once per run, so a repeated input line is skipped here.
		if (processed.contains(word)) return;

		processing.add(word);

		try{
			if (word.length()==0) return;

			// Input words are written without asking the service; only candidates pass through
			// output.
			if (includeThisWordNow){
				if (!map.containsKey(word)){
					map.put(word,word);
					check(word);
					out.println(word);
				}
			}else{
				output(word);
			}
			
			// Candidates may overlap; e.g. "index" yields "indexs", "indexes", "indices" and
			// "indeces", each checked separately.
			output(word+"s");
	
			if (word.endsWith("ch") || word.endsWith("x") ||
				word.endsWith("s") || word.endsWith("ss") ||
					word.endsWith("sh"))
				output(word+"es");

			if (word.endsWith("y"))
				output(word.substring(0,word.length()-1)+"ies");

			if (word.endsWith("o"))
				output(word+"es");
			
			if (word.endsWith("f"))
				output(word.substring(0,word.length()-1)+"ves");
			
			if (word.endsWith("fe"))
				output(word.substring(0,word.length()-2)+"ves");

			// The length test keeps the stem non-empty: "cactus" gives "cacti", but "us" alone
			// gives nothing.
			if (word.endsWith("us") && word.length()>2)
				output(word.substring(0,word.length()-2)+"i");

			if (word.endsWith("is") && word.length()>2)
				output(word.substring(0,word.length()-2)+"es");

			if (word.endsWith("on") && word.length()>2)
				output(word.substring(0,word.length()-2)+"a");

			if (word.endsWith("ex") && word.length()>2)
				output(word.substring(0,word.length()-2)+"ices");

			if (word.endsWith("x") && word.length()>1)
				output(word.substring(0,word.length()-1)+"ces");

			if (word.endsWith("e") && word.length()>1)
				output(word.substring(0,word.length()-1)+"ion");
		}finally{
			// This also runs on the early return for an empty word, so that word is marked
			// processed too.
			processing.remove(word);
			processed.add(word);
		}
	}
	
	/**
	 * Only reports to the console, at most once per word; the word is still written.
	 */
	private void check(String word){
		boolean reported =  true;
		for (int i=0;i<badChars.length;i++){
			if (word.indexOf(badChars[i]) != -1){
				if (reported) {
					reported = false;
					System.out.println("\tbad string \""+word+"\"");
				}
			}
		}
	}

	/**
	 * Every word written to out is recorded here, so no word is written twice, whether it came
	 * from input or as a candidate.
	 */
	Map map = new Hashtable();
	
	/**
	 * The spell-check service; each candidate is appended to this address. The system property
	 * com.t4l.spell.Pluralizer.service points it elsewhere, such as a service on this machine.
	 */
	String service = System.getProperty("com.t4l.spell.Pluralizer.service",
		"http://spellcheck.example/spellcheck.php?language=en_uk&word=");

	private void output(String word) throws IOException{
		URL url=new URL(service+URLEncoder.encode(word));
		InputStream stream=null;
		try{
			stream=url.openStream();
			BufferedReader br=new BufferedReader(
				new InputStreamReader(stream, "ISO-8859-1"));

			//skip leading blank lines
			String line=br.readLine();
			while (line!=null){
				if (line.trim().length()!=0) break;
				line=br.readLine();
			}
			// Any non-blank line in the response means the candidate is not recorded.
			if (line!=null){
				//the remaining response lines are read but not used.
				int ctr =1;
				while (line!=null){
					if (line.indexOf(' ')!=-1){
					}else{
						if (line.indexOf('-')!=-1)
							;
						else
							;
					}
					line=br.readLine();
					ctr++;
				}
			}else{ //an empty response: record the word.
				if (!map.containsKey(word)){
					map.put(word,word);
					check(word);
					out.println(word);
					// Below 10000 words this prints at sizes 1, 101, 201 and so on; after that
					// only at 10001, 11001 and so on.
					if ((map.size()<10000 && map.size()%100==1) || (map.size()%1000==1)){
						//report on the words themselves occasionally.
						System.out.println(map.size()+" "+word);
					}
				}
			}
		}finally{
			if (stream!=null)
				stream.close();
		}
	}

	/**
	*  Writes the distinct lines of two files into dest.
	*/
	private static void merge(File file1, File file2, File dest){
		BufferedReader br = null;
		PrintStream out=null;
		LinkedList seen = new LinkedList();
		try{
			dest.createNewFile(); //first create it, then access it as a stream.

			out = new PrintStream(new FileOutputStream(dest));
			br= new BufferedReader (new InputStreamReader(new FileInputStream(file1)));
			String line = br.readLine();
			while (line!=null){
				// Keeps first occurrences in file order, file1 before file2; matching is exact and
				// case-sensitive.
				if (!seen.contains(line)){
					out.println(line);
					seen.add(line);
				}
				line=br.readLine();
			}
			br.close();
			br= new BufferedReader (new InputStreamReader(new FileInputStream(file2)));
			line = br.readLine();
			while (line!=null){
				if (!seen.contains(line)){
					out.println(line);
					seen.add(line);
				}
				line=br.readLine();
			}
		}catch (IOException ioe){
			ioe.printStackTrace();
		}finally{
			if (br!=null)
				try{br.close();}catch (IOException ioe){}
			if (out!=null) try{out.close();}catch (Exception e){}
		}
	}
	/**
	 * Copies a list into a new unique file, omitting lines that
	 * contain certain bad characters.
	 */
	private static void stripBadCharacters(File file){
		InputStream in = null;
		OutputStream out = null;
		try{
			in = new FileInputStream (file);
			BufferedReader br = new BufferedReader (new InputStreamReader(in));
			File outFile = MiscIO.getUniqueFile(file);
			outFile.createNewFile();
			out = new FileOutputStream (outFile);
			String line = br.readLine();
			PrintStream printer = new PrintStream(out);
			while (line!=null){
				// Only three of the badChars characters are tested here, and the source file is
				// left unchanged.
				if ((line.indexOf('\u00b7') != -1) ||
					(line.indexOf('\u00b8') != -1) ||
					(line.indexOf('\u02d9') != -1))
					System.out.println ("Omitting \""+line+"\"");
				else
					printer.println(line);
				line = br.readLine();
			}
			
		}catch (IOException ioe){
			ioe.printStackTrace();
		}finally{
			try{in.close();}catch(IOException e){}
			try{out.close();}catch(IOException e){}
		}
	}
	public static void main (String[] args){
		JFrame frame = new JFrame();
		JProgressBar progressBar = new JProgressBar();
		frame.getContentPane().add(progressBar);
		frame.pack();
		frame.show();
		File file = MiscFileDialog.openFileDialog(null, frame, new SuffixFileFilter("txt"), "A list of words.");
		File dest = MiscFileDialog.saveFileDialog(null, frame, file.getName(),"txt");
		try{
			new Pluralizer(file, dest, progressBar);
		}catch (IOException ioe){ioe.printStackTrace();}
		System.exit(0);
	}
}
