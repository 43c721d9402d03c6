// Host stand-in: the host's workbook search view (id org.fenbevo.ui.SearchWorkbooksView).
package org.fenbevo.ui.internal.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.part.ViewPart;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;

/**
 * Finds the topics whose titles hold a text in the workbooks of the open editors; choosing a
 * result shows its editor with the topic selected.
 */
public class SearchWorkbooksView extends ViewPart {

    private Text text;

    private org.eclipse.swt.widgets.List results;

    private final List<Object[]> found = new ArrayList<Object[]>();

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        text = new Text(parent, SWT.SEARCH | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        results = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.V_SCROLL);
        results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        text.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                search(text.getText());
            }
        });
        results.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                int index = results.getSelectionIndex();
                if (index >= 0)
                    show((IEditorPart) found.get(index)[0], (ITopic) found.get(index)[1]);
            }
        });
    }

    /**
     * Lists the topics whose titles hold the text, ignoring case.
     */
    private void search(String searchText) {
        found.clear();
        results.removeAll();
        String wanted = searchText.toLowerCase(Locale.ROOT);
        for (IEditorReference reference : getSite().getPage().getEditorReferences()) {
            IEditorPart editor = reference.getEditor(false);
            IWorkbook workbook = editor == null ? null : editor.getAdapter(IWorkbook.class);
            if (workbook == null)
                continue;
            for (ISheet sheet : workbook.getSheets()) {
                collect(editor, sheet.getRootTopic(), wanted);
            }
        }
    }

    private void collect(IEditorPart editor, ITopic topic, String wanted) {
        if (topic.getTitleText().toLowerCase(Locale.ROOT).contains(wanted)) {
            found.add(new Object[] { editor, topic });
            results.add(topic.getTitleText() + " - " + editor.getTitle()); //$NON-NLS-1$
        }
        for (ITopic child : topic.getAllChildren()) {
            collect(editor, child, wanted);
        }
    }

    private void show(IEditorPart editor, ITopic topic) {
        getSite().getPage().activate(editor);
        editor.getSite().getSelectionProvider().setSelection(new StructuredSelection(topic));
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }

}
