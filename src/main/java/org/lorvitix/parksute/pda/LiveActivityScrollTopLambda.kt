package org.lorvitix.parksute.pda

/** Scrolls the live view back to the top. */
class LiveActivityScrollTopLambda(
    private val activity: LiveActivity,
) : () -> Unit {
    override fun invoke() {
        activity.scroller.smoothScrollTo(0, 0)
    }
}
