package beldetia.sss.search;

import java.util.ArrayList;

/**
 * Reads the occurrence string of an R-group definition and tests hit counts against it. The
 * string is a comma-separated list of counts ("1"), ranges ("1-3"), and bounds (">0", "<3"); a
 * count passes when any of them admits it. An empty string is the definitions' default, ">0".
 */
public class OccurenceParser {

    // each part as the lowest and the highest count it admits
    private final ArrayList<int[]> ranges = new ArrayList<int[]>();

    /** @throws IllegalArgumentException where the string is not an occurrence string */
    public void setOccurenceString(String occurence) {
        // Cleared first, so a parser that is reused forgets the previous string, even when this
        // one fails part-way.
        ranges.clear();
        // A null or blank string reads as ">0", which admits any count from 1 up.
        String s = occurence == null || occurence.trim().isEmpty() ? ">0" : occurence;
        // The -1 limit keeps empty parts, so "1," or "1,,2" fails on the empty part instead of
        // being accepted.
        for (String part : s.split(",", -1)) {
            String p = part.trim();
            try {
                if (p.startsWith(">")) {
                    // ">2" admits 3 and above.
                    ranges.add(new int[]{count(p.substring(1)) + 1, Integer.MAX_VALUE});
                } else if (p.startsWith("<")) {
                    // "<3" admits 0 to 2; "<0" admits nothing.
                    ranges.add(new int[]{0, count(p.substring(1)) - 1});
                } else if (p.indexOf('-') > 0) {
                    int dash = p.indexOf('-');
                    // "1-3" admits 1, 2 and 3; a reversed range such as "3-1" admits no count, and
                    // "1-2-3" fails because "2-3" is no number.
                    ranges.add(new int[]{count(p.substring(0, dash)), count(p.substring(dash + 1))});
                } else {
                    int c = count(p);
                    ranges.add(new int[]{c, c});
                }
            } catch (NumberFormatException e) {
                // The message quotes the whole string, not just the part that failed.
                throw new IllegalArgumentException("Invalid occurrence: " + occurence, e);
            }
        }
    }

    /** Whether the number of filled R atoms of the group is admitted. */
    public boolean test(int count) {
        // Before setOccurenceString is first called the list is empty, and no count passes.
        for (int[] r : ranges) {
            if (count >= r[0] && count <= r[1]) {
                return true;
            }
        }
        return false;
    }

    private static int count(String s) {
        // Spaces around a number are allowed, e.g. "1 - 3".
        int c = Integer.parseInt(s.trim());
        if (c < 0) {
            throw new NumberFormatException(s);
        }
        return c;
    }
}
