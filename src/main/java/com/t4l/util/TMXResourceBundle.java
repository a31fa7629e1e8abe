package com.t4l.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * TMXResourceBundle.java :<br>
 * Reads an XML file (TMX format) to fill <b>ResourceBundle</b> table
 *  
 */

public class TMXResourceBundle extends ResourceBundle {
	/**
	 * Hashtable of all resources in the ResourceBundle.
	 */
	protected Hashtable hashcontents = null;
	protected int numberOfItems = 0;
	protected Vector vectOfItems;
	
	/**
	 * Loads a TMX file and initializes the resource bundle for the given
	 * language.
	 *
	 * @param xmlfile Name of the TMX file to be read.
	 * @param language Language of the data that should be copied to the Bundle.
	 *
	 */
	public TMXResourceBundle(String xmlfile, String language) {
		Document document = parseXmlFile(xmlfile, false);
		initialize(document,language);
	}

	/**
	 * Loads a TMX file and initializes the resource bundle for the given
	 * language.
	 *
	 * @param xmlfile URL of the TMX file to be read.
	 * @param language Language of the data that should be copied to the Bundle.
	 * @throws IOException if the URL cannot be opened.
	 *
	 */
	public TMXResourceBundle(URL xmlfile, String language) throws IOException {
		Document document = parseXmlFile(xmlfile.openStream(), false);
		initialize(document,language);
	}
	/**
	 * Loads a TMX file and initializes the resource bundle for the given
	 * language.
	 *
	 * @param xmlfile The TMX file to be read.
	 * @param language Language of the data that should be copied to the Bundle.
	 * @throws IOException if the file cannot be read.
	 *
	 */
	public TMXResourceBundle(File xmlfile, String language)  throws IOException {
		StringBuffer buffer = readFile(xmlfile);
		// trim removes any whitespace before the XML declaration, which the parser would reject.
		// The text is re-encoded as UTF-8 for the parser.
		InputStream is = new ByteArrayInputStream(buffer.toString().trim().getBytes("UTF-8"));
		Document document = parseXmlFile(is, false);
		is.close();
		initialize(document,language);
	}
	
	public static StringBuffer readFile(File f) throws IOException{
		// FileReader decodes with the platform default charset, not the encoding declared in the
		// XML.
		BufferedReader br = new BufferedReader(new FileReader(f));
		int i = br.read();
		// The file length is only the initial capacity; the buffer grows if needed.
		StringBuffer b = new StringBuffer((int) f.length());
		while(i != -1){
			b.append((char) i);
			i = br.read();
		}
		br.close();
		return b;
	}
	
	/**
	 * Initializes the resource bundle for the given DOMdocument.
	 *
	 * @param		document					DOM document
	 * @param		language					Language of the data that
	 * should be copied to the Bundle
	 *
	 */
	private void initialize(Document document, String language) {
		
		String                  temp_key;
		String                  temp_value;
		NamedNodeMap            temp_list;
		Node                    temp_node;
		Attr                    temp_attr;
		NodeList                listOfTUVs;
		NodeList                listOfSEG;
		Element                 TUVElements;
		Element                 SEGElements;
		int                     numberOfTUVs;
		
		// intializations
		temp_key     = null;
		temp_value   = null;
		temp_list    = null;
		temp_node    = null;
		temp_attr    = null;
		listOfTUVs   = null;
		listOfSEG    = null;
		TUVElements  = null;
		SEGElements  = null;
		numberOfTUVs = 0;

		// A document that failed to parse gives an empty bundle rather than null contents.
		// getKeys then returns no keys.
		if(document == null){
			hashcontents = new Hashtable();
			vectOfItems = new Vector();
			return;
		}
		
		NodeList listOfTermUnits = document.getElementsByTagName("tu");
		numberOfItems = listOfTermUnits.getLength(); 
		vectOfItems = new Vector(numberOfItems);
		hashcontents = new Hashtable(numberOfItems);
		for ( int i=0 ; i < numberOfItems ; i++ ) {
			temp_value = null;
			
			temp_list  = listOfTermUnits.item(i).getAttributes();
            // A tu without a tuid attribute is skipped. Every tuv must carry an xml:lang attribute;
            // if it is missing, getValue is called on null.
            temp_attr  = (Attr)temp_list.getNamedItem("tuid");
            temp_key   = (temp_attr != null) ? temp_attr.getValue() : null;
            // The key is listed only when a tuv matches the language.
            
            temp_node  = listOfTermUnits.item(i);
			if ( temp_node.getNodeType() == Node.ELEMENT_NODE ) {
				TUVElements  = (Element)temp_node;
				listOfTUVs   = TUVElements.getElementsByTagName("tuv");
				numberOfTUVs = listOfTUVs.getLength();
			}
			
			for ( int j = 0; j < numberOfTUVs; j++ ) {			    
			    temp_list = listOfTUVs.item(j).getAttributes();
	            temp_attr = (Attr)temp_list.getNamedItem("xml:lang");
			    // The language match ignores case. If several tuv elements match, the last one
			    // wins.
			    if (temp_attr.getValue().equalsIgnoreCase(language)) {
                    SEGElements = (Element)listOfTUVs.item(j);
                    listOfSEG   = SEGElements.getElementsByTagName("seg");
                    try {
                        temp_value = listOfSEG.item(0).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        System.err.println(this.getClass().getName() + "(\"" + language + "\") :: " + "Void <seg> value on <tu tuid=\"" + temp_key + "\"> key");
                        // An empty or missing seg is stored as "", and getString(key, def) turns
                        // that into def.
                        temp_value = "";
                    }
			    }
			    
			}
			
			if ( temp_key != null && temp_value != null ) {
				vectOfItems.add(temp_key);
				hashcontents.put(temp_key, temp_value );
			}
		}
	}

	/**
	 * Parses a file as DOM.
	 *
	 * @param	filename			Name of the file to parse.
	 * @param		validating		Use validating parser or not.
	 *
	 * @return		DOM document or null if something went wrong.
	 */
	public Document parseXmlFile(String filename, boolean validating) {
		Document doc = null;
		DocumentBuilderFactory factory = null;
		// Create a builder factory
		try {
			factory = DocumentBuilderFactory.newInstance();
		} catch (FactoryConfigurationError e){
		    System.err.println(e);
		    return null;
		}    
		factory.setValidating(validating);
		// never resolve external entities or external DTDs
		try {
			// If the parser doesn't recognize one of these features, the exception is ignored and
			// parsing continues with that feature at its default.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}

		// Sources are tried in order: a resource relative to this class, the name as a URI, a file
		// path, then the name under the first class path entry. Only an IOException moves to the
		// next file-based attempt; a SAXException ends the search.
		try {
			try {
				InputStream instream = this.getClass().getResourceAsStream(filename);
				doc = factory.newDocumentBuilder().parse(instream);
			} 
			catch (Exception ejar) {
				try {
					doc = factory.newDocumentBuilder().parse(filename);
				} catch (IOException euri) {
					try {
					    doc = factory.newDocumentBuilder().parse(new File(filename));
					} catch (IOException efile) {
					    try {
	                    	String[] classPath = System.getProperties().getProperty("java.class.path", ".").split(File.pathSeparator);
							String newpath = classPath[0] +"/" +filename;
							doc = factory.newDocumentBuilder().parse(new File(newpath));
					    } catch (IOException epath) {
					        System.err.println("IOException:" + epath);
					    }
					}
				}
			}
		} 
		catch (ParserConfigurationException e) {
		    System.err.println("[" + filename + "] ParserConfigurationException:" + e);
		} catch (SAXException e) {
		    System.err.println("[" + filename + "] SAXException:" + e);
		}

		return doc;
	}
	/**
	 * Parses a stream as DOM.
	 *
	 * @param	is			Stream to parse.
	 * @param		validating		Use validating parser or not.
	 *
	 * @return		DOM document or null if something went wrong.
	 */
	public Document parseXmlFile(InputStream is, boolean validating) {
		Document doc = null;
		DocumentBuilderFactory factory = null;
		// Create a builder factory
		try {
			factory = DocumentBuilderFactory.newInstance();
		} catch (FactoryConfigurationError e){
		    System.err.println(e);
		    return null;
		}    
		factory.setValidating(validating);
		// never resolve external entities or external DTDs
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}

		try {
				// Any failure, including a null stream, is printed and yields null. The caller
				// then builds an empty bundle.
				doc = factory.newDocumentBuilder().parse(is);
		} 
		catch(Exception e){
			System.err.println(e);
			return null;
		}

		return doc;
	}
	
    public String getString(String key,String def) {
        String param_value = "";
        try {
	        param_value = getString(key);
	        // Falls back to def for a missing key, an empty value, or a non-String value.
	        if (param_value == null || param_value.length()<=0) return(def);
	        else return(param_value);        	
        } catch(Exception e) {
            return(def);
        }
    }

	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	public final Object handleGetObject(String key) throws MissingResourceException {
		// Returns null for a missing key. ResourceBundle.getObject then checks the parent bundle
		// and throws MissingResourceException.
		return hashcontents.get(key);
	}

	/**
	 * Returns the number of treated items.
	 * @return Returns the numberOfItems.
	 */
	public int getNumberOfItems() {
		// Counts every tu element, including those with no value in this bundle's language.
		return numberOfItems;
	}
	/**
	 * Return the list of Keys.
	 * @return java.lang.Enumeration
	 */
	public Enumeration getKeys() {
		return vectOfItems.elements();
	}
}
