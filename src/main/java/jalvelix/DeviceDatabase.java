/*
 * Keeps each saved object in a list for its exact runtime class and answers lookups by reading a
 * named field by reflection, starting at the object's class and going up through its superclasses.
 * save skips an item that is already present by equals, delete removes by equals, and getItem
 * returns the first match in save order. Every query copies its results into a new list, so
 * callers can change the list without touching the table, but the items themselves are the stored
 * instances.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory store: a table for each stored class. A column is a field of the stored class, and a
 * lookup matches its value.
 */
public class DeviceDatabase {

    /**
     * Keyed by getClass(), so a LocalDevice is found under LocalDevice.class and never under
     * IoTDevice.class.
     */
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();

    public void save(Object item) {
        // The stored classes keep Object's identity equals, so saving a new object with the same
        // values adds a second row.
        List<Object> table = tables.computeIfAbsent(item.getClass(), type -> new ArrayList<>());
        if (!table.contains(item)) {
            table.add(item);
        }
    }

    public void delete(Object item) {
        // Deleting an item whose class was never saved removes nothing from an empty list.
        tables.getOrDefault(item.getClass(), Collections.emptyList()).remove(item);
    }

    public <T> T getItem(Class<T> type, String column, Object value) {
        return getItem(type, type, column, value);
    }

    /**
     * type picks the table and asType casts each row; a row that is not an asType throws
     * ClassCastException.
     */
    public <R> R getItem(Class<?> type, Class<R> asType, String column, Object value) {
        Collection<R> items = getItems(type, asType, column, value);
        // Null when nothing matches, else the earliest saved match; getItems still scans the whole
        // table.
        return items.isEmpty() ? null : items.iterator().next();
    }

    public <R> Collection<R> getItems(Class<?> type, Class<R> asType, String column, Object value) {
        List<R> items = new ArrayList<>();
        for (R item : getAll(type, asType)) {
            // With Objects.equals a null value matches null fields; the value must have the
            // field's boxed type, so Integer 1 matches an int field but Long 1 does not.
            if (Objects.equals(read(item, column), value)) {
                items.add(item);
            }
        }
        return items;
    }

    public <R> Collection<R> getAll(Class<?> type, Class<R> asType) {
        List<R> items = new ArrayList<>();
        for (Object item : tables.getOrDefault(type, Collections.emptyList())) {
            items.add(asType.cast(item));
        }
        return items;
    }

    private static Object read(Object item, String column) {
        // A column found in no class of the chain throws IllegalArgumentException on the first
        // row, and an empty table never checks the column at all.
        for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(column);
                // This lets private fields such as IoTProductModel.productId be read.
                field.setAccessible(true);
                return field.get(item);
            } catch (NoSuchFieldException e) {
                // the column may be a field of the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no column " + column + " in " + item.getClass().getSimpleName());
    }
}
