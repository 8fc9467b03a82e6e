/* Stand-in for the Vungle ad SDK (not the real SDK): it shows and fills no ad. */
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
