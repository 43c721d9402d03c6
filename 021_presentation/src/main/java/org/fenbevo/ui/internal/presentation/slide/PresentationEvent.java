/*
 * Event whose source is the changed object and whose type string names a story or slide change.
 * The five constants give the expected types, though the constructor accepts any string.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.EventObject;

public class PresentationEvent extends EventObject {

    private static final long serialVersionUID = 8057798178541359507L;

    public static final String AddStory = "addStory"; //$NON-NLS-1$

    public static final String RemoveStory = "removeStory"; //$NON-NLS-1$
    
    public static final String RenameStory = "renameStory"; //$NON-NLS-1$

    public static final String AddSlide = "addSlide"; //$NON-NLS-1$

    public static final String RemoveSlide = "removeSlide"; //$NON-NLS-1$

    /**
     * Stored as given, without checking it against the constants.
     */
    private String type;

    public PresentationEvent(Object source, String type) {
        super(source);
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
