/*
 * An action with no arguments or result that may throw any checked exception.
 */
package me.ixratro.bedrockstation;

interface Lambda {
    void run() throws Exception;
}
