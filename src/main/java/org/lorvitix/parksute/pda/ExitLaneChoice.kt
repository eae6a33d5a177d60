package org.lorvitix.parksute.pda

/**
 * The exit lane this handheld controls; PosApi sends it with release and payments so the main
 * computer opens that exit's barrier. 0 = none chosen.
 */
object ExitLaneChoice {
    @Volatile var laneId: Int = 0
}
