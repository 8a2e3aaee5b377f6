/*
 * Orders Integer values by absolute size, smallest first. For example, -3 sorts before 5 and 5
 * before -7. kind has no effect.
 */
package app.buzzer;

import java.util.Comparator;

public final class ScoreComparator implements Comparator {
    public final int kind;

    public ScoreComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
            default:
                int intValue = ((Integer) obj).intValue();
                int intValue2 = ((Integer) obj2).intValue();
                return Math.abs(intValue) - Math.abs(intValue2);
        }
    }
}
