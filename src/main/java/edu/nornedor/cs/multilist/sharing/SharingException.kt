package edu.nornedor.cs.multilist.sharing

/** The sharing service encountered some semi-expected difficulty handling a request. */
open class SharingException(message: String) : Exception(message)
