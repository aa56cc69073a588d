/*
 * Stand-in for the toolkit's molecule exporter (beldetia.formats), which no registry serves:
 * "smiles" through CDK's generator, and "mrv" as a plain XML document of the atoms and bonds.
 */
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.IOException;
import java.util.IdentityHashMap;

public final class MolExporter {
    private static final int FLAVOR = SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap
            | SmiFlavor.UseAromaticSymbols | SmiFlavor.CxAtomLabel | SmiFlavor.CxEnhancedStereo;

    private MolExporter() {
    }

    /**
     * The molecule as "smiles" (an IOException where a query feature has no SMILES form) or "mrv";
     * an IllegalArgumentException for any other format.
     */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        if ("smiles".equalsIgnoreCase(format)) {
            if (mol instanceof RxnMolecule) {
                RxnMolecule r = (RxnMolecule) mol;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < r.getReactantCount(); i++) {
                    sb.append(i > 0 ? "." : "").append(smiles(r.getReactant(i)));
                }
                sb.append(">>");
                for (int i = 0; i < r.getProductCount(); i++) {
                    sb.append(i > 0 ? "." : "").append(smiles(r.getProduct(i)));
                }
                return sb.toString();
            }
            return smiles(mol);
        }
        if ("mrv".equalsIgnoreCase(format)) {
            return mrv(mol);
        }
        throw new IllegalArgumentException("Unsupported format: " + format);
    }

    private static String smiles(Molecule mol) throws IOException {
        try {
            return new SmilesGenerator(FLAVOR).create(CdkBridge.toCdk(mol, true));
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * This stub's mrv text holds only the atoms and bonds, with 2D coordinates. It leaves out the
     * R-group definitions of an RgMolecule, stereo marks and 3D coordinates, all of which the
     * toolkit's MRV export writes.
     */
    private static String mrv(Molecule mol) {
        IdentityHashMap<MolAtom, Integer> idx = mol.indexMap();
        StringBuilder sb = new StringBuilder("<cml><MDocument><molecule><atomArray>\n");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(xml(a.getSymbol())).append('"');
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                sb.append(a.getAtno() == MolAtom.NOTLIST ? " not=\"true\"" : "").append(" list=\"");
                for (int k = 0; k < a.getList().length; k++) {
                    sb.append(k > 0 ? " " : "").append(beldetia.struc.PeriodicSystem.getSymbol(a.getList()[k]));
                }
                sb.append('"');
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append('"');
            }
            if (a.getAliasstr() != null) {
                sb.append(" alias=\"").append(xml(a.getAliasstr())).append('"');
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append('"');
            }
            if (mol.getDim() == 2) {
                sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray><bondArray>\n");
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            String order = b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType());
            sb.append("<bond atomRefs2=\"a").append(idx.get(b.getAtom1()) + 1).append(" a")
                    .append(idx.get(b.getAtom2()) + 1).append("\" order=\"").append(order).append("\"/>\n");
        }
        return sb.append("</bondArray></molecule></MDocument></cml>\n").toString();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
