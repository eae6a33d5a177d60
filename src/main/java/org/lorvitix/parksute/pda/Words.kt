package org.lorvitix.parksute.pda

/** Human names for the server's entry types. */
fun typeLabel(t: String): String = when (t) {
    "LostTicket" -> "Lost ticket"
    "WalkIn" -> "Walk-in"
    "Subscription" -> "Subscriber"
    "Organization" -> "Organisation"
    "" -> "Walk-in"
    else -> t
}
