package com.cyridor.phone.useragent;

import com.cyridor.phone.useragent.authentication.SecurityAuthority;
import com.cyridor.phone.useragent.authentication.SipSecurityManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AllowHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * Holds the JAIN SIP factories and builds the common headers from the configuration and the shared
 * listening point. messageListener must be set before any of the header methods are called.
 */
public class ProtocolProvider {

	/**
	 * The address factory used for creating addresses of messages.
	 */
	private AddressFactory addressFactory;
	/**
	 * The header factory we use to go through the process of creating headers
	 * for our messages.
	 */
	private HeaderFactory headerFactory;

	/**
	 * The message factory used for creating messages.
	 */
	private SipMessageFactory messageFactory;

	/**
	 * The manager taking care of all authentications of sessions created by
	 * this provider.
	 */
	private SipSecurityManager sipSecurityManager;

	private MaxForwardsHeader maxForwardsHeader = null;

	private UserAgentHeader userAgentHeader = null;

	/**
	 * This field is set from outside after construction. The Contact, Via and address builders all
	 * dereference it.
	 */
	public MessageListener messageListener = null;

	/**
	 * Registered event packages.
	 */
	private final List<String> registeredEvents = new ArrayList<String>();


	/**
	 * Creates an instance with all factories initialized.
	 */
	public ProtocolProvider(SecurityAuthority securityAuthority) {
		try {
			SipFactory sipFactory = SipFactory.getInstance();
			this.headerFactory = sipFactory.createHeaderFactory();
			this.addressFactory= sipFactory.createAddressFactory();
			// If the SIP factory is unavailable, the failure is logged and the factories stay
			// null.
			this.messageFactory = new SipMessageFactory(this);

		} catch (PeerUnavailableException ex) {
			Logger.getLogger(ProtocolProvider.class.getName()).log(Level.SEVERE, null, ex);
		}

		// The security manager is created even when factory creation failed, in which case it gets
		// a null header factory.
		this.sipSecurityManager = new SipSecurityManager();
		this.sipSecurityManager.setHeaderFactory(headerFactory);
		this.sipSecurityManager.setSecurityAuthority(securityAuthority);

	}

	/**
	 * Returns the user agent header.
	 * @return UserAgentHeader
	 */
	public UserAgentHeader getSipCommUserAgentHeader() {
		// The header is cached after the first success. A ParseException returns null, and the
		// next call tries again.
		if (this.userAgentHeader == null) {
			try {
				List<String> userAgentTokens = new LinkedList<String>();
				userAgentTokens.add("DalmeLia");
				userAgentTokens.add("2.0.1");
				
				String os = System.getProperty("os.name");
				userAgentTokens.add(os);

				userAgentHeader = this.headerFactory.createUserAgentHeader(userAgentTokens);

			} catch (ParseException ex) {
				return null;
			}
		}

		return userAgentHeader;
	}

	/**
	 * Create a contact header pointing to the current configuration.
	 *
	 * @return The created contact header, or null if it could not be parsed.
	 */
	public ContactHeader getContactHeader(SipURI intendedDestination) {
		
		try {
			
			// The port comes from the listening point opened in MessageListener.start, and the
			// host from contactIPAddress.
			ListeningPoint localLP = MessageListener.lp;
			String contactAddr = messageListener.getConfiguration().contactIPAddress;

			SipURI contactURI = this.addressFactory.createSipURI(messageListener.getUserSipURI().getUser(), contactAddr);
			contactURI.setTransportParam(messageListener.getConfiguration().signalingTransport);
			contactURI.setPort(localLP.getPort());

			return headerFactory.createContactHeader(this.addressFactory.createAddress(contactURI));
		} catch (ParseException ex) {
			return null;
		}
		
	}

	
	/**
	 * Creates an AllowHeader listing all methods that are not REGISTER .
	 *
	 * @return the newly created AllowHeader listing all supported methods
	 * except REGISTER.
	 *
	 * @throws ParseException if there is an error parsing the headers.
	 */
	public AllowHeader getAllowHeader() throws ParseException {
		// For INVITE, BYE and REGISTER registered, this gives "INVITE,BYE", in the map's order. i
		// counts the methods added, so the first one gets no comma.
		String methods = "";
		int i = 0;

		for (String method : getSupportedMethods()) {
			if (!method.equals(Request.REGISTER)) {
				methods += (i == 0 ? "" : ",") + method;
				i++;
			}
		}

		return headerFactory.createAllowHeader(methods);
	}

	/**
	 * Returns the security manager that will be used for resolving security
	 * challenged by remote parties during the authentication procedure.
	 *
	 * @return the <tt>SipSecurityManager</tt> that will be used for resolving
	 * security challenged by remote parties during the authentication
	 * procedure.
	 */
	public SipSecurityManager getSipSecurityManager() {
		return this.sipSecurityManager;
	}
	
	/**
	 * The method returns the factory used for producing sip addresses of
	 * messages internally.
	 *
	 * @return the {@link AddressFactory} currently in use by this provider.
	 * @see AddressFactory
	 */
	public AddressFactory getAddressFactory() {
		return this.addressFactory;
	}

	/**
	 * The method returns the factory used for producing internal headers.
	 *
	 * @return the {@link HeaderFactory} currently in use by this provider.
	 * @see HeaderFactory
	 */
	public HeaderFactory getHeaderFactory() {
		return this.headerFactory;
	}

	/**
	 * Returns our own Sip Address, built from the configured user SIP URI,
	 * with the user name as display name.
	 *
	 * @param intendedDestination the address of the host that we are trying to
	 * reach.
	 * @return Address our own address
	 */
	public Address getOurSipAddress(Address intendedDestination) {
		return getOurSipAddress((SipURI)intendedDestination.getURI());
	}

	/**
	 * Returns our own Sip Address, built from the configured user SIP URI,
	 * with the user name as display name.
	 *
	 * @param intendedDestination the address of the host that we are trying to
	 * reach.
	 * @return Address our own address, or null if it could not be parsed
	 */
	public Address getOurSipAddress(SipURI intendedDestination) {
		
		try {
			// The address is built on a clone so that changes made through it do not touch the
			// stored user URI. The user part doubles as the display name.
			SipURI ourSipURI = (SipURI)messageListener.getUserSipURI().clone();

			Address ourSipAddress = getAddressFactory().createAddress(ourSipURI.getUser(), ourSipURI);
			ourSipAddress.setDisplayName(ourSipURI.getUser());
			return ourSipAddress;

		} catch (ParseException ex) {
			return null;
		}
		
	}

	/**
	 * Returns a list with the local Via header, built from the contact address
	 * and the port and transport of the listening point.
	 *
	 * @param intendedDestination The destination that we would like our
	 * correspondent party to use in order to reach us.
	 * @return a list holding the local Via header.
	 */
	public ArrayList<ViaHeader> getLocalViaHeaders(Address intendedDestination) {
		
		return getLocalViaHeaders((SipURI) intendedDestination.getURI());
	}

	/**
	 * Returns a list with the local Via header, built from the contact address
	 * and the port and transport of the listening point.
	 *
	 * @param intendedDestination The destination that we would like our
	 * correspondent party to use in order to reach us.
	 * @return a list holding the local Via header, null if it could not be
	 * created.
	 */
	public ArrayList<ViaHeader> getLocalViaHeaders(SipURI intendedDestination) {
		
		
		ArrayList<ViaHeader> res = new ArrayList<ViaHeader>();

		try {

			ListeningPoint localLP = MessageListener.lp;
			String localAddr = this.messageListener.getConfiguration().contactIPAddress;

			// The host comes from contactIPAddress, but the port and transport come from the
			// listening point. On either exception null is returned, so no request is built
			// without a Via.
			ViaHeader h = headerFactory.createViaHeader(localAddr, localLP.getPort(), localLP.getTransport(), null);

			res.add(h);

		} catch (ParseException ex) {
			Logger.getLogger(ProtocolProvider.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		} catch (InvalidArgumentException ex) {
			Logger.getLogger(ProtocolProvider.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}

		return res;

	}

	/**
	 * 70 is the usual initial Max-Forwards value in SIP.
	 */
	int MAX_FORWARDS = 70;
	
	/**
	 * Returns a MaxForwards header with MAX_FORWARDS as value.
	 * @return MaxForwardsHeader
	 */
	public MaxForwardsHeader getMaxForwardsHeader() {

		// The header is cached once created. If creation fails it stays null, and each call tries
		// again.
		if (maxForwardsHeader == null ) {
			try {
				maxForwardsHeader = headerFactory.createMaxForwardsHeader(MAX_FORWARDS);
			} catch (InvalidArgumentException ex) {
					
			}
		}

		return maxForwardsHeader;
	}

	public SipMessageFactory getMessageFactory() {
		return this.messageFactory;
	}

	/**
	 * Returns a List containing the Strings representing the supported methods.
	 *
	 * @return the methods who have method processors associated.
	 *
	 */
	public List<String> getSupportedMethods() {
		return messageListener.getSupportedMethods();
	}

	/**
	 * Register a supported event package in EventsList.
	 *
	 * @param event The supported event
	 */
	public void registerEvent(String event) {
		// Adding under the lock keeps the list free of duplicates. getKnownEventsList hands out
		// the same list without locking.
		synchronized(registeredEvents) {
			if (!registeredEvents.contains(event))
				registeredEvents.add(event);
		}
	}

	/**
	 * Gets a list of all known events.
	 *
	 * @return List of all registered events
	 */
	public List<String> getKnownEventsList() {
		return this.registeredEvents;
	}

	public static ServerTransaction getOrCreateServerTransaction(RequestEvent requestEvent)
			throws TransactionAlreadyExistsException,
					TransactionUnavailableException {

		// The stack's existing transaction is reused when there is one. Otherwise one is created
		// on the provider that raised the event, which throws if a transaction for the request
		// already exists.
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();

		if (serverTransaction == null)
		{
			SipProvider jainSipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			serverTransaction = jainSipProvider.getNewServerTransaction(request);
		}

		return serverTransaction;
	}
}
