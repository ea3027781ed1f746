// Stand-in for the Samsung Accessory SDK's SAPeerAgent (not served by any registry): the agent on the other device.
// Here it is the watch's end of the link, driven by the caller (the start example, tests): it asks for a connection,
// sends requests into the joined socket and reads, in order, what the phone sent.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    volatile SASocket mSocket;
    volatile boolean mRefused;
    final BlockingQueue<byte[]> mInbox = new LinkedBlockingQueue<>();

    public SAPeerAgent() {
    }

    // The link is in memory: it sets no size limit.
    public int getMaxAllowedDataSize() {
        return Integer.MAX_VALUE;
    }

    /** Asks the agent for a connection; true when it was accepted, false when refused or not made. */
    public boolean requestServiceConnection(SAAgent agent) {
        mRefused = false;
        agent.onServiceConnectionRequested(this);
        return !mRefused && isConnected();
    }

    /** Delivers the bytes to the joined socket's onReceive, on the caller's thread. */
    public void send(int channelId, byte[] data) throws IOException {
        SASocket socket = mSocket;
        if (socket == null) {
            throw new IOException("Peer agent is not connected");
        }
        socket.onReceive(channelId, data);
    }

    /** The next bytes the phone sent, or null when none came within the timeout. */
    public byte[] receive(long timeoutMillis) throws InterruptedException {
        return mInbox.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    public void close() {
        SASocket socket = mSocket;
        if (socket != null) {
            socket.end(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
        }
    }
}
