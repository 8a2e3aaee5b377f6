/*
 * Kind-selected comparator for sorting value tallies, with raw Object arguments cast per kind.
 */
package comparators;

import app.buzzer.BuzzFragment;

import java.util.Comparator;

/**
 * Comparator chosen by kind: 1 orders Integer values from low to high, 2 orders
 * BuzzFragment.ValueCount entries from the most used to the least used.
 */
public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 1:
                return Integer.compare((Integer) first, (Integer) second);
            // Every kind except 1 lands here, including 0. Example: counts 5 and 2 give 2 - 5 =
            // -3, so the count of 5 sorts first.
            default:
                // Higher count first, so the first five entries are the values used most.
                return ((BuzzFragment.ValueCount) second).count - ((BuzzFragment.ValueCount) first).count;
        }
    }
}
