/*
 * Must be built inside the brainstorm window's shell after that window's viewer exists, since the
 * constructor takes the window from the shell's data and reads the viewer's map. Ideas and the
 * font size are changed through commands on the source editor's command stack. The panel learns of
 * the results through core events on the root topic: font size events update the spinner and the
 * body, and idea events may rebuild the body. setVisible shows or hides the panel together with
 * its layout space.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.brainstorm.Activator;
import org.fenbevo.ui.internal.ideafactory.AddIdeaCommand;
import org.fenbevo.ui.internal.ideafactory.IdeaFactoryBody;
import org.fenbevo.ui.internal.ideafactory.IdeaFactoryMessages;
import org.fenbevo.ui.internal.ideafactory.IdeaFactoryViewer;
import org.fenbevo.ui.internal.ideafactory.IdeaUtils;
import org.fenbevo.ui.internal.ideafactory.ModifyIdeaFontSizeCommand;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * The idea factory panel under the brainstorm viewer, hidden at first: a header with its title,
 * a field that adds an idea, a button that adds a group, the ideas' font size and a close button,
 * over the IdeaFactoryBody of the window's map. It rebuilds the body when the column of the ideas
 * without a group comes or goes.
 */
public class IdeaFactoryWrapper implements ICoreEventListener {

    private final Composite control;

    /**
     * Shared with the body; handleCoreEvent reads the list of idea viewers stored here under
     * "ideaFactoryViewers".
     */
    private final Properties properties = new Properties();

    private IdeaFactoryBody body;

    private final IMindMap mindMap;

    private final ITopic rootTopic;

    private final IGraphicalEditor sourceEditor;

    private final Spinner fontSize;

    /**
     * Stays null when the root topic is not an ICoreEventSource.
     */
    private ICoreEventRegister register = null;

    public IdeaFactoryWrapper(Composite parent) {
        // JFace sets a shell's data to the window that created it, so this cast needs a parent
        // inside a BrainstormWindow.
        BrainstormWindow window = (BrainstormWindow) parent.getShell().getData();
        sourceEditor = window.getSourceEditor();
        mindMap = window.getViewer().getMindMap();
        rootTopic = mindMap.getSheet().getRootTopic();

        control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout(1, false));
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.heightHint = 260;
        // Excluded and hidden at first, so the panel takes no space until setVisible(true); 260 is
        // its height once shown.
        layoutData.exclude = true;
        control.setLayoutData(layoutData);
        control.setVisible(false);

        Composite header = new Composite(control, SWT.NONE);
        // Six columns, so all six header widgets sit on one row.
        header.setLayout(new GridLayout(6, false));
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label title = new Label(header, SWT.NONE);
        title.setFont(JFaceResources.getHeaderFont());
        title.setText(BrainstormMessages.IdeaFactoryWrapper_Ideafactory_title);
        Label description = new Label(header, SWT.NONE);
        description.setText(BrainstormMessages.IdeaFactoryWrapper_Ideafactory_description);
        // The description takes the spare width, pushing the field, button, spinner and close
        // label to the right.
        description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Text ideaCreator = new Text(header, SWT.BORDER | SWT.SINGLE);
        ideaCreator.setMessage(IdeaFactoryMessages.IdeaCreator_Text);
        GridData creatorData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        creatorData.widthHint = 240;
        ideaCreator.setLayoutData(creatorData);
        ideaCreator.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                // The field is cleared even when the text is blank, and blank text adds no idea.
                String text = ideaCreator.getText().trim();
                ideaCreator.setText(""); //$NON-NLS-1$
                if (text.length() > 0)
                    sourceEditor.getCommandStack().execute(new AddIdeaCommand(rootTopic, text));
            }
        });
        Button addGroup = new Button(header, SWT.PUSH);
        addGroup.setText(IdeaFactoryMessages.AddIdeaGroupCommand_Name);
        addGroup.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                body.createIdeaGroup();
            }
        });
        fontSize = new Spinner(header, SWT.BORDER);
        // Starts at the stored size, with range 6 to 72, no decimals, step 1 and page step 4.
        fontSize.setValues(getFontSize(), 6, 72, 0, 1, 4);
        fontSize.setToolTipText(IdeaFactoryMessages.ModifyIdeaFontSizeCommand_Modify_Idea_Font);
        fontSize.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // No command is run when the value equals the stored size, so the undo history
                // gets no empty change.
                if (fontSize.getSelection() != getFontSize())
                    sourceEditor.getCommandStack().execute(
                            new ModifyIdeaFontSizeCommand(rootTopic, fontSize.getSelection()));
            }
        });
        // Created for this panel and disposed together with the close label below.
        final Image closeImage = Activator.getImageDescriptor(Activator.IDEAFACTORY_CLOSE)
                .createImage();
        Label close = new Label(header, SWT.NONE);
        close.setImage(closeImage);
        close.setToolTipText(BrainstormMessages.IdeaFactoryWrapper_Close_tooltip);
        close.addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
                setVisible(false);
            }
        });
        close.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                closeImage.dispose();
            }
        });

        body = new IdeaFactoryBody(properties);
        body.createControl(control);
        body.setSourceEditor(sourceEditor);
        body.setInput(mindMap);
        body.setIdeasFontSize(getFontSize());

        if (rootTopic instanceof ICoreEventSource) {
            register = new CoreEventRegister((ICoreEventSource) rootTopic, this);
            register.register("ideaAdded"); //$NON-NLS-1$
            register.register("ideaDeleted"); //$NON-NLS-1$
            register.register("ideaModified"); //$NON-NLS-1$
            // The four event types that handleCoreEvent handles on the root topic.
            register.register("fontSize"); //$NON-NLS-1$
        }
        control.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                // Stops the root topic from calling back into a disposed panel.
                register.unregisterAll();
            }
        });
    }

    /**
     * The ideas' font size that the map keeps, or the default font's height + 1, the size of
     * new idea tiles.
     */
    private int getFontSize() {
        // The path goes from the extension to its "font-size" child to that child's text. A null
        // at any step leaves size null, and parseInt(null) throws NumberFormatException like any
        // non-number, which gives the fallback: with a 9 point default font, the size is 10.
        ITopicExtension extension = rootTopic.getExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
        String size = extension == null ? null
                : extension.getContent().getFirstChild("font-size") == null ? null //$NON-NLS-1$
                        : extension.getContent().getFirstChild("font-size").getTextContent(); //$NON-NLS-1$
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return JFaceResources.getDefaultFont().getFontData()[0].getHeight() + 1;
        }
    }

    public void handleCoreEvent(CoreEvent event) {
        // Events can still arrive after the panel is gone; they are ignored.
        if (control.isDisposed())
            return;
        if ("fontSize".equals(event.getType())) { //$NON-NLS-1$
            fontSize.setSelection(getFontSize());
            body.setIdeasFontSize(getFontSize());
            return;
        }
        // True when some idea viewer already shows the root topic, i.e. the column of ideas
        // without a group is displayed.
        boolean shown = false;
        Object viewers = properties.get("ideaFactoryViewers"); //$NON-NLS-1$
        if (viewers instanceof List) {
            for (Object viewer : (List<?>) viewers)
                shown |= ((IdeaFactoryViewer) viewer).getInput() == rootTopic;
        }
        // Rebuilds only when the column and the ideas disagree: the column is shown with no such
        // ideas left, or it is not shown while such ideas exist. For example, when the first idea
        // is added from the field, shown is false and the list is not empty, so the body is
        // rebuilt.
        if (shown == IdeaUtils.getNoGroupIdeas(rootTopic).isEmpty())
            body.setInput(mindMap);
    }

    public boolean isVisible() {
        return control.getVisible();
    }

    /**
     * Toggling exclude together with visibility makes a hidden panel give up its space; the
     * parent's full relayout then resizes its siblings.
     */
    public void setVisible(boolean visible) {
        ((GridData) control.getLayoutData()).exclude = !visible;
        control.setVisible(visible);
        control.getParent().layout(true, true);
    }

}
