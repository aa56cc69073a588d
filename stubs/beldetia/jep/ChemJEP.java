/*
 * Stand-in for the toolkit's compiled chemical expression (beldetia.jep), which no registry
 * serves: a filter expression compiled by Evaluator, evaluated on a SearchContext.
 */
package beldetia.jep;

import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

public class ChemJEP {
    /** A node of the expression tree; its value is a Double, a Boolean, a Molecule or a hit. */
    interface Node {
        Object eval(ChemJEP jep, SearchContext context) throws ParseException;
    }

    private final Node root;
    private final Standardizer standardizer;
    // The last molecule standardized for each role and its copy, so a hit-level filter does not
    // standardize the same target again for every hit.
    private Molecule[] lastIn = new Molecule[2];
    private Molecule[] lastOut = new Molecule[2];

    ChemJEP(Node root, Standardizer standardizer) {
        this.root = root;
        this.standardizer = standardizer;
    }

    /**
     * A ParseException where the expression needs what the context lacks (query before setQuery,
     * hit before setHit) or its value cannot be had; its message starts with "Error while
     * evaluating expression:".
     */
    public boolean evaluate_boolean(SearchContext context) throws ParseException {
        Object value;
        try {
            value = root.eval(this, context);
        } catch (RuntimeException e) {
            throw error(e.toString());
        }
        if (!(value instanceof Boolean)) {
            throw error("the value is not true or false: " + value);
        }
        return (Boolean)value;
    }

    static ParseException error(String reason) {
        return new ParseException("Error while evaluating expression: " + reason);
    }

    /** The molecule as the functions see it: a standardized copy where a standardizer is given. */
    Molecule standardized(Molecule mol, String group) {
        if (standardizer == null) {
            return mol;
        }
        int role = group.equals("target") ? 0 : 1;
        if (lastIn[role] != mol) {
            Molecule copy = mol.cloneMolecule();
            standardizer.setActiveGroup(group);
            standardizer.standardize(copy);
            lastIn[role] = mol;
            lastOut[role] = copy;
        }
        return lastOut[role];
    }
}
