package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.IWorkbookExtensionElement;

/**
 * A slide of a story: the elements of the map it shows, kept in a "slide" element as "selection"
 * children with the elements' ids; the first is the slide's parent, whose kind is the slide's
 * type. Its preview is a resource reference (attributes "resource-type" and "resource-id").
 */
public class PresentationSlide {

    private final PresentationStory story;

    private final IWorkbookExtensionElement element;

    private IResourceRef resourceRef;

    public PresentationSlide(PresentationStory story, IWorkbookExtensionElement element) {
        this.story = story;
        this.element = element;
    }

    public IWorkbookExtensionElement getElement() {
        return element;
    }

    public IWorkbook getOwnedWorkbook() {
        return story.getOwnedWorkbook();
    }

    public int getIndex() {
        return story.getSlides().indexOf(this);
    }

    /**
     * "topic", "summary", "boundary" or "relationship"
     */
    public String getType() {
        return element.getAttribute("type"); //$NON-NLS-1$
    }

    void setSelections(IAdaptable[] selections) {
        IAdaptable parent = selections[0];
        element.setAttribute("type", parent instanceof ISummary ? "summary" //$NON-NLS-1$ //$NON-NLS-2$
                : parent instanceof IBoundary ? "boundary" //$NON-NLS-1$
                        : parent instanceof IRelationship ? "relationship" : "topic"); //$NON-NLS-1$ //$NON-NLS-2$
        for (IAdaptable selection : selections)
            element.createChild("selection").setAttribute("id", //$NON-NLS-1$ //$NON-NLS-2$
                    ((IWorkbookComponent) selection).getId());
    }

    /**
     * The elements of the slide that are still part of the workbook.
     */
    public List<IAdaptable> getSelections() {
        List<IAdaptable> selections = new ArrayList<IAdaptable>();
        for (IWorkbookExtensionElement selection : element.getChildren("selection")) { //$NON-NLS-1$
            Object o = getOwnedWorkbook().getElementById(selection.getAttribute("id")); //$NON-NLS-1$
            if (o instanceof IWorkbookComponent && !((IWorkbookComponent) o).isOrphan())
                selections.add((IAdaptable) o);
        }
        return selections;
    }

    /**
     * The first element of the slide, or null when it is no longer part of the workbook.
     */
    public IAdaptable getParent() {
        IWorkbookExtensionElement first = element.getFirstChild("selection"); //$NON-NLS-1$
        Object o = first == null ? null
                : getOwnedWorkbook().getElementById(first.getAttribute("id")); //$NON-NLS-1$
        return o instanceof IWorkbookComponent && !((IWorkbookComponent) o).isOrphan()
                ? (IAdaptable) o : null;
    }

    public IResourceRef getResourceRef() {
        if (resourceRef == null && element.getAttribute("resource-id") != null) //$NON-NLS-1$
            resourceRef = getOwnedWorkbook().createResourceRef(
                    element.getAttribute("resource-type"), //$NON-NLS-1$
                    element.getAttribute("resource-id")); //$NON-NLS-1$
        return resourceRef;
    }

    public void setResourceRef(IResourceRef resourceRef) {
        this.resourceRef = resourceRef;
        element.setAttribute("resource-type", resourceRef.getType()); //$NON-NLS-1$
        element.setAttribute("resource-id", resourceRef.getResourceId()); //$NON-NLS-1$
    }

}
