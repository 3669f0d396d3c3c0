package com.cyridor.phone.useragent.call;

import javax.sip.Dialog;

/**
 * Status codes 1 to 10. AudioCall maps them to dialog states; CallManager counts all but CANCEL,
 * TEMPORARY_UNAVAILABLE, TERMINATED and TRANSFERRING as active.
 */
public interface Call
{

	/** This is the initial status when a call is going to user */
	final static int TRYING = 1;
	
	final static int RINGING = 2;
	
	/** Status of a call when we are in a call */
	final static int IN_A_CALL = 3;
	
	/** Status set when we are called */
	final static int INCOMING_CALL = 4;
	
	final static int BUSY = 5;
	
	final static int CANCEL = 6;
	
	final static int TEMPORARY_UNAVAILABLE = 7;
	
	final static int TERMINATED = 8;
	
	final static int ON_HOLD = 9;
	
	final static int TRANSFERRING = 10;

	/** Who is the remote party */
	String getCallee();

	void setCallee(String callee);

	Dialog getDialog();

	void setDialog(Dialog dialog);

	int getStatus();

	void setStatus(int status);

}
