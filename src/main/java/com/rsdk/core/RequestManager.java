package com.rsdk.core;

import android.content.Context;

/** The SDK's requests to its server. The pay dialog only makes one; no request is sent from here. */
public class RequestManager {
    public RequestManager(Context context) {
    }
}
