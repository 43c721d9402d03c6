// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.util.ILabelRefCounter;
import org.fenbevo.core.util.IMarkerRefCounter;

/**
 * The marker or label refs of one sheet's topics. It follows the workbook's events of the given
 * types and fires "resourceRefs" when one of them comes from a topic of its sheet.
 */
abstract class RefCounter implements ICoreEventSource, ICoreEventListener {

    private final Sheet sheet;

    RefCounter(Sheet sheet, String... types) {
        this.sheet = sheet;
        for (String type : types)
            getCoreEventSupport().registerGlobalListener(type, this);
    }

    static IMarkerRefCounter markers(Sheet sheet) {
        class MarkerRefCounter extends RefCounter implements IMarkerRefCounter {
            MarkerRefCounter() {
                super(sheet, "markerRefAdd", "markerRefRemove", "topicAdd", "topicRemove"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            void collect(ITopic topic, Set<String> refs) {
                for (org.fenbevo.core.marker.IMarkerRef ref : topic.getMarkerRefs())
                    refs.add(ref.getMarkerId());
            }
        }
        return new MarkerRefCounter();
    }

    static ILabelRefCounter labels(Sheet sheet) {
        class LabelRefCounter extends RefCounter implements ILabelRefCounter {
            LabelRefCounter() {
                super(sheet, "labels", "topicAdd", "topicRemove"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            void collect(ITopic topic, Set<String> refs) {
                refs.addAll(topic.getLabels());
            }
        }
        return new LabelRefCounter();
    }

    abstract void collect(ITopic topic, Set<String> refs);

    public Collection<String> getCountedRefs() {
        Set<String> refs = new LinkedHashSet<String>();
        collectAll(sheet.getRootTopic(), refs);
        return refs;
    }

    private void collectAll(ITopic topic, Set<String> refs) {
        collect(topic, refs);
        for (ITopic child : topic.getAllChildren())
            collectAll(child, refs);
    }

    public ICoreEventSupport getCoreEventSupport() {
        return sheet.getCoreEventSupport();
    }

    public void handleCoreEvent(CoreEvent event) {
        if (event.getSource() instanceof ITopic
                && ((ITopic) event.getSource()).getOwnedSheet() == sheet)
            getCoreEventSupport().dispatchTargetChange(this, "resourceRefs", null); //$NON-NLS-1$
    }

}
