package com.cyridor.phone.useragent;

import com.cyridor.phone.SipStackLogger;
import com.cyridor.phone.sip.MethodProcessor;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.router.MessengerHop;
import com.cyridor.phone.useragent.router.MessengerRouter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Receives all events from the SIP stack and hands each to the processors registered for its
 * method. It also creates and owns the stack, the listening point and the provider.
 */
public class MessageListener implements SipListener {

	static final Logger logger = Logger.getLogger(MessageListener.class
			.getName());

	public static SipFactory sipFactory = SipFactory.getInstance();
	private final HashMap<String, List<MethodProcessor>> methodProcessors = new HashMap<String, List<MethodProcessor>>();

	public SipStack sipStack;
	/**
	 * This is static, so every instance shares one listening point. ProtocolProvider reads it to
	 * build Contact and Via headers, and start resets it.
	 */
	public static ListeningPoint lp = null;
	public SipProvider sipProvider;
	public UserAgent mUserAgent;

	private Configuration configuration;

	private SipURI userSipURI = null;

	private UserAgentListener mUserAgentListener;

	public SipURI getUserSipURI() {
		return this.userSipURI;
	}

	/**
	 * Creates a new instance of message listener. 
	 * 
	 * @param userAgent the user agent.
	 * @param configuration the sip configuration. 
	 * @param userAgentListener the listener notified of fatal errors.
	 */
	
	public MessageListener(UserAgent userAgent, 
			Configuration configuration, UserAgentListener userAgentListener) {

		this.mUserAgent = userAgent;
		this.configuration = configuration;
		this.mUserAgentListener = userAgentListener;

	}

	/**
	 * Processors are kept per method in registration order, and the same processor can be added
	 * more than once.
	 */
	public void registerMethodProcessor(String method, MethodProcessor methodProcessor) {
		List<MethodProcessor> methodProcessorsList = methodProcessors.get(method);

		if (methodProcessorsList == null) {
			methodProcessorsList = new ArrayList<MethodProcessor>();
			methodProcessors.put(method, methodProcessorsList);
		}

		if (methodProcessorsList != null)
			methodProcessorsList.add(methodProcessor);

	}

	/**
	 * This method is directly invoked by the jain-sip stack when an incoming
	 * request has been received. This implementation just forwards the request
	 * to corresponding processor.
	 * 
	 * @param requestEvent requestEvent that the received request is
	 *            encapsulated in.
	 * 
	 */
	public void processRequest(RequestEvent requestEvent) {

		Request request = requestEvent.getRequest();
		String method = request.getMethod();

		// Processors are tried in order until one returns true. A method with no processor gets no
		// handling here at all.
		List<MethodProcessor> methodProcessorsList = methodProcessors.get(method);

		if (methodProcessorsList != null)
			for (MethodProcessor methodProcessor : methodProcessorsList) {
				if (methodProcessor.processRequest(requestEvent))
					break;
			}
		return;

	}

	/**
	 * Processes a response by forwarding it to the corresponding method
	 * processor.
	 * 
	 * @param responseEvent the responseEvent that we need to process.
	 */
	public void processResponse(ResponseEvent responseEvent) {

		Response response = responseEvent.getResponse();
		// A response has no method of its own, so it is routed by the method in its CSeq header.
		CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		String method = cseqHeader.getMethod();
		
		List<MethodProcessor> methodProcessorsList = methodProcessors.get(method);

		if (methodProcessorsList != null)
			for (MethodProcessor methodProcessor : methodProcessorsList) {
				if (methodProcessor.processResponse(responseEvent)) {
					break;
				}
			}

	}

	/**
	 * This method is called by the SIP stack when a timeout event occurs. See
	 * corresponding RFCs on when and under which conditions a timeout event is
	 * generated. This implementation logs the timed out request and forwards
	 * the event to the corresponding method processors.
	 * 
	 * @param timeoutEvent the timeout event that we're receiving.
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		
		Request request;
		if (timeoutEvent.isServerTransaction()) {
			request = timeoutEvent.getServerTransaction().getRequest();
		} else {
			request = timeoutEvent.getClientTransaction().getRequest();
		}

		// The request is cloned so that removing the body for the log line leaves the
		// transaction's request untouched.
		request = (Request) request.clone();
		request.removeContent();

		logger.info("Timeout event received on this request : " + request);

		String method = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getMethod();
		
		List<MethodProcessor> methodProcessorsList = methodProcessors.get(method);

		if (methodProcessorsList != null)
			for (MethodProcessor methodProcessor : methodProcessorsList) {
				if (methodProcessor.processTimeout(timeoutEvent))
					break;
			}

	}

	/**
	 * Process a transaction terminated event.
	 * 
	 * @param transactionTerminatedEvent
	 */
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
		
	}

	/**
	 * This method may be utilized by a JAIN SIP Provider to notify an
	 * application of an abnormal condition with the transport of a message
	 * after the message has left the application and cannot be recovered.
	 * 
	 * This event is informational and does not require any specific
	 * application response. The JAIN SIP Provider takes it on itself to
	 * recover.
	 * 
	 * @param event the ioExceptionEvent specifying the error.
	 */
	public void processIOException(IOExceptionEvent event) {
		
	}

	/**
	 * This event is delivered when the dialog is terminated, typically by
	 * timeouts firing. If the dialog does not transit to the "Terminated" state
	 * after a given timeout a DialogTerminatedEvent is delivered to the
	 * application.
	 */
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		// Drops the call bound to the ended dialog, if there is one.
		AudioCall call = mUserAgent.getCallManager().findAudioCall(dialogTerminatedEvent.getDialog());

		if( call != null ) {
			mUserAgent.getCallManager().removeAudioCall(call);
		}
	}


	/**
	 * Initialize the stack and start listening on the configured port and ip
	 * address.
	 *      
	 * @param protocolProvider the protocol.
	 */
	public void start(ProtocolProvider protocolProvider) {

		// "gov.nist" selects the NIST JAIN SIP implementation.
		sipFactory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.RETRANSMISSION_FILTER",
				this.configuration.retransmissionFilter);
		properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT","false");
		properties.setProperty("javax.sip.STACK_NAME", this.configuration.stackName);
		properties.setProperty("javax.sip.ROUTER_PATH", MessengerRouter.class
				.getName());
		// Written as host:port/transport, for example "pbx:5060/udp".
		properties.setProperty("javax.sip.OUTBOUND_PROXY",
				this.configuration.outboundProxy + ":"
						+ this.configuration.proxyPort + "/"
						+ this.configuration.signalingTransport);
		properties.setProperty("gov.nist.javax.sip.STACK_LOGGER",
				SipStackLogger.class.getName());

		Configuration conf = getConfiguration();
		String fullAddress = conf.userURI;

		try {
			// The user part is everything before the first '@', and the host part is everything
			// after it.
			String userName = fullAddress.substring(0, fullAddress.indexOf("@"));
			String remainder = fullAddress.substring(fullAddress.indexOf("@") + 1, fullAddress.length());

			this.userSipURI = protocolProvider.getAddressFactory().createSipURI(userName, remainder);

		} catch (ParseException ex) {
            logger.log(Level.WARNING, fullAddress + " is not a legal SIP uri! ", ex);
		}

		try {
			this.sipStack = sipFactory.createSipStack(properties);
		} catch (PeerUnavailableException e) {
			// The failure is reported through fatalError, and nothing more can be started.
			logger.log(Level.WARNING, "failed to create sip stack", e);

			this.mUserAgentListener.fatalError("Error creating the communication stack. \nCould not find communication stack!");
			return;
		}

		lp = null;

		// first try ports 8500-8519, then random ports in 8500-9523
		for (int i = 0; i < 50 && lp == null; i++) {
			try {
				// For i below 20 the port is 8500+i. After that it is 8500 plus nextInt(1024), so
				// 8500..9523, for at most 50 tries. conf.listeningPort keeps the last port tried.
				conf.listeningPort = (8500 + (i < 20 ? i
						: new Random().nextInt(1024)));
				lp = this.sipStack.createListeningPoint(conf.stackIPAddress,
						conf.listeningPort,
						conf.signalingTransport);
			} catch (TransportNotSupportedException ex) {
				logger.log(Level.WARNING, "failed to create listening point", ex);
			} catch (InvalidArgumentException ex) {
				// An InvalidArgumentException is taken to mean the port is in use, and the next
				// one is tried.
				logger.info("could not create listening point at port: " + conf.listeningPort);
			}
		}

		try {
			this.sipProvider = sipStack.createSipProvider(lp);
			// Until this listener is added, the stack delivers no events to this class.
			this.sipProvider.addSipListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.mUserAgentListener.fatalError("Error creating the communication stack. \nOnly one instance of this applet "
					+ "is allowed!");
		}

	}

	/**
	 * Returns the configuration.
	 * 
	 * @return the sip configuration.
	 */
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Resets the domain name and port of the configured outbound proxy as well
	 * as the transport in use.
	 */
	public void resetOutBoundProxy() {
		
		// The cast relies on the MessengerRouter set through ROUTER_PATH in start. The host is set
		// to outboundProxy, as in start.
		MessengerHop proxyHop = (MessengerHop) this.sipStack.getRouter().getOutboundProxy();
		proxyHop.setHost(this.configuration.outboundProxy);
		proxyHop.setPort(this.configuration.proxyPort);
		proxyHop.setTransport(this.configuration.signalingTransport);
	}

	/**
	 * Returns a List containing the Strings representing the supported methods.
	 *
	 * @return the methods who have method processors associated.
	 *
	 */
	List<String> getSupportedMethods() {
		// A copy is returned, so callers cannot change the map. Its order is not defined.
		return new ArrayList<String>(methodProcessors.keySet());
	}


}
