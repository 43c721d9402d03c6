// Host stand-in: the workbook model's utilities of org.fenbevo.core.
package org.fenbevo.core.util;

import java.io.IOException;
import java.util.Iterator;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;

/**
 * Copies the content of one workbook into another: its sheets with their topic trees (titles,
 * labels, markers, children of each type) and its extensions; or copies styles from one style
 * sheet into another.
 */
public class CloneHandler {

    private IWorkbook source;

    private IWorkbook target;

    private IStyleSheet targetStyleSheet;

    public CloneHandler withWorkbooks(IWorkbook source, IWorkbook target) {
        this.source = source;
        this.target = target;
        return this;
    }

    public CloneHandler withStyleSheets(IStyleSheet source, IStyleSheet target) {
        this.targetStyleSheet = target;
        return this;
    }

    /**
     * @return for a style, a new style of the target style sheet (in no group) with the source's
     *         type, name and properties; <code>null</code> for anything else
     */
    public Object cloneObject(Object source) throws IOException {
        if (!(source instanceof IStyle) || targetStyleSheet == null)
            return null;
        IStyle style = (IStyle) source;
        IStyle clone = targetStyleSheet.createStyle(style.getType());
        clone.setName(style.getName());
        for (Iterator<Property> it = style.properties(); it.hasNext();) {
            Property p = it.next();
            clone.setProperty(p.key, p.value);
        }
        return clone;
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
                        .setContent(extension.getContent().toString());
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
