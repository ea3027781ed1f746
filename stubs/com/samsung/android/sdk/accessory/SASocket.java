// Stand-in for the Samsung Accessory SDK's SASocket (not served by any registry): one connection between the phone's
// agent and a peer agent. send hands bytes to the peer's queue; the peer's bytes arrive in onReceive. Closing either
// side ends the connection once, in onServiceConnectionLost (CONNECTION_LOST_PEER_DISCONNECTED when the peer closed,
// CONNECTION_LOST_UNKNOWN_REASON when this side closed). The values of the constants are this stand-in's own.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SASocket {
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 2;
    public static final int CONNECTION_LOST_RETRANSMISSION_FAILED = 3;
    public static final int CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED = 4;
    public static final int CONNECTION_LOST_UNKNOWN_REASON = 5;

    private final AtomicReference<SAPeerAgent> mPeer = new AtomicReference<>();

    // The name only labels the socket: nothing here reads it.
    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent peer = mPeer.get();
        if (peer == null) {
            throw new IOException("Socket is not connected");
        }
        peer.mInbox.add(data);
    }

    public boolean isConnected() {
        return mPeer.get() != null;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return mPeer.get();
    }

    public void close() {
        end(CONNECTION_LOST_UNKNOWN_REASON);
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    protected abstract void onServiceConnectionLost(int reason);

    void join(SAPeerAgent peer) {
        mPeer.set(peer);
        peer.mSocket = this;
    }

    void end(int reason) {
        SAPeerAgent peer = mPeer.getAndSet(null);
        if (peer == null) {
            return;
        }
        if (peer.mSocket == this) {
            peer.mSocket = null;
        }
        onServiceConnectionLost(reason);
    }
}
