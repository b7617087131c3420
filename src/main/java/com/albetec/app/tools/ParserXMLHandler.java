/*
 * SAX handler that keeps in lecture the HTML text chunk starting with a body or div tag, with
 * markup before the link or div removed.
 */
package com.albetec.app.tools;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Handler
 */
public class ParserXMLHandler extends DefaultHandler {

	public String lecture;

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String tmp = new String(ch, start, length);

		if (tmp.startsWith("<body style"))
		{
			// Each matching chunk overwrites lecture, so the last match in the parse is kept.
			lecture = tmp.replaceFirst(".*<a", "<a");
			lecture = lecture.replaceAll("mfox:external:","");
		}
		else if (tmp.contains("<div style") && tmp.contains("</div>"))
		{
			lecture = tmp.replaceFirst(".*<div", "<div");
			lecture = lecture.replaceAll("mfox:external:","");
		}
	}
}
