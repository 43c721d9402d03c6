/*
 * Computes the area a presentation slide should show, in the viewer's zoomed coordinates, from the
 * figures the graphical viewer holds for the slide's model elements. getSlideBounds picks a
 * calculation by the slide's type string and throws IllegalArgumentException for an unknown type
 * or a parent of the wrong kind. Each calculation starts from null, widens the area with
 * Geometry.union over figure bounds found through viewer.findPart, and scales the result with the
 * viewer's zoom manager. The static helpers map topics, boundaries and relationships to parts and
 * return null when no matching part exists.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IRelationshipEnd;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.draw2d.geometry.Geometry;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.figures.BranchFigure;
import org.fenbevo.ui.internal.figures.RelationshipFigure;
import org.fenbevo.ui.mindmap.IBoundaryPart;
import org.fenbevo.ui.mindmap.IBranchPart;
import org.fenbevo.ui.mindmap.IRelationshipPart;
import org.fenbevo.ui.mindmap.ISummaryPart;
import org.fenbevo.ui.mindmap.ITopicPart;

public class SlideBoundsCalculator {

    private IGraphicalViewer viewer;

    public SlideBoundsCalculator(IGraphicalViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * The handled types are topic, summary, boundary and relationship. Any other value, including
     * null, ends in the exception.
     */
    public Rectangle getSlideBounds(PresentationSlide slide) {
        String type = slide.getType();
        if ("topic".equals(type)) {
            return getTopicTypeSlideBounds(slide);
        } else if ("summary".equals(type)) {
            return getSummaryTypeSlideBounds(slide);
        } else if ("boundary".equals(type)) {
            return getBoundaryTypeSlideBounds(slide);
        } else if ("relationship".equals(type)) {
            return getRelationshipTypeSLideBounds(slide);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Covers the parent topic's branch plus every relationship on its sheet whose two ends both
     * lie within that branch, so links inside the topic's subtree stay in view.
     */
    private Rectangle getTopicTypeSlideBounds(PresentationSlide slide) {
        if (!(slide.getParent() instanceof ITopic)) {
            throw new IllegalArgumentException();
        }

        ITopic parent = (ITopic) slide.getParent();

        ISheet sheet = parent.getOwnedSheet();
        // A topic with no owned sheet cannot be placed and is rejected.
        if (sheet == null) {
            throw new IllegalArgumentException();
        }

        Rectangle parentBounds = getTopicBounds(viewer, parent);
        // Unlike the other slide types, a missing part here throws an exception instead of giving
        // null.
        if (parentBounds == null) {
            throw new IllegalArgumentException();
        }
        Rectangle relationshipBounds = null;

        for (IRelationship r : sheet.getRelationships()) {
            IRelationshipEnd e1 = r.getEnd1();
            IRelationshipEnd e2 = r.getEnd2();

            // For parent B, a link from child D to B's sibling X fails canReveal on X and is left
            // out. A link from D to B itself is included.
            if (canReveal(e1, parent) && canReveal(e2, parent)) {
                Rectangle bounds = getRelationshipBounds(viewer, r);
                if (bounds != null) {
                    relationshipBounds = Geometry.union(relationshipBounds,
                            bounds);
                }
            }
        }

        // If no relationship qualifies, only the parent's bounds are scaled and returned.
        if (relationshipBounds == null) {
            return viewer.getZoomManager().getScaled(parentBounds);
        }

        return viewer.getZoomManager()
                .getScaled(Geometry.union(relationshipBounds, parentBounds));

    }

    /**
     * A topic end qualifies when it is the parent or lies below it. A boundary end qualifies only
     * when every enclosing topic does, so a boundary that encloses no topics qualifies. Any other
     * kind of end does not.
     */
    private boolean canReveal(IRelationshipEnd end, ITopic parent) {
        if (end instanceof ITopic) {
            ITopic t = (ITopic) end;
            if (t.equals(parent) || t.getPath().isDescendentOf(parent)) {
                return true;
            }
            return false;
        } else if (end instanceof IBoundary) {
            IBoundary b = (IBoundary) end;
            for (Object o : b.getEnclosingTopics()) {
                ITopic t = (ITopic) o;
                if (!t.getPath().isDescendentOf(parent)
                        && !t.equals(parent)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unions the branches the summary encloses, the summary's own figure and the summary topic's
     * bounds. Throws when the summary's parent topic has no branch part or that branch has no part
     * for this summary.
     */
    private Rectangle getSummaryTypeSlideBounds(PresentationSlide slide) {
        if (!(slide.getParent() instanceof ISummary)) {
            throw new IllegalArgumentException();
        }

        ISummary parent = (ISummary) slide.getParent();
        IBranchPart summaryParentBranchPart = findBranchPart(viewer,
                parent.getParent());
        if (summaryParentBranchPart == null) {
            throw new IllegalArgumentException();
        }
        ISummaryPart summaryPart = null;
        for (ISummaryPart sp : summaryParentBranchPart.getSummaries()) {
            // Identity comparison: the part must hold this very summary object.
            if (sp.getSummary() == parent) {
                summaryPart = sp;
                break;
            }
        }

        if (summaryPart == null) {
            throw new IllegalArgumentException();
        }

        Rectangle bounds = null;
        for (IBranchPart bp : summaryPart.getEnclosingBranches()) {
            bounds = Geometry.union(bounds, bp.getFigure().getBounds());
        }

        bounds = Geometry.union(bounds, summaryPart.getFigure().getBounds());
        bounds = Geometry.union(bounds,
                getTopicBounds(viewer, parent.getTopic()));

        return bounds == null ? null
                : viewer.getZoomManager().getScaled(bounds);
    }

    private Rectangle getBoundaryTypeSlideBounds(PresentationSlide slide) {
        if (!(slide.getParent() instanceof IBoundary)) {
            throw new IllegalArgumentException();
        }
        Rectangle bounds = getBoundaryBounds(viewer,
                (IBoundary) slide.getParent());
        return bounds == null ? null
                : viewer.getZoomManager().getScaled(bounds);
    }

    /**
     * Uses the slide's selections rather than its parent. Each relationship among them adds both
     * of its ends and its own figure, and selections that are not relationships are skipped.
     */
    private Rectangle getRelationshipTypeSLideBounds(PresentationSlide slide) {
        if (!(slide.getParent() instanceof IRelationship)) {
            throw new IllegalArgumentException();
        }
        Rectangle bounds = null;
        for (IAdaptable o : slide.getSelections()) {
            if (!(o instanceof IRelationship))
                continue;

            IRelationship r = (IRelationship) o;
            IRelationshipEnd end1 = r.getEnd1();
            IRelationshipEnd end2 = r.getEnd2();
            bounds = Geometry.union(bounds, getRelationshipEndBounds(viewer,
                    end1));
            bounds = Geometry.union(bounds, getRelationshipEndBounds(viewer,
                    end2));
            bounds = Geometry.union(bounds, getRelationshipBounds(viewer, r));
        }

        return bounds == null ? null
                : viewer.getZoomManager().getScaled(bounds);
    }

    /**
     * Null when the viewer has no relationship part for r.
     */
    private static Rectangle getRelationshipBounds(IGraphicalViewer viewer,
            IRelationship r) {
        IPart part = viewer.findPart(r);
        if (part instanceof IRelationshipPart) {
            IRelationshipPart rp = (IRelationshipPart) part;
            RelationshipFigure figure = (RelationshipFigure) rp.getFigure();
            return figure.getBounds();
        }
        return null;
    }

    private static Rectangle getRelationshipEndBounds(IGraphicalViewer viewer,
            IRelationshipEnd end) {
        // Ends may be topics or boundaries; any other kind of end contributes null.
        if (end instanceof ITopic) {
            return getTopicBounds(viewer, (ITopic) end);
        } else if (end instanceof IBoundary) {
            return getBoundaryBounds(viewer, (IBoundary) end);
        }
        return null;
    }

    private static IBranchPart findBranchPart(IGraphicalViewer viewer,
            ITopic t) {
        IPart part = viewer.findPart(t);
        // The branch part comes through the adapter of whatever part the topic maps to, so the
        // result is null when that part does not adapt.
        if (part != null)
            return (IBranchPart) part.getAdapter(IBranchPart.class);
        return null;
    }

    /**
     * Unlike findBranchPart, this takes the part only when it is itself an ITopicPart.
     */
    private static ITopicPart findTopicPart(IGraphicalViewer viewer, ITopic t) {
        IPart part = viewer.findPart(t);
        if (part instanceof ITopicPart)
            return (ITopicPart) part;
        return null;
    }

    /**
     * Gives the bounds of t's branch, widened by each detached child's bounds. The children are
     * computed recursively, so their own detached children count too. A callout also takes in its
     * parent topic's figure. Null when t has no branch part.
     */
    private static Rectangle getTopicBounds(IGraphicalViewer viewer, ITopic t) {
        IBranchPart branchPart = findBranchPart(viewer, t);
        if (branchPart != null) {
            BranchFigure figure = (BranchFigure) branchPart.getFigure();
            // A copy, so the rectangle passed on is not the figure's own bounds object.
            Rectangle bounds = figure.getBounds().getCopy();
            for (ITopic subTopic : t.getChildren("detached")) {
                bounds = Geometry.union(bounds, getTopicBounds(viewer, subTopic));
            }
            if ("callout".equals(t.getType())) {
                // Uses the parent's topic part, so only the topic figure is added, not its whole
                // branch.
                ITopicPart parentTopicPart = findTopicPart(viewer,
                        t.getParent());
                if (parentTopicPart != null) {
                    bounds = Geometry.union(bounds,
                            parentTopicPart.getFigure().getBounds());
                }
            }
            return bounds;
        }
        return null;
    }

    /**
     * Null when the boundary has no IBoundaryPart in the viewer.
     */
    private static Rectangle getBoundaryBounds(IGraphicalViewer viewer,
            IBoundary boundary) {
        IPart p = viewer.findPart(boundary);
        if (p instanceof IBoundaryPart) {
            IBoundaryPart boundaryPart = (IBoundaryPart) p;
            return boundaryPart.getFigure().getBounds();
        }
        return null;
    }

}
