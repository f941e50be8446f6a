/*
 * com.ms.wfc.core.ResourceManager: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * Hands on to java.util.ResourceBundle of the given base name (loaded by the owner's class
 * loader); a missing bundle or key gives null.
 */
package com.ms.wfc.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager implements IResourceManager {
    private ResourceBundle bundle;

    public ResourceManager(Object owner, String baseName) {
        try {
            bundle = ResourceBundle.getBundle(baseName, java.util.Locale.getDefault(),
                    owner.getClass().getClassLoader());
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public Object getObject(String key) {
        if (bundle == null || !bundle.containsKey(key))
            return null;
        return bundle.getObject(key);
    }
}
