/*
 * Checks the digest response built from username, password, realm, nonce, cnonce, nonce count, URI
 * and method. It is checked once with a cnonce and nonce count and once without them.
 */
package com.cyridor.phone.useragent.authentication;

import static org.junit.Assert.*;

import org.junit.Test;

public class DigestClientAuthenticationTest {

    static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";

    @Test
    public void responseMatchesRfc2617ExampleWithAndWithoutQop() throws Exception {
        ClientAuthenticationMethod digest = new DigestClientAuthentication();
        digest.initialize("Mufasa", "Circle Of Life", "testrealm@host.com", NONCE, "0a4f113b", "00000001",
                "/dir/index.html", "GET");
        // With a cnonce and count given, the response is computed in the qop form, which mixes in
        // the count and cnonce as well as the nonce.
        assertEquals("6629fae49393a05397450978507c4ef1", digest.generateResponse());

        // no cnonce: the challenge offered no qop, MD5(HA1:nonce:HA2)
        digest.initialize("Mufasa", "Circle Of Life", "testrealm@host.com", NONCE, null, null,
                "/dir/index.html", "GET");
        assertEquals("670fd8c2df070c60b045671b8b24ff02", digest.generateResponse());
    }
}
