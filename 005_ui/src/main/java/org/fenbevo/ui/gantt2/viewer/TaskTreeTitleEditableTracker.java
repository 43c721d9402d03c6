/*
 * Provides in-place editing of a task's title in the task tree. When the inherited tracker calls
 * edit(), a single-line SWT Text is laid over the title figure and filled with the current title,
 * all selected. Enter or loss of focus commits the text as a command on the command stack; Escape
 * leaves without committing. While the editor is open, the Gantt dialog part's global action
 * handlers are switched off, and a dispose listener switches them back on.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.command.Command;
import org.fenbevo.ui.commands.CommandMessages;
import org.fenbevo.ui.commands.ModifyTitleTextCommand;
import org.fenbevo.ui.gantt.GanttDialogPart;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.resources.FontUtils;

public class TaskTreeTitleEditableTracker extends TaskTreeEditableTracker {

    public TaskTreeTitleEditableTracker(IFigure target, FigureCanvas canvas,
            TaskTreeItemPart host) {
        super(target, canvas, host);
    }

    @Override
    protected void edit() {
        editTitleText();
    }

    /**
     * Looks up the Gantt dialog part in the active workbench window. If the part is not found, or
     * its object is not a GanttDialogPart, the editor still opens and no handlers are toggled.
     */
    private void editTitleText() {
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        MPart part = E4Utils.findPart(window,
                "org.fenbevo.ui.dialogPart.gantt"); //$NON-NLS-1$
        GanttDialogPart dialogPart = null;
        if (part != null) {
            Object obj = part.getObject();
            if (obj instanceof GanttDialogPart) {
                dialogPart = (GanttDialogPart) obj;
                // Switched off here and switched back on only by the Text's dispose listener, so
                // each way of leaving the editor must end in disposing the Text.
                dialogPart.deactivateGlobalActionHanlders();
            }
        }
        final Text text = new Text(canvas, SWT.BORDER | SWT.SINGLE);
        text.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_IBEAM));
        locateEditor(text, target, canvas.getViewport());
        setActiveEditor(text);
        text.setFont(
                FontUtils.getRelativeHeight(host.getTitle().getFont(), -2));
        text.setText(topic.getTitleText());
        text.setFocus();
        text.selectAll();
        // The anonymous listeners need a final reference, and dialogPart itself is assigned on
        // more than one path.
        final GanttDialogPart dialogPartRef = dialogPart;
        text.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                modifyTitleText(text.getText());
                preCancelEditing();
                // Disposal is posted with asyncExec so the Text is not disposed while its own
                // event is still being dispatched.
                e.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        text.dispose();
                    }
                });
            }
        });
        text.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.character) {
                // Enter commits and closes. Escape calls only preCancelEditing, so the typed text
                // is dropped. Any other key falls through to the Text's normal input handling.
                case SWT.CR:
                    modifyTitleText(text.getText());
                    preCancelEditing();
                    e.display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            text.dispose();
                        }
                    });
                    break;
                case SWT.ESC:
                    preCancelEditing();
                    e.display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            text.dispose();
                        }
                    });
                    break;
                default:
                    break;
                }
            }

        });
        // Runs however the editor closes (Enter, Escape, focus loss or parent disposal), so the
        // part's handlers are restored exactly once per edit.
        text.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (dialogPartRef != null) {
                    dialogPartRef.activateGlobalActionHandlers();
                }
            }
        });
    }

    /**
     * Wraps the new title in a labelled ModifyTitleTextCommand and runs it through the viewer's
     * command stack instead of setting the title directly.
     */
    protected void modifyTitleText(String newValue) {
        Command command = new ModifyTitleTextCommand(topic, newValue);
        command.setLabel(CommandMessages.Command_ModifyTopicTitle);
        getCommandStack().execute(command);
    }

}
