package com.cyridor.phone.useragent.authentication;

public class UserCredentials { 
	private String userName = null;	
	private char[] password = null;
    private boolean storePassword = false;
    
    /**
     * This class serves as a struct for the pieces of information
     * that is associated with user authentication purposes.
     */
	public UserCredentials() {	
	}

    /**
     * set user name to the value of name.		
     * @param name
     */
    public void setUserName(String name) {
        this.userName = name;
    }
    public String getUserName() {
        return userName;
    }
    /**
     * set password to the value of password.		
     * @param password
     */
    public void setPassword(char[] password) {
        // The array is kept by reference, so later changes to it by the caller change these
        // credentials.
        this.password = password;
    }
    
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public char[] getPassword() {
		return this.password;
	}
	/**
	 * Throws NullPointerException when no password has been set.
	 */
	public String getPasswordAsString() {
		return new String(password);
	}    
    public void setPasswordPersistent(boolean storePassword) {
        this.storePassword = storePassword;
    }
    public boolean isPasswordPersistent() {
        return storePassword;
    }
}
