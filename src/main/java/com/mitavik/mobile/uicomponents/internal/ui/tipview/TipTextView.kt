/*
 * Shows tip text in a bubble with an optional three-dots progress bar, moving between messages
 * through a chain of ViewPropertyAnimator steps. The chain fades the old text out, swaps the
 * content, fades in, waits for the duration, then ends. A small state machine decides what happens
 * at the end. A temporary message that interrupted permanent text hands back to that text;
 * otherwise the view fades out and the state returns to None. Starting a new chain cancels the
 * running one, whose end actions then do not run.
 */
package com.mitavik.mobile.uicomponents.internal.ui.tipview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.view.ViewPropertyAnimator
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import java.util.concurrent.TimeUnit

internal class TipTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    private val textView: TextView

    private val threeDotsProgressView: ThreeDotsProgressView

    private val backgroundGradientDrawable: GradientDrawable

    /**
     * Holds the current step of the chain, so a new message, hideAllText or detaching can cancel
     * it.
     */
    private var animation: ViewPropertyAnimator? = null

    private var state: State =
        State.None

    /**
     * None means nothing is shown. Temporary is a timed message with nothing to return to.
     * Permanent is the long-lived text on screen. TemporaryOverridePermanent means a temporary
     * message is showing and its stored permanent text comes back when it ends.
     */
    private sealed class State {

        object None : State()

        object Temporary : State()

        sealed class BasePermanent : State() {
            abstract val permanentText: String
            abstract val isProgressBarVisible: Boolean

            data class Permanent(
                override val permanentText: String,
                override val isProgressBarVisible: Boolean = false
            ) :
                BasePermanent()

            class TemporaryOverridePermanent(
                override val permanentText: String,
                override val isProgressBarVisible: Boolean
            ) : BasePermanent()
        }
    }

    init {
        orientation = VERTICAL

        setBackgroundResource(R.drawable.uic_tip_textview)
        // The cast requires the uic_tip_textview resource to be a GradientDrawable; setColor later
        // fills it.
        backgroundGradientDrawable = background as GradientDrawable

        val paddingVertical = resources.getDimensionPixelOffset(R.dimen.uic_tip_text_view_padding_vertical)
        val paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.uic_tip_text_view_padding_horizontal)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        textView = TextView(context)
        textView.run {
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(this)
        }

        threeDotsProgressView = ThreeDotsProgressView(context)
        threeDotsProgressView.run {
            val params = LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.uic_three_dots_progress_bar_width),
                context.resources.getDimensionPixelSize(R.dimen.uic_three_dots_progress_bar_height)
            ).apply {
                gravity = Gravity.CENTER
                topMargin = context.resources.getDimensionPixelSize(R.dimen.uic_three_dots_progress_top_margin)
            }
            this.layoutParams = params
            addView(this)
        }
        threeDotsProgressView.setAnimationEnabled(true)

        // Starts invisible, so the first message fades in from alpha 0.
        alpha = 0f
    }

    fun setColor(@ColorRes colorRes: Int) {
        backgroundGradientDrawable.setColor(ContextCompat.getColor(context, colorRes))
    }

    fun setTextColor(@ColorInt color: Int) {
        textView.setTextColor(color)
    }

    fun setProgressColor(@ColorInt color: Int) {
        threeDotsProgressView.setColor(color)
    }

    fun showTemporaryText(text: String, duration: Long) {
        showTextWithAnimation(text, duration, isProgressBarVisible = false)
        // State is read again by onStateEnded when this message's display time runs out, so a
        // permanent text stored here is what comes back.
        state = when (state) {
            is State.None,
            is State.Temporary -> State.Temporary
            is State.BasePermanent ->
                State.BasePermanent.TemporaryOverridePermanent(
                    (state as State.BasePermanent).permanentText,
                    (state as State.BasePermanent).isProgressBarVisible
                )
        }
    }

    fun showPermanentText(text: String, isProgressBarVisible: Boolean) {
        // While a temporary message is on screen, only the stored permanent text is replaced, and
        // no animation starts; the new text appears when the temporary one ends.
        val newState = when (state) {
            is State.None,
            is State.BasePermanent.Permanent -> {
                val permanent = State.BasePermanent.Permanent(
                    text,
                    isProgressBarVisible
                )
                // Permanent is a data class, so an identical text and progress flag compare equal,
                // and the text is not faded out and back in again.
                if (state !is State.BasePermanent.Permanent || state != permanent)
                    showTextWithAnimation(text, PERMANENT_TEXT_TIME, isProgressBarVisible)
                permanent
            }
            is State.BasePermanent.TemporaryOverridePermanent,
            is State.Temporary -> State.BasePermanent.TemporaryOverridePermanent(
                text,
                isProgressBarVisible
            )
        }
        state = newState
    }

    fun hideAllText() {
        // Cancelling skips the pending end actions, so no stored permanent text comes back after
        // hiding.
        animation?.cancel()
        alpha = 0f
        state = State.None
    }

    private fun showTextWithAnimation(text: String, duration: Long, isProgressBarVisible: Boolean) {
        animation?.cancel()
        // Fade-out time scales with the current alpha: a fully visible view takes 300 ms, a
        // half-faded one 150 ms, and an invisible one 0 ms.
        animation = animate()
            .setDuration((DISAPPEARING_TIME * alpha).toLong())
            .setStartDelay(0)
            .alpha(0f)
            .withEndAction { onOldTextDisappeared(text, duration, isProgressBarVisible) }
        animation?.start()
    }

    private fun onOldTextDisappeared(text: String, duration: Long, isProgressBarVisible: Boolean) {
        // The text and progress bar are swapped only once the old content has fully faded out.
        textView.text = text
        threeDotsProgressView.setAnimationEnabled(isProgressBarVisible)
        threeDotsProgressView.setVisible(isProgressBarVisible)
        animation = animate()
            .setDuration(APPEARING_TIME)
            .setStartDelay(0)
            .alpha(1f)
            .withEndAction { onNewTextAppeared(duration) }
        animation?.start()
    }

    private fun onNewTextAppeared(duration: Long) {
        // This is a zero-length step whose start delay is the display time; for permanent text
        // that delay is one day.
        animation = animate()
            .setDuration(0)
            .setStartDelay(duration)
            .withEndAction { onStateEnded() }
        animation?.start()
    }

    private fun onStateEnded() {
        val temporaryOverridePermanent = state
        if (temporaryOverridePermanent is State.BasePermanent.TemporaryOverridePermanent) {
            // State becomes Permanent before the text is shown again, so the next end of this
            // chain takes the else branch and fades the view out.
            state = State.BasePermanent.Permanent(
                temporaryOverridePermanent.permanentText,
                temporaryOverridePermanent.isProgressBarVisible
            )
            showTextWithAnimation(
                temporaryOverridePermanent.permanentText,
                PERMANENT_TEXT_TIME,
                temporaryOverridePermanent.isProgressBarVisible
            )
        } else {
            state = State.None
            animation = animate()
                .setStartDelay(0)
                .alpha(0f)
                .setDuration(DISAPPEARING_TIME)
            animation?.start()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here keeps the end actions from starting new animations on a detached view.
        animation?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private val DISAPPEARING_TIME = TimeUnit.MILLISECONDS.toMillis(300L)
        private val APPEARING_TIME = TimeUnit.MILLISECONDS.toMillis(300L)
        /**
         * Display time for permanent text, which stays until it is replaced, hidden, or a day
         * passes.
         */
        private val PERMANENT_TEXT_TIME = TimeUnit.DAYS.toMillis(1)
    }
}
