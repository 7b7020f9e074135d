/*
 * One entry of a checklist, and the list of its kids. Items form a graph: a kid is held by link,
 * each link with its own id, so one item can stand under several parents, or twice under one.
 * Completion is either a plain flag or, once recorded, the set of completion ids that made it
 * (complete exactly when the set is non-empty). An item gets its id when first asked for it, so a
 * new item can be made before an id is needed. Only Strings, Items, ItemDates and ArrayLists are
 * serialized, the classes that the list-file reader accepts.
 */
package edu.nornedor.cs.multilist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An item of a checklist, itself the list of its kids. */
public class Item implements Serializable, Iterable<Item> {
    private static final long serialVersionUID = 3164385617225071305L;

    /** Canonical text of the id; null until the id is first needed. */
    private String identifier;
    private transient Id id;
    private String name = "";
    private String note = "";
    ItemDate dueDate;
    boolean removeOnFulfill;
    private boolean showComplete = true;
    /** The name of the SortOrder, or null for the order the kids were added in. */
    private String sortOrder;
    private boolean complete;
    /** Recorded completion ids, or null when completion is a plain flag. */
    private ArrayList<String> completionIds;
    /** One entry per link, in the order the links were made; linkIds holds the same positions. */
    private final ArrayList<Item> links = new ArrayList<>();
    private final ArrayList<String> linkIds = new ArrayList<>();
    private final ArrayList<Item> parents = new ArrayList<>();

    /** A new item with no name, whose id is made when first needed. */
    public Item() { }

    /** An item with the given id, as shared lists and stored documents name it. */
    public static Item sharedItem(final Id id) {
        final Item item = new Item();
        item.setId(id);
        return item;
    }

    /** Something the user tried could not be done; the message says why. */
    public static class Warning extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Warning(final String message) {
            super(message);
        }
    }

    public Id id() {
        if (identifier == null) setId(Id.random());
        if (id == null) id = Id.parse(identifier);
        return id;
    }

    private void setId(final Id newId) {
        id = newId;
        identifier = newId.toString();
    }

    public String name() { return name; }
    public void setName(final String name) { this.name = name; }
    public String note() { return note; }
    public void setNote(final String note) { this.note = note; }
    public ItemDate dueDate() { return dueDate; }
    public void setDueDate(final ItemDate dueDate) { this.dueDate = dueDate; }
    public boolean removeWhenComplete() { return removeOnFulfill; }
    public void setRemoveOnFulfill(final boolean removeOnFulfill) { this.removeOnFulfill = removeOnFulfill; }
    public boolean showComplete() { return showComplete; }
    public void setShowComplete(final boolean showComplete) { this.showComplete = showComplete; }

    public SortOrder sortOrder() {
        return sortOrder == null ? null : SortOrder.valueOf(sortOrder);
    }

    public void setSortOrder(final SortOrder order) {
        sortOrder = order == null ? null : order.name();
    }

    /** A root stands under no parent. */
    public boolean isRoot() { return parents.isEmpty(); }

    public boolean isComplete() { return complete; }

    // Kids. -----------------------------------------------------------------------------------

    /** Each kid once, sorted by the sort order; kids that sort alike keep the order they came in. */
    public List<Item> orderedKids() {
        final List<Item> kids = new ArrayList<>(new LinkedHashSet<>(links));
        final SortOrder order = sortOrder();
        if (order == SortOrder.ALPHABETIC) {
            kids.sort(Comparator.comparing(Item::name, String.CASE_INSENSITIVE_ORDER));
        } else if (order == SortOrder.DUE_DATE) {
            kids.sort(Comparator.comparing(Item::dueDate, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return kids;
    }

    @Override public Iterator<Item> iterator() { return orderedKids().iterator(); }

    public int numKids() { return new LinkedHashSet<>(links).size(); }

    public boolean hasKid(final Item kid) { return links.contains(kid); }

    /** The ids of the links that hold [kid] under this item, in the order they were made. */
    public List<Id> linkIds(final Item kid) {
        final List<Id> result = new ArrayList<>();
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i) == kid) result.add(Id.parse(linkIds.get(i)));
        }
        return result;
    }

    /** Links [kid] under this item with a new link id. */
    public void addKid(final Item kid) { addSharedKid(kid, Id.random()); }

    public void addSharedKid(final Item kid, final Id linkId) {
        links.add(kid);
        linkIds.add(linkId.toString());
        if (!kid.parents.contains(this)) kid.parents.add(this);
    }

    /** Removes every link that holds [kid] under this item. */
    public void detachKid(final Item kid) {
        for (int i = links.size() - 1; i >= 0; i--) {
            if (links.get(i) == kid) {
                links.remove(i);
                linkIds.remove(i);
            }
        }
        kid.parents.remove(this);
    }

    /** Removes one link; [kid] stays a kid while another link holds it. */
    public void removeSharedLink(final Item kid, final Id linkId) {
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i) == kid && linkIds.get(i).equals(linkId.toString())) {
                links.remove(i);
                linkIds.remove(i);
                break;
            }
        }
        if (!links.contains(kid)) kid.parents.remove(this);
    }

    public Collection<Item> parents() { return new ArrayList<>(parents); }

    /** This item and every item below it. */
    public Set<Item> reachableItems() {
        final Set<Item> result = new LinkedHashSet<>();
        final List<Item> queue = new ArrayList<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            final Item item = queue.remove(queue.size() - 1);
            if (result.add(item)) queue.addAll(item.links);
        }
        return result;
    }

    // Completion. -----------------------------------------------------------------------------

    public boolean hasIncompleteKids() {
        for (final Item kid : links) if (!kid.complete) return true;
        return false;
    }

    /** Whether every kid is complete; true for an item with no kids. */
    public boolean childrenComplete() { return !hasIncompleteKids(); }

    /**
     * The completion ids of this item at [version]: the recorded ones, or for a plain completed
     * flag the version (the item's own id without one).
     */
    public Set<Id> completionIds(final Id version) {
        final Set<Id> result = new LinkedHashSet<>();
        if (completionIds != null) {
            for (final String text : completionIds) result.add(Id.parse(text));
        } else if (complete) {
            result.add(version == null ? id() : version);
        }
        return result;
    }

    /** Records the completion ids; the item is complete when there is at least one. */
    public void applyCompletionIds(final Collection<Id> ids) {
        completionIds = new ArrayList<>();
        for (final Id completion : ids) completionIds.add(completion.toString());
        complete = !ids.isEmpty();
    }

    /** Sets completion as a plain flag, forgetting recorded completion ids. */
    public void applySharedCompleted(final boolean completed) {
        complete = completed;
        completionIds = null;
    }

    /** Restores completion as stored: [stored] null leaves completion a plain flag. */
    public void restoreCompletion(final boolean completed, final List<Id> stored) {
        if (stored == null) applySharedCompleted(completed);
        else applyCompletionIds(stored);
    }

    /** The recorded completion ids, or null when completion is a plain flag. */
    public List<Id> storedCompletionIds() {
        return completionIds == null ? null : new ArrayList<>(completionIds(null));
    }

    /**
     * Unlinks this completed item from those of [from] that [root] reaches, and returns the
     * parents it left.
     */
    public List<Item> detachCompletedLinks(final Item root, final Set<Item> from) {
        final Set<Item> reachable = root.reachableItems();
        final List<Item> left = new ArrayList<>();
        for (final Item parent : parents()) {
            if (from.contains(parent) && reachable.contains(parent)) {
                parent.detachKid(this);
                left.add(parent);
            }
        }
        return left;
    }

    // Copies and identifiers. -----------------------------------------------------------------

    /** A detached copy of this list, keeping ids, for export. */
    public Item copyChecklist() { return copy(this, false, new IdentityHashMap<>()); }

    /** A detached copy of this list with new item and link ids, so it can join any model. */
    public Item copyChecklistForImport() { return copy(this, true, new IdentityHashMap<>()); }

    /** Copies [item] and its kids once each, so an item under two parents stays one item. */
    private static Item copy(final Item item, final boolean newIds, final Map<Item, Item> copies) {
        final Item known = copies.get(item);
        if (known != null) return known;
        final Item copied = newIds ? new Item() : sharedItem(item.id());
        copies.put(item, copied);
        copied.name = item.name;
        copied.note = item.note;
        copied.dueDate = item.dueDate;
        copied.removeOnFulfill = item.removeOnFulfill;
        copied.showComplete = item.showComplete;
        copied.sortOrder = item.sortOrder;
        copied.complete = item.complete;
        for (int i = 0; i < item.links.size(); i++) {
            final Item kid = copy(item.links.get(i), newIds, copies);
            copied.addSharedKid(kid, newIds ? Id.random() : Id.parse(item.linkIds.get(i)));
        }
        return copied;
    }

    /** The items reachable from this one that have no id yet. */
    public List<Item> newItems() {
        final List<Item> result = new ArrayList<>();
        for (final Item item : reachableItems()) if (item.identifier == null) result.add(item);
        return result;
    }

    /** Gives each of [newItems] an id; true when there was any. */
    public boolean assignIdentifiers(final List<Item> newItems) {
        for (final Item item : newItems) item.id();
        return !newItems.isEmpty();
    }

    @Override public String toString() { return name; }
}
