package com.soltador.ble;

/**
 * A GATT operation on a measuring unit could not be started: the service or characteristic is
 * missing, or the Bluetooth stack refused the request.
 */
public class BleException extends Exception {

    /**
     * Carries only a message and no cause. Callers log it or pass it on.
     */
    public BleException(String message) {
        super(message);
    }
}
