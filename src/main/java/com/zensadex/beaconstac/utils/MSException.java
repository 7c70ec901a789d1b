package com.zensadex.beaconstac.utils;

/**
 * Checked exception of the SDK, for example when the device has no BLE or an action does not
 * support the method called on it. The cause names the kind of failure.
 */
public class MSException extends Exception {

    public MSException(String message, Throwable cause) {
        super(message, cause);
    }
}
