/*
 * Writes a font size as the text of the "font-size" element in the root topic's
 * "org.fenbevo.ui.ideafactory" extension, as an undoable command. The first redo gets or creates
 * the extension and that element, then saves the element's current text so that undo can write it
 * back. Every later redo reuses the element and the saved text. Each change fires a "fontSize"
 * event with the element as its target.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

public class ModifyIdeaFontSizeCommand extends SourceCommand {

    private ITopic rootTopic;

    private String fontSize;

    private ITopicExtensionElement fontSizeElement;

    private String oldFontSize;

    public ModifyIdeaFontSizeCommand(ITopic rootTopic, int fontSize) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        // The size is kept as decimal text because it is stored as element text; for example, 14
        // becomes "14".
        this.fontSize = fontSize + ""; //$NON-NLS-1$
        setLabel(IdeaFactoryMessages.ModifyIdeaFontSizeCommand_Modify_Idea_Font);
    }

    @Override
    public void redo() {
        if (!canRedo()) {
            return;
        }

        if (fontSizeElement == null) {
            ITopicExtension ext = rootTopic.createExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
            ITopicExtensionElement content = ext.getContent();
            fontSizeElement = (ITopicExtensionElement) content
                    .getCreatedChild("font-size"); //$NON-NLS-1$
        }

        // A missing old value is stored as "" so that oldFontSize is never null after the first
        // redo. Undo then restores the element, clearing it if it had no text before.
        if (oldFontSize == null) {
            String size = fontSizeElement.getTextContent();
            oldFontSize = (size == null ? "" : size); //$NON-NLS-1$
        }

        fontSizeElement.setTextContent(fontSize);

        fireCoreEvent(rootTopic, "fontSize"); //$NON-NLS-1$

        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo()) {
            return;
        }

        if (oldFontSize != null) {
            fontSizeElement.setTextContent(oldFontSize);
            fireCoreEvent(rootTopic, "fontSize"); //$NON-NLS-1$
        }
        super.undo();
    }

    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic, eventType, fontSizeElement);
        }
    }

}
