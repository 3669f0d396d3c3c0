package com.cyridor.phone.useragent.pidf.parser;

import java.util.ArrayList;
import java.util.List;

//<presence>
//
//   The root element of a PIDF document (RFC 3863). toString writes the whole document, with the
//   address as the entity.
//

public class PresenceTag {
	private String address = null;
	private PresentityTag presentityTag = null;
	private List<TupleTag> tupleTagList = new ArrayList<TupleTag>();
	private List<AtomTag> atomTagList = new ArrayList<AtomTag>();

	public PresenceTag() {

	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPresentityTag(PresentityTag presentityTag) {
		this.presentityTag = presentityTag;
	}

	public void addTupleTag(TupleTag tupleTag) {
		tupleTagList.add(tupleTag);
	}

	public List<TupleTag> getTupleTagList() {
		return tupleTagList;
	}

	public void addAtomTag(AtomTag atomTag) {
		atomTagList.add(atomTag);
	}

	@Override
	public String toString() {
		// Without an address the entity attribute is left out.
		String presence = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\""
				+ (address != null ? " entity=\"" + address + "\"" : "") + ">\n";
		if (presentityTag != null)
			presence += presentityTag.toString();
		for (TupleTag tupleTag : tupleTagList)
			presence += tupleTag.toString();
		for (AtomTag atomTag : atomTagList)
			presence += atomTag.toString();
		return presence + "</presence>\n";
	}
}
