package com.cyridor.phone.useragent.pidf.parser;

//<address>
//
//   An address URI with its status and MSN sub-status.
//

public class AddressTag {
	private String uri = null;
	private StatusTag statusTag = null;
	private MSNSubStatusTag msnSubStatusTag = null;

	public AddressTag() {

	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setStatusTag(StatusTag statusTag) {
		this.statusTag = statusTag;
	}

	public void setMSNSubStatusTag(MSNSubStatusTag msnSubStatusTag) {
		this.msnSubStatusTag = msnSubStatusTag;
	}

	@Override
	public String toString() {
		// The priority attribute is fixed at 0.8, as in ContactTag.
		String aTag = "<address uri=\"" + uri + "\" priority=\"0.8\">\n";
		if (statusTag != null)
			aTag += statusTag.toString();
		if (msnSubStatusTag != null)
			aTag += msnSubStatusTag.toString();
		return aTag + "</address>\n";
	}
}
