/*
 * Holds a root item plus collaboration data that is not serialized. Because sharing is transient,
 * it is null after deserialization. It stays null until sharing() creates an empty Sharing or
 * restoreSharing installs a saved one. Callers that only want existing data use sharingIfPresent,
 * which never creates it. Identifier assignment is delegated to the root item, which is given its
 * own list of new items.
 */
package edu.nornedor.cs.multilist.model

import java.io.Serializable
import kotlin.jvm.Transient

/**
 * The root of a model.
 */
class Model
/**
 * Creates a model with [root] its root item.
 */
(/** The root of the model. */
 @JvmField val root: Item) : Serializable {

    /**
     * Contains all transient data required for collaboration. This is not serialized.
     */
    @Transient
    private var sharing: Sharing? = null

    /**
     * Returns data shared between collaborators on this model, creating it if needed.
     *
     * @return data shared between collaborators on this model.
     */
    fun sharing(): Sharing {
        // After deserialization this branch creates a fresh, empty Sharing unless restoreSharing
        // ran first.
        if (this.sharing == null) {
            this.sharing = Sharing()
        }
        // The non-null assertion holds because the branch above has just assigned the field.
        return sharing!!
    }

    /**
     * Like [sharing], but does not create data if it does not already exist.
     *
     * @return the data shared between collaborators on this model, or `null` if there currently isn't data
     */
    internal fun sharingIfPresent() = sharing

    /**
     * Restores sharing data to this model.
     *
     * @param restored the data shared between collaborators on this model.
     */
    internal fun restoreSharing(restored: Sharing) {
        // Overwrites any existing data, including data that sharing() created earlier.
        this.sharing = restored
    }

    /**
     * Assigns an identifier to all collaborative complex data in this model that does not currently have
     * an identifier. Returns `true` if this action changed the model.
     */
    fun assignIdentifiers(): Boolean = root.assignIdentifiers(root.newItems())

    private companion object {
        /** The class version of this object.  */
        private const val serialVersionUID: Long = 8560376537976534311L
    }
}
