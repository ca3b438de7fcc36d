/*
 * Stand-in for com.cn21.msclib.Helper, the app's native key holder (no registry serves it),
 * written from the app's calls. It holds none of the app's keys and decodes nothing: each saXXXX()
 * returns the value of the same name from the local stand-in settings, which the local stand-in
 * server (standin.StandInServer) reads too. A name is looked up as the system property
 * "standin.<name>", then in the properties file named by the system property "standin.config"
 * (default stubs/server/standin.properties); an unset name gives an empty value.
 */
package com.cn21.msclib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Helper {

    private static Properties settings;

    /** Loads the settings file once; later calls keep what was loaded. */
    public static synchronized void init() {
        if (settings != null) {
            return;
        }
        settings = new Properties();
        String path = System.getProperty("standin.config", "stubs/server/standin.properties");
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        } catch (IOException e) {
            System.err.println("Helper: no stand-in settings at " + path + ": " + e.getMessage());
        }
    }

    /** The setting of this name, "" when unset. */
    public static String value(String name) {
        init();
        String v = System.getProperty("standin." + name);
        return v != null ? v : settings.getProperty(name, "");
    }

    private static byte[] get(String name) {
        return value(name).getBytes(StandardCharsets.UTF_8);
    }

    /** MailAPI app key and app secret. */
    public static byte[] sa0713() { return get("sa0713"); }
    public static byte[] sa0913() { return get("sa0913"); }

    /** API gateway key, secret and master secret (AES key: 16, 24 or 32 bytes). */
    public static byte[] sac722() { return get("sac722"); }
    public static byte[] saf8ff() { return get("saf8ff"); }
    public static byte[] sa31d5() { return get("sa31d5"); }

    /** E-account sign-in app id and key. */
    public static byte[] sa4569() { return get("sa4569"); }
    public static byte[] sa5478() { return get("sa5478"); }

    /** Integrated platform app key and secret. */
    public static byte[] sa6b19() { return get("sa6b19"); }
    public static byte[] sa2747() { return get("sa2747"); }

    /** Calendar API app key and secret. */
    public static byte[] sa3ee3() { return get("sa3ee3"); }
    public static byte[] sadad4() { return get("sadad4"); }

    /** MD5 of the expected package signature (the app's integrity check compares with it). */
    public static byte[] sad5a4() { return get("sad5a4"); }
}
