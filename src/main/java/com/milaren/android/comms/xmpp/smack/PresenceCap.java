/*
 * Smack Presence subclass that carries audio and video capability flags. The copying constructor
 * clones type, status, mode, error, sender, recipient, packet ID and properties from a received
 * presence. It then parses an XML string for an iccaps element and sets the flags from that
 * element's caps attribute. When the packet is sent, toXML splices an iccaps element directly
 * after the opening tag of the superclass XML, preceded by an empty show when no mode is set.
 */
package com.milaren.android.comms.xmpp.smack;

import com.milaren.android.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.packet.Presence;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PresenceCap extends Presence {

	private static final String logTag = "iCall.PresenceCap";
	private final static String PREFERRED_ENCODING = "UTF-8";

	private boolean videoCapable;
	private boolean audioCapable;

	public PresenceCap(Presence.Type type) {
		super(type);
	}

	public PresenceCap(Presence smackPresence, String xml) {
		super(smackPresence.getType());
		this.setStatus(smackPresence.getStatus());
		this.setMode(smackPresence.getMode());
		this.setError(smackPresence.getError());
		this.setFrom(smackPresence.getFrom());
		this.setPacketID(smackPresence.getPacketID());
		Collection <String> props = smackPresence.getPropertyNames();
		for(String propName : props) {
			this.setProperty(propName, smackPresence.getProperty(propName));
		}
		this.setTo(smackPresence.getTo());

		setMembersFromXml(xml);
	}

	private void setMembersFromXml(String xml) {
		try {
			//create document
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        // External entity and DTD loading are switched off where the parser supports these
	        // features; a feature the parser does not support is only logged, and parsing goes on.
	        setFeatureIfSupported(documentBuilderFactory, "http://xml.org/sax/features/external-general-entities", false);
	        setFeatureIfSupported(documentBuilderFactory, "http://xml.org/sax/features/external-parameter-entities", false);
	        setFeatureIfSupported(documentBuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        documentBuilderFactory.setExpandEntityReferences(false);
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        Document document = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes(PREFERRED_ENCODING)));

	        //get iccaps
	        NodeList iccapNodes = document.getDocumentElement().getElementsByTagName("iccaps");
	        // getElementsByTagName on the root element searches only its descendants, so a root
	        // that is itself iccaps is not matched; only the first match is read.
	        if(iccapNodes != null && iccapNodes.getLength() > 0) {
	            Node iccapNode = iccapNodes.item(0);
	        	Node capsAttr = iccapNode.getAttributes().getNamedItem("caps");
	        	if(capsAttr == null) {
					Log.w(logTag, "setMembersFromXml: iccaps tag without caps attr");
	        	} else {
	        		//parse attribute
	        		String caps = capsAttr.getNodeValue();
	        		// These are substring tests: caps="video audio" sets both flags, caps="audio"
	        		// sets only audio.
	        		audioCapable = caps.contains("audio");
	        		videoCapable = caps.contains("video");
	        	}
	        }
		} catch(UnsupportedEncodingException ex) {
			// Each failure is logged by exception type only and leaves both flags as they were,
			// false unless set before.
			Log.e(logTag, "UnsupportedEncodingException");
		} catch(ParserConfigurationException ex) {
			Log.e(logTag, "ParserConfigurationException");
		} catch(SAXException ex) {
			Log.e(logTag, "SAXException");
		} catch(IOException ex) {
			Log.e(logTag, "IOException");
		}
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch(ParserConfigurationException ex) {
			Log.w(logTag, "setFeatureIfSupported: feature not supported: " + feature);
		}
	}
	
	public boolean isVideoCapable() {
		return videoCapable;
	}
	
	public void setVideoCapable(boolean videoCapable) {
		this.videoCapable = videoCapable;
	}
	
	public boolean isAudioCapable() {
		return audioCapable;
	}
	
	public void setAudioCapable(boolean audioCapable) {
		this.audioCapable = audioCapable;
	}
	
	@Override
	public String toXML() {
		String presenceXML = super.toXML();
		
		//insert extension right after the opening presence tag
		String openingTag = presenceXML.substring(0, presenceXML.indexOf(">") + 1);
		// The first '>' ends the opening tag; e.g. with both flags set and no mode, <presence
		// id="a"><status>x</status></presence> becomes <presence id="a"><show/><iccaps
		// xmlns="icall:caps" caps="video audio"/><status>x</status></presence>.
		String afterOpeningTag = presenceXML.substring(presenceXML.indexOf(">") + 1);
		
		StringBuilder buf = new StringBuilder();
		// An empty show element is emitted before iccaps when no mode gives one of its own.
		if(getMode() == null) {
			buf.append("<show/>");
		}
		buf.append("<iccaps");
		buf.append(" xmlns=\"icall:caps\" caps=\"");
		// Video is written before audio; with neither flag set the caps attribute is empty.
		if(videoCapable) {
			buf.append("video");
		}
		if(audioCapable) {
			if(videoCapable) {
				buf.append(" ");
			}
			buf.append("audio");
		}
		buf.append("\"/>");
		return openingTag + buf.toString() + afterOpeningTag;
	}

	@Override
	public String toString() {
		return "PresenceCap[" + super.toString() + ", audioCapable=" + audioCapable + ", videoCapable=" + videoCapable + "]";
	}

}
