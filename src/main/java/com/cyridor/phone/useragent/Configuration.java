/*
 * Holds the SIP account and network settings of the user agent and serves them as credentials
 * through SecurityAuthority. The constructor fills defaults: the local host address, proxy port
 * 5060, a random listening port, the default RTP port and udp. fromJSON then overwrites the
 * account fields from a JSON object and picks the stack and contact address from a named network
 * interface. The password is only set in fromJSON, so it has to run before obtainCredentials is
 * called.
 */
package com.cyridor.phone.useragent;

import com.cyridor.phone.useragent.authentication.SecurityAuthority;
import com.cyridor.phone.useragent.authentication.UserCredentials;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements SecurityAuthority {

    public static final int RTP_DEFAULT_PORT = 23700;
    public String interfaceName;
    /**
     * String to be printed in the stack name SIP header.
     */
    public String stackName;
    /**
     * String to be printed in the IP address filed in the SIP header, as well
     * as in the connect info headers of SDP packets.
     */
    public String stackIPAddress;
    /**
     * String to be printed in IP address filed in the contact SIP header.
     */
    public String contactIPAddress;
    /**
     * The domain name of our SIP proxy.
     */
    public String domain;
    /**
     * The server proxy name.
     */
    public String outboundProxy;
    /**
     * The port of our SIP proxy.
     */
    public int proxyPort;
    /**
     * The local port that we listen on for SIP messages.
     */
    public int listeningPort;
    /**
     * The RTP port that we use to establish audio sessions.
     */
    public int rtpPort;
    /**
     * The transport used for signaling (defaults to udp).
     */
    public String signalingTransport;
    /**
     * Tells whether the stack would filter out retransmissions.
     */
    public String retransmissionFilter;
    /**
     * The message to send in busy lines.
     */
    public String httpBusy;
    /**
     * Our SIP address.
     */
    public String userURI;
    /**
     * The authentication username of the account.
     */
    public String username;
    
    /**
     * Identity handed out as the credential user name; fromJSON falls back to username when it is
     * absent or blank.
     */
    public String authid;
    
    /**
     * The authentication password of the account.
     */
    public String password;

    /**
     * Replaced by fromJSON before any key is read, so even an object that fails to parse is kept
     * and returned by getJsonConfig.
     */
    JSONObject json = new JSONObject();
    
    public JSONObject getJsonConfig() {
        return this.json;
    }

    public Configuration() {

        this.stackName = "DalmeLia-Agent";

        try {

            // If the local host cannot be resolved, both addresses stay null.
            this.stackIPAddress = InetAddress.getLocalHost().getHostAddress();
            this.contactIPAddress = this.stackIPAddress;
        }
        catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }

        this.retransmissionFilter = "false";

        this.proxyPort = 5060;
        // nextInt(8975) yields 0 to 8974, so the port falls in 1024 to 9998; MessageListener.start
        // overwrites it with the port it actually binds.
        this.listeningPort = new Random().nextInt(8975) + 1024;
        this.rtpPort = RTP_DEFAULT_PORT;

        this.signalingTransport = "udp";
    }

    /**
     * Looks the interface up by exact name; an empty or unknown name leaves it null, so
     * setIPAddress falls back to the local host address. With no interfaces at all, the addresses
     * are left unchanged.
     */
    private void setInterface(String sinterface) {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> interfaces = Collections.list(nets);

            NetworkInterface nInterface = null;

            if (interfaces.size() > 0) {
                if (sinterface.length() > 0) {
                    for (NetworkInterface networkinterface : interfaces) {

                        if (networkinterface.getName().equals(sinterface)) {
                            nInterface = networkinterface;
                        }
                    }
                }

                setIPAddress(nInterface);
            }

        } catch (SocketException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    private void setIPAddress(NetworkInterface ni) {
            
        String ipaddr = null;
        if (ni != null) {

            List<InetAddress> addresses = Collections.list(ni.getInetAddresses());

            for (InetAddress addr : addresses) {

                if (addr instanceof Inet4Address) {

                    ipaddr = addr.getHostAddress();

                }

            }
        }

        if (ipaddr == null) {
            try {
                ipaddr = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        this.stackIPAddress = ipaddr;
        this.contactIPAddress = ipaddr;
    }
    
    
    public String getPassword() {
        return this.password;
    }
    
    
    /**
     * user, domain and pwd are required, since getString throws when they are missing. Fields
     * assigned before the failing key keep their new values: without "pwd", username, authid,
     * domain, proxyPort and outboundProxy are set, while password, userURI and the interface
     * address are not.
     */
    public void fromJSON(JSONObject json) {
        try {
            
            this.json = json;
            
            this.username = json.getString("user").trim();
            // optString returns an empty string for a missing key, so trim never sees null.
            this.authid = json.optString("authid").trim();
            if( this.authid.length() == 0 ) {
                this.authid = this.username;
            }
            
            this.domain = json.getString("domain").trim();
            this.proxyPort = json.optInt("port", 5060);
            // An empty proxy means requests go straight to the domain.
            this.outboundProxy = json.optString("proxy", "").trim();
            if( this.outboundProxy.length() == 0 ) {
                this.outboundProxy = this.domain;
            }
            
            this.password = json.getString("pwd");
            // Built as "user@domain"; MessageListener.start splits it at the first "@" into user
            // and host.
            this.userURI = this.username + "@" + this.domain;
            this.interfaceName = json.optString("interfaceName","");
            
            this.setInterface(this.interfaceName);
            
        } catch (JSONException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Picks the interface by its index in the enumeration and returns the last address it lists,
     * of any family; a negative or out-of-range index falls back to the local host address.
     */
    private String getIPAddress(int inf) {
        String ipaddr = null;

        if (inf > -1) {
            try {

                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                List<NetworkInterface> interfaces = Collections.list(nets);

                if (inf < interfaces.size()) {

                    NetworkInterface ni = interfaces.get(inf);
                    List<InetAddress> addresses = Collections.list(ni.getInetAddresses());

                    for (InetAddress addr : addresses) {


                        ipaddr = addr.getHostAddress();

                    }
                }

            } catch (SocketException ex) {
                Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (ipaddr == null) {
            try {
                ipaddr = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ipaddr;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Both overloads ignore the realm and the reason code, write authid and password into the
     * given object and return that same object.
     */
    @Override
    public UserCredentials obtainCredentials(String realm, UserCredentials defaultValues, int reasonCode) {

        defaultValues.setUserName(this.authid);
        defaultValues.setPassword(this.password.toCharArray());
        return defaultValues;

    }

    @Override
    public UserCredentials obtainCredentials(String realm, UserCredentials defaultValues) {

        defaultValues.setUserName(this.authid);
        defaultValues.setPassword(this.password.toCharArray());
        return defaultValues;

    }

    /**
     * Does nothing, since isUserNameEditable always returns false.
     */
    @Override
    public void setUserNameEditable(boolean isuserNameEditable) {
    }

    @Override
    public boolean isUserNameEditable() {
        return false;
    }
}
