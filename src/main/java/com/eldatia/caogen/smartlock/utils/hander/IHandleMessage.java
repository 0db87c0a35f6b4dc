/*
 * Callback through which an implementer receives Android Message objects.
 */
package com.eldatia.caogen.smartlock.utils.hander;

import android.os.Message;

public interface IHandleMessage {
    void onHandleMessage(Message msg);
}
