package com.cyridor.phone.useragent.authentication;

import java.util.Vector;

/**
 * Stores a user's credentials together with a transaction history
 * to keep track of the authentication progress.
 */
class CredentialsCacheEntry { 
    /** user's credentials */     
    public UserCredentials userCredentials = null; 
    /** branch IDs of the transactions sent with these credentials */
    private Vector<String>/*Branch ID*/ transactionHistory = new Vector<String>();

    /**
     * Duplicates are kept, so a branch ID pushed twice needs two pops before containsBranchID
     * returns false.
     */
    void pushBranchID(String nextBranchID ) {
        transactionHistory.add(nextBranchID ); 
    }    
    /**
     * Removes only the first match and returns false when the ID was never pushed or is already
     * gone.
     */
    boolean popBranchID(String nextBranchID) {
        return transactionHistory.remove(nextBranchID);
    }   
    boolean containsBranchID(String nextBranchID) {
        return transactionHistory.contains(nextBranchID);
    } 
}
