package com.cysadex.im;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A CursorWrapper class that allows the cursor to be augmented with additional data in pre-processed form.
 * <p>
 * The augmented cursor maps matching column values to more useful data.
 *
 * @param <T> The type of the augmented data.
 */
public class AugmentedCursor<T> extends CursorWrapper {

  // A map from column indices to maps of search value -> augmented data
  private final Map<Integer, Map<String, T>> augments = new HashMap<Integer, Map<String, T>>();
  private int defaultLookupColumn = -1;

  /**
   * Create an augmented cursor without setting any initial augmentations or default column.
   * {@link #getAugment} will fail if used before any augments are set for the column.
   *
   * @param cursor The underlying cursor
   */
  public AugmentedCursor(Cursor cursor) {
    super(cursor);
  }

  /**
   * Initialize using the underlying cursor and the augmentations for a default column.
   *
   * @param cursor        The underlying cursor.
   * @param defaultColumn The default column to use for lookup
   * @param defaultLookup The augmented data for the default column. Preset to avoid need to make additional
   *                      calls to {@link #putAugment}.
   */
  public AugmentedCursor(Cursor cursor, int defaultColumn, Map<String, T> defaultLookup) {
    super(cursor);
    defaultLookupColumn = defaultColumn;
    // The default column's lookup is registered at construction, so getDefaultAugment works
    // without further setup.
    putAugment(defaultColumn, defaultLookup);
  }

  public void putAugment(int column, Map<String, T> lookup) {
    // Replaces any lookup previously put for the same column.
    augments.put(column, lookup);
  }

  /**
   * Get an augmented value based on the column, by finding a match for the value in that column.
   *
   * @param column The column to obtain raw value from.
   * @return The augmented value.
   */
  public T getAugment(int column) {
    String rawValue = getString(column);
    // Throws NullPointerException if no lookup was put for this column. Returns null when the
    // row's value has no entry in the lookup.
    return augments.get(column).get(rawValue);
  }

  /**
   * Get an augmented value based on the default column, by finding a match for the value in that
   * column.
   *
   * @return The augmented value, or null if there is no default column
   */
  public T getDefaultAugment() {
    // Reads the current row, so the cursor must already be positioned on a row. -1 means no
    // default column was given.
    return defaultLookupColumn < 0 ? null : getAugment(defaultLookupColumn);
  }

}
