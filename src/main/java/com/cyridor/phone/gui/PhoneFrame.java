/*
 * Main window that ties together a local phone client, a control server and the log and settings
 * dialogs. The constructor builds the dialogs and creates a LocalClient whose responses are
 * forwarded to the current PhoneServer. It then loads the two status icons and starts the server
 * on the port from the "control" settings. Server events update the set of connected channel ids
 * and the client-count label. Agent state messages switch the status icon between registered and
 * unregistered, and confirming the settings dialog restarts the server with the saved settings.
 * Most events are also written to the log dialog.
 */
package com.cyridor.phone.gui;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.PhoneResponseHandler;
import com.cyridor.phone.client.local.LocalClient;
import com.cyridor.phone.log.LogBufferHandler;
import com.cyridor.phone.server.PhoneServer;
import com.cyridor.phone.settings.SettingsManager;
import com.cyridor.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.apache.log4j.BasicConfigurator;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneFrame extends javax.swing.JFrame {

    /**
     * Callbacks from PhoneServer; each one updates a label and writes a line to the log dialog, so
     * logDialog must exist before any server is started.
     */
    PhoneServer.Listener serverListener = new PhoneServer.Listener() {
        @Override
        public void clientRegister(int channelId) {
           // clientIds is a set, so a channel registered twice is counted once, and removing an
           // unknown id leaves the count unchanged.
           clientIds.add(channelId);
           refreshClientCount();
           printToLog(String.format("Channel registered: %d\n", channelId));
        }

        @Override
        public void clientUnregister(int channelId) {
           clientIds.remove(channelId);
           refreshClientCount();
           printToLog(String.format("Channel unregistered: %d\n", channelId));
        }

        @Override
        public void boundToPort(int port) {
            jLabelWebsocket.setText(String.format("Listening to control port: %d\n", port));
            printToLog(String.format("Bound to port: %d\n", port));
        }

        @Override
        public void failedToBindPort(int port) {
            jLabelWebsocket.setText(String.format("Failed to setup control on port: %d\n", port));
            printToLog(String.format("Failed to bind to port: %d\n", port));
        }
    };
    
    AgentMessageHandler agentMessageHandler = new AgentMessageHandler() {
        @Override
        public void handleMessage(String type, JSONObject data) {
            try {
                // toString(2) pretty-prints the data with two-space indentation. A JSON failure
                // here only skips the log line; the state check below still runs.
                printToLog(String.format("agent msg: %s\n%s\n", type,data.toString(2)));
            }catch(JSONException ex) {
                
            }
            if (type.equals("phoneUserAgentStateChange")) {
                // A missing "state" reads as false. So {"state":true} selects key 2 (Registered,
                // green), and {} selects key 1 (Unregistered, red).
                boolean connected = data.optBoolean("state");
                // 2 = registered, 1 = unregistered
                setState(stateResources.get(connected ? 2 : 1));
            }
        }
    };
    
    PhoneResponseHandler responseHandler = new PhoneResponseHandler() {
        @Override
        public void handleResponse(PhoneCommand command) {
            // Responses that arrive while no server exists, such as between stopping the old
            // server and building a new one, are dropped.
            if(phoneServer != null) {
                phoneServer.handleResponse(command);
            }
        }
    };
    /**
     * Icon and label text for one agent state; setState applies both to the status label and also
     * uses the icon as the window icon.
     */
    public static class StateResources {
        ImageIcon status_icon;
        String status_text;
    }
    /**
     * Keyed 1 for unregistered and 2 for registered, filled in the constructor before the first
     * setState call.
     */
    HashMap<Integer, StateResources> stateResources = new HashMap<Integer, StateResources>();
    LocalClient phoneClient;
    private void setState(StateResources resources) {
        jLabelStatusImg.setIcon(resources.status_icon);
        jLabelStatusImg.setText(resources.status_text);
        setIconImage(resources.status_icon.getImage());
    }

    public void printToLog(String text) {
        logDialog.printToLog(text);
    }

    LogDialog logDialog;
    SettingsDialog settingsDialog;
        
    SettingsDialog.Callbacks settingsDialogCallbacks = new SettingsDialog.Callbacks() {
        @Override
        public void onOK() {
            try {
                JSONObject jsonSettings = settingsManager.getSettings();
                // Re-reads the settings from the manager once the dialog is confirmed. If
                // "control" is missing, the exception is logged and the running server is left as
                // it is.
                startControlServer(jsonSettings.getJSONObject("control"));
            } catch (JSONException ex) {
                Logger.getLogger(PhoneFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };
    SettingsManager settingsManager = new SettingsManager();
    HashSet<Integer> clientIds = new HashSet<Integer>();
    PhoneServer phoneServer;
    /**
     * Called after each register or unregister and once at construction; with three channels
     * registered it shows "Client count: 3".
     */
    public void refreshClientCount() {
        jLabelClients.setText(String.format("Client count: %d", clientIds.size()));
    }

    /**
     * Creates new form PhoneFrame
     */
    public PhoneFrame() {
        initComponents();
        setTitle("Tc-Phone");
        jLabelVersion.setText("v: 2.0.1");
        refreshClientCount();
        LogBufferHandler.initLogging();
        // The log dialog is created before the server starts, because server callbacks and the
        // lines below write to it.
        logDialog = new LogDialog(this, false);
        settingsDialog = new SettingsDialog(this, true, settingsDialogCallbacks);
        JSONObject jsonSettings = settingsManager.getSettings();
        // The client must exist before startControlServer, which hands it to the new PhoneServer.
        phoneClient = new LocalClient(responseHandler);   
        phoneClient.addListener(agentMessageHandler);
        
        StateResources unregister_resources = new StateResources();
        unregister_resources.status_icon = new ImageIcon(getClass().getResource("/com/cyridor/phone/gui/resources/status_red.png"));
        unregister_resources.status_text = "Unregistered";
        stateResources.put(1, unregister_resources);
        StateResources register_resources = new StateResources();
        register_resources.status_icon = new ImageIcon(getClass().getResource("/com/cyridor/phone/gui/resources/status_green.png"));
        register_resources.status_text = "Registered";
        stateResources.put(2, register_resources);

        // Starts in the unregistered state until the agent reports otherwise.
        setState(stateResources.get(1));
        try {
            // If the settings have no "control" object, getJSONObject throws before the server
            // starts or the settings are stored, and the exception is silently ignored.
            startControlServer(jsonSettings.getJSONObject("control"));
            settingsManager.storeSettings(jsonSettings);
            printToLog(jsonSettings.toString(2) + "\n");
        }catch(JSONException jex) {
            
        }
        printToLog("Started\n");
    }
    
    private void startControlServer(JSONObject jsonControl) {
        try {
            if(phoneServer != null) {
                // The old server is stopped before the new one is built. The field is cleared so
                // that if construction throws, phoneServer stays null and responseHandler drops
                // responses.
                phoneServer.stopWebServer();
                phoneServer = null;
            }
            // Uses port 10081 when the control settings have no "port" entry: {} gives 10081,
            // while {"port":9000} gives 9000.
            phoneServer = new PhoneServer(jsonControl.optInt("port", 10081), phoneClient, serverListener);

        } catch (InterruptedException ex) {
            Logger.getLogger(PhoneFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PhoneFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jFrame1 = new javax.swing.JFrame();
        jLabelWebsocket = new javax.swing.JLabel();
        jLabelStatusImg = new javax.swing.JLabel();
        jLabelVersion = new javax.swing.JLabel();
        jLabelClients = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenuSettings = new javax.swing.JMenu();
        jMenuItemSettings = new javax.swing.JMenuItem();
        jMenuShowLog = new javax.swing.JMenuItem();

        javax.swing.GroupLayout jFrame1Layout = new javax.swing.GroupLayout(jFrame1.getContentPane());
        jFrame1.getContentPane().setLayout(jFrame1Layout);
        jFrame1Layout.setHorizontalGroup(
            jFrame1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jFrame1Layout.setVerticalGroup(
            jFrame1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        // Closing the main window exits the whole application; the window keeps a fixed 356 by 150
        // size.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(356, 150));
        setResizable(false);

        jLabelWebsocket.setText("control status");

        jLabelStatusImg.setText("agent status");

        jLabelVersion.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelVersion.setText("version");

        jLabelClients.setText("clients");

        jMenuSettings.setText("Menu");

        jMenuItemSettings.setText("Settings");
        jMenuItemSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSettingsActionPerformed(evt);
            }
        });
        jMenuSettings.add(jMenuItemSettings);

        jMenuShowLog.setText("Show log");
        jMenuShowLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuShowLogActionPerformed(evt);
            }
        });
        jMenuSettings.add(jMenuShowLog);

        jMenuBar1.add(jMenuSettings);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelWebsocket, javax.swing.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelStatusImg)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelClients)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelWebsocket)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelClients)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelStatusImg)
                    .addComponent(jLabelVersion))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jMenuItemSettingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSettingsActionPerformed
        // settingsDialog is modal, so this call blocks until the dialog is closed.
        settingsDialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemSettingsActionPerformed

    private void jMenuShowLogActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuShowLogActionPerformed
        // The log dialog is non-modal, so the main window stays usable while it is open.
        logDialog.setVisible(true);
    }//GEN-LAST:event_jMenuShowLogActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Gives log4j a basic console configuration.
        BasicConfigurator.configure();
        FileUtil.init(PhoneFrame.class);
        // Swing components are built and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new PhoneFrame().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JFrame jFrame1;
    private javax.swing.JLabel jLabelClients;
    private javax.swing.JLabel jLabelStatusImg;
    private javax.swing.JLabel jLabelVersion;
    private javax.swing.JLabel jLabelWebsocket;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItemSettings;
    private javax.swing.JMenu jMenuSettings;
    private javax.swing.JMenuItem jMenuShowLog;
    // End of variables declaration//GEN-END:variables
}
