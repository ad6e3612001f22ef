/*
 * A frame layout that inflates its button layout into itself. It shows or hides a count indicator
 * and passes click listeners to the inner button instead of the frame.
 */
package org.dalnoza.app.disastersafety.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import databinding.NotificationManagerButtonBinding

class NotificationManagerButtonView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private val binding = NotificationManagerButtonBinding.inflate(LayoutInflater.from(context), this, true)

    fun setCount(count: Int) {
        // Only the indicator's visibility changes. Zero or a negative count hides it, and the
        // number itself is never shown.
        binding.countView.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Overridden so that taps reach the inner button. The frame itself never gets the listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        binding.button.setOnClickListener(listener)
    }
}
