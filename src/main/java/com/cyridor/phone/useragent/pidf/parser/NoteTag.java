/*
 * Holds one note string for a PIDF tuple and renders it as a note element line.
 */
package com.cyridor.phone.useragent.pidf.parser;

public class NoteTag {
	private String note = null;

	public NoteTag() {

	}

	public void setNoteTag(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	@Override
	public String toString() {
		return "<note>" + note + "</note>\n";
	}
}
