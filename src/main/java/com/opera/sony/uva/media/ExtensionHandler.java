/*
 * Takes named data attributes for a Player and answers named property queries about it.
 */
package com.opera.sony.uva.media;

public interface ExtensionHandler
{

    void setDataAttribute(Player player, String name, String value);

    String getProperty(Player player, String name);

}
