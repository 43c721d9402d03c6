/*
 * Builds a DOM tree in the MindManager namespace and zips it into the target file. build creates
 * the root ap:Map with one ap:OneTopic, whose topic tree createTopic and appendTopics build
 * recursively. It then streams the document into the archive's single entry. setMonitor must be
 * called before build to get progress and cancellation; otherwise a monitor that never cancels is
 * used. The sheet supplies only the task name.
 */
package org.fenbevo.ui.internal.exports;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the topics of a sheet, from the central topic down, to a MindManager map: a zip archive
 * whose Document.xml holds the topic tree. Attached subtopics become sub topics, detached ones
 * floating topics.
 */
public class MindManagerExporter {

    private static final String NAMESPACE = "http://schemas.mindjet.com/MindManager/Application/2003"; //$NON-NLS-1$

    private static final String DOCUMENT_ENTRY = "Document.xml"; //$NON-NLS-1$

    private ISheet sheet;

    private ITopic centralTopic;

    private String targetPath;

    private IProgressMonitor monitor = new NullProgressMonitor();

    public MindManagerExporter(ISheet sheet, ITopic centralTopic,
            String targetPath) {
        this.sheet = sheet;
        this.centralTopic = centralTopic;
        this.targetPath = targetPath;
    }

    public void setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Writes the target file, one unit of work per topic. A cancel stops it before the file is
     * written.
     */
    public void build() throws InvocationTargetException,
            InterruptedException {
        // The total is UNKNOWN because the topic count is not known in advance; createTopic
        // reports one unit per topic.
        monitor.beginTask(sheet.getTitleText(), IProgressMonitor.UNKNOWN);
        try {
            Document document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
            Element map = document.createElementNS(NAMESPACE, "ap:Map"); //$NON-NLS-1$
            document.appendChild(map);
            Element oneTopic = document.createElementNS(NAMESPACE,
                    "ap:OneTopic"); //$NON-NLS-1$
            map.appendChild(oneTopic);
            // The whole tree is built in memory before the file is opened, so a cancel thrown from
            // createTopic never opens or truncates the target.
            oneTopic.appendChild(createTopic(document, centralTopic));

            ZipOutputStream out = new ZipOutputStream(
                    new FileOutputStream(targetPath));
            try {
                out.putNextEntry(new ZipEntry(DOCUMENT_ENTRY));
                TransformerFactory.newInstance().newTransformer().transform(
                        new DOMSource(document), new StreamResult(out));
                // closeEntry finishes the entry before close writes the archive's directory. The
                // inner finally closes the stream even when the transform fails.
                out.closeEntry();
            } finally {
                out.close();
            }
        } catch (ParserConfigurationException e) {
            throw new InvocationTargetException(e);
        } catch (TransformerException e) {
            throw new InvocationTargetException(e);
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        } finally {
            // Runs on every path, including a cancel, whose InterruptedException passes through
            // unwrapped.
            monitor.done();
        }
    }

    private Element createTopic(Document document, ITopic topic)
            throws InterruptedException {
        // Checked once per topic, so a cancel takes effect at the next topic visited.
        if (monitor.isCanceled())
            throw new InterruptedException();
        Element element = document.createElementNS(NAMESPACE, "ap:Topic"); //$NON-NLS-1$
        // Both child groups are built before ap:Text is appended, so in each ap:Topic the groups
        // come first and the text last. worked is reported after the subtree, which means in
        // post-order.
        appendTopics(document, element, "ap:SubTopics", //$NON-NLS-1$
                topic.getChildren(ITopic.ATTACHED));
        appendTopics(document, element, "ap:FloatingTopics", //$NON-NLS-1$
                topic.getChildren(ITopic.DETACHED));
        Element text = document.createElementNS(NAMESPACE, "ap:Text"); //$NON-NLS-1$
        text.setAttribute("PlainText", topic.getTitleText()); //$NON-NLS-1$
        element.appendChild(text);
        monitor.worked(1);
        return element;
    }

    private void appendTopics(Document document, Element parent,
            String groupName, List<ITopic> topics)
            throws InterruptedException {
        // An empty group is left out entirely rather than written as an empty element.
        if (topics.isEmpty())
            return;
        Element group = document.createElementNS(NAMESPACE, groupName);
        for (ITopic topic : topics) {
            group.appendChild(createTopic(document, topic));
        }
        parent.appendChild(group);
    }

}
