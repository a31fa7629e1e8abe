package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * One element of a parsed XML document. Its children are other XMLTags and the text between
 * them (as Strings), in document order. Text that is only white space between child tags is not
 * kept, so a pretty-printed document reads back into the same tree.
 * <p>
 * The root tag that XMLParser returns has an empty name; its children are the top-level
 * elements of the document.
 */
public class XMLTag implements XMLSerializable, Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	XMLTag parent;
	/** XMLTags and Strings. */
	Vector children = new Vector();
	/** XMLTags only. */
	Vector tags = new Vector();
	Vector attributes;
	/** The number of tags below this one, or -1 when it must be counted again. */
	transient int descendantCount = -1;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		descendantCount = -1;
	}

	public XMLTag(String name) {
		this.name = name;
	}

	/** A tag holding only the given text. */
	public XMLTag(String name, String value) {
		this(name);
		if (value != null)
			add(value);
	}

	public String getName() {
		return name;
	}

	public XMLTag getParent() {
		return parent;
	}

	/**
	 * Adds a child: an XMLTag or a String of text.
	 */
	public void add(Object child) {
		if (child instanceof XMLTag) {
			XMLTag t = (XMLTag) child;
			t.parent = this;
			tags.add(t);
			children.add(t);
			for (XMLTag p = this; p != null; p = p.parent)
				p.descendantCount = -1;
		} else if (child instanceof String) {
			// Adjacent text is joined, so a value read in pieces is one child.
			int last = children.size() - 1;
			if (last >= 0 && children.get(last) instanceof String) {
				children.set(last, ((String) children.get(last)) + child);
			} else {
				children.add(child);
			}
		} else {
			throw new IllegalArgumentException("Illegal child: " + child);
		}
	}

	public void setAttribute(String name, String value) {
		if (attributes == null)
			attributes = new Vector();
		for (int i = 0; i < attributes.size(); i++) {
			XMLAttribute a = (XMLAttribute) attributes.get(i);
			if (a.name.equals(name)) {
				a.value = value;
				return;
			}
		}
		attributes.add(new XMLAttribute(name, value));
	}

	/** The attribute with the given name, or null. */
	public XMLAttribute getAttribute(String name) {
		if (attributes == null)
			return null;
		for (int i = 0; i < attributes.size(); i++) {
			XMLAttribute a = (XMLAttribute) attributes.get(i);
			if (a.name.equals(name))
				return a;
		}
		return null;
	}

	public int getAttributeCount() {
		return attributes == null ? 0 : attributes.size();
	}

	public XMLAttribute getAttribute(int i) {
		return (XMLAttribute) attributes.get(i);
	}

	/** The number of children, tags and text. */
	public int getChildCount() {
		return children.size();
	}

	/** A child: an XMLTag or a String. */
	public Object getChild(int i) {
		return children.get(i);
	}

	/** The number of child tags. */
	public int getTagCount() {
		return tags.size();
	}

	/** The i-th child tag. */
	public XMLTag getTag(int i) {
		return (XMLTag) tags.get(i);
	}

	/** The first child tag with the given name (compared without case), or null. */
	public XMLTag getTag(String name) {
		for (int i = 0; i < tags.size(); i++) {
			XMLTag t = (XMLTag) tags.get(i);
			if (t.name != null && t.name.equalsIgnoreCase(name))
				return t;
		}
		return null;
	}

	/**
	 * The text of this tag (the text children joined), or null if it holds no text.
	 */
	public String getValue() {
		StringBuffer sb = null;
		for (int i = 0; i < children.size(); i++) {
			Object obj = children.get(i);
			if (obj instanceof String) {
				if (sb == null)
					sb = new StringBuffer();
				sb.append((String) obj);
			}
		}
		return sb == null ? null : sb.toString();
	}

	/** The number of tags below this one, at any depth. */
	public int getDescendantCount() {
		if (descendantCount < 0) {
			int n = 0;
			for (int i = 0; i < tags.size(); i++) {
				n += 1 + ((XMLTag) tags.get(i)).getDescendantCount();
			}
			descendantCount = n;
		}
		return descendantCount;
	}

	/**
	 * The number of tags that come before the given tag in the document, counted from its root.
	 * For example the first child of the root is 0, and its own first child is 1.
	 */
	public static int getOffsetFromRoot(XMLTag tag) {
		int offset = 0;
		XMLTag t = tag;
		while (t.parent != null) {
			XMLTag p = t.parent;
			for (int i = 0; i < p.tags.size(); i++) {
				XMLTag sibling = (XMLTag) p.tags.get(i);
				if (sibling == t)
					break;
				offset += 1 + sibling.getDescendantCount();
			}
			if (p.parent != null)
				offset++; // the parent itself
			t = p;
		}
		return offset;
	}

	/**
	 * Drops the text children that are only white space, if this tag also holds tags.
	 */
	void trimIgnorableWhitespace() {
		if (tags.size() == 0)
			return;
		for (int i = children.size() - 1; i >= 0; i--) {
			Object obj = children.get(i);
			if (obj instanceof String && ((String) obj).trim().length() == 0)
				children.remove(i);
		}
	}

	/**
	 * Writes this tag and its children as XML. The root tag (with no name) writes only its
	 * children.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		if (name == null || name.length() == 0) {
			for (int i = 0; i < tags.size(); i++) {
				((XMLTag) tags.get(i)).outputXML(out, offset, rm);
			}
			return;
		}
		StringBuffer sb = new StringBuffer(offset);
		sb.append('<').append(name);
		for (int i = 0; i < getAttributeCount(); i++) {
			sb.append(' ').append(getAttribute(i).toString());
		}
		sb.append('>');
		if (tags.size() == 0) {
			String value = getValue();
			if (value != null)
				sb.append(XMLUtils.escape(value));
			sb.append("</").append(name).append('>');
			out.println(sb.toString());
			return;
		}
		out.println(sb.toString());
		for (int i = 0; i < children.size(); i++) {
			Object obj = children.get(i);
			if (obj instanceof XMLTag) {
				((XMLTag) obj).outputXML(out, offset + "\t", rm);
			} else {
				out.println(offset + "\t" + XMLUtils.escape((String) obj));
			}
		}
		out.println(offset + "</" + name + ">");
	}

	public String toString() {
		return "XMLTag[" + name + "]";
	}
}
