/*
 * Checks that a presence document made by PidfParser.createBody parses back with the same status,
 * contact and note, and that createXMLBody also yields a document the parser accepts. The
 * arguments are given as status, note, entity and contact.
 */
package com.cyridor.phone.useragent.pidf.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class PidfRoundTripTest {

    @Test
    public void createdBodyParsesBack() {
        String body = PidfParser.createBody("open", "On the phone", "pres:alice@example.com", "alice@127.0.0.1");
        assertTrue(body.startsWith("<?xml"));
        // The entity argument ends up as the entity attribute of the presence element, under the
        // PIDF namespace.
        assertTrue(body.contains("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:alice@example.com\">"));

        PidfParser parser = new PidfParser();
        parser.parsePidfString(body);
        // The body holds one tuple, and it carries the status, contact and note that were passed
        // in.
        TupleTag tuple = parser.getPresenceTag().getTupleTagList().get(0);
        assertEquals("open", tuple.getStatusTag().getStatus());
        assertEquals("alice@127.0.0.1", tuple.getContactTag().getContact());
        assertEquals("On the phone", tuple.getNoteTag().getNote());

        // the atom form is a whole document too, and its status reads back
        parser.parsePidfString(PidfParser.createXMLBody("closed", "away", "sip:bob@example.com", "bob@127.0.0.1"));
        assertEquals("closed", parser.getPresenceTag().getTupleTagList().get(0).getStatusTag().getStatus());
    }
}
