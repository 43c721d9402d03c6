package org.fenbevo.ui.internal.iconfinder;

/**
 * Exposes only loading state, the session id and the search actions to callers.
 */
public interface IconfinderContainer {

    /**
     * Whether the Download Job is running
     */
    public boolean isLoading();

    /**
     * Return the SearchIconSession Id.
     */
    public String getSearchIconSessionId();

    public void moreSearch();

    public void promoteToSearchIconset(String id);

}
