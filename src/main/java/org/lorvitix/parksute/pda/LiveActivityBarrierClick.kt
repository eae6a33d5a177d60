package org.lorvitix.parksute.pda

import android.view.View

/** Click on a barrier lane, handed back to [LiveActivity]. */
class LiveActivityBarrierClick(
    private val activity: LiveActivity,
    private val id: Long?,
    private val owes: Boolean,
    private val car: PosApi.BarrierCar,
    private val lane: PosApi.BarrierLane,
) : View.OnClickListener {
    override fun onClick(v: View) = activity.onBarrierClick(id, owes, car, lane, v)
}
