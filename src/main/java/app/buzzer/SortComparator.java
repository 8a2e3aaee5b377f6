/*
 * Orders BonusFragment.ValueCount entries by count, highest first. kind has no effect.
 */
package app.buzzer;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
            default:
                BonusFragment.ValueCount valueCount = (BonusFragment.ValueCount) obj;
                BonusFragment.ValueCount valueCount2 = (BonusFragment.ValueCount) obj2;
                // Subtracting the first count from the second gives descending order. For example,
                // counts 2 and 7 give 5, which puts 7 first.
                return valueCount2.count - valueCount.count;
        }
    }
}
