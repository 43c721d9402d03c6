package org.fenbevo.ui.internal.mindmap.merging;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.commands.AddTopicCommand;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * Merges the source map's topics into the target map. start() builds the commands and end() runs
 * them on the command stack as one labelled command, so one undo takes the whole merge back. The
 * source's central topic merges into the target's: each child topic merges into the target's
 * child of the same type and title, or is copied in whole (title, notes, labels, markers and
 * children) when there is none. Each copied topic is logged.
 */
public class MergeCommandBuilder {

    private final ICommandStack commandStack;

    private final IMindMap sourceMap;

    private final IMindMap targetMap;

    private String label = null;

    private PrintStream log = null;

    private List<Command> commands = null;

    private int added = 0;

    public MergeCommandBuilder(ICommandStack commandStack, IMindMap sourceMap,
            IMindMap targetMap) {
        this.commandStack = commandStack;
        this.sourceMap = sourceMap;
        this.targetMap = targetMap;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLogHandle(PrintStream log) {
        this.log = log;
    }

    /**
     * A map is not merged into itself.
     */
    public boolean canStart() {
        return commandStack != null && sourceMap != null && targetMap != null
                && !sourceMap.equals(targetMap);
    }

    public void start() {
        commands = new ArrayList<Command>();
        added = 0;
        log(String.format("Merging \"%s\" into \"%s\"", //$NON-NLS-1$
                sourceMap.getSheet().getTitleText(), targetMap.getSheet().getTitleText()));
        merge(sourceMap.getSheet().getRootTopic(), targetMap.getSheet().getRootTopic());
    }

    public void end() {
        if (!commands.isEmpty())
            commandStack.execute(new CompoundCommand(label, commands));
        log(String.format("%d topic(s) added", added)); //$NON-NLS-1$
        commands = null;
    }

    private void merge(ITopic source, ITopic target) {
        for (ITopic child : source.getAllChildren()) {
            ITopic match = findChild(target, child.getType(), child.getTitleText());
            if (match != null) {
                merge(child, match);
            } else {
                commands.add(new AddTopicCommand(target,
                        copy(child, target.getOwnedWorkbook()), child.getType()));
                log(String.format("Added \"%s\" under \"%s\"", //$NON-NLS-1$
                        child.getTitleText(), target.getTitleText()));
            }
        }
    }

    private static ITopic findChild(ITopic parent, String type, String title) {
        for (ITopic child : parent.getChildren(type)) {
            if (child.getTitleText().equals(title))
                return child;
        }
        return null;
    }

    private ITopic copy(ITopic topic, IWorkbook workbook) {
        added++;
        ITopic copy = workbook.createTopic();
        copy.setTitleText(topic.getTitleText());
        copy.getNotes().setPlainText(topic.getNotes().getPlainText());
        copy.setLabels(topic.getLabels());
        for (IMarkerRef ref : topic.getMarkerRefs())
            copy.addMarker(ref.getMarkerId());
        for (ITopic child : topic.getAllChildren())
            copy.add(copy(child, workbook), child.getType());
        return copy;
    }

    private void log(String line) {
        if (log != null)
            log.println(line);
    }

}
