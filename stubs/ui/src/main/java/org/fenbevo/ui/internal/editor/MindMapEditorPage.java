// Host stand-in: one page of the mind-map editor, a viewer on one sheet.
package org.fenbevo.ui.internal.editor;

import org.eclipse.draw2d.Layer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.service.FeedbackService;
import org.fenbevo.gef.service.IFeedbackService;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.mindmap.SheetPolicy;
import org.fenbevo.ui.internal.mindmap.TopicPolicy;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMapUI;

public class MindMapEditorPage implements IGraphicalEditorPage {

    private final MindMapEditor editor;

    private final ISheet sheet;

    private final EditDomain editDomain = new EditDomain();

    private final GraphicalViewer viewer = new MindMapViewer();

    private final IMindMap mindMap = new IMindMap() {
        public ISheet getSheet() {
            return sheet;
        }

        public ITopic getCentralTopic() {
            return sheet.getRootTopic();
        }
    };

    public MindMapEditorPage(MindMapEditor editor, ISheet sheet) {
        this.editor = editor;
        this.sheet = sheet;
    }

    public Control createControl(Composite parent) {
        editDomain.installTool(GEF.TOOL_SELECT, new MindMapSelectTool());
        for (String key : new String[] { TopicPolicy.KEY, SheetPolicy.KEY })
            editDomain.installEditPolicy(key, MindMapUI.getEditPolicyManager().getEditPolicy(key));
        EditorContributions.installTools(editDomain);
        editDomain.setCommandStack(editor.getCommandStack());
        viewer.setEditDomain(editDomain);
        viewer.setPartFactory(new MindMapPartFactory());
        viewer.getProperties().set("editorPage", this); //$NON-NLS-1$
        viewer.createControl(parent);
        viewer.setInput(sheet);
        viewer.getLayerManager().insertLayer(MindMapUI.LAYER_SKYLIGHT, new Layer(), null, false);
        viewer.installService(IFeedbackService.class, new FeedbackService(viewer));
        EditorContributions.installViewerServices(viewer);
        return viewer.getControl();
    }

    public IGraphicalEditor getParentEditor() {
        return editor;
    }

    public int getIndex() {
        return editor.getPageIndex(this);
    }

    public String getPageTitle() {
        return sheet.getTitleText();
    }

    public Object getInput() {
        return sheet;
    }

    public IGraphicalViewer getViewer() {
        return viewer;
    }

    public EditDomain getEditDomain() {
        return editDomain;
    }

    public ISelectionProvider getSelectionProvider() {
        return viewer;
    }

    public Control getControl() {
        return viewer.getControl();
    }

    public boolean isDisposed() {
        return viewer.getControl() == null || viewer.getControl().isDisposed();
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == ISheet.class)
            return (T) sheet;
        if (adapter == IWorkbook.class)
            return (T) sheet.getOwnedWorkbook();
        if (adapter == IMindMap.class)
            return (T) mindMap;
        return viewer.getAdapter(adapter);
    }

}
