/*
 * A small modal or modeless Swing dialog that edits the control port in the stored settings.
 * Showing it reads the settings afresh, so the field never keeps an unsaved edit from an earlier
 * opening. OK parses the field, writes the port into the "control" object and stores the whole
 * settings object, then hides and calls the callback; any failure returns early and leaves the
 * dialog open. Cancel and the window's close box only hide it, so one instance can be shown again.
 */
package com.cyridor.phone.gui;

import com.cyridor.phone.settings.SettingsManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the control server port ("control": {"port": N}). Each time it is shown it reads the
 * current settings; OK stores them and calls back, Cancel closes without storing.
 */
public class SettingsDialog extends javax.swing.JDialog {
    static final Logger logger = Logger.getLogger(SettingsDialog.class.getName());

    /**
     * The caller's hook for reacting to a saved port.
     */
    public interface Callbacks {
        /**
         * Runs only after the settings have been stored and the dialog hidden.
         */
        void onOK();
    }

    Callbacks callbacks;
    /**
     * Every read and write in this dialog goes through this one manager.
     */
    SettingsManager settingsManager = new SettingsManager();

    /**
     * Creates new form SettingsDialog
     */
    public SettingsDialog(java.awt.Frame parent, boolean modal, Callbacks callbacks) {
        super(parent, modal);
        this.callbacks = callbacks;
        // Builds the components; the port field stays empty until the first setVisible(true).
        initComponents();
    }

    /**
     * Fills the port field from the stored settings before the dialog appears.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // optJSONObject yields null when there is no "control" object, and then the field is
            // left blank.
            JSONObject jsonControl = settingsManager.getSettings().optJSONObject("control");
            // When "control" exists but has no "port", opt gives null and String.valueOf prints it
            // as the text "null".
            jTextFieldPort.setText(jsonControl == null ? "" : String.valueOf(jsonControl.opt("port")));
        }
        // Called after filling the field because, for a modal dialog, setVisible(true) blocks
        // until the dialog is hidden.
        super.setVisible(visible);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelPort = new javax.swing.JLabel();
        jTextFieldPort = new javax.swing.JTextField();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        // Closing the window hides it without storing anything, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Settings");
        setResizable(false);

        jLabelPort.setText("Control port:");

        jTextFieldPort.setColumns(8);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelPort)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldPort, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCancel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonOK)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPort)
                    .addComponent(jTextFieldPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Pressing Enter in the port field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);

        // Sizes the dialog to its components; with setResizable(false) that size stays fixed.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A port that is not a number is not stored and the dialog stays open.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        int port;
        try {
            // Surrounding spaces are trimmed first, so " 5060 " parses to 5060, while "5060a" or
            // an empty field throws.
            port = Integer.parseInt(jTextFieldPort.getText().trim());
        } catch (NumberFormatException ex) {
            logger.warning("Not a port number: " + jTextFieldPort.getText());
            // Returning here skips setVisible(false), which keeps the dialog open for correction.
            return;
        }
        try {
            JSONObject jsonSettings = settingsManager.getSettings();
            // getJSONObject throws JSONException when the settings have no "control" object, so
            // nothing is stored in that case.
            jsonSettings.getJSONObject("control").put("port", port);
            settingsManager.storeSettings(jsonSettings);
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, null, ex);
            return;
        }
        // Hidden before the callback so the callback sees a closed dialog.
        setVisible(false);
        callbacks.onOK();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Discards the typed text; the next showing reloads it from the settings anyway.
        setVisible(false);
    }//GEN-LAST:event_jButtonCancelActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelPort;
    private javax.swing.JTextField jTextFieldPort;
    // End of variables declaration//GEN-END:variables
}
