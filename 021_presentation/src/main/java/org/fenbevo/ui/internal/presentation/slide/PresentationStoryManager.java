/*
 * Keeps, for each workbook, a cached list of presentation stories mirrored onto "story" children
 * of a "stories" element in the workbook's extension content. getStories builds the list lazily
 * from those elements. createStory, addStory and deleteStory change both the elements and the
 * cached list, then notify the registered listeners with an addStory or removeStory event.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.Core;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.ui.internal.presentation.PresentationMessages;

/**
 * Single shared instance that caches each workbook's stories and stores them under the workbook
 * extension "org.fenbevo.ui.presentation.stories".
 */
public class PresentationStoryManager {

    public static final PresentationStoryManager instance = new PresentationStoryManager();

    /**
     * Entries are never removed here, so each workbook's list is read from its elements only once.
     */
    private Map<IWorkbook, List<PresentationStory>> storiesMap;

    private List<IPresentationEventListener> listeners;

    private PresentationStoryManager() {
        storiesMap = new HashMap<IWorkbook, List<PresentationStory>>();
        listeners = new ArrayList<IPresentationEventListener>();
    }

    /**
     * Returns the cached list itself rather than a copy, so lists that callers already hold
     * reflect later create, add and delete calls; a null workbook gives an immutable empty list.
     */
    public List<PresentationStory> getStories(IWorkbook workbook) {
        if (workbook != null) {
            List<PresentationStory> stories = storiesMap.get(workbook);
            if (stories == null) {
                stories = new ArrayList<PresentationStory>();
                IWorkbookExtensionElement storiesEle = getStoriesElement(workbook);
                List<IWorkbookExtensionElement> storyEles = storiesEle
                        .getChildren("story"); //$NON-NLS-1$
                for (IWorkbookExtensionElement storyEle : storyEles) {
                    PresentationStory story = new PresentationStory(storyEle);
                    stories.add(story);
                }
                storiesMap.put(workbook, stories);
                return stories;
            } else {
                return stories;
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Matches on id among the workbook's stories; an empty id matches nothing, and a null workbook
     * or no match returns null.
     */
    public PresentationStory getStory(IWorkbook workbook, String id) {
        if (workbook != null) {
            for (PresentationStory story : getStories(workbook)) {
                String sourceId = story.getId();
                if (sourceId != null && !"".equals(id) && sourceId.equals(id)) //$NON-NLS-1$
                    return story;
            }
        }
        return null;
    }

    /**
     * The new element gets an id from the core id factory, and its name counts the existing
     * stories: with two stories it becomes Story 3.
     */
    public PresentationStory createStory(IWorkbook workbook) {
        if (workbook != null) {
            IWorkbookExtensionElement storiesEle = getStoriesElement(workbook);
            IWorkbookExtensionElement storyEle = (IWorkbookExtensionElement) storiesEle
                    .createChild("story"); //$NON-NLS-1$
            storyEle.setAttribute("id", Core.getIdFactory().createId()); //$NON-NLS-1$
            List<PresentationStory> stories = getStories(workbook);
            PresentationStory story = new PresentationStory(storyEle);
            story.setName("" + PresentationMessages.Story + " " //$NON-NLS-1$//$NON-NLS-2$
                    + (stories.size() + 1));
            stories.add(story);
            fireStoryEvent(story, "addStory"); //$NON-NLS-1$
            return story;
        }
        return null;
    }

    public void addStory(IWorkbook workbook, PresentationStory story) {
        addStory(workbook, story, -1);
    }

    /**
     * An index from 0 to size minus one inserts the story there, while -1 or any other value
     * appends it, so with three stories index 3 appends. The contains check keeps the cached list
     * free of duplicates; the story's element goes to addChild in both branches.
     */
    public void addStory(IWorkbook workbook, PresentationStory story, int index) {
        if (workbook != null) {
            List<PresentationStory> stories = getStories(workbook);
            IWorkbookExtensionElement storiesEle = getStoriesElement(workbook);
            if (index > -1 && index < stories.size()) {
                if (!stories.contains(story))
                    stories.add(index, story);
                storiesEle.addChild(story.getImplementation(), index);
            } else {
                if (!stories.contains(story))
                    stories.add(story);
                storiesEle.addChild(story.getImplementation(), -1);
            }
            fireStoryEvent(story, "addStory"); //$NON-NLS-1$
        }
    }

    /**
     * Removes the element and the cached entry and fires removeStory even if the story was not in
     * the list; a null workbook or story does nothing.
     */
    public void deleteStory(IWorkbook workbook, PresentationStory story) {
        if (workbook != null && story != null) {
            IWorkbookExtensionElement storiesEle = getStoriesElement(workbook);
            storiesEle.deleteChild(story.getImplementation());
            List<PresentationStory> stories = getStories(workbook);
            if (stories.contains(story))
                stories.remove(story);
            fireStoryEvent(story, "removeStory"); //$NON-NLS-1$
        }
    }

    /**
     * Registering the same listener twice keeps one entry, so it is notified once per event.
     */
    public void registerStoryEventListener(IPresentationEventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void unregisterStoryEventListener(IPresentationEventListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were registered.
     */
    private void fireStoryEvent(PresentationStory story, String type) {
        PresentationEvent event = new PresentationEvent(story, type);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).handleEvent(event);
        }
    }

    /**
     * Creates the extension and its stories child on first use, so even a read through getStories
     * adds them to the workbook; the workbook must adapt to IWorkbookExtensionManager.
     */
    private static IWorkbookExtensionElement getStoriesElement(
            IWorkbook workbook) {
        IWorkbookExtensionManager extensionManager = (IWorkbookExtensionManager) workbook
                .getAdapter(IWorkbookExtensionManager.class);
        IWorkbookExtension extension = extensionManager
                .getExtension("org.fenbevo.ui.presentation.stories"); //$NON-NLS-1$
        if (extension == null) {
            extension = extensionManager
                    .createExtension("org.fenbevo.ui.presentation.stories"); //$NON-NLS-1$
        }
        IWorkbookExtensionElement contentEle = extension.getContent();
        IWorkbookExtensionElement storiesEle = (IWorkbookExtensionElement) contentEle
                .getFirstChild("stories"); //$NON-NLS-1$
        if (storiesEle == null) {
            storiesEle = (IWorkbookExtensionElement) contentEle
                    .createChild("stories"); //$NON-NLS-1$
        }
        return storiesEle;
    }

}
