/*
 * Stand-in for the toolkit's command-line parser (beldetia.util), which no registry serves:
 * options are short (-x) or long (--name), each followed by its parameters, the words up to the
 * next option.
 */
package beldetia.util;

public class CmdLine {
    private final String[] args;

    public CmdLine(String[] args) {
        this.args = args;
    }

    public boolean isEmpty() {
        return args.length == 0;
    }

    public boolean exists(char shortName, String longName) {
        return find(shortName, longName) != -1;
    }

    /** The position of the option, -1 if it is not given. */
    public int find(char shortName, String longName) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-" + shortName) || args[i].equals("--" + longName)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the option, which must have exactly count parameters; -1 if not given. */
    public int find(char shortName, String longName, int count) throws ArgumentException {
        return find(shortName, longName, count, count);
    }

    /**
     * The position of the option, which must have min to max parameters (max -1: no upper bound);
     * -1 if not given.
     */
    public int find(char shortName, String longName, int min, int max) throws ArgumentException {
        int pos = find(shortName, longName);
        if (pos != -1) {
            int n = getParamCount(pos);
            if (n < min || (max >= 0 && n > max)) {
                throw new ArgumentException("Option " + args[pos] + " takes "
                        + (min == max ? String.valueOf(min) : (max < 0 ? "at least " + min : min + " to " + max))
                        + " parameter(s), " + n + " given.");
            }
        }
        return pos;
    }

    /** The number of parameters after the option at pos. */
    public int getParamCount(int pos) {
        int n = 0;
        while (pos + n + 1 < args.length && !isOption(args[pos + n + 1])) {
            n++;
        }
        return n;
    }

    /** The single parameter of the option, null if the option is not given. */
    public String getParamString(char shortName, String longName) throws ArgumentException {
        int pos = find(shortName, longName, 1);
        return pos == -1 ? null : args[pos + 1];
    }

    public String getString(int pos) {
        return args[pos];
    }

    public int getInt(int pos) throws ArgumentException {
        try {
            return Integer.parseInt(args[pos]);
        } catch (NumberFormatException e) {
            throw new ArgumentException("Not a number: " + args[pos]);
        }
    }

    private static boolean isOption(String arg) {
        return (arg.startsWith("--") && arg.length() > 2)
                || (arg.length() == 2 && arg.charAt(0) == '-' && Character.isLetter(arg.charAt(1)));
    }
}
