package com.cyridor.phone.useragent.pidf.parser;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * 
 * 
 *         This is a custom xml parser. Parses PIDF xml of the incoming packets
 * 
 * 
 * 
 */

public class PidfParser {
	private PresenceTag presenceTag;// Main tag
	private TupleTag tupleTag;
	private StatusTag statusTag;
	private NoteTag noteTag;
	private ContactTag contactTag;

	private DocumentBuilderFactory documentFactory = null;
	private DocumentBuilder documentBuilder = null;
	private Document document = null;

	/**
	 * Shared by all instances and both static builders. Each generated id takes the current value,
	 * e.g. nist-sipId1000 first, and then the value is incremented.
	 */
	private static long id = 1000;

	/**
	 * Constructor
	 */
	public PidfParser() {
		// Check for a parser
		try {
			documentFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from incoming bodies
			documentFactory.setExpandEntityReferences(false);
			documentFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// A failure only prints the trace, and any features set before the failing call stay
			// in effect.
			e.printStackTrace();
		}
	}// end PidfParser.PidfParser()

	/**
	 * Parse the PIDF body
	 */
	public void parsePidfString(String body) {
		// Nothing of an earlier body is kept: one that fails to parse leaves no presence.
		presenceTag = null;
		statusTag = null;
		contactTag = null;
		try {
			StringReader stringReader = new StringReader(body);
			InputSource inputSource = new InputSource(stringReader);
			// Gives the in-memory input a base system id to resolve relative references against.
			inputSource.setSystemId("file://");

			// A new builder is made on every call, while the factory is reused.
			documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.parse(inputSource);
			
			// normalize merges adjacent text nodes, so item(0) below returns an element's whole
			// text.
			document.getDocumentElement().normalize();

			Element statusTagElement = null;
			Element contactTagElement = null;
			Element noteTagElement = null;

			boolean note = false;
			boolean contact = false;
			boolean status = false;

			Node node;
			NodeList noteValueList;
			NodeList contactValueList;
			NodeList basicValueList;
			NodeList basicList;

			String noteValue = "";
			String contactValue = "";
			String statusValue = "";

			// status tag containing only basic status is currently parsed
			// Get the status tag of the XML body
			NodeList statusList = document.getElementsByTagName("status");

			// Only the first status element is read, and any later ones are ignored.
			node = statusList.item(0);
			if (node != null) {
				status = true;
				// There is a status tag in the PIDF body . Parsing out basic
				// status tag
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					statusTagElement = (Element) node;

					basicList = statusTagElement.getElementsByTagName("basic");
					// Assumes status has a basic child whose first child is text. Otherwise an
					// unchecked exception is thrown, which none of the catches below handle.
					Element basicTagElement = (Element) basicList.item(0);

					basicValueList = basicTagElement.getChildNodes();
					statusValue = (basicValueList.item(0)).getNodeValue()
							.trim();
					System.out.println("Got status basic as " + statusValue);
				} // end if

			} // end if

			// Get the Contact Tag of the XML body
			NodeList contactList = document.getElementsByTagName("contact");
			node = contactList.item(0);
			if (node != null) {
				contact = true;
				// There is a contact tag in the PIDF body . Getting it.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					contactTagElement = (Element) node;
					contactValueList = contactTagElement.getChildNodes();
					// An empty contact element has no child, so item(0) is null and this line
					// throws.
					contactValue = (contactValueList.item(0)).getNodeValue()
							.trim();
					System.out.println("Got contact address as " + contactValue);
				}
			} // end if

			// Get the note tag of the PIDF body
			NodeList noteList = document.getElementsByTagName("note");
			node = noteList.item(0);
			if (node != null) {
				note = true;
				// There is a note tag in the PIDF body . Getting it.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					noteTagElement = (Element) node;
					noteValueList = noteTagElement.getChildNodes();
					// An empty note element has no child, so item(0) is null and this line throws.
					noteValue = (noteValueList.item(0)).getNodeValue().trim();
					System.out.println("Got note status as " + noteValue);
				}

			} // end if

			/* Creating the presence tag and readying it for setting the values */
			presenceTag = new PresenceTag();
			tupleTag = new TupleTag();

			if (status) {
				statusTag = new StatusTag();
				statusTag.setStatus(statusValue);
			}

			if (contact) {
				contactTag = new ContactTag();
				contactTag.setContactTag(contactValue);
			}

			if (note) {
				noteTag = new NoteTag();
				noteTag.setNoteTag(noteValue);
			}
			if (!note) {
				noteTag = new NoteTag();// no note found, use an empty string
				noteTag.setNoteTag("");
			}

			/* Filling the tuple tag and adding it to the presence tag */
			tupleTag.setStatusTag(statusTag);
			tupleTag.setContactTag(contactTag);
			tupleTag.setNoteTag(noteTag);
			// Without a contact element, contactValue stays empty and the URI is just sip:.
			tupleTag.setURI("sip:" + contactValue);
			tupleTag.setId("nist-sipId" + id);
			id++;

			presenceTag.addTupleTag(tupleTag);

		} catch (SAXParseException saxP_ex) {
			// Parse errors are only printed, and the caller gets no exception.
			System.out.println("--- SaxParse Exception!!");
		} catch (SAXException sax_ex) {
			System.out.println("--- Sax Exception!!");
		} catch (IOException io_ex) {
			System.out.println("--- IO Exception while parsing!!: "
					+ io_ex.getMessage());
		} catch (ParserConfigurationException pc_ex) {
			System.out.println("--- ParserConfigException!!: "
					+ pc_ex.getMessage());
		} // end catch

	}// end PidfParser.parsePidfString()

	/**
	 * Return the PresenceTag when asked
	 * 
	 * @return The presence tag
	 */
	public PresenceTag getPresenceTag() {
		// Null until a parse gets this far, and again after a body that fails to parse.
		return presenceTag;
	}// end PidfParser.getPresenceTag()

	/**
	 * Create the PIDF xml body This is a static function so that it can be
	 * called anywhere in the code and use it as per the need inside the code.
	 * 
	 * @param status
	 * @param subStatus
	 * @param subscriberName
	 * @param contactAddress
	 */
	public static String createXMLBody(String status, String subStatus,
			String subscriberName, String contactAddress) {
		// Builds an atom-based body carrying the MSN sub-status, whereas createBody builds a tuple
		// with a note.
		PresenceTag presenceTag = new PresenceTag();
		PresentityTag presentityTag = new PresentityTag();

		presentityTag.setURI(subscriberName);
		presenceTag.setPresentityTag(presentityTag);

		// adding the atomtag
		AtomTag atomTag = new AtomTag();

		StatusTag statusTag = new StatusTag();
		statusTag.setStatus(status);

		MSNSubStatusTag msnSubStatusTag = new MSNSubStatusTag();
		msnSubStatusTag.setMSNSubStatus(subStatus);

		AddressTag addressTag = new AddressTag();

		addressTag.setStatusTag(statusTag);
		addressTag.setMSNSubStatusTag(msnSubStatusTag);
		// For example, user@host becomes sip:user@host.
		addressTag.setURI("sip:" + contactAddress);

		atomTag.setAddressTag(addressTag);
		atomTag.setId("nist-sipId" + id);
		id++;

		presenceTag.addAtomTag(atomTag);
		// all the elements have been set. Call toString on it
		return presenceTag.toString();
	}// end PidfParser.createXMLBody()

	/**
	 * Builds a tuple-based body. subStatus goes into the note, and contactAddress goes into both
	 * the contact element and the sip: tuple URI.
	 */
	public static String createBody(String status, String subStatus,
			String subscriberName, String contactAddress) {
		PresenceTag presenceTag = new PresenceTag();
		presenceTag.setAddress(subscriberName);

		TupleTag tupleTag = new TupleTag();
		StatusTag statusTag = new StatusTag();
		statusTag.setStatus(status);

		ContactTag contactTag = new ContactTag();
		contactTag.setContactTag(contactAddress);

		NoteTag noteTag = new NoteTag();
		noteTag.setNoteTag(subStatus);

		tupleTag.setStatusTag(statusTag);
		tupleTag.setContactTag(contactTag);
		tupleTag.setNoteTag(noteTag);
		tupleTag.setURI("sip:" + contactAddress);
		tupleTag.setId("nist-sipId" + id);
		id++;

		presenceTag.addTupleTag(tupleTag);
		// all the elements have been set. Call toString on it
		return presenceTag.toString();
	}// end PidfParser.createBody()

}// end class
