package app.buzzer;

import java.util.Comparator;

import ordering.SortKey;

import results.Results;

import scoring.Scores;

/**
 * Comparator chosen by kind. Each kind expects its own element type, and a mismatch throws
 * ClassCastException.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                BonusFragment.ValueCount valueCount = (BonusFragment.ValueCount) obj;
                BonusFragment.ValueCount valueCount2 = (BonusFragment.ValueCount) obj2;
                String tag = BonusFragment.TAG;
                // Higher counts sort first: counts 7 then 3 give -4, keeping 7 ahead.
                return valueCount2.count - valueCount.count;
            case 1:
                SortKey<Integer> order = Scores.valueOrder;
                // Every pair compares equal.
                return 0;
            case 2:
                return Scores.Score.comparePrimary((Scores.Score) obj, (Scores.Score) obj2);
            case 3:
                return Scores.Score.compareSecondary((Scores.Score) obj, (Scores.Score) obj2);
            case 4:
                com.google.android.exoplayer2.ui.e.b_2 first = (com.google.android.exoplayer2.ui.e.b_2) obj;
                com.google.android.exoplayer2.ui.e.b_2 second = (com.google.android.exoplayer2.ui.e.b_2) obj2;
                // Larger b sorts first, with c and then d ascending as tie-breakers.
                int compare = Integer.compare(second.b, first.b);
                if (compare != 0) {
                    return compare;
                }
                int compareTo = first.c.compareTo(second.c);
                return compareTo != 0 ? compareTo : first.d.compareTo(second.d);
            default:
                Results.ResultEntry resultEntry = (Results.ResultEntry) obj;
                // Ascending by score; Float.compare puts NaN after every other value.
                return Float.compare(resultEntry.score, ((Results.ResultEntry) obj2).score);
        }
    }
}
