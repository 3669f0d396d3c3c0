/*
 * Small dialog that shows appended log text in a scrolling text area.
 */
package com.cyridor.phone.gui;

import javax.swing.text.DefaultCaret;

public class LogDialog extends javax.swing.JDialog {

    /**
     * Creates new form LogDialog
     */
    public LogDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        DefaultCaret caret = (DefaultCaret)jTextAreaLog.getCaret();
        // By default DefaultCaret only follows edits made on the event dispatch thread.
        // ALWAYS_UPDATE keeps the view scrolled to new text even when appends come from other
        // threads.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }
    
    public void printToLog(String text) {
        // JTextArea.append adds the text without a line break, so callers supply their own
        // newline.
        jTextAreaLog.append(text);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaLog = new javax.swing.JTextArea();

        // Closing only disposes the dialog; its text is kept, and a later setVisible(true) shows
        // it again with all earlier lines.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTextAreaLog.setColumns(20);
        jTextAreaLog.setRows(5);
        jScrollPane1.setViewportView(jTextAreaLog);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane fills the dialog in both directions, starting from a 400 by 300
        // preferred size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextAreaLog;
    // End of variables declaration//GEN-END:variables
}
