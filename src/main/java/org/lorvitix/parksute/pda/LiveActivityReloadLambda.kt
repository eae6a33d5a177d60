package org.lorvitix.parksute.pda

/** Reloads the live view in [LiveActivity]. */
class LiveActivityReloadLambda(
    private val activity: LiveActivity,
) : () -> Unit {
    override fun invoke() {
        activity.load(true)
    }
}
