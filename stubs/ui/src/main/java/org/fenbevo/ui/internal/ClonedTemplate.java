// Host stand-in: a template that stands for a workbook file, of the host's mind-map UI.
package org.fenbevo.ui.internal;

import java.net.URI;

import org.fenbevo.ui.mindmap.ITemplate;

public class ClonedTemplate implements ITemplate {

    private final URI sourceWorkbookURI;

    private final String name;

    public ClonedTemplate(URI sourceWorkbookURI, String name) {
        this.sourceWorkbookURI = sourceWorkbookURI;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public URI getSourceWorkbookURI() {
        return sourceWorkbookURI;
    }

    @Override
    public String toString() {
        return name;
    }

}
