/*
 * Holds one parsed property list: parse runs a PListXMLParser with a PListXMLHandler over the
 * content string and stores whatever plist the handler built, even after a parse error, which is
 * only printed.
 */
package com.garlavo.media.neuplayer.adstitcher;

import com.garlavo.media.neuplayer.plist.PList;
import com.garlavo.media.neuplayer.plist.PListXMLHandler;
import com.garlavo.media.neuplayer.plist.PListXMLParser;

import java.io.Serializable;

/**
 * The class for storing (key/value) configuration data.
 * 
 */
public class PlistData implements Serializable {
	public static final long serialVersionUID = 123456L;

	private PList pList;

	
	public void parse(String content) {
		PListXMLHandler handler = new PListXMLHandler();
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);
		try {
			parser.parse(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();
		setpList(actualPList);

	}

	public PList getpList() {
		return pList;
	}

	public void setpList(PList pList) {
		this.pList = pList;
	}
	

}
