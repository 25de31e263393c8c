/*
 * Thin JNA wrappers over Advapi32Util. Each takes the root as an int handle and builds a
 * WinReg.HKEY from it on every call.
 */
package it.ralvanex.armpclient.os;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

/**
 * String values of the Windows registry, for OSUtils. hkey is the root's predefined handle, for
 * example -2147483647 (HKEY_CURRENT_USER). Windows only.
 */
public class WinRegistry {

    /**
     * Returns null when the key or the value does not exist.
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        WinReg.HKEY root = new WinReg.HKEY(hkey);
        // Checking first turns a missing key or value into null, where registryGetStringValue
        // would throw a Win32Exception.
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }

    public static void createKey(int hkey, String key)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The boolean registryCreateKey returns is dropped, so a caller cannot tell a new key from
        // one that was already there.
        Advapi32Util.registryCreateKey(new WinReg.HKEY(hkey), key);
    }

    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Writes a REG_SZ value, creating it or overwriting one of the same name; the key must
        // already exist, which createKey provides.
        Advapi32Util.registrySetStringValue(new WinReg.HKEY(hkey), key, valueName, value);
    }
}
