// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

public class InteractiveMessage implements IInteractiveMessage {

    private final int messageType;

    private final String message;

    public InteractiveMessage(int messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

}
