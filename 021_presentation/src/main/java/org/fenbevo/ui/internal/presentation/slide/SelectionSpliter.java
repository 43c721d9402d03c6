/*
 * Turns a mind-map selection into groups of elements, one IAdaptable[] per group, for building
 * presentation slides. canSplit accepts only a non-empty selection whose elements share one
 * runtime class of topic, boundary or relationship, and summary topics may not be mixed with other
 * topic types. split checks this again and passes the selection to one splitter per kind.
 * Boundaries and summaries give one group per element and relationships give a single group. Plain
 * topics are gathered into heaps headed by an ancestor, which addSelection and mergeHeap grow and
 * merge as each selected topic arrives in selection order.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.util.MindMapUtils;

public class SelectionSpliter {

    /**
     * Working group for splitTopics. The head topic is always kept at index 0, and the list holds
     * no duplicates by equals.
     */
    private class PresentationTopicHeap {
        private ITopic parent;

        private List<ITopic> topics = new ArrayList<ITopic>();

        public PresentationTopicHeap() {
        }

        public void setParent(ITopic parent) {
            this.parent = parent;

            // A head that is already present moves to the front instead of appearing twice. A
            // replaced head stays in the list behind the new one.
            if (topics.contains(parent)) {
                topics.remove(parent);
                topics.add(0, parent);
            } else {
                topics.add(0, parent);
            }
        }

        public ITopic getParent() {
            return parent;
        }

        public void addTopic(ITopic topic) {
            if (!topics.contains(topic)) {
                topics.add(topic);
            }

        }

        public void addTopic(ITopic[] topics) {
            for (ITopic topic : topics) {
                addTopic(topic);
            }
        }

        /**
         * The head comes first, then the topics in the order they were added. This array becomes
         * one group in split's result.
         */
        public ITopic[] getTopicHeap() {
            return topics.toArray(new ITopic[topics.size()]);
        }

    }

    /**
     * Shared instance with no state; the constructor is private.
     */
    public static final SelectionSpliter instance = new SelectionSpliter();

    private SelectionSpliter() {
    }

    public boolean canSplit(IStructuredSelection ss) {
        if (ss == null || ss.isEmpty())
            return false;

        Object firstElement = ss.getFirstElement();
        boolean isTopic = firstElement instanceof ITopic;
        if (!isTopic && !(firstElement instanceof IBoundary)
                && !(firstElement instanceof IRelationship))
            return false;

        // The exact runtime class is compared, so two elements of different implementing classes
        // fail even when both are topics.
        Class clazz = firstElement.getClass();
        for (Object o : ss.toArray()) {
            if (o == firstElement)
                continue;
            if (!clazz.equals(o.getClass())) {
                return false;
            }
            // summary topics may only be selected together with other summary topics
            if (isTopic) {
                ITopic t = (ITopic) firstElement;
                String type1 = t.getType();
                String type2 = ((ITopic) o).getType();
                if (("summary".equals(type1) || "summary".equals(type2))
                        && !type1.equals(type2))
                    return false;
            }
        }
        return true;
    }

    public List<IAdaptable[]> split(IStructuredSelection ss) {
        // A selection that cannot be split, including an empty one, gives an immutable empty list,
        // never null.
        if (canSplit(ss)) {
            Object o = ss.getFirstElement();
            if (o instanceof IBoundary) {
                return splitBoundaries(ss);
            }
            if (o instanceof IRelationship) {
                return splitRelationships(ss);
            }
            if (o instanceof ITopic) {
                ITopic t = (ITopic) o;
                if ("summary".equals(t.getType())) {
                    return splitSummaries(ss);
                } else {
                    return splitTopics(ss);
                }
            }
        }
        return Collections.emptyList();
    }

    private List<IAdaptable[]> splitBoundaries(IStructuredSelection ss) {
        List<IAdaptable[]> list = new ArrayList<IAdaptable[]>();
        for (Object o : ss.toArray()) {
            // Each boundary becomes its own group.
            IAdaptable[] array = new IAdaptable[] { (IAdaptable) o };
            list.add(array);
        }
        return list;
    }

    private List<IAdaptable[]> splitSummaries(IStructuredSelection ss) {
        List<IAdaptable[]> list = new ArrayList<IAdaptable[]>();
        for (Object o : ss.toArray()) {
            if (o instanceof ITopic) {
                // Each summary topic is replaced by the ISummary it belongs to, one group each.
                ISummary s = MindMapUtils.findSummaryBySummaryTopic((ITopic) o);
                IAdaptable[] array = new IAdaptable[] { s };
                list.add(array);
            }
        }
        return list;
    }

    private List<IAdaptable[]> splitRelationships(IStructuredSelection ss) {
        // All relationships go into one group, in selection order. The casts rely on canSplit
        // having checked every element's class.
        Object[] objs = ss.toArray();
        IAdaptable[] rs = new IAdaptable[objs.length];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = (IAdaptable) objs[i];
        }
        List<IAdaptable[]> list = new ArrayList<IAdaptable[]>();
        list.add(rs);
        return list;
    }

    private List<IAdaptable[]> splitTopics(IStructuredSelection ss) {
        List<ITopic> selections = getTopicSelections(ss);
        if (selections.size() <= 0)
            return Collections.emptyList();

        List<PresentationTopicHeap> topicHeapList = new ArrayList<PresentationTopicHeap>();
        // The first topic starts a heap, and each later one joins a heap, becomes a new head, or
        // starts a heap through addSelection. For example, selecting D1 and D2, siblings under B,
        // gives heaps [D1] and [D2]. Then selecting B makes it the head of the first heap, [B,
        // D1], and mergeHeap folds in D2, leaving one group [B, D1, D2].
        for (ITopic selection : selections) {
            if (topicHeapList.size() == 0) {
                topicHeapList.add(createHeap(selection));
            } else {
                addSelection(topicHeapList, selection);
            }
        }

        List<IAdaptable[]> ts = new ArrayList<IAdaptable[]>();
        for (PresentationTopicHeap h : topicHeapList) {
            ts.add(h.getTopicHeap());
        }
        return ts;
    }

    public List<ITopic> getTopicSelections(IStructuredSelection ss) {
        List<ITopic> selections = new ArrayList<ITopic>();
        // Elements that are not topics are skipped, and the order follows the selection's
        // iterator.
        for (Iterator it = ss.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof ITopic) {
                selections.add((ITopic) o);
            }
        }
        return selections;
    }

    private void addSelection(List<PresentationTopicHeap> topicHeapList,
            ITopic selection) {
        // Loops over a copy because the real list may gain a heap here or lose heaps in mergeHeap.
        List<PresentationTopicHeap> temp = new ArrayList<PresentationTopicHeap>(
                topicHeapList);
        for (PresentationTopicHeap heap : temp) {
            ITopic head = heap.getParent();
            List<ITopic> headParentList = head.getPath().toTopicList();
            // The index of a topic within its own path list serves as its depth, so a smaller
            // level is closer to the root.
            int headLevel = headParentList.indexOf(head);

            List<ITopic> selectionParentList = selection.getPath()
                    .toTopicList();
            int selectionLevel = selectionParentList.indexOf(selection);

            // A deeper selection whose path runs through the head joins that heap, and no later
            // heap is tried.
            boolean addTopic = headLevel < selectionLevel
                    && selectionParentList.contains(head);
            if (addTopic) {
                heap.addTopic(selection);
                return;
            }

            // A shallower selection that lies on the head's path becomes the new head, and any
            // heaps now under it are merged in.
            boolean setParent = headLevel > selectionLevel
                    && headParentList.contains(selection);
            if (setParent) {
                heap.setParent(selection);
                mergeHeap(topicHeapList, heap);
                return;
            }

            // The selection starts its own heap only after the last heap fails to match; an
            // earlier mismatch just moves on to the next heap.
            boolean createNew = heap == temp.get(temp.size() - 1);
            if (createNew) {
                topicHeapList.add(createHeap(selection));
            }
        }
    }

    private PresentationTopicHeap createHeap(ITopic t) {
        PresentationTopicHeap heap = new PresentationTopicHeap();
        heap.setParent(t);

        return heap;
    }

    private void mergeHeap(List<PresentationTopicHeap> sources,
            PresentationTopicHeap target) {
        List<PresentationTopicHeap> temp = new ArrayList<PresentationTopicHeap>(
                sources);
        for (PresentationTopicHeap source : temp) {
            if (source == target)
                continue;

            ITopic targetHead = target.getParent();
            ITopic sourceHead = source.getParent();
            // Any other heap whose head has the target head on its path is folded into the target
            // and removed from the list. Removing it here does not disturb the loop, which walks a
            // copy.
            if (sourceHead.getPath().toTopicList().contains(targetHead)) {
                target.addTopic(source.getTopicHeap());
                sources.remove(source);
            }
        }
    }

}
