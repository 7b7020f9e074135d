/*
 * A warning item carrying a server origin, whose fixed message asks the user for that server's
 * sharing key.
 */
package edu.nornedor.cs.multilist.app

import edu.nornedor.cs.multilist.model.Item

class KeyRequired(val origin: String): Item.Warning("Enter the sharing key for this server.")
