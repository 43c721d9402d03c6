/*
 * Modal dialog that shows the cloud folder tree and reports the path of the folder the user picks.
 * The tree viewer takes the folder manager as its input, and the content provider turns that into
 * the single root folder. Below the root, the provider hides every folder whose path matches a
 * source that is itself a folder, which keeps that folder and everything under it out of the
 * choices. A selection listener copies the chosen folder's path into a field that callers read
 * through getPath after open returns. Resource managers scoped to the shell and to a control hold
 * the colour and the folder image.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.seawind.internal.core.SPath;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.resources.ColorUtils;

public class MoveToDialog extends TitleAreaDialog {

    private static class CloudFolderTreeContentProvider
            implements ITreeContentProvider {

        /**
         * Paths of the sources that are folders, filled once in the constructor and compared by
         * string equality with each child's path. A null source list leaves it empty, so nothing
         * is hidden.
         */
        private List<String> excludes = new ArrayList<String>();

        public CloudFolderTreeContentProvider(List<? extends SPath> sources) {
            if (sources != null) {
                for (SPath source : sources) {
                    if (source instanceof SeawindFolder) {
                        excludes.add(source.getPath());
                    }
                }
            }
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // With the folder manager as input the tree has exactly one top element, the root
            // folder, and it is shown even if its path is in the excludes list.
            if (inputElement instanceof SeawindFolderManager) {
                return new Object[] {
                    ((SeawindFolderManager) inputElement).getRootSeawindFolder() };
            } else if (inputElement instanceof SeawindFolder && !excludes
                    .contains(((SeawindFolder) inputElement).getPath())) {
                // A folder used directly as input lists its child folders without filtering,
                // unless that folder is itself excluded, in which case it yields nothing.
                return ((SeawindFolder) inputElement).getFolders().toArray();
            } else {
                return new Object[0];
            }
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof SeawindFolder) {
                List<SeawindFolder> children = new ArrayList<SeawindFolder>();
                Set<SeawindFolder> folders = ((SeawindFolder) parentElement)
                        .getFolders();
                for (SeawindFolder folder : folders) {
                    // Excluded children are dropped here, so their own subtrees are never
                    // requested and never appear.
                    if (!excludes.contains(folder.getPath())) {
                        children.add(folder);
                    }
                }
                return children.toArray();
            } else {
                return new Object[0];
            }
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof SeawindFolder) {
                // The owning folder is the parent. The viewer uses this to find an element's
                // position in the tree when it is selected or revealed.
                return ((SeawindFolder) element).getOwnedParent();
            } else {
                return null;
            }
        }

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof SeawindFolder) {
                List<SeawindFolder> children = new ArrayList<SeawindFolder>();
                Set<SeawindFolder> folders = ((SeawindFolder) element)
                        .getFolders();
                // Uses the same filter as getChildren, so an expand arrow appears only when at
                // least one visible child exists. For example, a folder whose only child is
                // excluded reports false.
                for (SeawindFolder folder : folders) {
                    if (!excludes.contains(folder.getPath())) {
                        children.add(folder);
                    }
                }
                if (children.size() == 0) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

    }

    private static class CloudFolderTreeLabelProvider extends LabelProvider {

        private ResourceManager resources;

        public CloudFolderTreeLabelProvider(Control control) {
            // Images come from a manager tied to the control, so they are released when that
            // control is disposed and not by this label provider.
            this.resources = new LocalResourceManager(
                    JFaceResources.getResources(), control);
        }

        @Override
        public String getText(Object element) {
            if (element instanceof SeawindFolder) {
                // A folder with no owning parent is the root, and it gets a fixed label in place
                // of its title.
                if (((SeawindFolder) element).getOwnedParent() == null) {
                    return "FenbeVo Cloud"; //$NON-NLS-1$
                }
                return ((SeawindFolder) element).getTitle();
            } else {
                return super.getText(element);
            }
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof SeawindFolder) {
                // Every folder shows the same image, whatever its depth.
                return (Image) this.resources
                        .create(SeawindUIPlugin.getImageDescriptor(
                                "dialog_folder.png"));//$NON-NLS-1$
            } else {
                return super.getImage(element);
            }
        }

    }

    private TreeViewer treeViewer;

    /**
     * The items being moved. They are used only to build the content provider's exclude list.
     */
    private List<? extends SPath> sources;

    /**
     * Path of the last folder selected in the tree. It is null until the first selection event.
     */
    private String path;

    /**
     * Owned by the shell. It is created in configureShell, which runs before the dialog area is
     * built, so createContentSection can use it.
     */
    private ResourceManager resources;

    public MoveToDialog(Shell parentShell, List<? extends SPath> sources) {
        super(parentShell);
        // Makes open wait until the dialog closes, so a caller can read getPath as soon as open
        // returns.
        setBlockOnOpen(true);
        this.sources = sources;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(SeawindMessages.MoveToDialog_Menu_MoveTo);
        this.resources = new LocalResourceManager(JFaceResources.getResources(),
                newShell);
    }

    @Override
    public void create() {
        super.create();
        setTitle(SeawindMessages.MoveToDialog_Title_Select);
        setTitleImage(null);
        setMessage(SeawindMessages.MoveToDialog_Message_Choose_Cloud_Folder);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        // A single column with no margins stacks the content above a horizontal separator, in that
        // order.
        Composite pageComposite = new Composite(parent, SWT.NONE);
        pageComposite.setBackground(parent.getBackground());
        pageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout pageLayout = new GridLayout(1, false);
        pageLayout.marginWidth = 0;
        pageLayout.marginHeight = 0;
        pageLayout.verticalSpacing = 0;
        pageComposite.setLayout(pageLayout);

        createContent(pageComposite);
        createSeparator(pageComposite);
        return dialogArea;
    }

    private void createContent(Composite parent) {
        Composite CONTENT_Composite = new Composite(parent, SWT.NONE);
        CONTENT_Composite.setBackground(parent.getBackground());
        CONTENT_Composite
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout CONTENT_Layout = new GridLayout(1, false);
        CONTENT_Layout.marginWidth = 15;
        CONTENT_Layout.marginHeight = 0;
        CONTENT_Layout.marginTop = 20;
        CONTENT_Layout.marginBottom = 66;
        CONTENT_Layout.verticalSpacing = 10;
        CONTENT_Composite.setLayout(CONTENT_Layout);

        createContentSection(CONTENT_Composite);

        // expandAll runs after the viewer has its input and content provider, so every visible
        // folder opens already expanded.
        if (treeViewer != null) {
            treeViewer.expandAll();
        }
    }

    private void createSeparator(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    private void createContentSection(Composite parent) {
        Composite CONTENT_SECTION_Composite = new Composite(parent, SWT.NONE);
        CONTENT_SECTION_Composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#ffffff")));
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        CONTENT_SECTION_Composite.setLayoutData(layoutData);
        GridLayout CONTENT_SECTION_Layout = new GridLayout(1, false);
        CONTENT_SECTION_Layout.marginWidth = 0;
        CONTENT_SECTION_Layout.marginHeight = 0;
        CONTENT_SECTION_Composite.setLayout(CONTENT_SECTION_Layout);

        treeViewer = new TreeViewer(CONTENT_SECTION_Composite);
        treeViewer.setContentProvider(
                new CloudFolderTreeContentProvider(this.sources));
        treeViewer.setLabelProvider(
                new CloudFolderTreeLabelProvider(CONTENT_SECTION_Composite));
        treeViewer.setInput(SeawindUIPlugin.getSeawindLibrary()
                .getSeawindFolderManager());
        GridData treeLayoutData = new GridData(
                GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
                        | GridData.FILL_BOTH);
        // These are preferred size hints for the tree. Because the tree also grabs and fills, it
        // can still grow with the dialog.
        treeLayoutData.widthHint = 479;
        treeLayoutData.heightHint = 252;

        treeViewer.getControl().setLayoutData(treeLayoutData);
        treeViewer.getControl()
                .setBackground(CONTENT_SECTION_Composite.getBackground());

        // Only a SeawindFolder as the first element updates path. An empty selection leaves the
        // previous value in place, so getPath still returns the last folder picked.
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                if (selection instanceof IStructuredSelection) {
                    Object obj = ((IStructuredSelection) selection)
                            .getFirstElement();
                    if (obj instanceof SeawindFolder) {
                        path = ((SeawindFolder) obj).getPath();
                    }
                }
            }
        });
        SeawindFolder rootFolder = SeawindUIPlugin.getSeawindLibrary()
                .getSeawindFolderManager().getRootSeawindFolder();
        // The listener is registered before this call, so selecting the root here also sets path.
        // A user who confirms without clicking anything gets the root folder's path.
        treeViewer.setSelection(new StructuredSelection(rootFolder));
    }

    public String getPath() {
        // Returns the chosen folder path. The value is meaningful only after open has returned OK.
        return path;
    }
}
