// Host stand-in: the key event of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.event;

/**
 * A key press, release or traversal as a viewer passes it to its edit domain's tool.
 */
public class KeyEvent {

    public final int keyCode;

    /**
     * The SWT.TRAVERSE_ detail of a traversal, 0 otherwise.
     */
    public final int traverse;

    private final int state;

    private boolean consumed = false;

    public KeyEvent(int keyCode, int state, int traverse) {
        this.keyCode = keyCode;
        this.state = state;
        this.traverse = traverse;
    }

    /**
     * The modifier keys held (SWT.MODIFIER_MASK bits).
     */
    public int getState() {
        return state;
    }

    public void consume() {
        this.consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

}
