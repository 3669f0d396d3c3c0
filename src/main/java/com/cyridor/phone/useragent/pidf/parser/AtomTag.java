package com.cyridor.phone.useragent.pidf.parser;

//<atom>
//
//   Holds one address with its status, as createXMLBody builds it.
//

public class AtomTag {
	private String id = null;
	private AddressTag addressTag = null;

	public AtomTag() {

	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAddressTag(AddressTag addressTag) {
		this.addressTag = addressTag;
	}

	@Override
	public String toString() {
		String aTag = "<atom id=\"" + id + "\">\n";
		if (addressTag != null)
			aTag += addressTag.toString();
		return aTag + "</atom>\n";
	}
}
