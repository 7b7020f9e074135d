package edu.nornedor.cs.multilist.sharing

/** A pending Pair request. */
class Pairing(
    /** The capability token required to request this pending Pair. */
    val code: String,
    /** How many minutes remain until this pending Pair expires. */
    val minutes: Int,
)
