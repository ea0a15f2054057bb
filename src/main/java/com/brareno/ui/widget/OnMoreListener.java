package com.brareno.ui.widget;

import com.brareno.core.model.PagingParam;

/**
 * Called when the "more" row of a {@link PPListAdapter} asks for the next page.
 */
public interface OnMoreListener {
    /**
     * @param nextPaging the page to load next (start offset and page size)
     */
    void onMore(PagingParam nextPaging);
}
