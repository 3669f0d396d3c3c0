/*
 * Checks where SettingsManager gets its settings. It reads .dalmelia/settings.json under user.home
 * when that file holds valid JSON, and otherwise the bundled settings resource. Both places are
 * moved into temporary directories: a context class loader that sees only the temporary copy, and
 * a user.home property pointing at another temporary directory.
 */
package com.cyridor.phone.settings;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class SettingsFallbackTest {

    @Test
    public void userFileElseBundledDefault() throws Exception {
        Path home = Files.createTempDirectory("h3home");
        Path bundled = Files.createTempDirectory("h3res");
        Path res = bundled.resolve("com/cyridor/phone/settings/resources/settings.json");
        Files.createDirectories(res.getParent());
        Files.write(res, "{\"from\":\"default\"}".getBytes("UTF-8"));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        String userHome = System.getProperty("user.home");
        try {
            // A null parent keeps the real classpath out of the search, so only the temporary
            // bundled file can be found.
            thread.setContextClassLoader(new URLClassLoader(new URL[] {bundled.toUri().toURL()}, null));
            System.setProperty("user.home", home.toString());
            // no user file yet
            assertEquals("default", new SettingsManager().getSettings().getString("from"));

            File user = home.resolve(".dalmelia/settings.json").toFile();
            user.getParentFile().mkdir();
            Files.write(user.toPath(), "{\"from\":\"user\"}".getBytes("UTF-8"));
            assertEquals("user", new SettingsManager().getSettings().getString("from"));

            // Truncated JSON in the user file falls back to the bundled default, just as a missing
            // file does.
            Files.write(user.toPath(), "{\"from\":".getBytes("UTF-8"));
            assertEquals("default", new SettingsManager().getSettings().getString("from"));
        } finally {
            thread.setContextClassLoader(loader);
            System.setProperty("user.home", userHome);
        }
    }
}
