/*
 * Checks the three-valued answers AtomTypeClassifier gives for plain elements, atom lists,
 * not-lists, generic atoms and pseudo atoms labelled through CXSMILES. Two helpers read one atom
 * either through MolHandler or through MolImporter, so the same static classifier methods are
 * probed on both kinds of input. The assertions expect TRUE when every element the atom may stand
 * for fits the class, FALSE when none does, and UNKNOWN when only some do. For example, [Cl,Br] is
 * a halogen, while [Cl,C] might not be.
 */
package beldetia.sss.screen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

class AtomTypeClassifierTest {

    private static MolAtom smarts(String s, int i) throws Exception {
        // Reads the string with MolHandler's second argument set to true, the form these tests use
        // for SMARTS input.
        return new MolHandler(s, true).getMolecule().getAtom(i);
    }

    private static MolAtom smiles(String s, int i) throws Exception {
        return MolImporter.importMol(s).getAtom(i);
    }

    @Test
    void answersForQueryAtomsReadFromSmilesAndSmarts() throws Exception {
        // [C,N] may be carbon but can never be oxygen, so isCarbon is UNKNOWN while the oxygen
        // check is FALSE.
        MolAtom list = smarts("[C,N]C", 0);
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isCarbon(list));
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isChemicalAtom(list, PeriodicSystem.O));
        // The label block names atom 2 X, a label the classifier counts as halogen.
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isHalogen(smiles("CC* |$;;X$|", 2)));
        // Alkyl can never be nitrogen or a halogen, but it is only possibly carbon.
        MolAtom alkyl = smiles("CC* |$;;Alkyl$|", 2);
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isChemicalAtom(alkyl, PeriodicSystem.N));
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isCarbon(alkyl));
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isHalogen(alkyl));
    }

    @Test
    void elementsListsAndNotLists() throws Exception {
        MolAtom o = smiles("CO", 1);
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isHetero(o));
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isCarbon(o));
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isMetal(smiles("[Na+].[Cl-]", 0)));
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isHalogen(smarts("[Cl,Br]", 0)));
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isHalogen(smarts("[Cl,C]", 0)));
        // Excluding C and N yields a NOTLIST atom, which rules carbon out but leaves oxygen open.
        MolAtom notList = smarts("[!C;!N]", 0);
        assertEquals(MolAtom.NOTLIST, notList.getAtno());
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isCarbon(notList));
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isChemicalAtom(notList, PeriodicSystem.O));
    }

    @Test
    void genericAtomsAndGroups() throws Exception {
        // Q rules out carbon yet may still be nitrogen.
        MolAtom q = smiles("C* |$;Q$|", 1);
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isCarbon(q));
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isChemicalAtom(q, PeriodicSystem.N));
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isMetal(smiles("C* |$;M_p$|", 1)));
        // G17 may stand for atomic number 53 but not for oxygen, while G2 cannot be 53.
        MolAtom g17 = smiles("C* |$;G17$|", 1);
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isChemicalAtom(g17, PeriodicSystem.O));
        assertEquals(TernaryBoolean.UNKNOWN, AtomTypeClassifier.isChemicalAtom(g17, 53));
        assertEquals(TernaryBoolean.FALSE, AtomTypeClassifier.isChemicalAtom(smiles("C* |$;G2$|", 1), 53));
        // the metal alias of a pseudo atom decides
        assertEquals(TernaryBoolean.TRUE, AtomTypeClassifier.isMetal(smiles("C* |$;Transition Metal$|", 1)));
    }
}
