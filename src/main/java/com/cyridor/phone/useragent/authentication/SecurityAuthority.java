package com.cyridor.phone.useragent.authentication;

/**
 * Asked for credentials when authentication is required.
 * The application SA implementations obtain the credentials - in some way -
 * and give them back. If the application does not 
 * have an implementation it must install a dummy SA that one way or another 
 * obtains the credentials.
 *
 * To keep track of why authentication is needed there are constants
 * that can be interpreted in the implementation.
 */
public interface SecurityAuthority
{
    /** 
     * Authentication is needed.
     * Can be used to prompt for credentials (both username and password.)
     */
    public static final int AUTHENTICATION_REQUIRED = 0; 
    
    /** 
	 * Username given combined with stored realm did not work. 
	 * Password should contain an error message that informs the user.
	 * Should prompt for password only if not editable.
	 */
	public static final int WRONG_PASSWORD = 1;

	/** 
	 * Username and possibly realm were wrong. Shall either prompt
	 * for realm (for removal from persistent storage) or username.
	 * (The error message should be shown in both situations.) 
	 */
	public static final int WRONG_USERNAME = 2;
	
	/** 
	 * There's something wrong causing a connection failure.
	 * Should show an informative message, but no additional input
	 * is needed. 
	 */
	public static final int CONNECTION_FAILED = 3;
	
    	
    /**
	 * Application's implementation of SA should determine the username and password to use
     * according to the parameters given and return them in a UserCredentials object.
     * Application should also set as persistent if the user specifies persistent storage.
     * 
     * @param realm
     *        The realm provided by the authentication challenge.
     * @param reason one of the constants above
     */  
    public UserCredentials obtainCredentials(String realm, UserCredentials previousCredentials, int reason);
    
    /**
     * Implementation of SA should determine the credentials to use for the given realm.
     * @return the credentials that shall be used for this realm.
     */    
    public UserCredentials obtainCredentials(String realm, UserCredentials previousCredentials);
    
    /**
     * The instance should set it's editable status. The implementation of SA should only allow the user
     * to edit the username if this is true. The implementation should use one password
     * for several realms if this is false.
     * @param editable should be true to prompt for realm and username for the user to supply
     * to obtainCredentials.
     */
    public void setUserNameEditable(boolean editable);


	/**
	 * @see #setUserNameEditable
	 * @return true if the user name is editable
	 */
	public boolean isUserNameEditable();
}
