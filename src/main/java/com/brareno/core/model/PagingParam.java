package com.brareno.core.model;

/**
 * One page of a paged server list: the start offset and the number of items.
 */
public class PagingParam {
    public int start;
    public int size;

    public PagingParam(int start, int size) {
        this.start = start;
        this.size = size;
    }
}
