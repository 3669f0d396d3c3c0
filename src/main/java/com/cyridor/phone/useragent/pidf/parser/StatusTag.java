package com.cyridor.phone.useragent.pidf.parser;

//<status>
//
//   The basic status of a tuple or address, e.g. open or closed.
//

public class StatusTag {
	private String status = null;

	public StatusTag() {

	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "<status>\n<basic>" + status + "</basic>\n</status>\n";
	}
}
