// Stand-in for the IM SDK's SearchResult: the messages a lookup found
package io.openim.android.sdk.models;

import java.util.List;

public class SearchResult {
    private int totalCount;
    private List<SearchResultItem> searchResultItems;
    private List<SearchResultItem> findResultItems;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<SearchResultItem> getSearchResultItems() {
        return searchResultItems;
    }

    public void setSearchResultItems(List<SearchResultItem> searchResultItems) {
        this.searchResultItems = searchResultItems;
    }

    public List<SearchResultItem> getFindResultItems() {
        return findResultItems;
    }

    public void setFindResultItems(List<SearchResultItem> findResultItems) {
        this.findResultItems = findResultItems;
    }
}
