package edu.nornedor.cs.multilist.model

import java.io.InputStream
import java.io.ObjectInputStream

/** Reads Java-serialized saved state and lists. */
open class MLObjectInputStream(input: InputStream) : ObjectInputStream(input)
