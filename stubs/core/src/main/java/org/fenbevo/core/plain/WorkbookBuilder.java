// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.CoreException;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookBuilder;

public class WorkbookBuilder implements IWorkbookBuilder {

    public IWorkbook createWorkbook() {
        Workbook workbook = new Workbook();
        workbook.addSheet(workbook.createSheet());
        return workbook;
    }

    public IWorkbook loadFromStream(InputStream input) throws IOException,
            CoreException {
        return WorkbookContent.read(input);
    }

    public IWorkbook loadFromPath(String path) throws IOException,
            CoreException {
        InputStream input = new FileInputStream(path);
        try {
            return loadFromStream(input);
        } finally {
            input.close();
        }
    }

}
