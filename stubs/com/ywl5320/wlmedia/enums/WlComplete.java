// Replacement for wlmedia's completion-reason enum (com.ywl5320.wlmedia.enums), passed to onComplete.
package com.ywl5320.wlmedia.enums;

public enum WlComplete {
    /** The source played to its end. */
    WL_COMPLETE_EOF,
    /** next() switched to the source set last. */
    WL_COMPLETE_NEXT,
    /** stop() or release(). */
    WL_COMPLETE_STOP
}
