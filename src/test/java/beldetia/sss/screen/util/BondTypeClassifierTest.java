/*
 * Checks the TernaryBoolean answers BondTypeClassifier gives on SMARTS query bonds, and the Kleene
 * operators of TernaryBoolean itself.
 */
package beldetia.sss.screen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

class BondTypeClassifierTest {

    @Test
    void queryBondsReadFromSmarts() throws Exception {
        // In order, the five bonds are -,= then ~ then -,: then =,: then =. A list answers UNKNOWN
        // when only some of its choices fit, and FALSE when none do.
        Molecule q = new MolHandler("C-,=C~C-,:C=,:C=C", true).getMolecule();
        // The constructor flag decides whether an any-bond may be aromatic: false gives FALSE,
        // true gives UNKNOWN.
        BondTypeClassifier c = new BondTypeClassifier(false);
        assertEquals(TernaryBoolean.UNKNOWN, c.isDouble(q.getBond(0)));
        assertEquals(TernaryBoolean.FALSE, c.isAromatic(q.getBond(0)));
        assertEquals(TernaryBoolean.UNKNOWN, c.isTriple(q.getBond(1)));
        assertEquals(TernaryBoolean.FALSE, c.isAromatic(q.getBond(1)));
        assertEquals(TernaryBoolean.UNKNOWN, new BondTypeClassifier(true).isAromatic(q.getBond(1)));
        assertEquals(TernaryBoolean.FALSE, c.isDouble(q.getBond(2)));
        assertEquals(TernaryBoolean.UNKNOWN, c.isAromatic(q.getBond(3)));
        assertEquals(TernaryBoolean.TRUE, c.isDouble(q.getBond(4)));
        assertEquals(TernaryBoolean.FALSE, c.isSingle(q.getBond(4)));
    }

    @Test
    void kleeneLogic() {
        // FALSE decides an AND and TRUE decides an OR, even against UNKNOWN.
        assertEquals(TernaryBoolean.FALSE, TernaryBoolean.and(TernaryBoolean.UNKNOWN, TernaryBoolean.FALSE));
        assertEquals(TernaryBoolean.TRUE, TernaryBoolean.UNKNOWN.or(true));
        assertEquals(TernaryBoolean.UNKNOWN, TernaryBoolean.UNKNOWN.not());
    }
}
