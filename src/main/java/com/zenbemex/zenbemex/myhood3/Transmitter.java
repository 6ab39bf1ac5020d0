/*
 * Forwards each received chunk from the BluetoothHandler to one replaceable listener. Its
 * constructor claims the handler's only received-data slot, so a later Transmitter on the same
 * handler takes that slot over.
 */
package com.zenbemex.zenbemex.myhood3;

import android.content.Context;

/**
 * Joins the Bluetooth link to the protocol layer: the bytes the handler receives go to the
 * listener that Protocol sets.
 */
public class Transmitter {

    private BluetoothHandler.OnReceivedDataListener onReceivedDataListener;

    public Transmitter(final Context context, final BluetoothHandler bluetoothHandler) {
        bluetoothHandler.setOnReceivedDataListener(new BluetoothHandler.OnReceivedDataListener() {
            @Override
            public void onReceivedData(final byte[] data) {
                // Data that arrives before a listener is set is dropped.
                if (onReceivedDataListener != null) {
                    onReceivedDataListener.onReceivedData(data);
                }
            }
        });
    }

    public void setOnReceivedDataListener(final BluetoothHandler.OnReceivedDataListener listener) {
        onReceivedDataListener = listener;
    }
}
