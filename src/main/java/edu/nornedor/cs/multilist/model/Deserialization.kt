package edu.nornedor.cs.multilist.model

/** True when a deserialized field is absent. */
fun missing(value: Any?): Boolean = value == null
