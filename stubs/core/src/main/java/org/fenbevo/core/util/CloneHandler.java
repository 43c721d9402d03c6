// Host stand-in: the workbook model's utilities of org.fenbevo.core.
package org.fenbevo.core.util;

import java.io.IOException;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.marker.IMarkerRef;

/**
 * Copies the content of one workbook into another: its sheets with their topic trees (titles,
 * labels, markers, children of each type) and its extensions.
 */
public class CloneHandler {

    private IWorkbook source;

    private IWorkbook target;

    public CloneHandler withWorkbooks(IWorkbook source, IWorkbook target) {
        this.source = source;
        this.target = target;
        return this;
    }

    public void copyWorkbookContents() throws IOException {
        for (ISheet sheet : source.getSheets()) {
            ISheet copy = target.createSheet();
            copy.setTitleText(sheet.getTitleText());
            copyTopic(sheet.getRootTopic(), copy.getRootTopic());
            target.addSheet(copy);
        }
        IWorkbookExtensionManager sourceExtensions = source
                .getAdapter(IWorkbookExtensionManager.class);
        IWorkbookExtensionManager targetExtensions = target
                .getAdapter(IWorkbookExtensionManager.class);
        if (sourceExtensions != null && targetExtensions != null) {
            for (IWorkbookExtension extension : sourceExtensions.getExtensions())
                targetExtensions.createExtension(extension.getProviderName())
                        .setContent(extension.getContent());
        }
    }

    private void copyTopic(ITopic topic, ITopic copy) {
        copy.setTitleText(topic.getTitleText());
        copy.setLabels(topic.getLabels());
        for (IMarkerRef marker : topic.getMarkerRefs())
            copy.addMarker(marker.getMarkerId());
        for (String type : new String[] { ITopic.ATTACHED, ITopic.DETACHED, ITopic.SUMMARY }) {
            for (ITopic child : topic.getChildren(type)) {
                ITopic childCopy = target.createTopic();
                copy.add(childCopy, type);
                copyTopic(child, childCopy);
            }
        }
    }

}
