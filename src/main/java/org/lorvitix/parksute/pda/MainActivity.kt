package org.lorvitix.parksute.pda

/** Note on when the exit barrier opens. */
private const val ARRIVAL_NOTE = "The exit barrier opens when the car reaches it."
