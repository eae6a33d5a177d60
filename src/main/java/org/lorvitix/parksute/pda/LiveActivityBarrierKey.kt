package org.lorvitix.parksute.pda

/** Key built from every field a barrier lane shows, so any change to it can be noticed. */
fun barrierKey(l: PosApi.BarrierLane): CharSequence {
    val v = l.car?.visit
    return "${l.laneId}:${l.gate}:${l.car?.plate}:${l.car?.readId}:${l.car?.what}:${l.car?.alert}:" +
        "${l.car?.posBadge}:${v?.sessionId}:${v?.due}:${v?.paid}:${l.held}"
}
