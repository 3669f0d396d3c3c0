/*
 * Keeps the list of live audio calls, and every add, remove and scan locks on that list. Calls are
 * found by dialog identity or by Call-ID. removeAudioCall ends a call's status and media before it
 * drops the call. The status queries scan the same list.
 */
package com.cyridor.phone.useragent.call;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.sip.Dialog;
import javax.sip.header.CallIdHeader;

public class CallManager
{

	static final Logger logger = Logger.getLogger(CallManager.class.getName());
	
	private final ArrayList<AudioCall> audioCalls = new ArrayList<AudioCall>();

	public CallManager()
	{
	}

	/**
	 * Compares dialogs by reference and returns the first match, or null.
	 */
	public AudioCall findAudioCall(Dialog dialog)
	{
		synchronized (audioCalls)
		{
			for ( AudioCall ac : audioCalls )
			{
				if (ac.getDialog() == dialog )
					return ac;
			}
		}
		return null;
	}

	public AudioCall findAudioCall(CallIdHeader callIDHeader)
	{
		return findAudioCall(callIDHeader.getCallId());
	}

	/**
	 * Matches Call-IDs without regard to case, so every stored call must already have a dialog.
	 */
	public AudioCall findAudioCall(String callId)
	{
		synchronized (audioCalls)
		{
			for ( AudioCall ac : audioCalls )
			{
				String callIdString = ac.getDialog().getCallId().getCallId();
				if (callIdString.equalsIgnoreCase(callId))
					return ac;

			}
		}
		return null;
	}

	public void addAudioCall(AudioCall audioCall)
	{
		synchronized (audioCalls)
		{
			audioCalls.add(audioCall);
		}

	}
	
	/**
	 * TERMINATED is set first, so the listener hears the terminated dialog state while the call
	 * still has its dialog. The media is closed next, and then the call is removed.
	 */
	public void removeAudioCall(AudioCall ac)
	{
		ac.setStatus(Call.TERMINATED);
		
		ac.getMediaSession().close();

		synchronized (audioCalls)
		{
			audioCalls.remove(ac);
		}
		
		logger.info("Audio Call removed : " + ac.getDialog().getCallId());
	}

	public boolean hasCallInState(int call_status)
	{
		
		synchronized (audioCalls)
		{
			for ( AudioCall ac : audioCalls )
			{
						if (ac.getStatus()  == call_status)
								return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a new list, so callers can iterate it without holding the lock. BUSY calls count as
	 * active, while calls in CANCEL, TERMINATED, TRANSFERRING, TEMPORARY_UNAVAILABLE or status 0
	 * are left out.
	 */
	public ArrayList<AudioCall> getAllActiveCalls()
	{
		ArrayList<AudioCall> acls = new ArrayList<AudioCall>();
		
		synchronized (audioCalls)
		{
			for ( AudioCall ac : audioCalls )
			{
						switch (ac.getStatus())
						{
							case Call.INCOMING_CALL:
							case Call.BUSY:
							case Call.IN_A_CALL:
							case Call.ON_HOLD:
							case Call.RINGING:
							case Call.TRYING:
								acls.add(ac);
						}
			}
		}
		
		return acls;
	}

}
