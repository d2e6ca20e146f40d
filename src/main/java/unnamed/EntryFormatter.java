/*
 * Turns one map entry into text for CollectionUtils.joinEntries.
 */
package unnamed;

import java.util.Map;

public interface EntryFormatter {
  CharSequence format(Map.Entry entry);
}
