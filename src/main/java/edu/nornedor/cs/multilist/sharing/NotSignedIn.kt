package edu.nornedor.cs.multilist.sharing

/** A sharing service request assumed a signed-in user, but the current user isn't signed in. */
class NotSignedIn(message: String) : SharingException(message)
