/*
 * Builds an in-memory tree of XML elements with attributes and writes it as indented markup.
 * createRootElement returns a depth-0 Element, and createChildElement records each child and gives
 * it a depth one greater than its parent's. writeElement walks the tree depth first, escaping
 * attribute values through the enclosing serialiser, which also supplies indentSize at write time.
 * A later change to the indent size therefore affects trees that already exist.
 */
package co.obvanex.persistence.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XMLSerialiser
{
	private int indentSize = 2;

	public Element createRootElement(String elementTag)
	{
		return new Element(elementTag);
	}

	public int getIndentSize()
	{
		return indentSize;
	}

	public void setIndentSize(int indentSize)
	{
		this.indentSize = indentSize;
	}

	/**
	 * Inner class Element
	 */
	public class Element
	{
		private String elementTag;
		/**
		 * Nesting level, fixed at construction, that sets this element's indentation.
		 */
		private int depth = 0;
		/**
		 * Names and values are kept in parallel lists, so the same index pairs them and a repeated
		 * name is kept twice.
		 */
		private List attributeKeys;
		private List attributeValues;
		private List childElements;

		public Element(String elementTag)
		{
			this.elementTag = elementTag;
			attributeKeys = new ArrayList(3);
			attributeValues = new ArrayList(3);
			childElements = new ArrayList();
		}

		public Element(Element parentElement, String elementTag)
		{
			this(elementTag);
			this.depth = parentElement.depth + 1;
		}

		public void addAttribute(String attName, String attValue)
		{
			attributeKeys.add(attName);
			attributeValues.add(attValue);
		}

		public void removeLastAttribute()
		{
			if (attributeKeys.size() == 0)
				return;
			attributeKeys.remove(attributeKeys.size()-1);
			attributeValues.remove(attributeValues.size()-1);
		}

		public Element createChildElement(String elementTag)
		{
			Element element = new Element(this, elementTag);
			childElements.add(element);
			return element;
		}

		public void writeElement(Writer writer)
			throws IOException
		{
			if (writer instanceof PrintWriter)
				writeElement((PrintWriter)writer);
			else
				writeElement(new PrintWriter(writer));
		}

		// element is written indented at start and with a line feed at end
		public void writeElement(PrintWriter writer)
			throws IOException
		{
			writeTree(writer);
			// PrintWriter swallows IOExceptions; checkError flushes the writer and reports any
			// failure, which is turned back into an exception here.
			if (writer.checkError())
				throw new IOException("Error writing element " + elementTag);
		}

		private void writeTree(PrintWriter writer)
			throws IOException
		{
			indent(writer, depth);
			writer.write("<" + elementTag);

			for (int i=0; i< attributeKeys.size(); i++)
				writer.write(" " + attributeKeys.get(i) + "=\"" + removeReservedChars((String)(attributeValues.get(i))) + "\"");
			// An element with no children is written self-closing, for example <item id="3"/>, so
			// elements never carry text content.
			if (childElements.size() == 0)
				writer.println("/>");
			else
			{
				writer.println(">");
				writeChildren(writer);
				indent(writer, depth);
				writer.println("</" + elementTag + ">");
			}
		}

		private void writeChildren(PrintWriter writer)
			throws IOException
		{
			Iterator iter = childElements.iterator();
			while (iter.hasNext())
			{
				Element childElement = (Element)(iter.next());
				childElement.writeTree(writer);
			}
		}

	} // end of inner class Element

	// write indent with no end of line at end
	private void indent(PrintWriter writer, int depth)
	{
		// For example, depth 2 with the default indentSize of 2 writes 4 spaces.
		int indentCount = depth*indentSize;
		for (int i=0; i<indentCount; i++)
			writer.write(' ');
	}

	private String removeReservedChars(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '%':
				sb.append("&#37;");
				break;
			case (char)233: // e with accent
				sb.append("e");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
