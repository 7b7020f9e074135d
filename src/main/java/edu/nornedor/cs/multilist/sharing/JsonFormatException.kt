package edu.nornedor.cs.multilist.sharing

/** A sharing service or the peer to its connection sent or received malformed JSON. */
class JsonFormatException(message: String) : Exception(message)
