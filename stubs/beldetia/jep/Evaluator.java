/*
 * Stand-in for the toolkit's chemical expression evaluator (beldetia.jep), which no registry
 * serves. Its language is the plainest that lets MolSearch filter at its three levels: numbers,
 * < <= > >= == !=, && || !, parentheses, the names target, query and hit, atomCount(x) and
 * bondCount(x), and the names a config file defines (name=expression lines, # comments).
 */
package beldetia.jep;

import beldetia.jep.ChemJEP.Node;
import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Evaluator {
    private final Standardizer standardizer;
    private final Map<String, String> definitions = new HashMap<String, String>();
    private final Map<String, Node> compiled = new HashMap<String, Node>();
    private final Set<String> compiling = new HashSet<String>();

    public Evaluator() {
        standardizer = null;
    }

    public Evaluator(File config) throws ParseException {
        this(config, null);
    }

    /**
     * A null config defines no names; a null standardizer leaves the molecules as they are. Every
     * definition is compiled here, so that a faulty config shows before a search starts.
     */
    public Evaluator(File config, Standardizer standardizer) throws ParseException {
        this.standardizer = standardizer;
        if (config == null) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ParseException("Cannot read " + config + ": " + e.getMessage());
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            String name = eq < 0 ? "" : line.substring(0, eq).trim();
            if (!name.matches("[A-Za-z_]\\w*")) {
                throw new ParseException(config + " line " + (i + 1) + ": not name=expression");
            }
            definitions.put(name, line.substring(eq + 1));
        }
        for (String name : definitions.keySet()) {
            definition(name);
        }
    }

    /**
     * A syntax error, an unknown name or function, or a circular definition is a ParseException.
     * Expressions are evaluated in a SearchContext, the only context class there is here.
     */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        // The contextClass argument is ignored in this stub, so target, query and hit compile in
        // any expression, and a missing one fails only when the expression is evaluated. The
        // toolkit's evaluator uses the context class to decide which functions an expression may
        // call.
        return new ChemJEP(new Parser(expression).parse(), standardizer);
    }

    private Node definition(String name) throws ParseException {
        Node node = compiled.get(name);
        if (node == null) {
            if (!compiling.add(name)) {
                throw new ParseException("Circular definition: " + name);
            }
            node = new Parser(definitions.get(name)).parse();
            compiled.put(name, node);
            compiling.remove(name);
        }
        return node;
    }

    /** Recursive descent: or := and {"||" and}, and := cmp {"&&" cmp}, cmp := unary [op unary]. */
    private class Parser {
        private final String s;
        private int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        Node parse() throws ParseException {
            Node n = or();
            if (peek() != 0) {
                throw fault();
            }
            return n;
        }

        private Node or() throws ParseException {
            Node left = and();
            while (accept("||")) {
                Node l = left;
                Node r = and();
                left = (j, c) -> bool(l.eval(j, c)) || bool(r.eval(j, c));
            }
            return left;
        }

        private Node and() throws ParseException {
            Node left = comparison();
            while (accept("&&")) {
                Node l = left;
                Node r = comparison();
                left = (j, c) -> bool(l.eval(j, c)) && bool(r.eval(j, c));
            }
            return left;
        }

        private Node comparison() throws ParseException {
            Node l = unary();
            for (String op : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
                if (accept(op)) {
                    Node r = unary();
                    return (j, c) -> compare(op, l.eval(j, c), r.eval(j, c));
                }
            }
            return l;
        }

        private Node unary() throws ParseException {
            if (accept("!")) {
                Node n = unary();
                return (j, c) -> !bool(n.eval(j, c));
            }
            if (accept("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            int start = pos;
            char ch = peek();
            if (Character.isDigit(ch) || ch == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    Double value = Double.valueOf(s.substring(start, pos));
                    return (j, c) -> value;
                } catch (NumberFormatException e) {
                    throw new ParseException("Bad number at " + start + " in: " + s);
                }
            }
            if (!Character.isJavaIdentifierStart(ch)) {
                throw fault();
            }
            while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) {
                pos++;
            }
            String name = s.substring(start, pos);
            if (accept("(")) {
                Node arg = or();
                expect(")");
                if (name.equals("atomCount")) {
                    return (j, c) -> (double)matched(j, c, arg.eval(j, c), false);
                } else if (name.equals("bondCount")) {
                    return (j, c) -> (double)matched(j, c, arg.eval(j, c), true);
                }
                throw new ParseException("Unknown function: " + name);
            }
            switch (name) {
            case "target":
                return (j, c) -> known(c.getTarget(), name);
            case "query":
                return (j, c) -> known(c.getQuery(), name);
            case "hit":
                return (j, c) -> known(c.getHit(), name);
            default:
                if (!definitions.containsKey(name)) {
                    throw new ParseException("Unknown name: " + name);
                }
                return definition(name);
            }
        }

        private char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private boolean accept(String token) {
            // comparison tries "<=" before "<"; where unary takes the "!" of "!=", the "=" fails.
            peek();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) throws ParseException {
            if (!accept(token)) {
                throw fault();
            }
        }

        private ParseException fault() {
            return new ParseException((pos < s.length() ? "Unexpected '" + s.charAt(pos) + "' at "
                    + pos : "Unexpected end") + " in: " + s);
        }
    }

    private static Object known(Object value, String name) throws ParseException {
        if (value == null) {
            throw ChemJEP.error(name + " is not set");
        }
        return value;
    }

    private static boolean bool(Object value) throws ParseException {
        if (!(value instanceof Boolean)) {
            throw ChemJEP.error("not true or false: " + value);
        }
        return (Boolean)value;
    }

    private static Boolean compare(String op, Object a, Object b) throws ParseException {
        if (a instanceof Boolean && b instanceof Boolean && (op.equals("==") || op.equals("!="))) {
            return a.equals(b) == op.equals("==");
        }
        if (!(a instanceof Double) || !(b instanceof Double)) {
            throw ChemJEP.error("cannot compare " + a + " " + op + " " + b);
        }
        int cmp = Double.compare((Double)a, (Double)b);
        switch (op) {
        case "<": return cmp < 0;
        case "<=": return cmp <= 0;
        case ">": return cmp > 0;
        case ">=": return cmp >= 0;
        case "==": return cmp == 0;
        default: return cmp != 0;
        }
    }

    /**
     * The atom or bond count of a molecule, or of a hit: its matched target atoms and the target
     * bonds between them. A hit's indices refer to the target as searched, so its bonds are
     * counted in that target, not in a standardized copy.
     */
    private static int matched(ChemJEP jep, SearchContext context, Object x, boolean bonds)
            throws ParseException {
        if (x instanceof Molecule) {
            Molecule mol = jep.standardized((Molecule)x, x == context.getTarget() ? "target" : "query");
            return bonds ? mol.getBondCount() : mol.getAtomCount();
        }
        if (!(x instanceof int[])) {
            throw ChemJEP.error("not a molecule or a hit: " + x);
        }
        Set<Integer> atoms = new HashSet<Integer>();
        for (int t : (int[])x) {
            if (t >= 0 && t != Integer.MAX_VALUE) {
                atoms.add(t);
            }
        }
        if (!bonds) {
            return atoms.size();
        }
        Molecule target = (Molecule)known(context.getTarget(), "target");
        Map<MolAtom, Integer> index = target.indexMap();
        int n = 0;
        for (MolBond b : target.getBondArray()) {
            if (atoms.contains(index.get(b.getAtom1())) && atoms.contains(index.get(b.getAtom2()))) {
                n++;
            }
        }
        return n;
    }
}
