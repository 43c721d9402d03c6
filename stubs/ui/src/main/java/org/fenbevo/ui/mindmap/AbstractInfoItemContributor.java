// Host stand-in: the base of the contributions to the host's topic info items (extension point
// org.fenbevo.ui.infoItemContributors).
package org.fenbevo.ui.mindmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;

/**
 * Gives a topic an info item: a line of text under its title (getContent), with an action that a
 * click on the line runs (createAction). One instance serves every topic part: while a part is
 * active, the core events that registerTopicEvent names on its topic reach handleTopicEvent.
 */
public abstract class AbstractInfoItemContributor {

    private final Map<ITopicPart, ICoreEventRegister> registers = new HashMap<ITopicPart, ICoreEventRegister>();

    /**
     * @return the action of the topic's item, or <code>null</code> when it has none; its tooltip
     *         is the item's tooltip
     */
    public abstract IAction createAction(ITopicPart topicPart, ITopic topic);

    /**
     * @return the text of the topic's item, or <code>null</code> when the topic has no item
     */
    public abstract String getContent(ITopic topic);

    /**
     * @return the location of the item's icon (an SVG file)
     */
    public abstract String getSVGFilePath(ITopic topic, IAction action);

    /**
     * @return the actions of the menu that a right click on the item opens; none by default
     */
    public List<IAction> getPopupMenuActions(ITopicPart topicPart, ITopic topic) {
        return Collections.emptyList();
    }

    /**
     * @return true when the item may show its text, not just its icon
     */
    public boolean isCardModeAvailable(ITopic topic, ITopicPart topicPart) {
        return !isIconTipOnly(topicPart);
    }

    /**
     * @return true when the part shows items by their icon alone; this editor shows every item as
     *         a line of text, so never
     */
    protected boolean isIconTipOnly(ITopicPart topicPart) {
        return false;
    }

    /**
     * Called when the topic part becomes active: registers the part's events with a register on
     * its topic.
     */
    public void topicActivated(final ITopicPart topicPart) {
        ITopic topic = topicPart.getTopic();
        ICoreEventRegister register = new CoreEventRegister(topic,
                new ICoreEventListener() {
                    public void handleCoreEvent(CoreEvent event) {
                        handleTopicEvent(topicPart, event);
                    }
                });
        ICoreEventRegister old;
        synchronized (registers) {
            old = registers.put(topicPart, register);
        }
        if (old != null)
            old.unregisterAll();
        registerTopicEvent(topicPart, topic, register);
    }

    /**
     * Called when the topic part goes away: drops the part's registrations.
     */
    public void topicDeactivated(ITopicPart topicPart) {
        ICoreEventRegister register;
        synchronized (registers) {
            register = registers.remove(topicPart);
        }
        if (register != null)
            register.unregisterAll();
    }

    /**
     * Registers, with register.register(type), the types of the topic's core events that the item
     * follows. None by default.
     */
    protected void registerTopicEvent(ITopicPart topicPart, ITopic topic,
            ICoreEventRegister register) {
    }

    /**
     * Told of a registered event of the part's topic.
     */
    protected void handleTopicEvent(ITopicPart topicPart, CoreEvent event) {
    }

    /**
     * Told of a registered event of the topic of an info part.
     */
    protected void handleTopicEvent(IInfoPart infoPart, CoreEvent event) {
    }

}
