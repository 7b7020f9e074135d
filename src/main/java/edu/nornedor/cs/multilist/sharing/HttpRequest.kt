package edu.nornedor.cs.multilist.sharing

/** A request to the sharing server; the caller sends it with [SharingClient.send]. */
class HttpRequest(
    @JvmField val method: String,
    @JvmField val url: String,
    /** The bearer token, or null for a request that needs none. */
    @JvmField val authorization: String?,
    @JvmField val body: String?,
)
