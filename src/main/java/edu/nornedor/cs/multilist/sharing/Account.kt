package edu.nornedor.cs.multilist.sharing

/** Storage information for an account. */
class Account(
    /** The email address that identifies this account. */
    val email: String,
    /** How much storage the account may use. */
    val quota: Long,
    /** How much storage the account is already using. */
    val used: Long,
)
