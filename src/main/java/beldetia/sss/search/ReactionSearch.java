package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Searches a reaction query in a reaction: the query's reactants in the target's reactants and
 * its products in the target's products, all at once, so that a hit maps the whole query
 * reaction. A reaction's atoms are its components' atoms, reactants first, so the hit indexes
 * them in that order.
 */
public class ReactionSearch extends StructureSearch {

    @Override
    protected boolean atomMatches(int q, int t) {
        // A query that is not a reaction has side 0, so none of its atoms matches and it never
        // hits.
        int side = side(query, q);
        return side != 0 && side == side(target, t) && super.atomMatches(q, t);
    }

    /** 1 for a reactant atom, 2 for a product atom, 0 where the molecule is no reaction. */
    private static int side(Molecule mol, int atom) {
        if (!(mol instanceof RxnMolecule)) {
            return 0;
        }
        RxnMolecule rxn = (RxnMolecule) mol;
        // The reactant atom count is summed again on every call.
        int reactantAtoms = 0;
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            reactantAtoms += rxn.getReactant(i).getAtomCount();
        }
        // With reactants of 3 and 4 atoms, atoms 0 to 6 are reactant atoms and atom 7 on are
        // product atoms.
        return atom < reactantAtoms ? 1 : 2;
    }
}
