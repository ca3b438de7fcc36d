package com.cyrovio.mailapp.view.CN21.tag;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the tags of a {@link TagFlowLayout}: one view per item, plus the toggle that folds the
 * tags to a few rows or unfolds them.
 */
public abstract class TagAdapter<T> {
    private final List<T> datas;
    private TagFlowLayout layout;

    public TagAdapter(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : datas;
    }

    public int getCount() {
        return datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(TagFlowLayout parent, int position, T t);

    /**
     * The fold toggle. isFolded tells whether only the first rows are shown; isUseable whether the
     * tags need more rows than that, so the toggle has something to do.
     */
    public abstract View getFoldView(TagFlowLayout parent, boolean isFolded, boolean isUseable);

    /** Builds the tags again from the (changed) list. */
    public void notifyDataChanged() {
        if (layout != null) {
            layout.reload();
        }
    }

    void attach(TagFlowLayout layout) {
        this.layout = layout;
    }
}
