package com.cyridor.phone.useragent.pidf.parser;

//<contact>
//
//   A contact tag places a URI in the presence information.
//

public class ContactTag {
	private String priority;
	private String contact = null;

	public ContactTag() {

	}

	public void setContactTag(String contact) {
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		// A null contact is written as the text null between the tags; the priority attribute is
		// fixed at 0.8.
		return "<contact priority=\"0.8\">" + this.contact
				+ "</contact>\n";
	}
}
