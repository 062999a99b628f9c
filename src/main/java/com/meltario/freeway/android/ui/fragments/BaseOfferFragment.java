package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.offers.BaseListAdapter;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.util.SessionStore;

import java.util.Observable;

/**
 * One page of the offer tabs: the list of one category with its empty-state text. Subclasses
 * fill the list in updateContent.
 */
public abstract class BaseOfferFragment extends OfferPageFragment implements SeekListener {
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    protected BaseListAdapter adapter;
    protected AppUtils.OfferCategory category;
    /** The category selected on the home screen when this page was made. */
    protected AppUtils.OfferCategory pageIndex;
    protected int position;
    private LinearLayoutManager layoutManager;

    public BaseOfferFragment() {
    }

    public BaseOfferFragment(int position, AppUtils.OfferCategory category, AppUtils.OfferCategory selectedCategory) {
        this.position = position;
        this.category = category;
        this.pageIndex = selectedCategory;
    }

    /** Fills the list with the offers of this page's category. */
    protected abstract void updateContent();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        recyclerView = new RecyclerView(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        view.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (category != null) {
            refreshHeader();
            updateContent();
        }
    }

    /** The empty-state text: the no-results text with a clear link while a search is on. */
    protected void refreshHeader() {
        if (emptyView == null) {
            return;
        }
        if (TextUtils.isEmpty(SessionStore.getCategoryFilter())) {
            emptyView.setText(getEmptyStateMessage(category, false));
        } else {
            setNoSearchResultsText(emptyView);
        }
    }

    /** Places the empty-state text height pixels down, with margin on both sides. */
    public void refresh(int height, int margin) {
        if (emptyView != null) {
            emptyView.setPadding(margin, Math.max(height, 0), margin, 0);
        }
    }

    @Override
    public void onResult(String result) {
        if (category != null && recyclerView != null) {
            updateContent();
        }
    }

    @Override
    public void onStatusChanged(boolean success, int id, int claimId, FreewayTypes.PromotionType type, boolean reparse) {
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /** Scrolls so the row that shows a tooltip is in view. */
    @Override
    public void onSeek(int position, int lastIndex, int offset) {
        layoutManager.scrollToPositionWithOffset(position, -offset);
    }

    /** Scrolls back to the row once its tooltip is dismissed. */
    @Override
    public void onSeekDetailed(int position, boolean above, int lastIndex, int offset) {
        layoutManager.scrollToPosition(position);
    }

    /** The first visible row and the number of rows. */
    @Override
    public int[] getPositions() {
        return new int[]{layoutManager.findFirstVisibleItemPosition(), adapter != null ? adapter.getItemCount() : 0};
    }
}
