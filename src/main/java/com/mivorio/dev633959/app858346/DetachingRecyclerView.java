/*
 * A RecyclerView that drops its adapter when it leaves the window, so the adapter and its views
 * stop being referenced by this view.
 */
package com.mivorio.dev633959.app858346;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown instead of keeping them for a
        // new adapter.
        swapAdapter(null, true);
    }
}
