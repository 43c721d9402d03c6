/*
 * Shows cloud workbooks as a wrapped, horizontal gallery of fixed-size frames, newest first, each
 * with a grey subtitle under its title. doCreateControl sets the GalleryViewer's properties,
 * installs a select tool and a rename tool, a sorter and an open listener, then creates the
 * control and attaches the part factory and label provider. The factory builds CloudMapFramePart
 * objects, whose figure carries the extra subtitle label and whose shared decorator fills it from
 * the viewer's CloudMapLabelProvider. Renames go to the Seawind library, opens go to the mind map
 * editor, and a Runnable stored on the shell lets other code start a rename until the viewer
 * control is disposed.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.draw2d.ITextFigure;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.FrameBorderLayout;
import org.fenbevo.ui.gallery.FrameDecorator;
import org.fenbevo.ui.gallery.FrameFigure;
import org.fenbevo.ui.gallery.FramePart;
import org.fenbevo.ui.gallery.GalleryEditTool;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GalleryPartFactory;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.texteditor.FloatingTextEditor;
import org.fenbevo.ui.views.Page;

/**
 * Page that owns one GalleryViewer, created in the constructor; its SWT control exists only after
 * doCreateControl has run.
 */
public class CloudMapCollectionPage extends Page {

    /**
     * Frame figure with a second, smaller label placed under the main title inside the title
     * container.
     */
    private static class CloudMapFrameFigure extends FrameFigure {

        private RotatableWrapLabel subTitle;
        /**
         * Grey kept in a field so setSelected can restore it after switching the subtitle to
         * white.
         */
        Color subTitleColor;

        public CloudMapFrameFigure() {
            // The colour comes from JFace's shared resource manager, not from a new Color made
            // here.
            subTitleColor = (Color) JFaceResources.getResources()
                    .get(ColorUtils.toDescriptor("#8f8f8f"));

            subTitle = new RotatableWrapLabel(0);
            subTitle.setTextAlignment(2);
            subTitle.setEnabled(false);
            subTitle.setAbbreviated(true);
            subTitle.setForegroundColor(subTitleColor);
            getTitleContainer().add(subTitle, FrameBorderLayout.BOTTOM);
        }

        public ITextFigure getSubTitle() {
            return subTitle;
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            subTitle.setForegroundColor(
                    selected ? ColorConstants.white : subTitleColor);

        }
    }

    /**
     * Holds no state, so one DEFAULT instance is shared by every CloudMapFramePart.
     */
    private static class CloudMapFrameDecorator extends FrameDecorator {

        public static final CloudMapFrameDecorator DEFAULT = new CloudMapFrameDecorator();

        @Override
        public void decorate(IGraphicalPart part, IFigure figure) {
            super.decorate(part, figure);
            IFigure partFigure = part.getFigure();
            Object model = part.getModel();
            IViewer viewer = part.getSite().getViewer();
            Object labelProvider = viewer
                    .getAdapter(IBaseLabelProvider.class);
            // The subtitle is filled only when the figure is a CloudMapFrameFigure and the viewer
            // adapts to a CloudMapLabelProvider; otherwise only the base decoration runs.
            if (partFigure instanceof CloudMapFrameFigure
                    && labelProvider instanceof CloudMapLabelProvider) {
                decorateSubTitle(
                        ((CloudMapFrameFigure) partFigure).getSubTitle(),
                        model, (CloudMapLabelProvider) labelProvider);
            }
        }

        private void decorateSubTitle(ITextFigure subTitle, Object model,
                CloudMapLabelProvider labelProvider) {
            String text = labelProvider.getSubtitle(model);
            // A null subtitle leaves the label's earlier text and font as they were.
            if (text == null)
                return;
            subTitle.setText(text);
            // The font height is set to a fixed value rather than scaled, so repeated decoration
            // gives the same size: 9 on Mac, 7 elsewhere.
            Font countFont = subTitle.getFont();
            if (countFont != null) {
                FontData[] fontData = countFont.getFontData();
                FontData[] newFontData = FontUtils.newHeight(fontData,
                        Util.isMac() ? 9 : 7);
                subTitle.setFont(
                        (Font) JFaceResources.getResources().get(FontDescriptor
                                .createFrom(newFontData)));
            }
        }

    }

    /**
     * Frame part that pairs the shared decorator with a CloudMapFrameFigure.
     */
    private static class CloudMapFramePart extends FramePart {

        public CloudMapFramePart(Object model) {
            super(model);
            setDecorator(CloudMapFrameDecorator.DEFAULT);
        }

        @Override
        protected IFigure createFigure() {
            CloudMapFrameFigure figure = new CloudMapFrameFigure();
            Properties properties = getSite().getViewer().getProperties();
            // The viewer property renderTextAsPath, false when unset, picks title render style 1
            // over 0.
            boolean useAdvancedRenderer = properties
                    .getBoolean("renderTextAsPath", false);
            figure.setTitleRenderStyle(useAdvancedRenderer ? 1 : 0);
            return figure;
        }

    }

    /**
     * Only frame creation is changed; every other part comes from the base factory.
     */
    static class CloudMapGalleryPartFactory
            extends GalleryPartFactory {

        @Override
        protected IPart createFramePart(IPart parent, Object model) {
            return new CloudMapFramePart(model);
        }

    }

    /**
     * Rename tool: the floating editor starts with the workbook's name, and the committed text
     * renames it in the Seawind library.
     */
    private static class CloudMapNameEditTool extends GalleryEditTool {

        @Override
        protected IDocument getTextContents(IPart source) {
            // The part's model is cast directly to IWorkbookRef.
            return new Document(((IWorkbookRef) source.getModel()).getName());
        }

        @Override
        protected void handleTextModified(IPart source, IDocument document) {
            String newName = document.get();
            // Null or empty text ends the edit with no rename.
            if (newName == null || "".equals(newName))
                return;

            IWorkbookRef workbookRef = (IWorkbookRef) source.getModel();
            // The library is told which workbook to rename by its URI.
            SeawindUIPlugin.getSeawindLibrary()
                    .renameWorkbookRef(workbookRef.getURI(), newName);
        }

        @Override
        protected void hookEditor(FloatingTextEditor editor) {
            super.hookEditor(editor);
            // The editor width follows the frame content width stored by doCreateControl, 215
            // pixels; the width is left alone if the property is absent.
            Dimension frameSize = (Dimension) getTargetViewer().getProperties()
                    .get("org.fenbevo.ui.gallery.frameContentSize");
            if (frameSize != null) {
                getHelper().setPrefWidth(frameSize.width);
            }
        }

    }

    /**
     * Frame content size in pixels, handed to the viewer as frameContentSize and read back by the
     * rename tool.
     */
    private static final int FRAME_WIDTH = 215;
    private static final int FRAME_HEIGHT = 130;

    private final IDashboardContext context;
    private final GalleryViewer viewer;

    public CloudMapCollectionPage(IDashboardContext context) {
        this.context = context;
        this.viewer = new GalleryViewer();
    }

    /**
     * Lookup order: the viewer itself if the requested type fits it, then the viewer's own
     * adapters, then the page's default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        if (viewer != null) {
            if (adapter.isAssignableFrom(viewer.getClass())) {
                return adapter.cast(viewer);
            }
            T obj = (T) viewer.getAdapter(adapter);
            if (obj != null)
                return obj;
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void setFocus() {
        // Focus goes to the viewer control first; the page's default is used only when that
        // attempt returns false.
        if (viewer != null) {
            if (setFocus(viewer.getControl()))
                return;
        }
        super.setFocus();
    }

    /**
     * Properties, edit domain, approver, sorter and listener are set before the control is
     * created; the part factory and label provider are set after, because the label provider needs
     * the control.
     */
    public Control doCreateControl(Composite parent) {
        Properties properties = viewer.getProperties();
        properties.set("org.fenbevo.ui.gallery.horizontal", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.TRUE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.titlePlacement", //$NON-NLS-1$
                GalleryViewer.TITLE_BOTTOM);
        properties.set("org.fenbevo.ui.gallery.singleClickToOpen", //$NON-NLS-1$
                Boolean.FALSE);
        properties.set("org.fenbevo.ui.gallery.solidFrames", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.flatFrames", true); //$NON-NLS-1$
        properties.set("constrained", true); //$NON-NLS-1$
        properties.set("stretched", true); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.layout", //$NON-NLS-1$
                new GalleryLayout(1, 1, 10, 10, new Insets(10)));
        properties.set("org.fenbevo.ui.gallery.frameContentSize", //$NON-NLS-1$
                new Dimension(FRAME_WIDTH, FRAME_HEIGHT));

        properties.set("org.fenbevo.ui.gallery.customDecorateContentPane", //$NON-NLS-1$
                true);
        properties.set("org.fenbevo.ui.gallery.contentPaneBorderWidth", 1); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.contentPaneBorderColor", //$NON-NLS-1$
                ColorUtils.getColor("#cccccc"));

        // startEditing sends an "edit" request to this domain, which is where the rename tool
        // comes into play.
        EditDomain editDomain = new EditDomain();
        editDomain.installTool("select tool", //$NON-NLS-1$
                new GallerySelectTool());
        editDomain.installTool("edit tool", //$NON-NLS-1$
                new CloudMapNameEditTool());
        viewer.setEditDomain(editDomain);

        // Title editing is allowed for elements, or parts whose model, adapt to IWorkbookRef;
        // anything else is refused.
        viewer.setTitleEditingApprover(new IFilter() {
            @Override
            public boolean select(Object toTest) {
                IWorkbookRef workbookRef = SeawindUIPlugin.getAdapter(toTest,
                        IWorkbookRef.class);
                if (workbookRef != null)
                    return true;
                if (toTest instanceof IPart) {
                    workbookRef = SeawindUIPlugin.getAdapter(
                            ((IPart) toTest).getModel(), IWorkbookRef.class);
                    if (workbookRef != null)
                        return true;
                }
                return false;
            }
        });
        viewer.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                // Compared directly rather than subtracted, so long times never overflow an int;
                // e.g. e1 at 100 and e2 at 200 returns 1, putting e2 first.
                IWorkbookRef w1 = (IWorkbookRef) e1;
                IWorkbookRef w2 = (IWorkbookRef) e2;
                // newest first; equal times compare as equal
                return w2.getModificationTime() > w1.getModificationTime() ? 1
                        : (w2.getModificationTime() < w1
                                .getModificationTime() ? -1 : 0);
            }
        });
        // Opens go through openSelectedMap; the singleClickToOpen property set above is false.
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                openSelectedMap(event.getSelection());
            }
        });

        Control viewerControl = viewer.createControl(parent);
        // Colours are copied from the parent so the gallery blends with the dashboard background.
        viewerControl.setBackground(parent.getBackground());
        viewerControl.setForeground(parent.getForeground());

        viewer.setPartFactory(new CloudMapGalleryPartFactory());
        viewer.setLabelProvider(new CloudMapLabelProvider(viewerControl));

        // The popup menu is registered with the dashboard context under this menu id.
        context.registerContextMenu(viewerControl,
                "org.fenbevo.ui.popup.dashboard.cloud.mapCollection"); //$NON-NLS-1$

        // Other code on the same shell can fetch this Runnable by key and run it to start a rename
        // in this page.
        Shell shellForRenameHelper = parent.getShell();
        shellForRenameHelper.setData(
                "org.fenbevo.ui.seawind.dashboard.renameHelper", //$NON-NLS-1$
                new Runnable() {
                    @Override
                    public void run() {
                        startEditing();
                    }
                });
        viewerControl.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // The key is cleared only while the shell still exists, since a disposed shell
                // cannot take data.
                if (!shellForRenameHelper.isDisposed()) {
                    shellForRenameHelper.setData(
                            "org.fenbevo.ui.seawind.dashboard.renameHelper", //$NON-NLS-1$
                            null);
                }
            }
        });
        return viewerControl;
    }

    /**
     * Sends the "edit" request to the viewer's edit domain.
     */
    private void startEditing() {
        if (viewer == null)
            return;

        EditDomain domain = viewer.getEditDomain();
        domain.handleRequest("edit", viewer); //$NON-NLS-1$
    }

    /**
     * Only the first selected element is opened; a non-structured selection, a non-workbook
     * element or a workbook that no longer exists is ignored.
     */
    private void openSelectedMap(ISelection selection) {
        if (!(selection instanceof IStructuredSelection))
            return;

        Object element = ((IStructuredSelection) selection).getFirstElement();
        if (!(element instanceof IWorkbookRef))
            return;

        IWorkbookRef workbookRef = (IWorkbookRef) element;
        if (!workbookRef.exists())
            return;

        IEditorInput editorInput = MindMapUI.getEditorInputFactory()
                .createEditorInput(workbookRef);
        // Fails with an assertion error if the factory cannot make an input for the workbook.
        Assert.isTrue(editorInput != null);

        // The editor is opened through the dashboard context with the mind map editor id.
        context.openEditor(editorInput, "org.fenbevo.ui.MindMapEditor"); //$NON-NLS-1$
    }

}
