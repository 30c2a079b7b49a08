// Stand-in for Google sign-in, not rebuilt here: the client of Google's services.
// connect() connects at once and calls onConnected; disconnect() ends the connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected = false;

    private GoogleApiClient(ConnectionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect() {
        if (!mConnected) {
            mConnected = true;
            mCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        // Always false here; the real client returns true while a connection is under way.
        return false;
    }

    public static class Builder {

        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Ignored here; the real builder rejects build() when no API was added.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }
}
