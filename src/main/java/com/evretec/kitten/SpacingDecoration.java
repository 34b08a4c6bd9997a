package com.evretec.kitten;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same spacing, given in dp, around each item of a RecyclerView.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int spacing;

    public SpacingDecoration( Context context, float spacingDp )
    {
        // Converts dp to px and rounds, e.g. 4 dp at density 1.5 gives 6 px.
        spacing = Math.round( spacingDp * context.getResources().getDisplayMetrics().density );
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
    {
        // Every side gets the inset, so two neighbouring items sit twice the edge gap apart.
        outRect.set( spacing, spacing, spacing, spacing );
    }
}
