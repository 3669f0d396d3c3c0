package gov.nist.javax.sip.stack;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Nist Stack handshakeCompleted event.
 *
 */
public class HandshakeCompletedListenerImpl implements 
			HandshakeCompletedListener {
	
	private HandshakeCompletedEvent handshakeCompletedEvent; 
	private Object eventWaitObject = new Object();
	
	/**
	 * Constructor.
	 * @param senderTLSHandler channel this listener registers itself with
	 */
	public HandshakeCompletedListenerImpl(TLSMessageChannel senderTLSHandler	) {
		senderTLSHandler.setHandshakeCompletedListener(this);
	}

    /**
     * Handshake completed event.
     * @param event Handshake completed event.
     */
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		this.handshakeCompletedEvent = event;
		synchronized(eventWaitObject) {
			eventWaitObject.notify();
		}
	}

	
	/**
	 * Get the handshakeCompletedEvent
	 * @return the handshakeCompletedEvent
	 */
	public HandshakeCompletedEvent getHandshakeCompletedEvent() {
		try {
			synchronized(eventWaitObject) {
				if(handshakeCompletedEvent == null) {
					eventWaitObject.wait(5*1000);
				}
			}
		} catch (InterruptedException ex) {
			
		}
		return handshakeCompletedEvent;
	}

}
