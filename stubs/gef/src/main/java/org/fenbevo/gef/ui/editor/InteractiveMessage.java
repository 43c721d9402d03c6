// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.ui.editor;

public class InteractiveMessage implements IInteractiveMessage {

    private final String message;

    public InteractiveMessage(int messageType, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
