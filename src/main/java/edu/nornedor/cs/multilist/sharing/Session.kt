package edu.nornedor.cs.multilist.sharing

/** A sign-in to an account. */
class Session(
    /** The capability token that authenticates future use of this signed-in session. */
    val token: String,
    /** The account that is signed in to by this session. */
    val account: Account,
)
