package edu.nornedor.cs.multilist.model

/**
 * The order to sort items within a list.
 */
enum class SortOrder {
    /**
     * Sort list items by due date
     */
    DUE_DATE,

    /**
     * Sort list items alphabetically
     */
    ALPHABETIC
}
