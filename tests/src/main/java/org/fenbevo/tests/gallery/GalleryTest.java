/*
 * Tests the clip art gallery: the Image part's clip art page, the toolbar popover, the resource
 * manager's clip art page, a property tester on gallery items, and groups downloaded from a
 * gallery sheet. Pages shown behind a licence page are opened directly through the nested
 * subclasses, which call the protected methods that build their contents. These are created by
 * ContextInjectionFactory in the part's context and placed in a 400 by 400 child shell from
 * openShell. The shell field is shared with close, which disposes it after each test along with
 * the editors. The first item of the first gallery group, from firstOfficeItem, is the image that
 * the pages are expected to insert or drag.
 */
package org.fenbevo.tests.gallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.internal.gallery.DownloadedGalleryGroup;
import org.fenbevo.core.internal.gallery.DownloadedGalleryItem;
import org.fenbevo.core.internal.gallery.GalleryCore;
import org.fenbevo.core.internal.gallery.GallerySheet;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryGroup;
import org.fenbevo.core.internal.gallery.LocalGalleryItem;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.e4models.IContextRunnable;
import org.fenbevo.ui.internal.e4models.ModelPagePart;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.gallery.ClipArtModelPage;
import org.fenbevo.ui.internal.gallery.ClipArtPopoverMenuToolItem;
import org.fenbevo.ui.internal.gallery.ClipArtResourceManagerPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GalleryTest {

    /**
     * Id of the Image part, used both to show the part and to read its descriptor.
     */
    private static final String IMAGE_PART = "org.fenbevo.ui.modelPart.image"; //$NON-NLS-1$

    /**
     * Opens the popover's contents that the licence check would show.
     */
    public static class Popover extends ClipArtPopoverMenuToolItem {
        void show(Rectangle bounds) {
            // Shows the popover's extension control directly; the test expects this call alone to
            // open no shell.
            showExtensionControl(bounds);
        }

        Control open(Composite parent) {
            // Builds the popover's contents into the given parent so its canvas and links can be
            // driven.
            return createContents(parent);
        }
    }

    /**
     * Opens the Image part's clip art page that the licence page would show.
     */
    public static class ClipArtPage extends ClipArtModelPage {
        Control open(Composite parent) {
            // Builds the clip art page's main contents in place of the licence page.
            return createMainPage(parent);
        }
    }

    /**
     * Opens the resource manager's clip art page that the licence page would show.
     */
    public static class ManagerPage extends ClipArtResourceManagerPage {
        Control open(Composite parent) {
            // Builds the resource manager's clip art contents in place of the licence page.
            return createMainPage(parent);
        }
    }

    /**
     * Null until openShell runs; close disposes it, which also disposes any page built in it.
     */
    private Shell shell;

    @AfterEach
    public void close() {
        if (shell != null)
            shell.dispose();
        Workbench.closeOpenedEditors();
    }

    /**
     * A child of the workbench shell with FillLayout, so the one page built in it fills the 400 by
     * 400 area; tests call layout after adding contents because the shell is already open.
     */
    private Shell openShell() {
        shell = new Shell(Workbench.window().getShell());
        shell.setLayout(new FillLayout());
        shell.setSize(400, 400);
        shell.open();
        return shell;
    }

    private static LocalGalleryItem firstOfficeItem() {
        // The cast requires the first gallery group to be a local one.
        return (LocalGalleryItem) GalleryCore.getInstance().getGalleryGroups().get(0).getItems()
                .get(0);
    }

    /**
     * Requires exactly one attached child under the first sheet's root, whose image source is the
     * item file's absolute path.
     */
    private static void assertImageInserted(MindMapEditor editor, LocalGalleryItem item) {
        List<ITopic> children = editor.getWorkbook().getSheets().get(0).getRootTopic()
                .getChildren(ITopic.ATTACHED);
        assertEquals(1, children.size());
        assertEquals(item.getFile().getAbsolutePath(), children.get(0).getImage().getSource());
    }

    @Test
    public void clipArtPageOfImagePartIsBehindTheLicencePageAndInsertsOpenedItemIntoMap() {
        MindMapEditor editor = Workbench.openNewEditor();
        MPart part = Widgets.showPart("org.fenbevo.ui.command.showModelPart", IMAGE_PART, //$NON-NLS-1$
                ClipArtModelPage.PAGE_ID);
        assertEquals(ClipArtModelPage.PAGE_ID, ((ModelPagePart) part.getObject()).getActivePage()
                .getModelPageId());
        // Waits up to ten seconds for a visible hyperlink on the part, while no clip art canvas is
        // visible: the licence page covers the clip art.
        assertTrue(Widgets.waitUntil(() -> !Widgets.find((Control) part.getWidget(),
                Hyperlink.class, Control::isVisible).isEmpty(), 10));
        assertTrue(Widgets.find((Control) part.getWidget(), FigureCanvas.class,
                Control::isVisible).isEmpty());
        MPartDescriptor descriptor = Workbench.window().getService(EModelService.class)
                .getPartDescriptor(IMAGE_PART);
        // The part's pages are declared in its persisted state by a bundleclass URI into the
        // gallery bundle.
        assertTrue(descriptor.getPersistedState().get(ModelPagePart.PAGES_KEY)
                .startsWith("bundleclass://org.fenbevo.ui.gallery/")); //$NON-NLS-1$
        assertEquals("org.fenbevo.ui.modelPart.image.menus.clipArt", //$NON-NLS-1$
                descriptor.getMenus().get(0).getElementId());
        // The editor is activated so the insertion goes into its map and not into the part.
        Workbench.page().activate(editor);

        ContextInjectionFactory.make(ClipArtPage.class, part.getContext()).open(openShell());
        shell.layout(true, true);
        // Double-clicks the first image figure, which inserts it as a new child of the root topic.
        Widgets.clickImage(Widgets.find(shell, FigureCanvas.class, c -> true).get(0), 0, true);
        assertImageInserted(editor, firstOfficeItem());
    }

    @Test
    public void clipArtItemDraggedOntoATopicBecomesItsImage() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        ITopic target = Workbench.addChild(editor.getWorkbook().getSheets().get(0)
                .getRootTopic(), "Target"); //$NON-NLS-1$
        MPart part = Widgets.showPart("org.fenbevo.ui.command.showModelPart", IMAGE_PART, //$NON-NLS-1$
                ClipArtModelPage.PAGE_ID);
        Workbench.page().activate(editor);
        // The clip-art page behind the licence page.
        ContextInjectionFactory.make(ClipArtPage.class, part.getContext()).open(openShell());
        shell.layout(true, true);
        FigureCanvas canvas = Widgets.find(shell, FigureCanvas.class, c -> true).get(0);
        // A single click selects the first image so the drag has an item to carry.
        Widgets.clickImage(canvas, 0, false);
        DragSource source = (DragSource) canvas.getData(DND.DRAG_SOURCE_KEY);
        // SWT's DNDEvent class is not public, so it is built by reflection with setAccessible,
        // then wrapped in a DragSourceEvent through that class's constructor.
        Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent") //$NON-NLS-1$
                .getDeclaredConstructor();
        dndEvent.setAccessible(true);
        Event drag = (Event) dndEvent.newInstance();
        drag.widget = source;
        drag.doit = true;
        DragSourceEvent event = (DragSourceEvent) DragSourceEvent.class.getConstructors()[0]
                .newInstance(drag);
        // dragStart then dragSetData, in the order SWT calls them, fill event.data with the
        // selected item's file paths.
        source.getDragListeners()[0].dragStart(event);
        source.getDragListeners()[0].dragSetData(event);
        TransferData data = FileTransfer.getInstance().getSupportedTypes()[0];
        // Converts those paths to native data of FileTransfer's first type, as the drop side would
        // receive them.
        FileTransfer.getInstance().javaToNative(event.data, data);
        assertTrue(Workbench.drop(editor, target, data));
        // The image ends up on the first attached child of Target, from the same file as the first
        // gallery item.
        assertEquals(firstOfficeItem().getFile().getAbsolutePath(), target
                .getChildren(ITopic.ATTACHED).get(0).getImage().getSource());
    }

    @Test
    public void popoverIsRefusedWithoutLicenceAndBehindItInsertsOnOneClick() {
        MindMapEditor editor = Workbench.openNewEditor();
        int shells = Display.getCurrent().getShells().length;
        // Without a licence, show opens no popover shell.
        new Popover().show(new Rectangle(0, 0, 10, 10));
        assertEquals(shells, Display.getCurrent().getShells().length);

        new Popover().open(openShell());
        shell.layout(true, true);
        // In the popover a single click is enough to insert the image.
        Widgets.clickImage(Widgets.find(shell, FigureCanvas.class, c -> true).get(0), 0, false);
        assertImageInserted(editor, firstOfficeItem());

        Hyperlink more = Widgets.find(shell, Hyperlink.class,
                link -> "More Clip Art...".equals(link.getText())).get(0); //$NON-NLS-1$
        Widgets.activate(more);
        // Activating More Clip Art shows the Image part on its clip art page; showPart with no
        // page id only fetches the part so its active page can be read.
        assertEquals(ClipArtModelPage.PAGE_ID, ((ModelPagePart) Widgets.showPart(
                "org.fenbevo.ui.command.showModelPart", IMAGE_PART, null).getObject()) //$NON-NLS-1$
                .getActivePage().getModelPageId());
    }

    @Test
    public void resourceManagerPageAddsRenamesAndDeletesUserGroups() throws Exception {
        MPart part = Widgets.showPart("org.fenbevo.ui.command.showDialogPart", //$NON-NLS-1$
                "org.fenbevo.ui.dialogPart.resourceManager", //$NON-NLS-1$
                "org.fenbevo.ui.dialogPart.resourceManager.clipArt"); //$NON-NLS-1$
        // Waits for the licence page's hyperlink so the part is fully built before its context is
        // used.
        assertTrue(Widgets.waitUntil(() -> !Widgets.find((Control) part.getWidget(),
                Hyperlink.class, Control::isVisible).isEmpty(), 10));
        ManagerPage page = ContextInjectionFactory.make(ManagerPage.class, part.getContext());
        page.open(openShell());
        shell.layout(true, true);

        // Pressing Add Group opens an InputDialog; the script checks its title, types Travel and
        // presses OK, and whenOpen rethrows any failed assertion from the script.
        Widgets.whenOpen(InputDialog.class, dialog -> {
            assertEquals("My Clip Art", dialog.getText()); //$NON-NLS-1$
            Widgets.find(dialog, Text.class, text -> true).get(0).setText("Travel"); //$NON-NLS-1$
            Widgets.select(Widgets.button(dialog, "OK")); //$NON-NLS-1$
        }, () -> {
            Widgets.select(Widgets.button(shell, "Add Group")); //$NON-NLS-1$
            return null;
        });
        List<IGalleryGroup> userGroups = GalleryCore.getInstance().getUserGalleryGroups();
        IGalleryGroup travel = userGroups.stream().filter(g -> "Travel".equals(g.getName())) //$NON-NLS-1$
                .findFirst().get();
        // A user group is backed by a directory of the same name under the gallery path.
        File dir = new File(GalleryCore.getPath("gallery"), "Travel"); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(dir.isDirectory());

        File image = new File(dir, "photo.png"); //$NON-NLS-1$
        Files.copy(firstOfficeItem().getFile().toPath(), image.toPath());
        // A file copied in by hand appears in the page only after the gallery change is fired and
        // the events have run.
        GalleryCore.getInstance().fireGalleryChanged();
        Workbench.processEvents();
        Tree tree = Widgets.find(shell, Tree.class, t -> true).get(0);
        // The page's delete command is registered in the part context under the page id plus the
        // delete suffix.
        IContextRunnable delete = (IContextRunnable) part.getContext().get(
                page.getId() + "/org.fenbevo.ui.modelPart.delete"); //$NON-NLS-1$
        TreeItem group = Arrays.stream(tree.getItems()).filter(item -> item.getData() == travel)
                .findFirst().get();
        Event expand = new Event();
        expand.item = group;
        // Fires Expand as a user opening the group row would, before its first child item is
        // selected.
        tree.notifyListeners(SWT.Expand, expand);
        tree.setSelection(group.getItem(0));
        assertTrue(delete.canExecute(part.getContext(), null));
        delete.run();
        assertFalse(image.exists());

        tree.setSelection(group);
        delete.run();
        // The list read before the deletion is checked, so the group must be removed from that
        // same list, together with its directory.
        assertFalse(userGroups.contains(travel));
        assertFalse(dir.exists());
        Workbench.window().getService(EPartService.class).hidePart(part);
    }

    @Test
    public void propertyTesterMatchesItemsOfUserGroupsOnly() throws Exception {
        // Parses a test element for the gallery group property with value none and converts it
        // into a core expression.
        Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader("<test property=\"org.fenbevo.ui.gallery.group\"" //$NON-NLS-1$
                        + " value=\"none\"/>"))).getDocumentElement(); //$NON-NLS-1$
        Expression expression = ExpressionConverter.getDefault().perform(test);
        File dir = new File(GalleryCore.getPath("gallery"), "Tested"); //$NON-NLS-1$ //$NON-NLS-2$
        FileUtils.ensureDirectory(dir);
        LocalGalleryGroup userGroup = new LocalGalleryGroup(dir, "Tested"); //$NON-NLS-1$
        // Registered as a user group for the test and removed again in finally, which also deletes
        // its directory.
        GalleryCore.getInstance().getUserGalleryGroups().add(userGroup);
        try {
            // The file is never created; the tester only looks at the item's group.
            File file = new File(dir, "a.png"); //$NON-NLS-1$
            assertEquals(EvaluationResult.TRUE, expression.evaluate(new EvaluationContext(null,
                    new LocalGalleryItem(userGroup, file))));
            // An item with no group also matches, while an item of the first built-in group does
            // not.
            assertEquals(EvaluationResult.TRUE, expression.evaluate(new EvaluationContext(null,
                    new LocalGalleryItem(null, file))));
            assertEquals(EvaluationResult.FALSE, expression.evaluate(new EvaluationContext(null,
                    firstOfficeItem())));
        } finally {
            GalleryCore.getInstance().deleteUserGroup(userGroup);
        }
    }

    @Test
    public void itemsOfDownloadedGroupsAreFetchedFromTheirSources() throws Exception {
        File sheetFile = new File(GalleryCore.getPath("gallery.xml")); //$NON-NLS-1$
        GallerySheet sheet = GallerySheet.createEmpty();
        LocalGalleryGroup office = (LocalGalleryGroup) GalleryCore.getInstance()
                .getGalleryGroups().get(0);
        DownloadedGalleryGroup group = (DownloadedGalleryGroup) sheet.importGroup(office);
        // Moving after null succeeds the first time; moving the same item after null again returns
        // false, as no move is needed.
        assertTrue(sheet.moveGroupAfter(group, null));
        for (int i = 0; i < 2; i++) {
            DownloadedGalleryItem item = sheet.importItem(office.getItems().get(i));
            assertTrue(group.moveItemAfter(item, null));
            assertFalse(group.moveItemAfter(item, null));
        }
        sheet.save(sheetFile.getPath());
        try {
            // Loading runs in the background, so the status is polled for up to twenty seconds.
            GalleryCore.getInstance().load();
            assertTrue(Widgets.waitUntil(() -> GalleryCore.getInstance().getStatus()
                    == GalleryCore.STATUS_LOADED, 20));
            GallerySheet saved = GallerySheet.createFrom(sheetFile.getPath());
            DownloadedGalleryGroup savedGroup = (DownloadedGalleryGroup) saved
                    .getGalleryGroups().get(0);
            DownloadedGalleryItem downloaded = (DownloadedGalleryItem) savedGroup.getItems()
                    .get(1);
            File file = new File(downloaded.getPath());
            assertEquals(office.getItems().get(0).getURL().getPath().replaceAll(".*/", ""), //$NON-NLS-1$ //$NON-NLS-2$
                    file.getName());
            assertTrue(file.isFile());
            // Removing a downloaded item deletes its fetched file and leaves one item in the
            // group.
            savedGroup.removeItem(downloaded);
            assertFalse(file.exists());
            assertEquals(1, savedGroup.getItems().size());
        } finally {
            // The sheet and the downloads folder are deleted and the gallery reloaded, so later
            // tests see the gallery's built-in groups again.
            sheetFile.delete();
            FileUtils.delete(new File(GalleryCore.getPath("downloads"))); //$NON-NLS-1$
            GalleryCore.getInstance().load();
        }
    }

}
