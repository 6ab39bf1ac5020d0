/*
 * The constructor takes over the Transmitter's single received-data slot, so the last Protocol
 * built on a Transmitter is the one that receives. Frames are filtered there and passed on
 * synchronously on the calling thread.
 */
package com.zenbemex.zenbemex.myhood3;

import android.content.Context;

/**
 * Checks the frames that arrive through the Transmitter. A frame is whole when it is data[3] + 6
 * bytes long: index 3 counts the bytes from index 4 on, before the two closing bytes. Only whole
 * frames reach the listener; any other is dropped.
 */
public class Protocol {

    public interface OnReceivedRightDataListener {
        int onReceivedData(byte[] data);
    }

    private OnReceivedRightDataListener onReceivedRightDataListener;

    public Protocol(final Context context, final Transmitter transmitter) {
        transmitter.setOnReceivedDataListener(new BluetoothHandler.OnReceivedDataListener() {
            @Override
            public void onReceivedData(final byte[] data) {
                // The length byte is read unsigned with & 0xFF, and length > 3 guards that read.
                // Example: {0,1,2,2,0x0E,5,0,0} is 8 = 2 + 6 bytes and passes; the same frame with
                // 7 or 9 bytes fails.
                if (data.length > 3 && data.length == (data[3] & 0xFF) + 6 && onReceivedRightDataListener != null) {
                    onReceivedRightDataListener.onReceivedData(data);
                }
            }
        });
    }

    public void setOnReceivedDataListener(final OnReceivedRightDataListener listener) {
        onReceivedRightDataListener = listener;
    }
}
