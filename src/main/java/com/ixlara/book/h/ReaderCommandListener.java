/*
 * Receives setting changes, local commands, and remote commands that carry a Bundle.
 */
package com.ixlara.book.h;

import android.os.Bundle;

public interface ReaderCommandListener {
    void onSettingChanged(int setting, int value);

    void onCommand(int command);

    void onRemoteCommand(int command, Bundle bundle);
}
