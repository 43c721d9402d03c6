package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtensionElement;

/**
 * A story: a named, ordered list of slides, kept in a "story" element of the workbook's stories
 * extension (attributes "id" and "name", one "slide" child element per slide).
 */
public class PresentationStory {

    private final IWorkbookExtensionElement element;

    private final List<PresentationSlide> slides = new ArrayList<PresentationSlide>();

    private final List<IPresentationEventListener> listeners = new ArrayList<IPresentationEventListener>();

    public PresentationStory(IWorkbookExtensionElement element) {
        this.element = element;
        for (IWorkbookExtensionElement slideEle : element.getChildren("slide")) //$NON-NLS-1$
            slides.add(new PresentationSlide(this, slideEle));
    }

    public String getId() {
        return element.getAttribute("id"); //$NON-NLS-1$
    }

    public String getName() {
        return element.getAttribute("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        element.setAttribute("name", name); //$NON-NLS-1$
    }

    public IWorkbookExtensionElement getImplementation() {
        return element;
    }

    public IWorkbook getOwnedWorkbook() {
        return element.getOwnedWorkbook();
    }

    /**
     * The live list of the slides, in order.
     */
    public List<PresentationSlide> getSlides() {
        return slides;
    }

    public int getSlidesSize() {
        return slides.size();
    }

    public void addSlide(PresentationSlide slide) {
        addSlide(slide, -1);
    }

    /**
     * An index of -1, or one out of range, appends the slide.
     */
    public void addSlide(PresentationSlide slide, int index) {
        if (index < 0 || index > slides.size())
            index = slides.size();
        slides.add(index, slide);
        element.addChild(slide.getElement(), index);
        fireSlideEvent(slide, PresentationEvent.AddSlide);
    }

    public void deleteSlide(PresentationSlide slide) {
        if (slides.remove(slide)) {
            element.deleteChild(slide.getElement());
            fireSlideEvent(slide, PresentationEvent.RemoveSlide);
        }
    }

    /**
     * Makes one slide, with its preview, for each group that SelectionSpliter splits the
     * selection into; the slides are not added to the story.
     */
    public List<PresentationSlide> createSlides(IStructuredSelection selection) {
        List<PresentationSlide> newSlides = new ArrayList<PresentationSlide>();
        for (IAdaptable[] group : SelectionSpliter.instance.split(selection)) {
            IWorkbookExtensionElement slideEle = element.createChild("slide"); //$NON-NLS-1$
            element.deleteChild(slideEle);
            PresentationSlide slide = new PresentationSlide(this, slideEle);
            slide.setSelections(group);
            SlidePreviewGenerator.regeneratePreview(slide);
            newSlides.add(slide);
        }
        return newSlides;
    }

    /**
     * Deletes the slides whose element is no longer part of the workbook.
     */
    public void refreshSlides() {
        for (PresentationSlide slide : new ArrayList<PresentationSlide>(slides)) {
            if (slide.getParent() == null)
                deleteSlide(slide);
        }
    }

    public void registerSlideEventListener(IPresentationEventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void unregisterSlideEventListener(IPresentationEventListener listener) {
        listeners.remove(listener);
    }

    private void fireSlideEvent(PresentationSlide slide, String type) {
        PresentationEvent event = new PresentationEvent(slide, type);
        for (IPresentationEventListener listener : new ArrayList<IPresentationEventListener>(
                listeners))
            listener.handleEvent(event);
    }

}
