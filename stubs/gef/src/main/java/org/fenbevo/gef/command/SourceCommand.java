// Host stand-in: the source command of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.fenbevo.gef.ISourceProvider;

/**
 * A command that remembers the objects it works on.
 */
public class SourceCommand extends Command implements ISourceProvider {

    private List<Object> sources = new ArrayList<Object>();

    public SourceCommand() {
    }

    public SourceCommand(Object source) {
        if (source != null)
            sources.add(source);
    }

    public SourceCommand(Collection<?> sources) {
        this.sources.addAll(sources);
    }

    public Object getSource() {
        return sources.isEmpty() ? null : sources.get(0);
    }

    public List<Object> getSources() {
        return Collections.unmodifiableList(sources);
    }

    public boolean hasSource() {
        return !sources.isEmpty();
    }

}
