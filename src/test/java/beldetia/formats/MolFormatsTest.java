/*
 * Checks reading and writing of molecules through MolImporter, MolExporter and MolHandler. The
 * tests cover plain and multi-record SMILES, reactions, CXSMILES labels and stereo groups, stereo
 * round trips through SMILES, and SMARTS turned into query properties on atoms and bonds. Each
 * test parses literal strings and asserts on the resulting model.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MolFormatsTest {

    @Test
    void readsSmilesStringsAndFiles() throws Exception {
        // Acetate has four heavy atoms, and the charged oxygen is index 3. The methyl carbon
        // reports 3 implicit H, so hydrogens are not added as atoms.
        Molecule m = MolImporter.importMol("CC(=O)[O-]");
        assertEquals(4, m.getAtomCount());
        assertEquals(-1, m.getAtom(3).getCharge());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        // Three reads return cyclohexane, then benzene, then null. So the blank line yields no
        // record, and the name after the benzene SMILES adds no atoms.
        String file = "C1CCCCC1\n\nc1ccccc1 benzene\n";
        MolImporter importer = new MolImporter(
                new MolInputStream(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8))));
        assertEquals(6, importer.read().getBondCount());
        assertEquals(6, importer.read().getAtomCount());
        assertNull(importer.read());
        // A file name passed as the molecule text is rejected with MolFormatException.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("struc.smiles"));
        // A reaction SMILES gives an RxnMolecule. getAtomCount counts every component: ethane 2 +
        // water 1 + ethanol 3 = 6.
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("CC.O>>CCO");
        assertEquals(2, rxn.getReactantCount());
        assertEquals(6, rxn.getAtomCount());
    }

    @Test
    void readsCxSmilesLabelsAndStereoGroups() throws Exception {
        // The label block has seven entries, one per atom, so R2 falls on atom 6, the star, which
        // becomes an R atom of group 2. o1:1 puts atom 1 in OR stereo group 1.
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O* |$;;;;;;R2$,o1:1|");
        assertEquals(MolAtom.RGROUP, m.getAtom(6).getAtno());
        assertEquals(2, m.getAtom(6).getRgroup());
        assertEquals(MolAtom.STGRP_OR, m.getAtom(1).getStereoGroupType());
        assertEquals(1, m.getAtom(1).getStereoGroupNumber());
        // A label that is not an R label stays on the star atom as its alias string.
        assertEquals("Aryl", MolImporter.importMol("C* |$;Aryl$|").getAtom(1).getAliasstr());
    }

    @Test
    void writesSmilesAndMrvForQueries() throws Exception {
        // Atoms are F0, C1, C2, C3, Cl4 and Br5, so getStereo2(0, 1, 2, 3) reads F against C3
        // across C1=C2. That trans value must survive export and re-import.
        Molecule m = MolImporter.importMol("F/C=C/[C@@H](Cl)Br");
        assertEquals(m.getStereo2(0, 1, 2, 3), MolImporter.importMol(MolExporter.exportToFormat(m, "smiles")).getStereo2(0, 1, 2, 3));
        assertEquals(MolBond.TRANS, m.getStereo2(0, 1, 2, 3));
        // The local parity of the chiral centre, atom 3, must also survive the toFormat round
        // trip.
        Molecule back = MolImporter.importMol(m.toFormat("smiles"));
        assertEquals(m.getLocalParity(3), back.getLocalParity(3));
        Molecule benzene = MolImporter.importMol("C1=CC=CC=C1");
        // Aromatizing first is what makes the exporter write lowercase aromatic SMILES.
        benzene.aromatize();
        assertEquals("c1ccccc1", MolExporter.exportToFormat(benzene, "smiles"));
        // The true flag parses the text as SMARTS. The atom list [C,N] has no SMILES form, so
        // SMILES export throws, while MRV keeps it as a list attribute; toFormat does not accept
        // cxsmarts.
        Molecule query = new MolHandler("[C,N]C", true).getMolecule();
        assertThrows(IOException.class, () -> MolExporter.exportToFormat(query, "smiles"));
        assertTrue(MolExporter.exportToFormat(query, "mrv").contains("list=\"C N\""));
        assertThrows(IllegalArgumentException.class, () -> query.toFormat("cxsmarts"));
    }

    @Test
    void smartsBecomesTheModelsQueryFeatures() throws Exception {
        // Atom 0 keeps R2 as the string "2" and r5 as the number 5; the a property is 0 for
        // aliphatic C and 1 for aromatic c. x2 on the N is stored under rb. Bond 1 ("-,:") becomes
        // SINGLE_OR_AROMATIC, and bond 2 ("@") gets the ring topology flag.
        Molecule q = new MolHandler("[C;R2;r5]c-,:[N;x2]@[#6]", true).getMolecule();
        assertEquals("2", q.getAtom(0).getQProp("R"));
        assertEquals(5, q.getAtom(0).getQPropAsInt("r"));
        assertEquals(0, q.getAtom(0).getQPropAsInt("a"));
        assertEquals(1, q.getAtom(1).getQPropAsInt("a"));
        assertEquals(2, q.getAtom(2).getQPropAsInt("rb"));
        assertEquals(MolBond.SINGLE_OR_AROMATIC, q.getBond(1).getType());
        assertEquals(MolBond.TOPOLOGY_RING, q.getBond(2).getFlags() & MolBond.TOPOLOGY_MASK);
        assertEquals(MolAtom.ANY, new MolHandler("*C", true).getMolecule().getAtom(0).getAtno());
        // Recursive SMARTS and an unclosed branch both fail with MolFormatException.
        assertThrows(MolFormatException.class, () -> new MolHandler("[C;$(CO)]", true));
        assertThrows(MolFormatException.class, () -> new MolHandler("C(C", true));
        assertTrue(new MolHandler("CC>>CO", true).getMolecule() instanceof RxnMolecule);
    }
}
