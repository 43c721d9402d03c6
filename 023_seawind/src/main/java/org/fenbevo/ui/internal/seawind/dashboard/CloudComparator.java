/*
 * Orders cloud dashboard entries, SeawindFolder and SeawindWorkbookRef objects, for a JFace viewer
 * by name or by modification time, ascending or descending. One shared instance exists per sort
 * key string, and getComparatorAsType hands these out. compare passes each pair to cloudCompara,
 * which picks the field and direction from sortType. comparaForSort then puts folders ahead of
 * workbooks and compares two items of the same kind by the chosen field, swapping the arguments
 * for descending order. Pairs that include any other type compare as equal.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;

public class CloudComparator extends ViewerComparator {

    public static final String BY_NAME_ASC = "by_name_asc"; //$NON-NLS-1$
    public static final String BY_NAME_DESC = "by_name_desc"; //$NON-NLS-1$
    public static final String BY_MODIFICATION_TIME_ASC = "by_modification_time_asc"; //$NON-NLS-1$
    public static final String BY_MODIFICATION_TIME_DESC = "by_modification_time_desc"; //$NON-NLS-1$

    /**
     * Field codes used only by the switch statements in the two compara methods to pick name or
     * modification time.
     */
    private static final int NAME = 5;
    private static final int MODIFICATION_TIME = 6;

    private String sortType;

    /**
     * These flags are never changed after construction, so the direction depends only on the sort
     * type: the _DESC types pass the negated value, which is false.
     */
    private boolean isNameAsc = true;
    private boolean isTimeAsc = true;

    /**
     * The constructor is private, so these four instances are the only ones and always carry one
     * of the four known sort types.
     */
    public static final CloudComparator NAME_ASC = new CloudComparator(
            BY_NAME_ASC);
    public static final CloudComparator NAME_DESC = new CloudComparator(
            BY_NAME_DESC);
    public static final CloudComparator MODIFICATION_TIME_ASC = new CloudComparator(
            BY_MODIFICATION_TIME_ASC);
    public static final CloudComparator MODIFICATION_TIME_DESC = new CloudComparator(
            BY_MODIFICATION_TIME_DESC);

    /**
     * A null or empty type falls back to name ascending, while an unrecognised string returns
     * null, which callers must handle.
     */
    public static CloudComparator getComparatorAsType(String type) {
        if (type == null || type.equals("")) //$NON-NLS-1$
            type = BY_NAME_ASC;
        if (BY_NAME_ASC.equals(type))
            return CloudComparator.NAME_ASC;
        else if (BY_NAME_DESC.equals(type))
            return CloudComparator.NAME_DESC;
        else if (BY_MODIFICATION_TIME_ASC.equals(type))
            return CloudComparator.MODIFICATION_TIME_ASC;
        else if (BY_MODIFICATION_TIME_DESC.equals(type))
            return CloudComparator.MODIFICATION_TIME_DESC;
        return null;
    }

    private CloudComparator(String type) {
        sortType = type;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        return cloudCompara(e1, e2);
    }

    private int cloudCompara(Object e1, Object e2) {

        if (sortType == null || "".equals(sortType)) //$NON-NLS-1$
            return 0;

        // If either element is neither a folder nor a workbook reference, the pair compares as
        // equal.
        if ((!(e1 instanceof SeawindFolder) && !(e1 instanceof SeawindWorkbookRef))
                || (!(e2 instanceof SeawindFolder) && !(e2 instanceof SeawindWorkbookRef)))
            return 0;

        if (BY_NAME_ASC.equals(sortType)) {
            return comparaForSort(NAME, isNameAsc, e1, e2);
        } else if (BY_NAME_DESC.equals(sortType)) {
            return comparaForSort(NAME, !isNameAsc, e1, e2);
        } else if (BY_MODIFICATION_TIME_ASC.equals(sortType)) {
            return comparaForSort(MODIFICATION_TIME, isTimeAsc, e1, e2);
        } else if (BY_MODIFICATION_TIME_DESC.equals(sortType)) {
            return comparaForSort(MODIFICATION_TIME, !isTimeAsc, e1, e2);
        } else {
            return 0;
        }
    }

    /**
     * Here sortType is the field code, NAME or MODIFICATION_TIME, and it shadows the string field.
     * For example, with asc false, folders "a" and "b" are compared as (b, a), which gives a
     * positive result, so "b" sorts first.
     */
    private int comparaForSort(int sortType, boolean asc,
            Object resource1, Object resource2) {

        if (resource1 instanceof SeawindFolder
                && resource2 instanceof SeawindFolder) {
            SeawindFolder folder1 = (SeawindFolder) resource1;
            SeawindFolder folder2 = (SeawindFolder) resource2;
            if (asc)
                return comparaFolder(sortType, folder1, folder2);
            else
                return comparaFolder(sortType, folder2, folder1);
        } else if (resource1 instanceof SeawindFolder
                && resource2 instanceof SeawindWorkbookRef) {
            // This mixed case ignores asc, so folders stay ahead of workbooks in descending order
            // as well.
            return -1;
        } else if (resource1 instanceof SeawindWorkbookRef
                && resource2 instanceof SeawindFolder) {
            return 1;
        }

        // Both casts hold at this point, because cloudCompara has already filtered out other types
        // and all three cases involving a folder have returned.
        SeawindWorkbookRef file1 = (SeawindWorkbookRef) resource1;
        SeawindWorkbookRef file2 = (SeawindWorkbookRef) resource2;

        if (asc)
            return comparaSeawindWorkbookRef(sortType, file1, file2);
        else
            return comparaSeawindWorkbookRef(sortType, file2, file1);
    }

    private int comparaSeawindWorkbookRef(int sortType,
            SeawindWorkbookRef file1, SeawindWorkbookRef file2) {

        switch (sortType) {
        case NAME:
            String name = file1.getName();
            String name2 = file2.getName();

            // A null name is replaced by the placeholder, so it sorts under that name instead of
            // throwing.
            if (name == null) {
                name = SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName;
            }
            if (name2 == null) {
                name2 = SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName;
            }
            // The comparison ignores case by lowercasing both names with the default locale, so
            // "apple" sorts before "Banana". The placeholder name takes part like any other name.
            return name.toLowerCase().compareTo(name2.toLowerCase());
        case MODIFICATION_TIME:
            // Long.compare returns only the sign and cannot overflow the way subtracting two
            // timestamps and casting to int could.
            return Long.compare(file1.getModificationTime(),
                    file2.getModificationTime());
        default:
            break;
        }
        return 0;
    }

    private int comparaFolder(int sortType, SeawindFolder folder1,
            SeawindFolder folder2) {
        switch (sortType) {
        case NAME:
            // Folder titles are lowercased directly, with no placeholder fallback, so both titles
            // must be non-null.
            return folder1.getTitle().toLowerCase()
                    .compareTo(folder2.getTitle().toLowerCase());
        case MODIFICATION_TIME:
            return Long.compare(folder1.getModificationTime(),
                    folder2.getModificationTime());
        default:
            break;
        }
        return 0;
    }


}
