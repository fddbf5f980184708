package co.obvanex.model.website.XML;

import java.util.ArrayList;
import java.util.List;

/**
 * An element to be written by XMLParser.save: a name, an optional text value and child elements.
 */
public class XMLNode {

	String name;
	String value;
	List<XMLNode> children = new ArrayList<XMLNode>();

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChild(XMLNode child) {
		children.add(child);
	}

}
