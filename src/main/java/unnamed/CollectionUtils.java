/*
 * List and string helpers, used for reading hook arguments by position and for rendering
 * per-capability counts as a labelled list.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class CollectionUtils extends CollectionUtilsBase {
    public static Object getOrNull(List<?> list, int index) {
        // An out-of-range or negative index gives null instead of throwing; the list itself must
        // not be null.
        return ((index < 0 || index >= list.size()) ? null : list.get(index));
    }

    /**
     * Bit 2 of flags drops the opening "[" and bit 4 drops the closing "]". Example: entries for
     * ordinal 0 with 3 and ordinal 2 with 1, separator ", " and flags = 0 give
     * "[图标=3, 桌面缓存=1]".
     */
    public static String joinEntries(Collection<? extends Map.Entry<HookCapability, Integer>> collection, String separator, EntryFormatter entryFormatter, int flags) throws IOException {
        CharSequence prefix = (flags & 2) != 0 ? "" : "[";
        CharSequence postfix = (flags & 4) != 0 ? "" : "]";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(prefix);
        int count = 0;
        for (Map.Entry<HookCapability, Integer> entry : collection) {
            count++;
            // The separator goes before every entry except the first, so nothing trails the last
            // one.
            if (count > 1) {
                stringBuilder.append(separator);
            }
            HookCapability key = entry.getKey();
            int hookCount = entry.getValue().intValue();
            String label;
            switch (key.ordinal()) {
                case 0:
                    label = "图标";
                    break;
                case 1:
                    label = "主题缓存";
                    break;
                case 2:
                    label = "桌面缓存";
                    break;
                // Any ordinal without a label aborts the whole join instead of producing partial
                // text.
                default:
                    throw new UnknownCacheTypeException();
            }
            stringBuilder.append(label);
            stringBuilder.append('=');
            stringBuilder.append(hookCount);
        }
        stringBuilder.append(postfix);
        return stringBuilder.toString();
    }
}
