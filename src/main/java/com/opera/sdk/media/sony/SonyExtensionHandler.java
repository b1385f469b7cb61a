/*
 * Declares player callbacks that read a named property and set a data attribute.
 */
package com.opera.sdk.media.sony;

import com.opera.sdk.media.Player;

public interface SonyExtensionHandler {
    String getProperty(Player player, String key);
    void setDataAttribute(Player player, String attribute, String value);
}
