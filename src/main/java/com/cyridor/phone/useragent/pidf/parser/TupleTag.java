package com.cyridor.phone.useragent.pidf.parser;

//<tuple>
//
//   A tuple holds a status, a contact and a note. The URI is kept but not written.
//

public class TupleTag {
	private String id = null;
	private String uri = null;
	private StatusTag statusTag = null;
	private ContactTag contactTag = null;
	private NoteTag noteTag = null;

	public TupleTag() {

	}

	public void setId(String id) {
		this.id = id;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setStatusTag(StatusTag statusTag) {
		this.statusTag = statusTag;
	}

	public StatusTag getStatusTag() {
		return statusTag;
	}

	public void setContactTag(ContactTag contactTag) {
		this.contactTag = contactTag;
	}

	public ContactTag getContactTag() {
		return contactTag;
	}

	public void setNoteTag(NoteTag noteTag) {
		this.noteTag = noteTag;
	}

	public NoteTag getNoteTag() {
		return noteTag;
	}

	@Override
	public String toString() {
		// Children that were never set are left out.
		String tTag = "<tuple id=\"" + id + "\">\n";
		if (statusTag != null)
			tTag += statusTag.toString();
		if (contactTag != null)
			tTag += contactTag.toString();
		if (noteTag != null)
			tTag += noteTag.toString();
		return tTag + "</tuple>\n";
	}
}
