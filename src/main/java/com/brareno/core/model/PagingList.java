package com.brareno.core.model;

import java.util.List;

/**
 * One page of items, plus the paging of the page after it (null when there is none), as Gson reads
 * it from the server.
 */
public class PagingList<T> {
    private List<T> list;
    private PagingParam next;

    public List<T> getList() {
        return list;
    }

    /**
     * @return the next page to ask for, or null on the last page
     */
    public PagingParam nextPageParam() {
        return next;
    }
}
