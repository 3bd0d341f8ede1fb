/*
 * A RecyclerView that clears its adapter whenever it is detached from a window; the three
 * constructors only pass their arguments to RecyclerView.
 */
package com.ElriBex.Redvelvet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views, and the null adapter means the detached
        // view keeps no reference to its old adapter.
        swapAdapter(null, true);
    }
}
