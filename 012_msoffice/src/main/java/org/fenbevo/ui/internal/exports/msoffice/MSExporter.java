package org.fenbevo.ui.internal.exports.msoffice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.wizards.Exporter;
import org.fenbevo.ui.wizards.IExportPart;

/**
 * The base of the Word and PowerPoint exporters. init appends one part per topic: the central
 * topic first, then each attached subtopic after its parent, with its depth below the central
 * topic. end saves the document to the target path.
 */
public abstract class MSExporter extends Exporter {

    private String targetPath;

    private int version;

    public MSExporter(ISheet sheet, ITopic centralTopic, String targetPath,
            int version) {
        super(sheet, centralTopic);
        this.targetPath = targetPath;
        this.version = version;
    }

    public void init() {
        appendTopic(getCentralTopic(), 0);
    }

    private void appendTopic(ITopic topic, int level) {
        append(new TopicPart(topic, level));
        for (ITopic child : topic.getChildren(ITopic.ATTACHED)) {
            appendTopic(child, level + 1);
        }
    }

    /**
     * 1 for the Office 97-2003 format, 2 for the Office 2007 one.
     */
    protected int getVersion() {
        return version;
    }

    public void end() throws InvocationTargetException {
        try {
            OutputStream out = new FileOutputStream(targetPath);
            try {
                save(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    protected abstract void save(OutputStream out) throws IOException;

    protected static class TopicPart implements IExportPart {

        private ITopic topic;

        private int level;

        public TopicPart(ITopic topic, int level) {
            this.topic = topic;
            this.level = level;
        }

        public ITopic getTopic() {
            return topic;
        }

        /**
         * 0 for the central topic, 1 for its subtopics, and so on.
         */
        public int getLevel() {
            return level;
        }

    }

}
