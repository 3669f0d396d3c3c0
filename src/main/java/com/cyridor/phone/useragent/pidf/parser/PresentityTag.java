package com.cyridor.phone.useragent.pidf.parser;

//<presentity>
//
//   Names the subscriber whose presence the document describes.
//

public class PresentityTag {
	private String uri = null;

	public PresentityTag() {

	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return "<presentity uri=\"" + uri + "\"/>\n";
	}
}
