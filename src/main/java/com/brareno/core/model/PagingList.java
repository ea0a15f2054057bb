package com.brareno.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of items, plus the paging of the page after it (null when there is none).
 */
public class PagingList<T> {
    private List<T> list;
    private PagingParam next;

    /** For Gson. */
    public PagingList() {
    }

    public PagingList(List<T> list, PagingParam next) {
        this.list = list;
        this.next = next;
    }

    /**
     * Never null: a page without items gives an empty list.
     */
    public List<T> getList() {
        if (list == null) {
            list = new ArrayList<T>();
        }
        return list;
    }

    /**
     * @return the next page to ask for, or null on the last page
     */
    public PagingParam nextPageParam() {
        return next;
    }
}
