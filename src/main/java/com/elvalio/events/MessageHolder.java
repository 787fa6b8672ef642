/*
 * Mutable wrapper that pairs a Message with per-item read, muted and pinned flags. All flags start
 * false and the message starts null, so getMessage returns null until setMessage is called. It
 * holds only getters and setters.
 */
package com.elvalio.events;

import com.elvalio.objects.Message;

public class MessageHolder {
    private boolean read = false;
    private boolean muted = false;
    private boolean pinned = false;
    private Message message = null;

    public void setRead(boolean read) {
        this.read = read;
    }
    public boolean isRead() {
        return read;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
    public boolean isMuted() {
        return muted;
    }

    public Message getMessage() {
        return message;
    }
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    public boolean isPinned() { return pinned; }
    public void setMessage(Message message) {
        this.message = message;
    }
}
