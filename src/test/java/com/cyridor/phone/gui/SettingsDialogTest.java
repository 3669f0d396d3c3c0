/*
 * Opens the settings dialog of a PhoneFrame whose user.home is a temporary folder holding a
 * settings file with control port 10183. It types into the dialog's port field and clicks its
 * buttons on the event thread. Then it checks the file and whether a WebSocket server answers on
 * the new port. An invalid port keeps the dialog open, OK stores a valid one and moves the server,
 * and Cancel changes nothing.
 */
package com.cyridor.phone.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

/** The settings dialog of a PhoneFrame with a temporary home; needs a display. */
public class SettingsDialogTest {
    SettingsDialog dialog;
    File file;

    /**
     * Depth-first search: a null text finds the first JTextField, otherwise the first button with
     * exactly that label; null if there is none.
     */
    Component find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (text == null ? child instanceof JTextField
                    : child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return child;
            if (child instanceof Container && find((Container) child, text) != null)
                return find((Container) child, text);
        }
        return null;
    }

    String open() throws Exception {
        // Shown on the event thread, then polled up to 100 times, 50 ms apart, until it is on
        // screen.
        EventQueue.invokeLater(() -> dialog.setVisible(true));
        for (int i = 0; i < 100 && !dialog.isShowing(); i++)
            Thread.sleep(50);
        return ((JTextField) find(dialog, null)).getText();
    }

    void press(String port, String button) throws Exception {
        // invokeAndWait makes the typing and the click finish before the caller checks the dialog
        // or the file.
        EventQueue.invokeAndWait(() -> {
            ((JTextField) find(dialog, null)).setText(port);
            ((AbstractButton) find(dialog, button)).doClick();
        });
    }

    int storedPort() throws Exception {
        return new JSONObject(Files.readString(file.toPath())).getJSONObject("control").getInt("port");
    }

    @Test
    public void okStoresPortAndMovesServerElseNothingChanges() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File home = Files.createTempDirectory("home").toFile();
        file = new File(home, ".dalmelia/settings.json");
        file.getParentFile().mkdir();
        Files.writeString(file.toPath(), "{\"control\": {\"port\": 10183}}");
        String oldHome = System.getProperty("user.home");
        // user.home must point at the temporary folder while PhoneFrame is built so that it reads
        // the prepared file; it is restored right after.
        System.setProperty("user.home", home.getPath());
        PhoneFrame[] frame = new PhoneFrame[1];
        EventQueue.invokeAndWait(() -> frame[0] = new PhoneFrame());
        System.setProperty("user.home", oldHome);
        dialog = frame[0].settingsDialog;

        assertEquals("10183", open());
        // A non-number port is rejected: the dialog stays open and the file keeps 10183.
        press("abc", "OK");
        assertTrue(dialog.isShowing());
        assertEquals(10183, storedPort());
        press("10184", "OK");
        assertFalse(dialog.isShowing());
        assertEquals(10184, storedPort());
        WebSocket ws = null;
        // Up to 50 connection attempts prove that a server now accepts WebSocket connections on
        // 10184.
        for (int i = 0; i < 50 && ws == null; i++) {
            try {
                ws = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create("ws://127.0.0.1:10184/"), new WebSocket.Listener() { })
                        .get(1, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        assertNotNull(ws);
        ws.abort();

        assertEquals("10184", open());
        // Cancel closes the dialog and drops the typed value, so the stored port stays 10184.
        press("1", "Cancel");
        assertFalse(dialog.isShowing());
        assertEquals(10184, storedPort());
        frame[0].phoneServer.stopWebServer();
        frame[0].dispose();
    }
}
