// Host stand-in: the workbook model's utilities of org.fenbevo.core.
package org.fenbevo.core.util;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.IWorkbook;

/**
 * Finds what a workbook's elements refer to (a workbook's adapter): the resource references of
 * the extensions of the topics of its sheets.
 */
public class ObjectRefManager {

    /**
     * @return the ids of the resources of the kind (e.g. "file-entry", whose ids are entry paths)
     *         that the workbook refers to, each once
     */
    public Iterable<String> getRefsFor(IWorkbook workbook, String type) {
        Collection<String> refs = new LinkedHashSet<String>();
        for (ISheet sheet : workbook.getSheets())
            collectRefs(sheet.getRootTopic(), type, refs);
        return refs;
    }

    private static void collectRefs(ITopic topic, String type, Collection<String> refs) {
        for (ITopicExtension extension : topic.getExtensions()) {
            for (IResourceRef ref : extension.getResourceRefs()) {
                if (type.equals(ref.getType()))
                    refs.add(ref.getResourceId());
            }
        }
        for (ITopic child : topic.getAllChildren())
            collectRefs(child, type, refs);
    }

}
