// Host stand-in: the outline of the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.outline;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.gef.util.Properties;

/**
 * A tree of a workbook: its sheets, under each its topics with their attached subtopics. Each
 * item shows a title and holds, as its data, the part that the part factory makes for its element.
 * The property "PROP_HEADER_VISIBLE" shows the tree's header.
 */
public class MindMapTreeViewer {

    private final Properties properties = new Properties();

    private IPartFactory partFactory;

    private IRootPart rootPart;

    private Tree tree;

    public Properties getProperties() {
        return properties;
    }

    public void setPartFactory(IPartFactory partFactory) {
        this.partFactory = partFactory;
    }

    public void setRootPart(IRootPart rootPart) {
        this.rootPart = rootPart;
    }

    public Control createControl(Composite parent, int style) {
        tree = new Tree(parent, style);
        tree.setHeaderVisible(properties.getBoolean("PROP_HEADER_VISIBLE", false)); //$NON-NLS-1$
        return tree;
    }

    public void setInput(Object input) {
        tree.removeAll();
        IPart contents = partFactory.createPart(rootPart, input);
        rootPart.setContents(contents);
        if (input instanceof IWorkbook) {
            for (ISheet sheet : ((IWorkbook) input).getSheets()) {
                TreeItem item = new TreeItem(tree, 0);
                item.setText(sheet.getTitleText());
                item.setData(partFactory.createPart(contents, sheet));
                addTopic(item, sheet.getRootTopic());
                item.setExpanded(true);
            }
        }
    }

    private void addTopic(TreeItem parent, ITopic topic) {
        TreeItem item = new TreeItem(parent, 0);
        item.setText(topic.getTitleText());
        item.setData(partFactory.createPart((IPart) parent.getData(), topic));
        for (ITopic child : topic.getChildren(ITopic.ATTACHED))
            addTopic(item, child);
        item.setExpanded(true);
    }

    public Control getControl() {
        return tree;
    }

    public Tree getTree() {
        return tree;
    }

}
