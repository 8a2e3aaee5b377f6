package app.buzzer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import comparators.OrderComparator;

import ordering.Chain;
import ordering.SortKey;

import player.QueueItem;

import ranking.Rankings;

import results.Results;

import scoring.Scores;

import stats.Tallies;

/**
 * Comparator chosen by kind. Each kind expects its own element type.
 */
public final class ScoreComparator implements Comparator {
    public final int kind;

    public ScoreComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                int intValue = ((Integer) obj).intValue();
                int intValue2 = ((Integer) obj2).intValue();
                String tag = BuzzerFragment.TAG;
                // Compares by magnitude only, so -3 and 3 are equal and -2 sorts before 5.
                return Math.abs(intValue) - Math.abs(intValue2);
            case 1:
                // Higher counts sort first.
                return Integer.compare(((Tallies.Tally) obj2).count, ((Tallies.Tally) obj).count);
            case 2:
                return Integer.compare(((Rankings.RankEntry) obj).item.position, ((Rankings.RankEntry) obj2).item.position);
            case 3:
                // Higher order sorts first.
                return ((QueueItem) obj2).order - ((QueueItem) obj).order;
            case 4:
                Integer num = (Integer) obj;
                Integer num2 = (Integer) obj2;
                SortKey<Integer> order = Scores.valueOrder;
                int first = num.intValue();
                // -1 sorts before every other value
                if (first == -1) {
                    return num2.intValue() == -1 ? 0 : -1;
                }
                if (num2.intValue() == -1) {
                    return 1;
                }
                // For example [3, -1, 1] sorts to [-1, 1, 3].
                return num.intValue() - num2.intValue();
            case 5:
                List list = (List) obj;
                List list2 = (List) obj2;
                Scores.Score score = (Scores.Score) Collections.max(list, new SortComparator(2));
                Scores.Score score2 = (Scores.Score) Collections.max(list2, new OrderComparator(7));
                // Built from the best primary scores, the list sizes and the best secondary
                // scores. Both lists must be non-empty, since Collections.max throws
                // NoSuchElementException on an empty list.
                return Chain.Builder.from(new ScoreComparator(6).compare(score, score2))
                        .compareInts(list.size(), list2.size())
                        .compareWith((Scores.Score) Collections.max(list, new SortComparator(3)), (Scores.Score) Collections.max(list2, new OrderComparator(8)), new ScoreComparator(7))
                        .result();
            case 6:
                return Scores.Score.comparePrimary((Scores.Score) obj, (Scores.Score) obj2);
            case 7:
                return Scores.Score.compareSecondary((Scores.Score) obj, (Scores.Score) obj2);
            default:
                Results.ResultEntry resultEntry = (Results.ResultEntry) obj;
                Results.ResultEntry resultEntry2 = (Results.ResultEntry) obj2;
                // Ascending by index.
                return resultEntry.index - resultEntry2.index;
        }
    }
}
