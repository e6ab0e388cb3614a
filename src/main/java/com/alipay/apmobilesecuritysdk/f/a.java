/*
 * Stores and reads string values encrypted with CryptoUtils under a key from CryptoUtils.getKey(),
 * in two places chosen by overload arity: named SharedPreferences (context-taking overloads) and a
 * named JSON config loaded through StorageUtils (two- and three-string overloads). Every method
 * swallows failures and either returns null or does nothing. The two config overloads lock on
 * a.class, so a read and an update of any config never overlap.
 */
package com.alipay.apmobilesecuritysdk.f;

import sdk.security.util.StorageUtils;

import app.security.module.crypto.core.impl.cipher.CryptoUtils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class a {
    /**
     * Returns the decrypted value, or null when the context is null, either name is blank, the
     * stored entry is blank or missing, or decryption throws.
     */
    public static String a(Context context, String prefsName, String key) {
        String value = null;
        if (context != null && !StorageUtils.isBlank(prefsName) && !StorageUtils.isBlank(key)) {
            try {
                // Mode 0 is Context.MODE_PRIVATE; the "" default sends a missing key into the
                // blank check instead of passing null to decrypt.
                String stored = context.getSharedPreferences(prefsName, 0).getString(key, "");
                if (StorageUtils.isBlank(stored)) {
                    return null;
                }
                // A throw here leaves value null, so callers cannot tell a decryption failure from
                // an absent entry.
                value = CryptoUtils.decrypt(CryptoUtils.getKey(), stored);
            } catch (Throwable ignored) {
            }
        }
        return value;
    }

    /**
     * Writes a one-entry map holding only the encrypted value; a null context, blank names or any
     * thrown error makes it silently write nothing.
     */
    public static void a(Context context, String prefsName, String key, String value) {
        if (!StorageUtils.isBlank(prefsName) && !StorageUtils.isBlank(key) && context != null) {
            try {
                String encrypted = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
                HashMap hashMap = new HashMap();
                hashMap.put(key, encrypted);
                StorageUtils.writePreferences(context, prefsName, hashMap);
            } catch (Throwable ignored) {
            }
        }
    }

    public static String a(String configName, String key) {
        // Same class-wide lock as the three-string overload, so this read cannot see a config
        // mid-update.
        synchronized (a.class) {
            if (StorageUtils.isBlank(configName) || StorageUtils.isBlank(key)) {
                return null;
            }
            try {
                String config = StorageUtils.loadConfig(configName);
                if (StorageUtils.isBlank(config)) {
                    return null;
                }
                // JSONObject.getString throws when the key is absent, which lands in the catch
                // below and yields null.
                String stored = new JSONObject(config).getString(key);
                if (StorageUtils.isBlank(stored)) {
                    return null;
                }
                stored = CryptoUtils.decrypt(CryptoUtils.getKey(), stored);
                return stored;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    // Builds the updated config but does not persist it; the stored copies are cleared instead.
    public static void a(String configName, String key, String value) {
        synchronized (a.class) {
            if (StorageUtils.isBlank(configName) || StorageUtils.isBlank(key)) {
                return;
            }
            Throwable lastError;
            try {
                String config = StorageUtils.loadConfig(configName);
                JSONObject json;
                if (StorageUtils.isNotBlank(config)) {
                    try {
                        // An unparsable config is replaced by an empty object rather than
                        // aborting, so the new key is still encrypted and added.
                        json = new JSONObject(config);
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                } else {
                    json = new JSONObject();
                }
                json.put(key, CryptoUtils.encrypt(CryptoUtils.getKey(), value));
                config = json.toString();
                try {
                    // Removes any JVM system property named after the config; a SecurityException
                    // or similar is ignored so the file step still runs.
                    System.clearProperty(configName);
                } catch (Throwable ignored) {
                }
                if (StorageUtils.canUseExternalStorage()) {
                    // The file lives at .SystemConfig/<configName> under the external storage
                    // root.
                    String relativePath = ".SystemConfig" + File.separator + configName;
                    try {
                        if (StorageUtils.canUseExternalStorage()) {
                            File file = new File(Environment.getExternalStorageDirectory(), relativePath);
                            // Only a regular file is deleted; a directory of that name is left
                            // alone.
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Throwable t) {
                lastError = t;
            }
        }
    }
}
