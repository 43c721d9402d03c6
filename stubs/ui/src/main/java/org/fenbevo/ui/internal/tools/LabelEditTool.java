// Host stand-in: the host's tool that edits a topic's labels in place, separated by commas.
package org.fenbevo.ui.internal.tools;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.ui.tools.TitleEditTool;

public class LabelEditTool extends TitleEditTool {

    @Override
    protected String getEditRequestType() {
        return "edit label"; //$NON-NLS-1$
    }

    @Override
    protected String getInitialText(Object model) {
        return model instanceof ITopic ? String.join(", ", ((ITopic) model).getLabels()) : null; //$NON-NLS-1$
    }

    @Override
    protected void setValue(Object model, String value) {
        List<String> labels = new ArrayList<String>();
        for (String label : value.split(",")) { //$NON-NLS-1$
            if (label.trim().length() > 0)
                labels.add(label.trim());
        }
        ((ITopic) model).setLabels(labels);
    }

}
