/*
 * Shows a presentation story's slides as a wrapping horizontal gallery of image frames and lets
 * the user reorder them by dragging. The constructor sets up content and label providers, an edit
 * domain with select and move tools and a movable policy, and then the gallery properties. A drop
 * ends in PresentationStoryMovablePolicy.moveGallery. It turns the drop into a delete-then-add
 * compound command on the story given to setStory and runs that command on the editor's command
 * stack. getSlideSelections gives callers the selected slides in story order.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GalleryMovablePolicy;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.tools.GalleryMoveTool;

public class PresentationStoryGalleryViewer extends GalleryViewer {

    /**
     * Orders slides by getIndex ascending; comparing Integer values instead of subtracting them
     * cannot overflow.
     */
    private static final Comparator<PresentationSlide> SLIDE_COMPARATOR_BY_INDEX = new Comparator<PresentationSlide>() {
        public int compare(PresentationSlide s1, PresentationSlide s2) {
            Integer s1Index = s1.getIndex();
            Integer s2Index = s2.getIndex();
            return s1Index.compareTo(s2Index);
        }
    };

    private IEditorPart editor;

    /**
     * Story whose slide list a move rewrites; setStory must be called before any drag, since
     * moveGallery reads its slides.
     */
    private PresentationStory story;

    /**
     * Holds the border color made in init; it is disposed when the viewer's control is disposed.
     */
    private LocalResourceManager borderResourceManager;

    /**
     * Handles move requests whose primary target is the dragged frame and whose insertTarget and
     * insertPosition parameters name the frame dropped against and the side of it.
     */
    private class PresentationStoryMovablePolicy extends
            GalleryMovablePolicy {

        protected void moveGallery(Request request) {
            IPart sourcePart = request.getPrimaryTarget();
            IPart targetPart = (IPart) request.getParameter("insertTarget"); //$NON-NLS-1$
            // A drop with no dragged part or no frame to insert against leaves the story
            // unchanged.
            if (sourcePart == null || targetPart == null)
                return;

            boolean isBefore = (Boolean) request.getParameter("insertPosition"); //$NON-NLS-1$
            PresentationSlide source = (PresentationSlide) sourcePart.getModel();
            PresentationSlide target = (PresentationSlide) targetPart.getModel();
            // Dropping a slide onto itself is ignored, as is any part without a slide model.
            if (source == null || target == null || source == target)
                return;

            List<PresentationSlide> slides = new ArrayList<PresentationSlide>(
                    story.getSlides());
            // The insert index is taken from a copy with the source already removed, which matches
            // the story after DeleteSlideCommand runs. For A, B, C, D with A dropped after C, the
            // copy is B, C, D and C is at 1. Since isBefore is false, the index becomes 2, and
            // adding A there gives B, C, A, D.
            slides.remove(source);

            int index = slides.indexOf(target);
            if (!isBefore)
                index += 1;

            // Delete and add run as one compound command, so a single undo restores the old order.
            List<Command> commands = new ArrayList<Command>();
            commands.add(new DeleteSlideCommand(story, source));
            commands.add(new AddSlideCommand(story, source, index));
            CompoundCommand cc = new CompoundCommand(
                    PresentationMessages.PresentationStoryGalleryViewer_Command_Move_Slide,
                    commands);
            // Without an IGraphicalEditor there is no command stack, and the move is dropped.
            if (editor instanceof IGraphicalEditor) {
                ((IGraphicalEditor) editor).getCommandStack().execute(cc);
            }
        }

    }

    private boolean playMode = false;

    public PresentationStoryGalleryViewer(IEditorPart editor) {
        this(editor, false);
    }

    /**
     * init must run after editor and playMode are stored, since the select tool is built from
     * both.
     */
    public PresentationStoryGalleryViewer(IEditorPart editor, boolean playMode){
        this.editor = editor;
        this.playMode = playMode;
        init();
    }

    private void init() {
        // ArrayContentProvider takes the input as an array or collection, and the label provider
        // maps each element to its frame image.
        setContentProvider(new ArrayContentProvider());
        setLabelProvider(new PresentationStoryLabelProvider());
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", new PresentationGallerySelectTool( //$NON-NLS-1$
                editor, playMode));
        editDomain.installTool("move tool", new GalleryMoveTool()); //$NON-NLS-1$
        editDomain.installEditPolicy("org.fenbevo.ui.gallery.editPolicy.movable", //$NON-NLS-1$
                new PresentationStoryMovablePolicy());
        setEditDomain(editDomain);

        // Frames wrap horizontally with 180 by 100 content, titles hidden, a one-pixel grey
        // content border, and no opening on single click.
        Properties props = getProperties();
        props.set("org.fenbevo.ui.gallery.horizontal", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.wrap", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.layout", //$NON-NLS-1$
                new GalleryLayout(0, 3, 3, 0, new Insets(
                        9, 8, 15, 8)));
        props.set("org.fenbevo.ui.gallery.flatFrames", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.frameContentSize", //$NON-NLS-1$
                new Dimension(180, 100));
        props.set("org.fenbevo.ui.gallery.packFrameContent", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.titlePlacement", GalleryViewer.TITLE_BOTTOM); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.singleClickToOpen", false); //$NON-NLS-1$
        props.set("constrained", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.hideTitle", true); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.contentPaneBorderWidth", 1); //$NON-NLS-1$
        // Made on the shared JFace registry with no owner control, so it is disposed explicitly by
        // the dispose listener in hookControl.
        borderResourceManager = new LocalResourceManager(JFaceResources.getResources());
        props.set("org.fenbevo.ui.gallery.contentPaneBorderColor", //$NON-NLS-1$
                (Color) borderResourceManager.get(ColorUtils
                .toDescriptor("#bbbbbb"))); //$NON-NLS-1$
        props.set("org.fenbevo.ui.gallery.contentPaneMargins", new Insets(2)); //$NON-NLS-1$
    }

    @Override
    protected void hookControl(Control control) {
        // Owned by the control, so the background color is released when the control is disposed.
        ResourceManager resourceManager = new LocalResourceManager(
                JFaceResources.getResources(), control);
        control.setBackground(resourceManager.createColor(new RGB(240, 242, 238)));
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                borderResourceManager.dispose();
            }
        });
        // Losing focus clears the selection, so getSlideSelections returns an empty list once
        // focus leaves the gallery.
        control.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                setSelection(StructuredSelection.EMPTY);
            }
        });
        super.hookControl(control);
    }

    public void setStory(PresentationStory story) {
        this.story = story;
    }

    /**
     * Keeps only the PresentationSlide elements of a structured selection and sorts them by index
     * into a new list; any other selection gives an immutable empty list.
     */
    public List<PresentationSlide> getSlideSelections() {
        ISelection s = getSelection();
        if (s instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) s;
            List<PresentationSlide> selections = new ArrayList<PresentationSlide>();
            for (Iterator it = ss.iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof PresentationSlide) {
                    selections.add((PresentationSlide) o);
                }
            }
            Collections.sort(selections, SLIDE_COMPARATOR_BY_INDEX);
            return selections;
        }
        return Collections.emptyList();
    }

}
