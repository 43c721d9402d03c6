// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.CoreException;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookBuilder;
import org.fenbevo.core.io.IStorage;

public class WorkbookBuilder implements IWorkbookBuilder {

    public IWorkbook createWorkbook() {
        Workbook workbook = new Workbook();
        workbook.addSheet(workbook.createSheet());
        return workbook;
    }

    /**
     * The stand-in keeps every workbook in memory, so the storage is not used.
     */
    public IWorkbook createWorkbook(IStorage storage) {
        return createWorkbook();
    }

    public IWorkbook loadFromStream(InputStream input) throws IOException,
            CoreException {
        return WorkbookContent.read(input, null);
    }

    public IWorkbook loadFromPath(String path) throws IOException,
            CoreException {
        return loadFromPath(path, null);
    }

    public IWorkbook loadFromPath(String path, String password)
            throws IOException, CoreException {
        InputStream input = new FileInputStream(path);
        try {
            return WorkbookContent.read(input, password);
        } finally {
            input.close();
        }
    }

}
