/*
 * handleChallenge copies the challenged request, raises its CSeq, strips old authorization and the
 * Via branch, then for each WWW- or Proxy-Authenticate header finds or obtains credentials for its
 * realm and adds a digest header built by createAuthorization. The cache maps each realm to its
 * credentials plus the branch IDs of retries sent with them; finding the challenged branch there
 * means those credentials were rejected, so the realm is forgotten and no retry is made. The
 * header factory and security authority must be set first.
 */
package com.cyridor.phone.useragent.authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.SipProvider;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Answers 401 and 407 challenges with digest credentials from the SecurityAuthority, kept per
 * realm together with the branch IDs of the requests that carried them.
 */
public class SipSecurityManager {

    static final Logger logger = Logger.getLogger(SipSecurityManager.class.getName());

    private HeaderFactory headerFactory;
    private SecurityAuthority securityAuthority;
    /**
     * One entry per realm, shared by all challenges; handleChallenge is synchronized because it
     * reads and changes this map.
     */
    private final Map<String, CredentialsCacheEntry> cachedCredentials = new HashMap<String, CredentialsCacheEntry>();
    private final Random random = new Random();

    public void setHeaderFactory(HeaderFactory headerFactory) {
        this.headerFactory = headerFactory;
    }

    public void setSecurityAuthority(SecurityAuthority securityAuthority) {
        this.securityAuthority = securityAuthority;
    }

    /**
     * Builds a new client transaction for the challenged request, with a higher CSeq and an
     * Authorization or Proxy-Authorization header for each challenge. Returns null when no answer
     * can be built, or when the challenged request already carried our answer for the realm (the
     * credentials were refused).
     */
    public synchronized ClientTransaction handleChallenge(Response challenge,
            ClientTransaction challengedTransaction, SipProvider transactionCreator) {
        try {
            String branchID = challengedTransaction.getBranchId();
            Request request = (Request) challengedTransaction.getRequest().clone();
            // Old answers are removed so the retry carries only headers for the current
            // challenges.
            request.removeHeader(AuthorizationHeader.NAME);
            request.removeHeader(ProxyAuthorizationHeader.NAME);
            CSeqHeader cSeq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
            // The retry needs a new CSeq number, e.g. 1 becomes 2; the method stays.
            cSeq.setSeqNumber(cSeq.getSeqNumber() + 1);
            // the stack gives the new transaction a new branch
            ((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");

            List<WWWAuthenticateHeader> challenges = new ArrayList<WWWAuthenticateHeader>();
            // In JAIN SIP ProxyAuthenticateHeader extends WWWAuthenticateHeader, so both kinds fit
            // one list, WWW ones first.
            for (String name : new String[] { WWWAuthenticateHeader.NAME, ProxyAuthenticateHeader.NAME }) {
                for (ListIterator<?> it = challenge.getHeaders(name); it.hasNext();) {
                    challenges.add((WWWAuthenticateHeader) it.next());
                }
            }
            // A response without any authenticate header gives nothing to answer.
            if (challenges.isEmpty()) {
                return null;
            }

            List<CredentialsCacheEntry> used = new ArrayList<CredentialsCacheEntry>();
            for (WWWAuthenticateHeader authenticate : challenges) {
                String realm = authenticate.getRealm();
                CredentialsCacheEntry entry = cachedCredentials.get(realm);
                // This branch was pushed when a retry was sent with this entry, so a new challenge
                // to it means the credentials failed; dropping the entry makes the next challenge
                // ask the authority again.
                if (entry != null && entry.popBranchID(branchID)) {
                    logger.info("credentials refused for realm " + realm);
                    cachedCredentials.remove(realm);
                    return null;
                }
                if (entry == null) {
                    UserCredentials credentials = securityAuthority.obtainCredentials(realm,
                            new UserCredentials(), SecurityAuthority.AUTHENTICATION_REQUIRED);
                    // A null answer ends the attempt without caching anything.
                    if (credentials == null) {
                        return null;
                    }
                    entry = new CredentialsCacheEntry();
                    entry.userCredentials = credentials;
                    // Cached before the transaction exists, so if creating it fails the entry
                    // stays without a branch.
                    cachedCredentials.put(realm, entry);
                }
                request.addHeader(createAuthorization(request, authenticate, entry.userCredentials));
                used.add(entry);
            }

            // Its branch is recorded on every entry used, so a 401 or 407 to this retry is
            // recognised as refused credentials.
            ClientTransaction retry = transactionCreator.getNewClientTransaction(request);
            for (CredentialsCacheEntry entry : used) {
                entry.pushBranchID(retry.getBranchId());
            }
            return retry;
        } catch (Exception ex) {
            // Any failure, including an unset header factory or authority, is logged and returns
            // null rather than throwing.
            logger.log(Level.WARNING, "failed to answer the authentication challenge", ex);
            return null;
        }
    }

    private AuthorizationHeader createAuthorization(Request request, WWWAuthenticateHeader authenticate,
            UserCredentials credentials) throws Exception {
        boolean qopAuth = false;
        if (authenticate.getQop() != null) {
            // qop is a comma list: "auth,auth-int" enables auth, while "auth-int" alone leaves
            // qopAuth false and the RFC 2069 response is used.
            for (String qop : authenticate.getQop().split(",")) {
                qopAuth |= qop.trim().equalsIgnoreCase("auth");
            }
        }
        String cnonce = qopAuth ? Long.toHexString(random.nextLong()) : null;
        // Each header counts this nonce once, matching setNonceCount(1) below.
        String nc = "00000001";

        ClientAuthenticationMethod digest = new DigestClientAuthentication();
        digest.initialize(credentials.getUserName(), credentials.getPasswordAsString(), authenticate.getRealm(),
                authenticate.getNonce(), cnonce, nc, request.getRequestURI().toString(), request.getMethod());

        // Proxy challenges get a Proxy-Authorization header, WWW ones an Authorization header.
        AuthorizationHeader authorization = authenticate instanceof ProxyAuthenticateHeader
                ? headerFactory.createProxyAuthorizationHeader("Digest")
                : headerFactory.createAuthorizationHeader("Digest");
        authorization.setUsername(credentials.getUserName());
        authorization.setRealm(authenticate.getRealm());
        authorization.setNonce(authenticate.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setResponse(digest.generateResponse());
        authorization.setAlgorithm("MD5");
        if (authenticate.getOpaque() != null) {
            authorization.setOpaque(authenticate.getOpaque());
        }
        // qop, cnonce and nc are sent only with qop=auth, matching the response form the digest
        // chose.
        if (qopAuth) {
            authorization.setQop("auth");
            authorization.setCNonce(cnonce);
            authorization.setNonceCount(1);
        }
        return authorization;
    }
}
