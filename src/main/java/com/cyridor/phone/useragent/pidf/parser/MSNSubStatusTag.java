package com.cyridor.phone.useragent.pidf.parser;

//<msnsubstatus>
//
//   An MSN sub-status such as online, busy or away.
//

public class MSNSubStatusTag {
	private String msnSubStatus = null;

	public MSNSubStatusTag() {

	}

	public void setMSNSubStatus(String msnSubStatus) {
		this.msnSubStatus = msnSubStatus;
	}

	@Override
	public String toString() {
		return "<msnsubstatus substatus=\"" + msnSubStatus + "\"/>\n";
	}
}
