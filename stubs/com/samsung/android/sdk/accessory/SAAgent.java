// Stand-in for the Samsung Accessory SDK's SAAgent (not served by any registry): the phone's accessory service.
// A peer (SAPeerAgent, the watch) asks for a connection; accepting makes a socket of the class given here and joins it to the peer.
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {
    private final String mName;
    private final Class<? extends SASocket> mSocketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    // The phone asks the peer: the peer takes every request.
    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void rejectServiceConnectionRequest(SAPeerAgent peerAgent) {
        peerAgent.mRefused = true;
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = mSocketClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, mName + ": cannot create " + mSocketClass.getName() + ": " + e, -1);
            return;
        }
        socket.join(peerAgent);
        // Called at once on the caller's thread, always with 0; the SDK answers asynchronously.
        onServiceConnectionResponse(peerAgent, socket, 0);
    }
}
