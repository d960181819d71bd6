/*
 * Provides thin DOM lookups for reading XML; getText returns null when no matching element exists.
 */
package com.milaren.android.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {
    
    public static String getAttribute(Element parentElm, String attrName) {
    	return parentElm.getAttribute(attrName);
    }
    
    public static String getText(Element parentElm, String tagName) {
    	Element elm = getElement(parentElm, tagName);
    	return elm == null ? null : elm.getTextContent();
    }

    public static Element getElement(Element parentElm, String tagName) {
    	Element element = null;
    	// getElementsByTagName searches all descendants, not only direct children, and the first
    	// match in document order is returned.
    	NodeList nodes = parentElm.getElementsByTagName(tagName);
    	if (nodes.getLength() == 0) {
    		element = null;
    	} else { 
    		Node node = nodes.item(0);
    		if (node instanceof Element) {
    			element = (Element)node;
    		} else {
    			element = null;
    		}
    	}
    	return element;
    }

}
