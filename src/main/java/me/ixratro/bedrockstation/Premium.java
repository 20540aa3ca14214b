/*
 * Static switch checked before starting the proxy directly and before saving new servers.
 */
package me.ixratro.bedrockstation;

public class Premium {
    static public boolean ENABLED = true;
}
