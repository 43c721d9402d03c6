// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.INotes;
import org.fenbevo.core.ITopic;

public class Notes implements INotes {

    private final Topic topic;

    private String text = null;

    Notes(Topic topic) {
        this.topic = topic;
    }

    public ITopic getParent() {
        return topic;
    }

    public String getPlainText() {
        return text;
    }

    public void setPlainText(String text) {
        if (text != null && text.length() == 0)
            text = null;
        String oldText = this.text;
        if (oldText == null ? text == null : oldText.equals(text))
            return;
        this.text = text;
        topic.getCoreEventSupport().dispatchValueChange(topic, "notes", //$NON-NLS-1$
                oldText, text);
    }

    public boolean isEmpty() {
        return text == null;
    }

}
