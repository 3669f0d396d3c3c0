package com.cyridor.phone.useragent.authentication;

/**
 * Every implementation of an authentication method must implement this.
 * The implementation is initialized with the parameters found in the
 * AUTHENTICATE header of the proxy server.
 */

public interface ClientAuthenticationMethod
{

	/**
	 * Checks that the parameters are valid and initializes the method
	 * with the given parameters or throws an exception if something is
	 * not ok.
	 * 
	 * @throws Exception
	 *             if initialization of the algorithm fails
	 */
	public void initialize(String userName, String password, String realm,
			String nonce, String cnonce, String nc, String uri, String method)
			throws Exception;

	/**
	 * Calculates the response value based on the parameters given in
	 * initialize and returns it as a string according to the authentication
	 * method that is implemented.
	 * 
	 * @return the calculation result as a string
	 */
	public String generateResponse();

}
