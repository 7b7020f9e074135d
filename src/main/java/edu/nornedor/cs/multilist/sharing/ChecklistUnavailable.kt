package edu.nornedor.cs.multilist.sharing

/** The sharing service would not make a shared checklist available. */
class ChecklistUnavailable : SharingException("This shared list is unavailable.")
