package com.cyridor.phone.useragent;

/**
 * A plain holder for a registered flag and a progress code, with no synchronization.
 */
public class RegisterStatus {

	/**
	 * No progress.
	 */
	public static final int PROGRESS_NONE = 0;
	/**
	 * Progress is registering.
	 */
	public static final int PROGRESS_REGISTERING = 1;
	/**
	 * Progress is unregistering.
	 */
	public static final int PROGRESS_UNREGISTERING = 2;
	/**
	 * Progress is authentication required.
	 */
	public static final int PROGRESS_AUTHENTICATION_REQUIRED = 3;
	/**
	 * Progress is authentication failed.
	 */
	public static final int PROGRESS_AUTHENTICATION_FAILED = 4;
	/**
	 * Progress is cannot reach the server or
	 * protocol not supported by server.
	 */
	public static final int CANNOT_REACH_THE_SERVER = 5;
	/**
	 * Progress is that the chosen interface is usable but connection
	 * with the service provider failed.
	 */
	public static final int CANNOT_CONNECT_USING_THIS_INTERFACE = 6;
	/**
	 * Progress is interface is unavailable (like network down).
	 */
	public static final int INTERFACE_IS_UNAVAILABLE = 7;

	/**
	 * Whether is registered or not.
	 */
	private boolean registered = false;
	/**
	 * The registering progress, one of the PROGRESS_XXX
	 * constants.
	 */
	private int registerProgress = PROGRESS_NONE;

	/**
	 * Whether is registered or not.
	 * @return true if registered
	 */
	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Returns the progress of the registration.
	 * @return the registration progress
	 */
	public int getProgress() {
		return registerProgress;
	}

	/**
	 * Sets whether the registration was successful or not.
	 */
	public void setRegistered(boolean b) {
		// This flag and the progress code are independent, and setting one does not change the
		// other.
		this.registered = b;
	}

	/**
	 * Sets the progress of the registration.
	 */
	public void setProgress(int progress) {
		// Any int is accepted. Nothing checks it against the constants above.
		this.registerProgress = progress;
	}

}
