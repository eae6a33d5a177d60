package org.lorvitix.parksute.pda

/** Sets the signed-out flag and closes [LiveActivity]. */
class LiveActivitySignOutLambda(
    private val activity: LiveActivity,
) : () -> Unit {
    override fun invoke() {
        LiveActivity.signedOut = true
        activity.finish()
    }
}
