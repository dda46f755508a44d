package com.rsdk.msdk.api.listener;

import android.os.Bundle;

/** Handed in by the game: the SDK reports the end of a payment here. */
public interface TgPlatFormListener {
    void payCallback(int code, Bundle data);
}
