package edu.nornedor.cs.multilist.app

import edu.nornedor.cs.multilist.model.Item

/** Warning shown when adding to a shared list needs a sign-in at [origin]. */
class SignInRequired(val origin: String) : Item.Warning("Sign in to add to shared lists.")
