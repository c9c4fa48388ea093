/*
 * Reads the field x from an Entry, picking the concrete entry type by index. Index 0 reads a
 * primary entry, 1 a secondary, 2 a tertiary, and any other index a flag entry whose x becomes a
 * boolean. The four shared instances cover indices 0 to 3.
 */
package app.dalderen.props;

import entries.PrimaryEntry;
import entries.SecondaryEntry;
import entries.TertiaryEntry;
import entrymodel.Entry;
import flags.FlagEntry;

public final class PropertyAccessors implements PropertyAccessor {
    public final int index;
    public static final PropertyAccessors INDEX_TWO = new PropertyAccessors(2);
    public static final PropertyAccessors INDEX_ZERO = new PropertyAccessors(0);
    public static final PropertyAccessors INDEX_ONE = new PropertyAccessors(1);
    public static final PropertyAccessors INDEX_THREE = new PropertyAccessors(3);

    public PropertyAccessors(int idx) {
        this.index = idx;
    }

    @Override
    public Object getValue(Entry receiver) {
        Object result;
        // The receiver must be the type that matches the index; a receiver of another type makes
        // the cast throw ClassCastException.
        switch (this.index) {
            case 0:
                result = ((PrimaryEntry) receiver).x;
                break;
            case 1:
                result = ((SecondaryEntry) receiver).x;
                break;
            case 2:
                result = ((TertiaryEntry) receiver).x;
                break;
            default:
                // Only an x of exactly 1 gives true; for example, 0 or 2 both give false.
                result = ((FlagEntry) receiver).x == 1;
        }
        return result;
    }
}
