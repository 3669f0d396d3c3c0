/*
 * Computes the MD5 digest response from stored parameters: initialize checks and keeps them, then
 * generateResponse hashes user, realm and password into HA1 and method and URI into HA2, and
 * combines both with the nonce, adding nc and cnonce when a cnonce was given.
 */
package com.cyridor.phone.useragent.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of RFC 2617. Given a cnonce, the response is the qop=auth one; without, the
 * RFC 2069 one.
 */
class DigestClientAuthentication implements ClientAuthenticationMethod {

    private String userName;
    private String password;
    private String realm;
    private String nonce;
    private String cnonce;
    private String nc;
    private String uri;
    private String method;

    public void initialize(String userName, String password, String realm, String nonce,
            String cnonce, String nc, String uri, String method) throws Exception {
        // cnonce and nc may be null; a null cnonce selects the shorter response form.
        if (userName == null || password == null || realm == null || nonce == null || uri == null
                || method == null) {
            throw new Exception("missing digest parameter");
        }
        this.userName = userName;
        this.password = password;
        this.realm = realm;
        this.nonce = nonce;
        this.cnonce = cnonce;
        this.nc = nc;
        this.uri = uri;
        this.method = method;
    }

    public String generateResponse() {
        String ha1 = md5(userName + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        if (cnonce == null) {
            // e.g. HA1, nonce "abc" and HA2 are hashed as "HA1:abc:HA2".
            return md5(ha1 + ":" + nonce + ":" + ha2);
        }
        // e.g. nc "00000001" and cnonce "1a2b" hash "HA1:nonce:00000001:1a2b:auth:HA2".
        return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // ISO-8859-1 turns each character below 256 into exactly one byte before hashing.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                // Masking gives 0..255, so each of the 16 digest bytes becomes two lowercase hex
                // digits, a 32-character result.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // MD5 is a required algorithm of every Java platform, so this only wraps the checked
            // exception.
            throw new IllegalStateException(ex);
        }
    }
}
