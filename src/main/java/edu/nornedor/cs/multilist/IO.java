/*
 * Converts the application's model to and from saved text and list files. Saving goes through
 * encodeState, which encodes with Storage and then decodes the result right away, so text that
 * cannot be read back fails before it is written. decodeState reads the current text format, and
 * decodeLegacyState reads older Java-serialized state. Import buffers the whole stream and checks
 * whether it opens with '{' after whitespace, then sends it to the JSON document reader or to an
 * object stream that resolves only the class names it lists. Both serialized paths turn due dates
 * into MilliDate, and most failures become an IOException with a message for the user.
 */
package edu.nornedor.cs.multilist;

import edu.nornedor.cs.multilist.model.Item;
import edu.nornedor.cs.multilist.model.ItemDate;
import edu.nornedor.cs.multilist.model.MLObjectInputStream;
import edu.nornedor.cs.multilist.model.MilliDate;
import edu.nornedor.cs.multilist.model.Model;
import edu.nornedor.cs.multilist.model.Storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/// Code for reading and writing application state
final class IO {
    /**
     * Message that decodeLegacyState reports when the serialized state fails with
     * InvalidClassException.
     */
    private static final String UNREADABLE_VERSION =
            "These lists were saved by a version of MultiList from before December 13, 2026, " +
            "which this version cannot read.";

    /// Cannot be instantiated
    private IO() { }

    /** Encodes the model as text, checking that the text decodes again. */
    static String encodeState(final Model rootModel) throws IOException {
        try {
            final String encoded = Storage.modelText(rootModel);
            // The decoded model is thrown away, because the call only proves the text reads back;
            // a model that encodes but cannot decode fails here instead of being saved.
            decodeState(encoded);
            return encoded;
        } catch (final RuntimeException error) {
            // Runtime failures from encoding or from the check decode are wrapped here; an
            // IOException from decodeState is not a RuntimeException, so it passes through
            // unchanged.
            throw new IOException("Could not save the lists: " + error.getMessage(), error);
        }
    }

    /** Decodes a saved model. */
    static Model decodeState(final String json) throws IOException {
        try {
            return Storage.model(json);
        } catch (final JSONException error) {
            throw new IOException("Invalid saved state: " + error.getMessage(), error);
        } catch (final RuntimeException | StackOverflowError error) {
            throw new IOException("Invalid saved state: " + error.getMessage(), error);
        }
    }

    /** Reads a Java-serialized saved state written by an older version. */
    static Model decodeLegacyState(final byte[] serialized) throws IOException {
        try (MLObjectInputStream in = new MLObjectInputStream(new ByteArrayInputStream(serialized))) {
            final Model rootModel = (Model) in.readObject();
            // Serialization can restore an item reached by more than one path; the seen set keeps
            // normalizeDates from visiting it twice or looping on a cycle.
            normalizeDates(rootModel.root, new HashSet<Item>());
            return rootModel;
        } catch (final InvalidClassException cause) {
            throw new IOException(UNREADABLE_VERSION, cause);
        } catch (final ClassNotFoundException | RuntimeException | StackOverflowError error) {
            throw new IOException("Invalid saved state: " + error.getMessage(), error);
        }
    }

    /**
     * Exports one checklist to the given stream. If {@code item} is a root item, a full backup is
     * written. Otherwise, a checklist-only file is written.
     */
    static void exportToFile(final Item item, final OutputStream rawOut) throws IOException {
        // Closing the buffered wrapper also closes rawOut, so the caller gives up the stream even
        // when writing fails.
        try (OutputStream out = new BufferedOutputStream(rawOut)) {
            final Item checklist = item.copyChecklist();
            // A root item is written as a backup of a new Model built around the copy; any other
            // item is written as checklist-only text.
            final String encoded = item.isRoot() ? Storage.backupText(new Model(checklist)) : Storage.checklistText(checklist);
            out.write(encoded.getBytes(StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException | IllegalStateException | StackOverflowError error) {
            throw new IOException("Invalid list.", error);
        }
    }

    /**
     * Writes the contents of the given file to the given output stream.
     *
     * @param inFile the input file to read from
     * @param out    an output stream, which is closed
     */
    static void copyFile(final File inFile, final OutputStream out)
            throws IOException {
        // out is declared as a resource before the file is opened, so it is closed even when the
        // FileInputStream constructor throws.
        try (final OutputStream output = out; final InputStream in = new FileInputStream(inFile)) {
            final byte[] buffer = new byte[8192];
            while (true) {
                final int read = in.read(buffer);
                // Only -1 means end of file; a read of 0 bytes writes nothing and the loop goes
                // on.
                if (read == -1) break;
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Imports one checklist or backup. Backup input returns a Model.
     */
    static Object importFromFile(final InputStream rawIn) throws IOException {
        // The input is held in memory so the format check can look at its first bytes and the
        // chosen reader can still start from byte zero.
        final byte[] contents = readAll(rawIn);
        // Empty input, or input whose first non-whitespace byte is not '{', takes the serialized
        // path.
        if (!isJson(contents)) return importLegacy(new ByteArrayInputStream(contents));
        try {
            // Storage.document yields a Model for a backup or an Item for a checklist; a backup's
            // root is copied for import and wrapped in a new Model, and a checklist is copied
            // directly.
            final Object imported = Storage.document(new String(contents, StandardCharsets.UTF_8));
            return imported instanceof Model ? new Model(
                    ((Model) imported).root.copyChecklistForImport()
            ) : ((Item) imported).copyChecklistForImport();
        } catch (final JSONException error) {
            throw new IOException("Invalid list file. " + error.getMessage(), error);
        } catch (final RuntimeException | StackOverflowError error) {
            throw new IOException("Invalid list file.", error);
        }
    }

    private static byte[] readAll(final InputStream raw) throws IOException {
        try (final InputStream input = raw) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // count is set by each read and the loop ends on -1, so the whole stream is collected
            // and then closed by the try.
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Skips space, tab, newline and carriage return, and the first other byte decides: "\n  {"
     * gives true, "  [" gives false, and empty or all-whitespace input gives false.
     */
    private static boolean isJson(final byte[] bytes) {
        for (final byte value : bytes) {
            if (value == '{') return true;
            if (value != ' ' && value != '\t' && value != '\n' && value != '\r') return false;
        }
        return false;
    }

    private static Object importLegacy(final InputStream in) throws IOException {
        try (final InputStream buffered = new BufferedInputStream(in);
                final MLObjectInputStream objectIn = new ChecklistInputStream(buffered)) {
            final Object object = objectIn.readObject();
            final Item item;
            // The file may hold a full Model, whose root is imported, or a lone Item; any other
            // object leaves item null.
            if (object instanceof Model) item = ((Model) object).root;
            else if (object instanceof Item) item = (Item) object;
            else item = null;

            if (item == null) throw new IOException("This file does not contain a list.");
            final Item copy = item.copyChecklistForImport();
            normalizeDates(copy, new HashSet<Item>());
            // A backup comes back as a Model around the copy, and a checklist comes back as the
            // bare Item, matching importFromFile's JSON path.
            return object instanceof Model ? new Model(copy) : copy;
        } catch (final ClassNotFoundException | NoClassDefFoundError error) {
            throw new IOException("This list uses a format this version cannot read.", error);
        } catch (final RuntimeException | StackOverflowError error) {
            throw new IOException("Invalid list file.", error);
        }
    }

    /**
     * Replaces every due date that is not a MilliDate with an equal MilliDate, throughout the tree.
     */
    private static void normalizeDates(final Item item, final Set<Item> seen) {
        // Set.add returns false for an item already visited, which ends the walk at shared or
        // cyclic items.
        if (!seen.add(item)) return;
        final ItemDate dueDate = item.dueDate();
        if (dueDate != null && !(dueDate instanceof MilliDate)) {
            // The new MilliDate holds the same millisecond value, so the due instant does not
            // change.
            item.setDueDate(new MilliDate(dueDate.getTimeMillis()));
        }
        // Each child is visited through Item's iteration, which covers the whole subtree.
        for (final Item child : item) normalizeDates(child, seen);
    }

    /**
     * Object stream for imported files; it rejects any class or proxy that its resolveClass does
     * not list by name.
     */
    private static class ChecklistInputStream extends MLObjectInputStream {
        ChecklistInputStream(final InputStream input) throws IOException {
            super(input);
        }

        @Override protected Class<?> resolveClass(final ObjectStreamClass descriptor)
                throws ClassNotFoundException, IOException {
            final String name = descriptor.getName();
            // Only these exact names are resolved; java.time.Ser is the serialization form of
            // java.time values, and every other class ends the read with InvalidClassException.
            if (name.equals(Item.class.getName()) || name.equals(Model.class.getName()) ||
                    name.equals(MilliDate.class.getName()) ||
                    name.equals(ArrayList.class.getName()) ||
                    name.equals(HashSet.class.getName()) || name.equals(HashMap.class.getName()) ||
                    name.equals("java.time.Ser") ||
                    name.equals("edu.nornedor.cs.multilist.model.LocalItemDate")) {
                return super.resolveClass(descriptor);
            }
            throw new InvalidClassException(name, "Unexpected class in list file");
        }

        @Override protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException {
            // Dynamic proxy classes are never accepted from an imported file.
            throw new InvalidClassException("Unexpected proxy in list file");
        }
    }
}
