/*
 * Turns key strokes typed while a viewer's control has focus into runs of the viewer's registered
 * actions. collectKeyBindings builds a map from trigger sequences to command ids, using the
 * binding service's best active binding for each of a fixed set of commands, and the constructor
 * receives that map. activate hooks focus listeners and a display-wide KeyDown filter, then
 * registerCommands links each command id to its action from the viewer's action registry. Each key
 * event is matched against the map, and multi-stroke sequences are tracked across events in
 * currentSequences and nextKeyIndex until one completes or none is left.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.keys.IBindingService;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.brainstorm.Activator;

public class KeyboardListenerService extends GraphicalViewerService
        implements Listener {

    private static final String CMD_SAVE = "org.eclipse.ui.file.save";//$NON-NLS-1$
    private static final String CMD_UNDO = "org.eclipse.ui.edit.undo";//$NON-NLS-1$
    private static final String CMD_REDO = "org.eclipse.ui.edit.redo";//$NON-NLS-1$

    private static final String CMD_CUT = "org.eclipse.ui.edit.cut";//$NON-NLS-1$
    private static final String CMD_COPY = "org.eclipse.ui.edit.copy";//$NON-NLS-1$
    private static final String CMD_PASTE = "org.eclipse.ui.edit.paste";//$NON-NLS-1$
    private static final String CMD_DELETE = "org.eclipse.ui.edit.delete";//$NON-NLS-1$
    private static final String CMD_SELLECT_ALL = "org.eclipse.ui.edit.selectAll";//$NON-NLS-1$

    private static final String CMD_EDIT_TITLE = "org.fenbevo.ui.command.editTitle";//$NON-NLS-1$
    private static final String CMD_EDIT_LABEL = "org.fenbevo.ui.command.editLabel";//$NON-NLS-1$
    private static final String CMD_EDIT_NOTES = "org.fenbevo.ui.command.editNotes";//$NON-NLS-1$

    private static final String CMD_INSERT_TOPIC = "org.fenbevo.ui.command.insertTopic";//$NON-NLS-1$
    private static final String CMD_INSERT_SUBTOPIC = "org.fenbevo.ui.command.insertSubtopic";//$NON-NLS-1$
    private static final String CMD_INSERT_BEFORE = "org.fenbevo.ui.command.insertTopicBefore";//$NON-NLS-1$
    private static final String CMD_INSERT_PARENT = "org.fenbevo.ui.command.insertParentTopic";//$NON-NLS-1$
    private static final String CMD_INSERT_IMAGE = "org.fenbevo.ui.command.insertImage";//$NON-NLS-1$
    private static final String CMD_INSERT_RELATIONSHIP = "org.fenbevo.ui.command.createRelationship";//$NON-NLS-1$
    private static final String CMD_INSERT_BOUNDARY = "org.fenbevo.ui.command.createBoundary";//$NON-NLS-1$
    private static final String CMD_INSERT_SUMMARY = "org.fenbevo.ui.command.createSummary";//$NON-NLS-1$
    private static final String CMD_INSERT_HREF = "org.fenbevo.ui.command.hyperlink";//$NON-NLS-1$

    private static final String CMD_DRILL_DOWN = "org.fenbevo.ui.command.drillDown";//$NON-NLS-1$
    private static final String CMD_DRILL_UP = "org.fenbevo.ui.command.drillUp";//$NON-NLS-1$

    private static final String CMD_ZOOM_IN = "org.fenbevo.ui.command.zoomIn";//$NON-NLS-1$
    private static final String CMD_ZOOM_OUT = "org.fenbevo.ui.command.zoomOut";//$NON-NLS-1$
    private static final String CMD_ACTUAL_SIZE = "org.fenbevo.ui.command.actualSize";//$NON-NLS-1$

    private static final String CMD_COLLAPSE_ALL = "org.fenbevo.ui.command.collapseAll";//$NON-NLS-1$
    private static final String CMD_EXTEND_ALL = "org.fenbevo.ui.command.extendAll";//$NON-NLS-1$
    private static final String CMD_SELECT_BROTHERS = "org.fenbevo.ui.command.selectBrothers";//$NON-NLS-1$
    private static final String CMD_SELECT_CHILDREN = "org.fenbevo.ui.command.selectChildren";//$NON-NLS-1$
    private static final String CMD_GO_HOME = "org.fenbevo.ui.command.goHome";//$NON-NLS-1$

    private IGraphicalViewer viewer;
    private Display display;
    /**
     * Trigger sequence to command id; the constructor stores the caller's map itself and does not
     * copy it.
     */
    private Map<TriggerSequence, String> keyBindings;
    /**
     * Command id to action, filled by activateHandler and read by handleCommand.
     */
    private Map<String, IAction> actionHandlers = new HashMap<String, IAction>(
            33);
    /**
     * Sequences whose triggers have matched every stroke so far; null means no sequence is in
     * progress.
     */
    private List<TriggerSequence> currentSequences = null;
    private IActionRegistry actionRegistry;
    /**
     * Index of the trigger the next stroke must match in each candidate; -1 while idle.
     */
    private int nextKeyIndex = -1;
    /**
     * True while the viewer control has focus; the display filter sees every KeyDown in the
     * display, so this flag limits handling to the viewer.
     */
    private boolean keysActive = false;

    public KeyboardListenerService(IGraphicalViewer viewer,
            Map<TriggerSequence, String> keyBindings) {
        super(viewer);
        this.viewer = viewer;
        this.keyBindings = keyBindings;
    }

    protected void activate() {
        Control control = viewer.getControl();
        if (control != null && !control.isDisposed()) {
            control.addListener(SWT.FocusIn, this);
            control.addListener(SWT.FocusOut, this);
        }
        // Without a usable control, the current thread's display is used instead.
        display = (control != null && !control.isDisposed())
                ? control.getDisplay() : Display.getCurrent();
        if (display != null)
            display.addFilter(SWT.KeyDown, this);
        // Initialised from the present focus, because a FocusIn that came before activation is
        // never delivered to this listener.
        keysActive = control != null && !control.isDisposed()
                && control.isFocusControl();

        // Runs last, after the hooks are in place; it needs the viewer's action registry.
        registerCommands();
    }

    protected void deactivate() {
        if (display != null) {
            // Clearing display makes a second deactivate call skip the removal.
            display.removeFilter(SWT.KeyDown, this);
            display = null;
        }
        Control control = viewer.getControl();
        if (control != null && !control.isDisposed()) {
            control.removeListener(SWT.FocusIn, this);
            control.removeListener(SWT.FocusOut, this);
        }
    }

    @Override
    public void dispose() {
        actionHandlers.clear();
        super.dispose();
    }

    private void registerCommands() {
        // The registry is fetched first because every activateHandler call below reads it.
        actionRegistry = (IActionRegistry) getViewer()
                .getAdapter(IActionRegistry.class);
        activateHandler(ActionFactory.SAVE.getId(), CMD_SAVE);
        activateHandler(ActionFactory.UNDO.getId(), CMD_UNDO);
        activateHandler(ActionFactory.REDO.getId(), CMD_REDO);
        activateHandler(ActionFactory.CUT.getId(), CMD_CUT);
        activateHandler(ActionFactory.COPY.getId(), CMD_COPY);
        activateHandler(ActionFactory.PASTE.getId(), CMD_PASTE);
        activateHandler(ActionFactory.DELETE.getId(), CMD_DELETE);
        activateHandler(ActionFactory.SELECT_ALL.getId(), CMD_SELLECT_ALL);

        activateHandler(MindMapActionFactory.EDIT_TITLE.getId(),
                CMD_EDIT_TITLE);
        activateHandler(MindMapActionFactory.EDIT_LABEL.getId(),
                CMD_EDIT_LABEL);
        activateHandler(MindMapActionFactory.EDIT_NOTES.getId(),
                CMD_EDIT_NOTES);

        activateHandler(MindMapActionFactory.INSERT_TOPIC.getId(),
                CMD_INSERT_TOPIC);
        activateHandler(MindMapActionFactory.INSERT_SUBTOPIC.getId(),
                CMD_INSERT_SUBTOPIC);
        activateHandler(MindMapActionFactory.INSERT_TOPIC_BEFORE.getId(),
                CMD_INSERT_BEFORE);
        activateHandler(MindMapActionFactory.INSERT_PARENT_TOPIC.getId(),
                CMD_INSERT_PARENT);
        activateHandler(MindMapActionFactory.INSERT_IMAGE.getId(),
                CMD_INSERT_IMAGE);
        activateHandler(MindMapActionFactory.CREATE_RELATIONSHIP.getId(),
                CMD_INSERT_RELATIONSHIP);
        activateHandler(MindMapActionFactory.CREATE_BOUNDARY.getId(),
                CMD_INSERT_BOUNDARY);
        activateHandler(MindMapActionFactory.CREATE_SUMMARY.getId(),
                CMD_INSERT_SUMMARY);
        activateHandler(MindMapActionFactory.MODIFY_HYPERLINK.getId(),
                CMD_INSERT_HREF);

        activateHandler(MindMapActionFactory.DRILL_DOWN.getId(),
                CMD_DRILL_DOWN);
        activateHandler(MindMapActionFactory.DRILL_UP.getId(), CMD_DRILL_UP);

        activateHandler(MindMapActionFactory.ZOOM_IN.getId(), CMD_ZOOM_IN);
        activateHandler(MindMapActionFactory.ZOOM_OUT.getId(), CMD_ZOOM_OUT);
        activateHandler(MindMapActionFactory.ACTUAL_SIZE.getId(),
                CMD_ACTUAL_SIZE);

        activateHandler(MindMapActionFactory.COLLAPSE_ALL.getId(),
                CMD_COLLAPSE_ALL);
        activateHandler(MindMapActionFactory.EXTEND_ALL.getId(),
                CMD_EXTEND_ALL);

        activateHandler(MindMapActionFactory.SELECT_BROTHERS.getId(),
                CMD_SELECT_BROTHERS);
        activateHandler(MindMapActionFactory.SELECT_CHILDREN.getId(),
                CMD_SELECT_CHILDREN);
        activateHandler(MindMapActionFactory.GO_HOME.getId(), CMD_GO_HOME);
    }

    /**
     * Tags the action with the command id and records it for handleCommand. When the registry has
     * no such action, a warning is logged and the command is left out, so its key binding later
     * runs nothing.
     */
    private void activateHandler(String actionId, String cmdId) {
        IAction action = actionRegistry.getAction(actionId);
        if (action == null) {
            Activator.log(IStatus.WARNING,
                    "Action not found: " + actionId); //$NON-NLS-1$
            return;
        }
        action.setActionDefinitionId(cmdId);
        actionHandlers.put(cmdId, action);
    }

    /**
     * One listener serves all three event types: KeyDown from the display filter, and FocusIn and
     * FocusOut from the control, which toggle keysActive.
     */
    public void handleEvent(Event event) {
        if (event.type == SWT.KeyDown) {
            handleKeyDown(event);
            return;
        } else if (event.type == SWT.FocusIn) {
            keysActive = true;
        } else if (event.type == SWT.FocusOut) {
            keysActive = false;
        }
        return;
    }

    /**
     * Matches one key event against the bindings. With no sequence in progress, every binding
     * whose first trigger matches the event becomes a candidate. Each candidate is then checked at
     * nextKeyIndex: a mismatch drops it, and a match on its last trigger fires it. Example: with
     * only Ctrl+K Ctrl+D bound, Ctrl+K keeps that one candidate and raises the index to 1. Ctrl+D
     * then completes it and runs its action.
     */
    private void handleKeyDown(Event event) {
        if (!keysActive)
            return;

        if (keyBindings.isEmpty()) {
            return;
        }

        List<KeyStroke> strokes = generateKeyStrokes(event);
        if (currentSequences == null) {
            nextKeyIndex = -1;
            for (TriggerSequence binding : keyBindings.keySet()) {
                // Every binding must hold at least one trigger, because element 0 is read without
                // a check.
                Trigger first = binding.getTriggers()[0];
                if (matches(strokes, first)) {
                    if (currentSequences == null) {
                        currentSequences = new ArrayList<TriggerSequence>(
                                keyBindings.size());
                    }
                    currentSequences.add(binding);
                }
            }
            // No binding starts with this stroke, so the state stays idle and the event goes on
            // unchanged.
            if (currentSequences == null) {
                return;
            }
        }

        // On a first stroke the candidates are checked again at index 0; they all match, so they
        // survive into the loop.
        if (nextKeyIndex < 0) {
            nextKeyIndex = 0;
        }

        Iterator<TriggerSequence> itr = currentSequences.iterator();
        while (itr.hasNext()) {
            TriggerSequence seq = itr.next();
            Trigger[] triggers = seq.getTriggers();
            if (nextKeyIndex >= triggers.length) {
                itr.remove();
                continue;
            }
            if (matches(strokes, triggers[nextKeyIndex])) {
                if (nextKeyIndex == triggers.length - 1) {
                    // Any complete match ends the handling of this key, even while longer
                    // candidates remain; triggerFound has already cleared them.
                    if (triggerFound(seq)) {
                        // The event is consumed only when an action actually ran. If the action is
                        // disabled or missing, the key still reaches the focused widget, but the
                        // sequence state is reset.
                        event.doit = false;
                        event.type = SWT.NONE;
                    }
                    return;
                }
            } else {
                // A candidate that does not match this stroke can never complete, so it is
                // dropped.
                itr.remove();
            }
        }
        // Partially matched sequences wait for the next key stroke
        if (currentSequences != null && !currentSequences.isEmpty()) {
            nextKeyIndex++;
        } else {
            currentSequences = null;
            nextKeyIndex = -1;
        }
    }

    /**
     * Resets the sequence state before the action runs, so matching always starts afresh after a
     * completed sequence. Returns whether an action ran.
     */
    private boolean triggerFound(TriggerSequence seq) {
        currentSequences = null;
        nextKeyIndex = -1;
        String cmdId = keyBindings.get(seq);
        if (cmdId != null)
            return handleCommand(cmdId);
        return false;
    }

    /**
     * Returns true only when a registered action exists for the command and is enabled.
     * Unregistered or disabled commands return false, which leaves the key event unconsumed.
     */
    private boolean handleCommand(String commandId) {
        if (actionHandlers == null)
            return false;

        IAction action = actionHandlers.get(commandId);
        if (action != null && action.isEnabled()) {
            action.run();
            return true;
        }
        return false;
    }

    /**
     * True when any of the alternative strokes for the event equals the trigger; an empty list
     * never matches.
     */
    private boolean matches(List<KeyStroke> strokes, Trigger trigger) {
        for (KeyStroke keyStroke : strokes) {
            if (keyStroke.equals(trigger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the alternative key strokes one event can stand for, using the three accelerator
     * conversions from SWTKeySupport. A form is added only when its accelerator integer differs
     * from the ones already added, so the list holds one to three distinct strokes. An event with
     * no state mask, key code or character gives an empty list.
     */
    private List<KeyStroke> generateKeyStrokes(Event event) {
        List<KeyStroke> list = new ArrayList<KeyStroke>(3);

        if (event.stateMask == 0 && event.keyCode == 0
                && event.character == 0) {
            return list;
        }

        int modifiedUnshiftedAccelerator = SWTKeySupport
                .convertEventToUnmodifiedAccelerator(event);
        KeyStroke modifiedUnshifted = SWTKeySupport
                .convertAcceleratorToKeyStroke(modifiedUnshiftedAccelerator);
        list.add(modifiedUnshifted);

        // For the DEL character only the first form is offered.
        if (event.character == SWT.DEL) {
            return list;
        }

        int unmodifiedUnshiftedAccelerator = SWTKeySupport
                .convertEventToUnshiftedModifiedAccelerator(event);
        if (unmodifiedUnshiftedAccelerator != modifiedUnshiftedAccelerator) {
            KeyStroke unmodifiedUnshifted = SWTKeySupport
                    .convertAcceleratorToKeyStroke(
                            unmodifiedUnshiftedAccelerator);
            list.add(unmodifiedUnshifted);
        }

        int unmodifiedShiftedAccelerator = SWTKeySupport
                .convertEventToModifiedAccelerator(event);
        if (unmodifiedShiftedAccelerator != unmodifiedUnshiftedAccelerator
                && unmodifiedShiftedAccelerator != modifiedUnshiftedAccelerator) {
            KeyStroke unmodifiedShifted = SWTKeySupport
                    .convertAcceleratorToKeyStroke(
                            unmodifiedShiftedAccelerator);
            list.add(unmodifiedShifted);
        }

        return list;
    }

    /**
     * Static, so the binding map can be built before the service is constructed. A command with no
     * active binding is left out. If two commands share the same best sequence, the one added
     * later replaces the earlier one.
     */
    public static Map<TriggerSequence, String> collectKeyBindings(
            IBindingService bindingService) {
        Map<TriggerSequence, String> map = new HashMap<TriggerSequence, String>(
                33);

        addKeyBinding(bindingService, map, CMD_SAVE);
        addKeyBinding(bindingService, map, CMD_UNDO);
        addKeyBinding(bindingService, map, CMD_REDO);

        addKeyBinding(bindingService, map, CMD_CUT);
        addKeyBinding(bindingService, map, CMD_COPY);
        addKeyBinding(bindingService, map, CMD_PASTE);
        addKeyBinding(bindingService, map, CMD_DELETE);
        addKeyBinding(bindingService, map, CMD_SELLECT_ALL);

        addKeyBinding(bindingService, map, CMD_EDIT_TITLE);
        addKeyBinding(bindingService, map, CMD_EDIT_LABEL);
        addKeyBinding(bindingService, map, CMD_EDIT_NOTES);

        addKeyBinding(bindingService, map, CMD_INSERT_TOPIC);
        addKeyBinding(bindingService, map, CMD_INSERT_SUBTOPIC);
        addKeyBinding(bindingService, map, CMD_INSERT_BEFORE);
        addKeyBinding(bindingService, map, CMD_INSERT_PARENT);
        addKeyBinding(bindingService, map, CMD_INSERT_IMAGE);
        addKeyBinding(bindingService, map, CMD_INSERT_RELATIONSHIP);
        addKeyBinding(bindingService, map, CMD_INSERT_BOUNDARY);
        addKeyBinding(bindingService, map, CMD_INSERT_SUMMARY);
        addKeyBinding(bindingService, map, CMD_INSERT_HREF);

        addKeyBinding(bindingService, map, CMD_DRILL_DOWN);
        addKeyBinding(bindingService, map, CMD_DRILL_UP);

        addKeyBinding(bindingService, map, CMD_ZOOM_IN);
        addKeyBinding(bindingService, map, CMD_ZOOM_OUT);
        addKeyBinding(bindingService, map, CMD_ACTUAL_SIZE);

        addKeyBinding(bindingService, map, CMD_EXTEND_ALL);
        addKeyBinding(bindingService, map, CMD_COLLAPSE_ALL);

        addKeyBinding(bindingService, map, CMD_SELECT_BROTHERS);
        addKeyBinding(bindingService, map, CMD_SELECT_CHILDREN);
        addKeyBinding(bindingService, map, CMD_GO_HOME);

        return map;
    }

    private static void addKeyBinding(IBindingService bindingService,
            Map<TriggerSequence, String> bindings, String commandId) {
        // Null means the command currently has no active key binding.
        TriggerSequence bestBinding = bindingService
                .getBestActiveBindingFor(commandId);
        if (bestBinding != null) {
            bindings.put(bestBinding, commandId);
        }
    }
}
