package dev.octopus.ime.ui

import android.content.Context
import android.view.View.MeasureSpec
import android.widget.FrameLayout

class LookupPanelPhotoFrame(context: Context) : FrameLayout(context) {
    // Fills the given height exactly and keeps the width at most a 3:4 portrait ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A 400px height caps the width at 300px, and integer division rounds down, so 401 also
        // gives 300.
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(height * 3 / 4)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }
}
