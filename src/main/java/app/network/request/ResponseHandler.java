/*
 * Base for response parsers: setResponse stores the raw text, then parse, implemented by each
 * subclass, reads it.
 */
package app.network.request;

import org.xml.sax.SAXException;

import app.xml.XmlParseException;

public abstract class ResponseHandler {
	public String response;
	
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	
	public abstract void parse() throws SAXException, XmlParseException;
}
