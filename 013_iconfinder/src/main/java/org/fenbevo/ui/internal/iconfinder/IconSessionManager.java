/*
 * Keeps a back/forward history of search sessions, with index pointing at the current one.
 * addSession drops any sessions ahead of the current position before appending, and backward and
 * forward step the index. Callers check hasPrevious or hasNext first, because stepping past either
 * end throws. The list is created on the first add, so the queries treat a null list as empty.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.ui.internal.iconfinder.model.SearchIconSession;

public class IconSessionManager {

    private List<SearchIconSession> searchIconSessions;

    /**
     * -1 while the history is empty; otherwise a valid position in searchIconSessions.
     */
    private int index = -1;

    /**
     * A flag kept for callers; no other method in this class reads it.
     */
    private boolean onSearch = false;

    /**
     * Append a new search session. If the current position is not the last
     * session, all sessions after the current one are discarded first.
     * 
     * @param searchIconSession
     *            the session to append
     */
    public void addSession(SearchIconSession searchIconSession) {
        if (searchIconSessions == null) {
            searchIconSessions = new ArrayList<SearchIconSession>();
        } else {
            // Example: with sessions A, B, C and index 0, adding D copies only A, leaving A, D
            // with index 1.
            if (index != searchIconSessions.size() - 1) {
                searchIconSessions = copySubList(searchIconSessions, 0,
                        index + 1);
            }
        }
        searchIconSessions.add(searchIconSession);
        index++;

    }

    public SearchIconSession backward() {
        if (!hasPrevious()) {
            throw new RuntimeException("Iconfinder Bound error"); //$NON-NLS-1$
        }
        index--;
        SearchIconSession session = searchIconSessions.get(index);
        return session;
    }

    public SearchIconSession forward() {
        if (!hasNext()) {
            throw new RuntimeException("Iconfinder Bound error"); //$NON-NLS-1$
        }
        index++;
        SearchIconSession session = searchIconSessions.get(index);
        return session;
    }

    public boolean hasPrevious() {
        if (searchIconSessions != null && index > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasNext() {
        if (searchIconSessions != null
                && index < searchIconSessions.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * After removal, the index moves to the preceding session, or to the first one that is left.
     */
    public void removeCurrentSession() {
        if (searchIconSessions == null || searchIconSessions.isEmpty()) {
            return;
        }
        searchIconSessions.remove(index);
        // Example: with A, B, C and index 2, removing C leaves index 1; with index 0, removing A
        // gives max(0, -1) = 0, which is now B.
        index = searchIconSessions.isEmpty() ? -1 : Math.max(0, index - 1);
    }

    public boolean isOnSearch() {
        return onSearch;
    }

    public void setOnSearch(boolean onSearch) {
        this.onSearch = onSearch;
    }

    public SearchIconSession getCurrentSession() {
        if (searchIconSessions == null || searchIconSessions.isEmpty()) {
            return null;
        }
        return searchIconSessions.get(index);
    }

    private static List<SearchIconSession> copySubList(
            List<SearchIconSession> source, int from, int to) {
        ArrayList<SearchIconSession> list = new ArrayList<SearchIconSession>();
        for (int i = from; i < to; i++) {
            list.add(source.get(i));
        }
        return list;
    }

}
