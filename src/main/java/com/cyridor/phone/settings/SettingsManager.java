/*
 * Reads and writes the application's settings as JSON. getSettings prefers the user's settings
 * file and falls back to a bundled default resource. storeSettings writes the given object back to
 * the user's file, so the defaults only become a file once something is stored.
 */
package com.cyridor.phone.settings;

import com.cyridor.util.StringLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    
    /**
     * Settings are kept in .dalmelia/settings.json under the user's home directory.
     */
    String appDirectory = System.getProperty("user.home") + File.separator + ".dalmelia";
    String settingsFileName = appDirectory + File.separator + "settings.json";
    
    public SettingsManager() {
        
    }
    
    /**
     * Any failure reading or parsing the user file, such as a missing file or malformed JSON,
     * selects the bundled default; null is returned only when the default fails too, so callers
     * must handle null.
     */
    public JSONObject getSettings() {
        try {
            String jsonText = StringLoader.fromFile(settingsFileName, "UTF-8");
            return new JSONObject(jsonText);
        } catch (Exception ex) {
            try {
                String jsonText = StringLoader.fromResource("com/cyridor/phone/settings/resources/settings.json", "UTF-8");
                return new JSONObject(jsonText);
            } catch (Exception ex1) {
                Logger.getLogger(SettingsManager.class.getName()).log(Level.SEVERE, null, ex1);
                return null;
            }
        }
    }

    /* save a json */
    public void storeSettings(JSONObject json) {
        PrintWriter writer = null;
        try {
            File appDir = new File(appDirectory);
            // mkdir creates only the last directory level and its result is not checked; a failure
            // surfaces as the FileNotFoundException when opening the writer.
            if (!appDir.exists())
                appDir.mkdir();
            writer = new PrintWriter(settingsFileName, "UTF-8");
            // Pretty-prints with an indent of two spaces per nesting level.
            writer.print(json.toString(2));
            writer.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SettingsManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SettingsManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            Logger.getLogger(SettingsManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
