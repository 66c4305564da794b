// Replacement for wlmedia's play-mode enum (com.ywl5320.wlmedia.enums): the app only plays audio.
package com.ywl5320.wlmedia.enums;

public enum WlPlayModel {
    PLAYMODEL_ONLY_AUDIO
}
