/*
 * Runs PhoneCommands against a single UserAgent kept in static fields, so every instance shares
 * it, and reports each command back through the instance's PhoneResponseHandler. handleCommand
 * resolves the method name and runs its handler under sUserAgentLock, so commands and
 * closeUserAgent never interleave. Handlers put any reply into command.responseData. Listeners are
 * stored in a shared relay that is handed to each new UserAgent. Removing the last listener closes
 * the user agent. A NotificationManager is created with each UserAgent and joins the same relay.
 */
package com.cyridor.phone.client.local;

import com.cyridor.phone.UserAgentListenerRelay;
import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneClient;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.PhoneResponseHandler;
import com.cyridor.phone.log.LogBufferHandler;
import com.cyridor.phone.media.manager.SoundManager;
import com.cyridor.phone.sip.RegisterProcessor;
import com.cyridor.phone.useragent.Configuration;
import com.cyridor.phone.useragent.UserAgent;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Mixer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalClient implements PhoneClient {

    static final Logger logger = Logger.getLogger(LocalClient.class.getName());
    /**
     * Guards sUserAgent and sNotificationManager for handleCommand and closeUserAgent.
     */
    static final Object sUserAgentLock = new Object();
    /**
     * Null until a register command runs, and set back to null by closeUserAgent; every call
     * handler checks for null before using it.
     */
    static UserAgent sUserAgent;
    static NotificationManager sNotificationManager;
    /**
     * The same relay object is given to every UserAgent that register creates, so listeners added
     * here stay attached across re-registration.
     */
    static UserAgentListenerRelay sUserAgentListeners = new UserAgentListenerRelay();
    PhoneResponseHandler responseHandler;

    public LocalClient(PhoneResponseHandler responseHandler) {
        RegisterProcessor.init();
        this.responseHandler = responseHandler;
    }
    /**
     * The number of addListener calls minus removeListener calls, counted over all instances.
     */
    static int listeners = 0;

    public void addListener(AgentMessageHandler listener) {
        // The count is shared by every instance, so it is guarded by the class, not the instance.
        synchronized (LocalClient.class) {
            LocalClient.listeners++;

            LocalClient.sUserAgentListeners.addListener(listener);
        }
    }

    public void removeListener(AgentMessageHandler listener) {
        synchronized (LocalClient.class) {
            LocalClient.listeners--;
            LocalClient.sUserAgentListeners.removeListener(listener);

            // For example, two addListener calls followed by two removeListener calls bring the
            // count to 0 and close the user agent. closeUserAgent then takes sUserAgentLock while
            // LocalClient.class is still held.
            if (LocalClient.listeners == 0) {
                LocalClient.closeUserAgent();
            }
        }
    }

    @Override
    public void handleCommand(PhoneCommand command) {
        logger.info("handling command: " + command.method);
        synchronized (sUserAgentLock) {
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, and a null name
                // throws NullPointerException. Both are logged by the catches below, and no
                // handler runs.
                switch (PhoneCommand.Method.valueOf(command.method)) {
                    case register:
                        // register receives only the data object, which may be null.
                        handleRegister(command.data);
                        break;
                    case unregister:
                        handleUnregister(command);
                        break;
                    case accept_call:
                        acceptCall(command);
                        break;
                    case accept_call_on_hold:
                        acceptCallOnHold(command);
                        break;
                    case reject_call:
                        rejectCall(command);
                        break;
                    case terminate_call:
                        terminateCall(command);
                        break;
                    case invite_call:
                        inviteCall(command);
                        break;
                    case call_on_hold:
                        callOnHold(command);
                        break;
                    case call_off_hold:
                        callOffHold(command);
                        break;
                    case trasfer_call:
                        transferCall(command);
                        break;
                    case get_mixers:
                        handleGetMixers(command);
                        break;
                    case set_mixer:
                        handleSetMixer(command);
                        break;
                    case get_interfaces:
                        handleGetInterfaces(command);
                        break;
                    case set_gain:
                        handleSetGain(command);
                        break;
                    case send_log:
                        sendLog(command);
                        break;
                }
            } catch (JSONException ex) {
                // The catches only log. The command is still reported below, with responseData
                // left as it was when the handler failed.
                logger.log(Level.WARNING, "Command error", ex);
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Command error", ex);
            } catch (IllegalStateException ex) {
                logger.log(Level.WARNING, "Command error", ex);
            } catch(Exception ex){
                logger.log(Level.WARNING, "Command error", ex);
            }
        }
        logger.info("handled command: " + command.method);

        // Runs after the lock is released, once for every command, including failed and unknown
        // ones.
        this.responseHandler.handleResponse(command);
    }

    /**
     * Returns null whenever no register has run, or after the agent was closed.
     */
    public UserAgent getUserAgent() {
        return sUserAgent;
    }

    /**
     * Unregisters before closing while the agent is still registered. It then stops the ringer and
     * detaches the NotificationManager from the relay so it gets no events from a later agent. The
     * lock is reentrant, so handleRegister can call this while already holding it.
     */
    public static void closeUserAgent() {
        synchronized (sUserAgentLock) {
            if (sUserAgent != null) {
                if (sUserAgent.isRegistered()) {
                    sUserAgent.unregister();
                }
                sUserAgent.close();
                sUserAgent = null;
                // Not null here, because handleRegister always sets sNotificationManager together
                // with sUserAgent.
                sNotificationManager.stop();
                sUserAgentListeners.removeListener(sNotificationManager);
                sNotificationManager = null;
            }
        }
    }

    private void handleRegister(JSONObject jsonData) {
        // Each register tears down any existing agent first, so registering again with new data
        // replaces the old agent and configuration.
        if (sUserAgent != null) {
            closeUserAgent();
        }
        if (sUserAgent == null) {
            Configuration config = new Configuration();
            // Without data, the agent is built from a default Configuration.
            if (jsonData != null) {
                config.fromJSON(jsonData);
            }
            sUserAgent = new UserAgent(config, sUserAgentListeners);
            sNotificationManager = new NotificationManager(sUserAgent);
            sUserAgentListeners.addListener(sNotificationManager);
        }
        // Registration is sent only when a password is configured. Without one the agent exists
        // but stays unregistered, so the call commands below do nothing.
        if (sUserAgent != null && sUserAgent.getConfig().getPassword() != null) {
            sUserAgent.mRegisterHandler.register();
        }
    }

    private void handleUnregister(PhoneCommand command) {
        closeUserAgent();
    }

    private void acceptCall(PhoneCommand command) throws JSONException {
        // Each call command does nothing unless the agent is registered. It needs "callId" in
        // data; if the key is missing, getString throws a JSONException that handleCommand logs.
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            String callId = command.data.getString("callId");
            sUserAgent.answerCall(callId);
        }
    }

    private void acceptCallOnHold(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            logger.info("commandhandler:acceptCallOnHold");
            String callId = command.data.getString("callId");
            sUserAgent.answerCallOnHold(callId);
        }
    }

    private void rejectCall(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            String callId = command.data.getString("callId");
            sUserAgent.sendBusy(callId);
        }
    }

    private void terminateCall(PhoneCommand command) throws JSONException {
        logger.info("terminating call");
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            logger.info("parsing json");
            String callId = command.data.getString("callId");
            logger.info("calling UA");
            sUserAgent.terminateCall(callId);
        }
    }

    private void inviteCall(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            // A missing or blank "number" makes the command return without placing a call.
            String number = command.data.optString("number", "").trim();
            if (number.isEmpty()) {
                return;
            }
            Configuration config = sUserAgent.getConfig();
            String uri = number;
            if (!uri.startsWith("sip:")) {
                uri = "sip:" + number + "@" + config.getDomain();
            }
            sUserAgent.call(uri);
        }
    }

    private void callOnHold(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            String callId = command.data.getString("callId");
            logger.info("Call on Hold");
            sUserAgent.sendInviteOnHold(callId);
        }
    }

    private void callOffHold(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            String callId = command.data.getString("callId");
            logger.info("Call off Hold");
            sUserAgent.sendInviteOffHold(callId);
        }
    }

    private void transferCall(PhoneCommand command) throws JSONException {
        if (sUserAgent != null && sUserAgent.isRegistered()) {
            logger.info("Transfer call");
            String callId = command.data.getString("callId");
            String user = command.data.getString("user");
            // Domain and port default to the configured domain and proxy port when the command
            // omits them.
            String domain = command.data.optString("domain", sUserAgent.getConfig().getDomain());
            int port = command.data.optInt("port", sUserAgent.getConfig().getProxyPort());
            sUserAgent.sendRefer(callId, user, domain, port);
        }
    }

    private void handleGetMixers(PhoneCommand command) throws JSONException {
        // Each mixer's "index" is its position in this array, the same number that set_mixer
        // stores.
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        JSONObject jsonData = new JSONObject();
        JSONArray jsonOutputMixers = new JSONArray();
        JSONArray jsonInputMixers = new JSONArray();

        for (int i = 0; i < mixerInfos.length; i++) {
            Mixer.Info mixerInfo = mixerInfos[i];
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            JSONObject jsonMixer = new JSONObject();

            jsonMixer.put("index", i);
            jsonMixer.put("name", mixerInfo.getName());
            jsonMixer.put("desc", mixerInfo.getDescription());
            jsonMixer.put("vendor", mixerInfo.getVendor());
            jsonMixer.put("version", mixerInfo.getVersion());

            JSONArray jsonControls = new JSONArray();
            for (Control control : mixer.getControls()) {
                jsonControls.put(control.getType().toString());
            }
            jsonMixer.put("controls", jsonControls);

            // A mixer that supports both lines appears in both arrays with the same index.
            if (mixer.isLineSupported(SoundManager.sourceInfo)) {
                jsonOutputMixers.put(jsonMixer);
            }

            if (mixer.isLineSupported(SoundManager.targetInfo)) {
                jsonInputMixers.put(jsonMixer);
            }

        }
        jsonData.put("output", jsonOutputMixers);
        jsonData.put("input", jsonInputMixers);

        command.responseData = jsonData;
    }

    private void handleSetMixer(PhoneCommand command) throws JSONException {

        // Types other than "output" or "input" are ignored, and the index is stored as given.
        if (command.data != null) {
            String type = command.data.getString("type");
            int index = command.data.getInt("index");
            if (type.equalsIgnoreCase("output")) {
                SoundManager.OUTPUT_MIXER_INDEX = index;
            } else if (type.equalsIgnoreCase("input")) {
                SoundManager.INPUT_MIXER_INDEX = index;
            }
        }
    }

    private void handleGetInterfaces(PhoneCommand command) throws JSONException {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> list = Collections.list(nets);
            Iterator<NetworkInterface> it = list.iterator();
            JSONObject jsonData = new JSONObject();
            JSONArray jsonInterfaces = new JSONArray();
            while (it.hasNext()) {
                NetworkInterface i = it.next();
                // Lists only interfaces that are up, are not loopback, and have at least one
                // address.
                if (i.isUp() && !i.isLoopback() && i.getInetAddresses().hasMoreElements()) {
                    JSONObject jsonInterface = new JSONObject();

                    jsonInterface.put("name", i.getName());
                    jsonInterface.put("displayname", i.getDisplayName());

                    jsonInterfaces.put(jsonInterface);
                }
            }

            jsonData.put("interfaces", jsonInterfaces);

            command.responseData = jsonData;

        } catch (SocketException ex) {
            // On a SocketException no responseData is set, and the error is logged under the
            // Configuration logger name.
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void handleSetGain(PhoneCommand command) throws JSONException {
        if (command.data != null) {
            String type = command.data.getString("type");
            double value = command.data.getDouble("value");
            if (type.equalsIgnoreCase("output")) {
                // output gain is not adjustable
            } else if (type.equalsIgnoreCase("input")) {
                // Negative values are clamped to zero. For example, -0.5 becomes 0.0 and 1.5 stays
                // 1.5, after the double is narrowed to float.
                SoundManager.INPUT_GAIN = Math.max((float) value, 0.f);
                logger.info("set input gain to: " + Float.toString(SoundManager.INPUT_GAIN));
            }
        }
    }

    private void sendLog(PhoneCommand command) {
        // Gives LogBufferHandler.dump an empty object when the command has no data, so it always
        // receives a JSONObject.
        if (command.data == null) {
            command.data = new JSONObject();
        }
        LogBufferHandler.dump(command.data);
    }

}
