/*
 * Dims or hides the figures of a mind-map viewer so that only the subject of one presentation
 * slide stays in view. show(slide) chooses one of four inner filters by the slide's type string.
 * Each filter's constructor reads the slide's parent and selections into two shared lists: the
 * selected topics and their ancestors. It throws IllegalArgumentException when those are missing.
 * The filter's show() then runs a fixed order: hide every branch off the paths from the root to
 * the selections, set relationship visibility, reveal each selection with all its descendants, and
 * finally reveal any boundary or summary the slide is about. All filters look up parts and figures
 * through the one viewer held by the outer class.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IRelationshipEnd;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.draw2d.decoration.IDecoration;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.decorations.IArrowDecoration;
import org.fenbevo.ui.decorations.IBoundaryDecoration;
import org.fenbevo.ui.decorations.IBranchConnections;
import org.fenbevo.ui.decorations.IRelationshipDecoration;
import org.fenbevo.ui.decorations.ISummaryDecoration;
import org.fenbevo.ui.internal.figures.BoundaryFigure;
import org.fenbevo.ui.internal.figures.BranchFigure;
import org.fenbevo.ui.internal.figures.InformationFigure;
import org.fenbevo.ui.internal.figures.RelationshipFigure;
import org.fenbevo.ui.internal.figures.SummaryFigure;
import org.fenbevo.ui.internal.figures.TopicFigure;
import org.fenbevo.ui.internal.mindmap.IconTipPart;
import org.fenbevo.ui.mindmap.IBoundaryPart;
import org.fenbevo.ui.mindmap.IBranchPart;
import org.fenbevo.ui.mindmap.IIconTipPart;
import org.fenbevo.ui.mindmap.IInfoPart;
import org.fenbevo.ui.mindmap.IPlusMinusPart;
import org.fenbevo.ui.mindmap.IRelationshipPart;
import org.fenbevo.ui.mindmap.ISummaryPart;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * Holds only the viewer, and a fresh filter is built for each show call, so no filter state
 * carries over from one slide to the next.
 */
public class SlideFilter {

    /**
     * Shared hide and reveal machinery. A subclass must fill selections and selectionsParents
     * before show() runs, and supplies revealTopicElement as the per-topic hook that revealTopics
     * calls for every selected topic and each of its descendants.
     */
    private abstract class AbstractFilter {

        /**
         * Alphas run from 0 to 255, so 255 is fully opaque, while GRAY_ALPHA of 30 leaves a dimmed
         * figure at about 30/255, roughly 12% opacity.
         */
        public static final int OPAQUE_ALPHA = 255;
        public static final int GRAY_ALPHA = 30;

        /**
         * Topics whose whole subtrees are revealed; a topic can be listed twice (for example, both
         * ends of one relationship), and its subtree is then revealed twice.
         */
        protected List<ITopic> selections;
        /**
         * Ancestors of the selections; hideOtherElements only walks down through these, so they
         * decide which branches survive the hide pass.
         */
        protected List<ITopic> selectionsParents;

        public abstract void show();

        /**
         * Recursive hide pass started at the root. A child that is an ancestor of a selection is
         * descended into; a child that is neither an ancestor nor selected has its whole branch
         * figure hidden; a selected child is left for the reveal pass. For example, with root R,
         * children A and B, and selection S under A: B's branch is hidden, A is walked (hiding A's
         * other children), and both A and R keep their branches but lose their own topic figures.
         */
        protected void hideOtherElements(ITopic parent) {
            for (ITopic child : parent.getAllChildren()) {
                if (selectionsParents.contains(child)) {
                    hideOtherElements(child);
                } else if (!selections.contains(child)) {
                    IFigure branchFigure = findBranchFigure(child);
                    if (branchFigure != null)
                        branchFigure.setVisible(false);
                }
            }
            // Runs for every topic reached here, the root included, after its children are
            // handled, so each ancestor keeps a visible opaque branch (which carries the selected
            // descendants) while its own topic figure and decorations disappear.
            hideSelectionParent(parent);
        }

        /**
         * Keeps the ancestor's branch visible and opaque but strips everything of its own:
         * summaries, boundaries, connections, plus/minus and info part, and finally the topic
         * figure. When the topic part or owner branch isn't found, only what can be reached is
         * changed.
         */
        private void hideSelectionParent(ITopic selectionParent) {
            ITopicPart topicPart = findTopicPart(selectionParent);
            if (topicPart != null) {
                IBranchPart branchPart = topicPart.getOwnerBranch();
                if (branchPart != null) {
                    BranchFigure branchFigure = (BranchFigure) branchPart
                            .getFigure();
                    branchFigure.setVisible(true);
                    branchFigure.setMainAlpha(OPAQUE_ALPHA);
                    hideSelectionParentBranchElements(branchPart);
                    // Spreadsheet-structured branches draw an extra branch decoration, which is
                    // hidden here and shown again in revealTopicBranchElements when that branch is
                    // revealed.
                    if (hasSpreadsheetStructure(
                            selectionParent.getStructureClass())) {
                        IDecoration decoration = branchFigure.getDecoration();
                        if (decoration != null) {
                            decoration.setVisible(branchFigure, false);
                        }
                    }
                }
                topicPart.getFigure().setVisible(false);
            }
        }

        /**
         * True only for the two spreadsheet structure ids; a null structure gives false because
         * equals is called on the literal.
         */
        private boolean hasSpreadsheetStructure(String structure) {
            if ("org.fenbevo.ui.spreadsheet.column".equals(structure)
                    || "org.fenbevo.ui.spreadsheet".equals(structure)) {
                return true;
            }
            return false;
        }

        private void hideSelectionParentBranchElements(IBranchPart branchPart) {
            for (ISummaryPart summaryPart : branchPart.getSummaries()) {
                summaryPart.getFigure().setVisible(false);
            }

            for (IBoundaryPart boundaryPart : branchPart.getBoundaries()) {
                boundaryPart.getFigure().setVisible(false);
            }

            BranchFigure branchFigure = (BranchFigure) branchPart.getFigure();
            // Unfolds the ancestor so the path down to the selection isn't collapsed.
            branchFigure.setFolded(false);

            hidePlusMinusPart(branchPart);
            // Hides the lines from the ancestor to its children, since the ancestor's topic itself
            // is no longer shown.
            branchPart.getConnections().setVisible(branchFigure, false);

            if (branchPart.getInfoPart() != null) {
                setInfoPartVisible(branchPart.getInfoPart(), false);
            }
        }

        private void hidePlusMinusPart(IBranchPart branchPart) {
            IPlusMinusPart pmPart = branchPart.getPlusMinus();
            if (pmPart != null) {
                pmPart.getFigure().setVisible(false);
            }
        }

        /**
         * Reveals each selection and then, depth first, every descendant, calling
         * revealTopicElement on each topic before its children. Subclass hooks rely on this order
         * when a later call re-shows something an earlier one hid.
         */
        protected void revealTopics() {
            for (ITopic selection : selections) {
                revealTopic(selection);
            }
        }

        private void revealTopic(ITopic topic) {
            revealTopicElement(topic);
            for (ITopic subTopic : topic.getAllChildren()) {
                revealTopic(subTopic);
            }
        }

        /**
         * Per-topic reveal step; each filter decides here how summaries, boundaries and the topic
         * figure's alpha are set.
         */
        protected abstract void revealTopicElement(ITopic topic);

        /**
         * Mirror of hideSelectionParent for a revealed topic: the branch is made visible and
         * unfolded, and plus/minus stays hidden. Connections, a callout's parent, the info part
         * and any spreadsheet decoration are then shown again.
         */
        protected void revealTopicBranchElements(IBranchPart branchPart,
                ITopic topic) {
            BranchFigure branchFigure = (BranchFigure) branchPart.getFigure();
            branchFigure.setVisible(true);
            branchFigure.setFolded(false);
            hidePlusMinusPart(branchPart);

            revealBranchConnections(branchPart, branchFigure, topic);
            revealCalloutConnections(topic);
            revealInfoPart(branchPart.getInfoPart(), topic);

            if (hasSpreadsheetStructure(topic.getStructureClass())) {
                IDecoration decoration = branchFigure.getDecoration();
                if (decoration != null) {
                    decoration.setVisible(branchFigure, true);
                }
            }
        }

        /**
         * Default connection reveal: all connections visible and opaque, and the decoration of
         * each attached child, looked up by the child's index, set opaque too. Children with no
         * decoration at that index are skipped.
         */
        protected void revealBranchConnections(IBranchPart branchPart,
                BranchFigure branchFigure, ITopic parent) {
            IBranchConnections connections = branchPart.getConnections();
            connections.setVisible(branchFigure, true);
            connections.setAlpha(branchFigure, OPAQUE_ALPHA);
            for (ITopic subTopic : parent
                    .getChildren("attached")) {
                IDecoration decoration = connections
                        .getDecoration(subTopic.getIndex());
                if (decoration != null) {
                    decoration.setAlpha(branchFigure, OPAQUE_ALPHA);
                }
            }
        }

        /**
         * A callout is drawn against its parent topic, whose figure hideSelectionParent hides when
         * that parent is an ancestor of a selection, so the parent's topic figure is shown again
         * here.
         */
        protected void revealCalloutConnections(ITopic topic) {
            if ("callout".equals(topic.getType())) {
                ITopicPart topicPart = findTopicPart(topic.getParent());
                if (topicPart != null) {
                    topicPart.getFigure().setVisible(true);
                }
            }
        }

        /**
         * Shows the info part only when it has children; an empty info part is hidden rather than
         * left as it was.
         */
        protected void revealInfoPart(IInfoPart infoPart, ITopic topic) {
            if (infoPart != null) {
                setInfoPartVisible(infoPart, !infoPart.getChildren().isEmpty());
            }
        }

        /**
         * Clears the action of every icon tip part of the concrete IconTipPart type; other
         * IIconTipPart implementations are left unchanged.
         */
        protected void cleanIconItpPartAction(ITopicPart topicPart) {
            for (IIconTipPart p : topicPart.getIconTips()) {
                if (p instanceof IconTipPart) {
                    ((IconTipPart) p).setAction(null);
                }
            }
        }

        public void setRelationshipVisible(IRelationship r, boolean visible) {
            setRelationshipVisible(r, visible, OPAQUE_ALPHA);
        }

        /**
         * Does nothing when the viewer has no part for the relationship or the part isn't a
         * relationship part. The title shows only when the relationship is visible, has a title
         * and its title text isn't empty. The decoration and each arrow that exists get the same
         * visibility and alpha.
         */
        public void setRelationshipVisible(IRelationship r, boolean visible,
                int alpha) {
            IPart part = viewer.findPart(r);
            if (part instanceof IRelationshipPart) {
                IRelationshipPart rp = (IRelationshipPart) part;
                RelationshipFigure figure = (RelationshipFigure) rp.getFigure();
                boolean hasTitle = r.hasTitle()
                        && !"".equals(r.getTitleText());
                figure.getTitle().setVisible(visible && hasTitle);
                IRelationshipDecoration decoration = figure.getDecoration();
                decoration.setVisible(figure, visible);
                decoration.setAlpha(figure, alpha);

                IArrowDecoration arrow1 = decoration.getArrow1();
                if (arrow1 != null) {
                    arrow1.setVisible(figure, visible);
                    arrow1.setAlpha(figure, alpha);
                }

                IArrowDecoration arrow2 = decoration.getArrow2();
                if (arrow2 != null) {
                    arrow2.setVisible(figure, visible);
                    arrow2.setAlpha(figure, alpha);
                }
            }
        }

        /**
         * Hides every relationship of the root's sheet; with no owned sheet nothing changes.
         */
        protected void hideAllRelationships(ITopic rootTopic) {
            ISheet sheet = rootTopic.getOwnedSheet();
            if (sheet == null)
                return;
            for (IRelationship r : sheet.getRelationships()) {
                setRelationshipVisible(r, false);
            }
        }

        public void setSummaryVisible(ISummaryPart s, boolean visible) {
            setSummaryVisible(s, visible, OPAQUE_ALPHA);
        }

        /**
         * Besides the summary figure and its decoration, also sets the visibility of every branch
         * the summary encloses and the visibility and alpha of the summary topic. Hiding a summary
         * therefore hides the branches it covers as well.
         */
        public void setSummaryVisible(ISummaryPart sp, boolean visible,
                int alpha) {
            SummaryFigure summaryFigure = (SummaryFigure) sp.getFigure();
            summaryFigure.setVisible(visible);
            ISummaryDecoration decoration = summaryFigure.getDecoration();
            decoration.setVisible(summaryFigure, visible);
            decoration.setAlpha(summaryFigure, alpha);

            for (IBranchPart branchPart : sp.getEnclosingBranches()) {
                branchPart.getFigure().setVisible(visible);
            }

            ITopic summaryTopic = sp.getSummaryTopic();
            ITopicPart topicPart = findTopicPart(summaryTopic);
            if (topicPart != null) {
                TopicFigure topicFigure = (TopicFigure) topicPart.getFigure();
                topicFigure.setVisible(visible);
                topicFigure.setMainAlpha(alpha);
            }
        }

        public void setBoundaryVisible(IBoundaryPart bp, boolean visible) {
            setBoundaryVisible(bp, visible, OPAQUE_ALPHA);
        }

        /**
         * Sets the boundary figure and its decoration to the same visibility, and the decoration
         * to the given alpha.
         */
        public void setBoundaryVisible(IBoundaryPart bp, boolean visible,
                int alpha) {
            BoundaryFigure bf = (BoundaryFigure) bp.getFigure();
            bf.setVisible(visible);
            IBoundaryDecoration decoration = bf.getDecoration();
            decoration.setVisible(bf, visible);
            decoration.setAlpha(bf, alpha);
        }

        public void setInfoPartVisible(IInfoPart ip, boolean visible) {
            setInfoPartVisible(ip, visible, OPAQUE_ALPHA);
        }

        /**
         * Sets visibility and main alpha of the info figure in one step; the overload above always
         * passes full opacity.
         */
        public void setInfoPartVisible(IInfoPart ip, boolean visible,
                int alpha) {
            InformationFigure figure = (InformationFigure) ip.getFigure();
            figure.setVisible(visible);
            figure.setMainAlpha(alpha);
        }
    }

    /**
     * Slide about one topic. Only the slide's topic selections count, and descendants of
     * selections are dimmed unless the slide's sole selection is its own parent topic.
     * revealTopics holds every topic to show, and grayedTopics holds those shown dimmed.
     */
    private class TopicFilter extends AbstractFilter {

        private final PresentationSlide slide;
        private ITopic rootTopic;
        private ITopic parent;
        private List<ITopic> revealTopics;
        private List<ITopic> grayedTopics;

        /**
         * Must be settled before sortSubTopics runs, because that method reads it to decide what
         * to gray; init sets it first for this reason.
         */
        private boolean needGrayed = true;

        public TopicFilter(PresentationSlide slide) {
            this.slide = slide;
            init();
        }

        private void init() {
            if (slide.getParent() instanceof ITopic) {
                parent = (ITopic) slide.getParent();
                rootTopic = parent.getPath().getRootTopic();
            }

            // A slide whose parent isn't a topic, or whose topic has no root, can't be filtered.
            if (parent == null || rootTopic == null) {
                throw new IllegalArgumentException();
            }

            selections = new ArrayList<ITopic>();
            selectionsParents = new ArrayList<ITopic>();
            for (IAdaptable a : slide.getSelections()) {
                if (a instanceof ITopic) {
                    ITopic selection = (ITopic) a;
                    selections.add(selection);
                    // The whole path is added and then the selection itself removed, so only its
                    // ancestors stay; remove drops just the first occurrence. A selection that is
                    // also an ancestor of another selection stays in this list, but the reveal
                    // pass re-shows it after hiding.
                    selectionsParents.addAll(selection.getPath().toTopicList());
                    selectionsParents.remove(selection);
                }
            }

            // A slide with no topic selections is rejected.
            if (selections.isEmpty()) {
                throw new IllegalArgumentException();
            }

            // Example: a slide about topic P whose only selection is P shows P's whole subtree
            // fully opaque; any other selection set leaves the selections opaque and dims what
            // lies under them.
            if (selections.size() == 1 && selections.contains(parent)) {
                needGrayed = false;
            }

            revealTopics = new ArrayList<ITopic>();
            grayedTopics = new ArrayList<ITopic>();

            // Each selection's descendants are collected before the selection itself is added to
            // revealTopics.
            for (ITopic selection : selections) {
                sortSubTopics(selection);
                revealTopics.add(selection);
            }
        }

        /**
         * Adds all children to revealTopics and recurses. While graying, a summary-type child is
         * walked without being grayed, a child that is itself selected is skipped (its own call
         * from init covers it), and any other child is grayed and walked, so whole unselected
         * subtrees turn gray. Example: selection S with children X and Y gives revealTopics [X, Y,
         * S] and grayedTopics [X, Y].
         */
        private void sortSubTopics(ITopic topic) {
            revealTopics.addAll(topic.getAllChildren());
            if (needGrayed) {
                for (ITopic subTopic : topic.getAllChildren()) {
                    boolean isSummaryTopic = "summary"
                            .equals(subTopic.getType());
                    if (isSummaryTopic) {
                        sortSubTopics(subTopic);
                    } else if (!selections.contains(subTopic)) {
                        grayedTopics.add(subTopic);
                        sortSubTopics(subTopic);
                    }
                }
            } else {
                for (ITopic subTopic : topic.getAllChildren()) {
                    sortSubTopics(subTopic);
                }
            }
        }

        @Override
        public void show() {
            // When the root is a selection, its whole tree is revealed anyway, so the hide pass is
            // skipped.
            if (!selections.contains(rootTopic)) {
                hideOtherElements(rootTopic);
            }

            revealRelationships();
            revealTopics();
        }

        /**
         * A relationship is shown only when both ends can be revealed. While graying, it is dimmed
         * if either end is dimmed and opaque otherwise; without graying it is always opaque. Every
         * other relationship of the sheet is hidden.
         */
        private void revealRelationships() {
            ISheet sheet = rootTopic.getOwnedSheet();
            if (sheet == null)
                return;
            for (IRelationship r : sheet.getRelationships()) {
                IRelationshipEnd e1 = r.getEnd1();
                IRelationshipEnd e2 = r.getEnd2();
                if (canReveal(e1) && canReveal(e2)) {
                    if (!needGrayed) {
                        setRelationshipVisible(r, true, OPAQUE_ALPHA);
                    } else if (getAlpha(e1) == GRAY_ALPHA
                            || getAlpha(e2) == GRAY_ALPHA) {
                        setRelationshipVisible(r, true, GRAY_ALPHA);
                    } else {
                        setRelationshipVisible(r, true, OPAQUE_ALPHA);
                    }
                } else {
                    setRelationshipVisible(r, false);
                }
            }
        }

        /**
         * A topic end must be among revealTopics. A boundary end needs every enclosing topic
         * revealed, so a boundary with no enclosing topics passes. Any other end type fails.
         */
        private boolean canReveal(IRelationshipEnd relationshipEnd) {
            if (relationshipEnd instanceof ITopic) {
                return revealTopics.contains(relationshipEnd);
            } else if (relationshipEnd instanceof IBoundary) {
                IBoundary b = (IBoundary) relationshipEnd;
                for (ITopic t : b.getEnclosingTopics()) {
                    if (!revealTopics.contains(t))
                        return false;
                }
                return true;
            }
            return false;
        }

        /**
         * A topic end is gray when listed in grayedTopics, and a boundary end is gray when any
         * enclosing topic is; every other case is opaque.
         */
        private int getAlpha(IRelationshipEnd relationshipEnd) {
            if (relationshipEnd instanceof ITopic) {
                return grayedTopics.contains(relationshipEnd) ? GRAY_ALPHA
                        : OPAQUE_ALPHA;
            } else if (relationshipEnd instanceof IBoundary) {
                IBoundary b = (IBoundary) relationshipEnd;
                for (ITopic t : b.getEnclosingTopics()) {
                    if (grayedTopics.contains(t))
                        return GRAY_ALPHA;
                }
                return OPAQUE_ALPHA;
            }
            return OPAQUE_ALPHA;
        }

        /**
         * Summary-type topics keep whatever figure state setSummaryVisible gives them from their
         * owner branch, so only other topics get their visibility and gray-or-opaque alpha set
         * here.
         */
        @Override
        protected void revealTopicElement(ITopic topic) {
            IBranchPart branchPart = findBranchPart(topic);
            if (branchPart == null) {
                return;
            }

            revealTopicBranchElements(branchPart, topic);
            revealSummaries(branchPart);
            revealBoundaries(branchPart);
            ITopicPart topicPart = branchPart.getTopicPart();
            if (topicPart != null) {
                if (!"summary".equals(topic.getType())) {
                    TopicFigure topicFigure = (TopicFigure) topicPart
                            .getFigure();
                    topicFigure.setVisible(true);
                    if (needGrayed && grayedTopics.contains(topic)) {
                        topicFigure.setMainAlpha(GRAY_ALPHA);
                    } else {
                        topicFigure.setMainAlpha(OPAQUE_ALPHA);
                    }
                }
                cleanIconItpPartAction(topicPart);
            }
        }

        /**
         * While graying, collects the connection decorations of grayed attached children. If their
         * count equals the number of attached children, the whole connection set is dimmed;
         * otherwise it stays opaque and only those decorations are dimmed. Example: three attached
         * children, two grayed, gives opaque connections with two dimmed lines. With no attached
         * children, 0 equals 0 and the set is dimmed. A grayed child without a decoration isn't
         * counted.
         */
        @Override
        protected void revealBranchConnections(IBranchPart branchPart,
                BranchFigure branchFigure, ITopic parent) {
            if (needGrayed) {
                IBranchConnections connections = branchPart.getConnections();
                connections.setVisible(branchFigure, true);
                List<ITopic> children = parent.getChildren("attached");
                List<IDecoration> needGrayedDecorations = new ArrayList<IDecoration>();
                for (ITopic subTopic : children) {
                    if (grayedTopics.contains(subTopic)) {
                        IDecoration decoration = connections
                                .getDecoration(subTopic.getIndex());
                        if (decoration != null)
                            needGrayedDecorations.add(decoration);
                    }
                }
                if (needGrayedDecorations.size() == children.size()) {
                    connections.setAlpha(branchFigure, GRAY_ALPHA);
                } else {
                    connections.setAlpha(branchFigure, OPAQUE_ALPHA);
                    for (IDecoration d : needGrayedDecorations) {
                        d.setAlpha(branchFigure, GRAY_ALPHA);
                    }
                }
            } else {
                super.revealBranchConnections(branchPart, branchFigure, parent);
            }
        }

        /**
         * An empty info part is hidden; otherwise it follows the topic, dimmed when the topic is
         * grayed and opaque when not.
         */
        @Override
        protected void revealInfoPart(IInfoPart infoPart, ITopic topic) {
            if (infoPart != null) {
                if (infoPart.getChildren().isEmpty()) {
                    setInfoPartVisible(infoPart, false);
                } else if (needGrayed && grayedTopics.contains(topic)) {
                    setInfoPartVisible(infoPart, true, GRAY_ALPHA);
                } else {
                    setInfoPartVisible(infoPart, true);
                }
            }
        }

        /**
         * While graying, a summary is dimmed when any topic it encloses is grayed; otherwise it is
         * opaque.
         */
        private void revealSummaries(IBranchPart branchPart) {
            for (ISummaryPart sp : branchPart.getSummaries()) {
                if (!needGrayed) {
                    setSummaryVisible(sp, true);
                } else {
                    ISummary s = sp.getSummary();
                    int alpha = OPAQUE_ALPHA;
                    for (ITopic t : s.getEnclosingTopics()) {
                        if (grayedTopics.contains(t)) {
                            alpha = GRAY_ALPHA;
                            break;
                        }
                    }
                    setSummaryVisible(sp, true, alpha);
                }
            }
        }

        /**
         * Same rule as revealSummaries: any grayed enclosing topic dims the boundary.
         */
        private void revealBoundaries(IBranchPart branchPart) {
            for (IBoundaryPart bp : branchPart.getBoundaries()) {
                if (!needGrayed) {
                    setBoundaryVisible(bp, true);
                } else {
                    int alpha = OPAQUE_ALPHA;
                    IBoundary b = bp.getBoundary();
                    for (ITopic t : b.getEnclosingTopics()) {
                        if (grayedTopics.contains(t)) {
                            alpha = GRAY_ALPHA;
                            break;
                        }
                    }
                    setBoundaryVisible(bp, true, alpha);
                }
            }
        }
    }

    /**
     * Slide about one summary. The selections are the summary topic and every topic it encloses.
     * The ancestors are the full path of the summary's owner topic, that topic included, so the
     * owner's topic figure is hidden while its branch stays.
     */
    private class SummaryFilter extends AbstractFilter {

        private PresentationSlide slide;
        private ISummary parent;
        private ITopic rootTopic;

        public SummaryFilter(PresentationSlide slide) {
            this.slide = slide;
            init();
        }

        private void init() {
            if (slide.getParent() instanceof ISummary) {
                parent = (ISummary) slide.getParent();
                // Exception for a slide whose parent isn't a summary, or whose summary topic has
                // no root.
                rootTopic = parent.getTopic().getPath().getRootTopic();
            }

            if (parent == null || rootTopic == null) {
                throw new IllegalArgumentException();
            }

            selections = new ArrayList<ITopic>();
            selections.add(parent.getTopic());
            for (ITopic topic : parent.getEnclosingTopics()) {
                selections.add(topic);
            }

            selectionsParents = new ArrayList<ITopic>();
            ITopic summaryParent = parent.getParent();
            selectionsParents.addAll(summaryParent.getPath().toTopicList());

            if (selections.isEmpty()) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * The summary itself comes last, because hideSelectionParent hid every summary of its
         * owner branch and the reveal pass may have hidden it too. All relationships stay hidden
         * on this slide.
         */
        @Override
        public void show() {
            hideOtherElements(rootTopic);
            hideAllRelationships(rootTopic);
            revealTopics();
            revealParentSummary();
        }

        /**
         * Summaries and boundaries are shown only inside the summary topic's own subtree; on
         * branches of the enclosed topics they are hidden. Hiding such a summary hides the
         * branches it encloses too, but those branches are re-shown when revealTopic reaches them
         * later in its pre-order walk.
         */
        @Override
        protected void revealTopicElement(ITopic topic) {
            IBranchPart branchPart = findBranchPart(topic);
            if (branchPart == null) {
                return;
            }

            revealTopicBranchElements(branchPart, topic);

            ITopic summaryTopic = parent.getTopic();
            boolean visible = topic.getPath().isDescendentOf(summaryTopic)
                    || topic == summaryTopic;
            setSummariesVisible(branchPart, visible);
            setBoundariesVisible(branchPart, visible);

            ITopicPart topicPart = branchPart.getTopicPart();
            if (topicPart != null) {
                TopicFigure topicFigure = (TopicFigure) topicPart.getFigure();
                topicFigure.setVisible(true);
                topicFigure.setMainAlpha(OPAQUE_ALPHA);
                cleanIconItpPartAction(topicPart);
            }
        }

        /**
         * Picks, by identity, the one summary part of the owner branch that belongs to this
         * slide's summary and shows it opaque. Nothing happens if the owner has no branch part.
         */
        private void revealParentSummary() {
            ITopic summaryParent = parent.getParent();
            IBranchPart branchPart = findBranchPart(summaryParent);
            if (branchPart != null) {
                for (ISummaryPart sp : branchPart.getSummaries()) {
                    if (sp.getSummary() == parent) {
                        setSummaryVisible(sp, true);
                    }
                }
            }
        }

        private void setSummariesVisible(IBranchPart branchPart,
                boolean visible) {
            for (ISummaryPart sp : branchPart.getSummaries()) {
                setSummaryVisible(sp, visible);
            }
        }

        private void setBoundariesVisible(IBranchPart branchPart,
                boolean visible) {
            for (IBoundaryPart bp : branchPart.getBoundaries()) {
                setBoundaryVisible(bp, visible);
            }
        }
    }

    /**
     * Slide about one boundary. The selections are its enclosing topics, and the ancestors are the
     * full path of the boundary's owner topic, that topic included. Relationships stay hidden, and
     * the boundary is shown last, after hideSelectionParent removed it from the owner branch.
     */
    private class BoundaryFilter extends AbstractFilter {

        private PresentationSlide slide;
        private IBoundary parent;
        private ITopic rootTopic;

        public BoundaryFilter(PresentationSlide slide) {
            this.slide = slide;
            init();
        }

        private void init() {
            if (slide.getParent() instanceof IBoundary) {
                parent = (IBoundary) slide.getParent();
                rootTopic = parent.getParent().getPath().getRootTopic();
            }

            if (parent == null || rootTopic == null) {
                throw new IllegalArgumentException();
            }

            selections = new ArrayList<ITopic>();
            for (ITopic topic : parent.getEnclosingTopics()) {
                selections.add(topic);
            }

            selectionsParents = new ArrayList<ITopic>();
            ITopic summaryParent = parent.getParent();
            selectionsParents.addAll(summaryParent.getPath().toTopicList());

            if (selections.isEmpty()) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public void show() {
            hideOtherElements(rootTopic);
            hideAllRelationships(rootTopic);
            revealTopics();
            revealParentBoundary();
        }

        /**
         * Unlike the summary slide, every summary and boundary on a revealed branch is shown
         * opaque.
         */
        @Override
        protected void revealTopicElement(ITopic topic) {
            IBranchPart branchPart = findBranchPart(topic);
            if (branchPart == null) {
                return;
            }

            revealTopicBranchElements(branchPart, topic);

            for (ISummaryPart sp : branchPart.getSummaries()) {
                setSummaryVisible(sp, true);
            }

            for (IBoundaryPart bp : branchPart.getBoundaries()) {
                setBoundaryVisible(bp, true);
            }

            ITopicPart topicPart = branchPart.getTopicPart();
            if (topicPart != null) {
                TopicFigure topicFigure = (TopicFigure) topicPart.getFigure();
                topicFigure.setVisible(true);
                topicFigure.setMainAlpha(OPAQUE_ALPHA);
                cleanIconItpPartAction(topicPart);
            }
        }

        /**
         * Looks the boundary up in the viewer directly; if there is no boundary part for it,
         * nothing is shown.
         */
        private void revealParentBoundary() {
            IPart part = viewer.findPart(parent);
            if (part instanceof IBoundaryPart) {
                setBoundaryVisible((IBoundaryPart) part, true);
            }
        }
    }

    /**
     * Slide about relationships. The ends of each selected relationship become the selections: a
     * topic end reveals that topic's subtree, and a boundary end reveals its enclosing topics and
     * then the boundary itself.
     */
    private class RelationshipFilter extends AbstractFilter {

        private PresentationSlide slide;
        private ITopic rootTopic;
        private List<IRelationship> relationshipSelections;
        private List<IBoundary> revealBoundaries;

        public RelationshipFilter(PresentationSlide slide) {
            this.slide = slide;
            init();
        }

        private void init() {
            if (slide.getParent() instanceof IRelationship) {
                IRelationship r = (IRelationship) slide.getParent();
                // The root comes from the sheet owning the slide's parent relationship, whatever
                // relationships are selected; a parent that isn't a relationship leaves it null
                // and triggers the exception.
                rootTopic = r.getOwnedSheet().getRootTopic();
            }

            if (rootTopic == null) {
                throw new IllegalArgumentException();
            }

            relationshipSelections = new ArrayList<IRelationship>();
            selections = new ArrayList<ITopic>();
            selectionsParents = new ArrayList<ITopic>();
            revealBoundaries = new ArrayList<IBoundary>();
            for (IAdaptable a : slide.getSelections()) {
                if (a instanceof IRelationship) {
                    IRelationship r = (IRelationship) a;
                    relationshipSelections.add(r);
                    fillSelectionsAndParentsList(r.getEnd1());
                    fillSelectionsAndParentsList(r.getEnd2());
                }
            }

            if (selections.isEmpty()) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * A topic end is handled as in TopicFilter. A boundary end is queued for revealBoundaries,
         * its enclosing topics are selected, and the owner's full path is kept, owner included, so
         * the owner's topic figure is hidden. Ends of other types add nothing.
         */
        private void fillSelectionsAndParentsList(IRelationshipEnd end) {
            if (end instanceof ITopic) {
                ITopic t = (ITopic) end;
                selections.add(t);
                selectionsParents.addAll(t.getPath().toTopicList());
                selectionsParents.remove(t);
            } else if (end instanceof IBoundary) {
                IBoundary b = (IBoundary) end;
                revealBoundaries.add(b);
                selections.addAll(b.getEnclosingTopics());
                ITopic boundaryParent = b.getParent();
                selectionsParents.addAll(boundaryParent.getPath().toTopicList());
            }
        }

        /**
         * No separate relationship hide is needed, because revealRelationships sets every
         * relationship of the sheet either shown or hidden. Boundary ends are shown last, after
         * the hide pass removed them.
         */
        @Override
        public void show() {
            hideOtherElements(rootTopic);
            revealRelationships();
            revealTopics();
            revealBoundaries();
        }

        /**
         * Only the selected relationships are shown, always fully opaque; a relationship on the
         * sheet but not selected is hidden.
         */
        private void revealRelationships() {
            ISheet sheet = rootTopic.getOwnedSheet();
            if (sheet == null)
                return;
            for (IRelationship r : sheet.getRelationships()) {
                if (relationshipSelections.contains(r)) {
                    setRelationshipVisible(r, true);
                } else {
                    setRelationshipVisible(r, false);
                }
            }
        }

        @Override
        protected void revealTopicElement(ITopic topic) {
            IBranchPart branchPart = findBranchPart(topic);
            if (branchPart == null) {
                return;
            }

            revealTopicBranchElements(branchPart, topic);

            for (ISummaryPart sp : branchPart.getSummaries()) {
                setSummaryVisible(sp, true);
            }

            for (IBoundaryPart bp : branchPart.getBoundaries()) {
                setBoundaryVisible(bp, true);
            }

            ITopicPart topicPart = branchPart.getTopicPart();
            if (topicPart != null) {
                TopicFigure topicFigure = (TopicFigure) topicPart.getFigure();
                topicFigure.setVisible(true);
                topicFigure.setMainAlpha(OPAQUE_ALPHA);
                cleanIconItpPartAction(topicPart);
            }
        }

        /**
         * Shows each boundary end collected in init; boundaries without a boundary part in the
         * viewer are skipped.
         */
        private void revealBoundaries() {
            for (IBoundary b : revealBoundaries) {
                IPart part = viewer.findPart(b);
                if (part instanceof IBoundaryPart) {
                    setBoundaryVisible((IBoundaryPart) part, true);
                }
            }
        }
    }

    private final IGraphicalViewer viewer;

    public SlideFilter(IGraphicalViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Picks the filter by slide type; an unknown or null type changes nothing. A filter
     * constructor's IllegalArgumentException reaches the caller before any figure is touched.
     */
    public void show(PresentationSlide slide) {
        String type = slide.getType();
        AbstractFilter filter = null;
        if ("topic".equals(type)) {
            filter = new TopicFilter(slide);
        } else if ("summary".equals(type)) {
            filter = new SummaryFilter(slide);
        } else if ("boundary".equals(type)) {
            filter = new BoundaryFilter(slide);
        } else if ("relationship".equals(type)) {
            filter = new RelationshipFilter(slide);
        }

        if (filter != null) {
            filter.show();
        }
    }

    /**
     * Null when the viewer has no part for the topic or the part isn't a topic part.
     */
    private ITopicPart findTopicPart(ITopic topic) {
        IPart part = viewer.findPart(topic);
        if (part instanceof ITopicPart) {
            return (ITopicPart) part;
        }
        return null;
    }

    /**
     * Returns the part's IBranchPart adapter, which may be null, and null when the viewer has no
     * part for the topic.
     */
    private IBranchPart findBranchPart(ITopic topic) {
        IPart part = viewer.findPart(topic);
        if (part != null) {
            return (IBranchPart) part.getAdapter(IBranchPart.class);
        }
        return null;
    }

    /**
     * The figure of the topic's branch part, or null when no branch part is found;
     * hideOtherElements skips null figures.
     */
    private IFigure findBranchFigure(ITopic topic) {
        IBranchPart branch = findBranchPart(topic);
        if (branch != null) {
            return branch.getFigure();
        }
        return null;
    }

}
