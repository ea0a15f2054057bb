/*
 * Adapts a growing list of items to a ListView and appends a trailing "more" row while a next page
 * is known. setPagingParam decides whether that row exists, and getCount, getItemViewType and
 * getView then report and draw it after the real items. Tapping the row hands the stored
 * PagingParam to the OnMoreListener, whose request can use MoreApiCallback to show loading, add
 * the received items, store the next paging value and refresh the list once. The isLoadingMore
 * flag is shared by the click handler and that callback, and it blocks further loads until a
 * result or an error arrives.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PPListAdapter<T> extends ArrayAdapter<T> {
    final LayoutInflater layoutInflater;
    /**
     * Set only by setPagingParam, where it becomes true exactly when nextPaging is non-null.
     */
    private AtomicBoolean haveMore = new AtomicBoolean(false);
    OnMoreListener onMoreListener = null;
    List<View> emptyGoneViews = Util.newList();

    public PPListAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<T>());
        layoutInflater = LayoutInflater.from(context);
    }

    private PagingParam nextPaging = null;
    AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    private View viewMore;

    /**
     * Called lazily from getView the first time the more row is needed, then reused; setViewMore
     * can replace the view with one supplied by the caller.
     */
    private void initViewMore(ViewGroup parent) {
        viewMore = layoutInflater.inflate(R.layout.pp_row_more, parent, false);
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreListener != null) {
                    // loading중이면 원샷무시.
                    if (!isLoadingMore.getAndSet(true)) {
                        if (nextPaging != null) {
                            onMoreListener.onMore(nextPaging);
                        }
                    }
                }
            }
        });

    }

    /**
     * ListView(lv)가 Empty가 될때, v를 GONE/VISIBLE로 변경시킨다.
     */
    public void addEmptyGoneView(View v) {
        emptyGoneViews.add(v);
    }

    @Override
    public int getCount() {
        // Adds one slot for the more row; for example, 20 items with a next page give a count of
        // 21.
        return super.getCount() + (haveMore.get() ? 1 : 0);
    }

    /**
     * Counts only the real items; the list views use it to tell the more row apart from real items
     * on click.
     */
    public int getItemCount() {
        return super.getCount();
    }

    abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getItemViewType(int position) {
        // The "more" row position gets the ignored view type, so the ListView does not recycle it
        // as an item view.
        if (position == super.getCount()) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == super.getCount() && haveMore.get()) {
            if (viewMore == null) {
                initViewMore(parent);
            }
            return viewMore;
        }

        // A recycled view may be the more row itself, and it must not reach subclasses to be
        // refilled as an item.
        return getItemView(position, convertView == viewMore ? null : convertView, parent);
    }

    public View getViewMore() {
        return viewMore;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * row size가 모두 일정한지 여부
     */
    public boolean isRowHasSameHeight() {
        return true;
    }

    @Override
    public void remove(T object) {
        super.remove(object);

        if (nextPaging != null) {
            // Removing an item shifts the server offset by one, so the next page starts one
            // earlier; for example, start 20 and size 10 become start 19 and size 10.
            nextPaging = new PagingParam(nextPaging.start - 1, nextPaging.size);

            // A count of 1 here means only the more row is left, so the next page is requested
            // right away to refill the list.
            if (getCount() == 1 && onMoreListener != null) {
                onMoreListener.onMore(nextPaging);
            }
        }
    }

    public void setListViewHeightAutoChange(final ListView lv) {
        // Automatic notification is turned off, so callers must call notifyDataSetChanged
        // themselves for the observer below to run.
        setNotifyOnChange(false);
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // isEmpty goes through getCount, so a list holding only the more row counts as
                // non-empty and stays visible.
                int visibility = (isEmpty() ? View.GONE : View.VISIBLE);

                // empty 또는 emptyGoneViews 처리 ..
                lv.setVisibility(visibility);
                for (View v : emptyGoneViews) {
                    v.setVisibility(visibility);
                }

                if (!isEmpty()) {
                    // Heights are recomputed only when there are rows to measure.
                    Utility.setListViewHeightBasedOnChildren(lv, isRowHasSameHeight());
                }
            }
        });
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    public void setPagingParam(PagingParam paging) {
        // Paging past offset 1000 is treated as the end of the list; for example, start 1010
        // clears nextPaging and hides the more row.
        if (paging != null && 1000 < paging.start) {
            paging = null;
        }

        nextPaging = paging;
        haveMore.set(nextPaging != null);
    }

    public void setViewMore(View more) {
        viewMore = more;
    }

    /**
     * 리스트 하단에 더보기 위치를 로딩상태로 변화
     */
    public void showMoreLoading() {
        // Nothing to update before the more row has been inflated or set.
        if (getViewMore() == null) return;

        getViewMore().findViewById(R.id.pp_row_more_tv).setVisibility(View.GONE);
        getViewMore().findViewById(R.id.pp_row_more_loading).setVisibility(View.VISIBLE);
    }

    /**
     * 리스트 하단에 더보기 위치를 로딩 종료 상태로 변화
     */
    public void stopMoreLoading() {
        if (getViewMore() == null) return;

        getViewMore().findViewById(R.id.pp_row_more_tv).setVisibility(View.VISIBLE);
        getViewMore().findViewById(R.id.pp_row_more_loading).setVisibility(View.GONE);
    }

    /**
     * ApiCallback 정의 (더보기 버튼)
     * <p/>
     * 1. 로딩중 표시
     * 2. 콜백 수행시 addItem(in Result list)
     * 3. nextPageParam 저장 및 다음 데이터가 없을시 더보기 표시 숨김
     * 4. 로딩 완료
     * 5. UI 갱신
     */
    public abstract class MoreApiCallback<Result> extends ApiCallbackAdapter<PagingList<Result>> {
        @Override
        public void onError(Throwable e) {
            // Clearing the flag lets the user tap the more row again to retry.
            isLoadingMore.set(false);
            stopMoreLoading();
        }

        @Override
        public void onPrepare() {
            showMoreLoading();
        }

        @Override
        public void onSuccess(PagingList<Result> result) {
            isLoadingMore.set(false);

            // Notifications are held back while items and paging change, so the ListView sees one
            // consistent update at the notifyDataSetChanged below.
            setNotifyOnChange(false);
            addItem(result.getList());
            // If nextPageParam() is null or past offset 1000, the more row disappears in this same
            // update.
            setPagingParam(result.nextPageParam());
            stopMoreLoading();
            notifyDataSetChanged();
        }

        /**
         * @param result 통신 성공시 받게 되는 데이터.
         */
        public abstract void addItem(List<Result> result);
    }
}
