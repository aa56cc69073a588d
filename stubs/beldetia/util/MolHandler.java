/*
 * Stand-in for the toolkit's molecule helper (beldetia.util), which no registry serves: reads
 * SMILES, or SMARTS through CDK's SMARTS parser turned into the model's query atoms, lists, query
 * bonds and ring properties; counts heavy atoms; aligns 2D coordinates.
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class MolHandler {
    private Molecule mol;

    public MolHandler() {
    }

    public MolHandler(Molecule mol) {
        this.mol = mol;
    }

    /** Reads the text as SMILES (or CXSMILES, reaction SMILES), or as SMARTS when smarts is set. */
    public MolHandler(String text, boolean smarts) throws MolFormatException {
        mol = smarts ? readSmarts(text.trim()) : MolImporter.importMol(text);
    }

    public Molecule getMolecule() {
        return mol;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /** The number of atoms that are not hydrogen. */
    public int getHeavyAtomCount() {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the other molecule's 2D coordinates onto this one's: map[i] is the atom of other that
     * atom i of this molecule maps to (-1 for none). The best rotation and translation of the
     * mapped atoms is applied to all of other's atoms.
     */
    public void align(Molecule other, int[] map) {
        double[] c1 = new double[2];
        double[] c2 = new double[2];
        int n = 0;
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 0) {
                c1[0] += mol.getAtom(i).getX();
                c1[1] += mol.getAtom(i).getY();
                c2[0] += other.getAtom(map[i]).getX();
                c2[1] += other.getAtom(map[i]).getY();
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        for (int k = 0; k < 2; k++) {
            c1[k] /= n;
            c2[k] /= n;
        }
        // the angle that best turns other's mapped atoms onto this molecule's (2D Kabsch)
        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 0) {
                double px = other.getAtom(map[i]).getX() - c2[0];
                double py = other.getAtom(map[i]).getY() - c2[1];
                double qx = mol.getAtom(i).getX() - c1[0];
                double qy = mol.getAtom(i).getY() - c1[1];
                sxx += px * qx + py * qy;
                sxy += px * qy - py * qx;
            }
        }
        double angle = Math.atan2(sxy, sxx);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < other.getAtomCount(); i++) {
            MolAtom a = other.getAtom(i);
            double x = a.getX() - c2[0];
            double y = a.getY() - c2[1];
            a.setXYZ(cos * x - sin * y + c1[0], sin * x + cos * y + c1[1], a.getZ());
        }
    }

    private static Molecule readSmarts(String text) throws MolFormatException {
        String smarts = text;
        String labels = null;
        int space = text.indexOf(' ');
        if (space > 0) {
            smarts = text.substring(0, space);
            String cx = text.substring(space).trim();
            int start = cx.indexOf('$');
            if (cx.startsWith("|") && start >= 0 && cx.indexOf('$', start + 1) > start) {
                labels = cx.substring(start + 1, cx.indexOf('$', start + 1));
            }
        }
        IAtomContainer ac = new QueryAtomContainer(CdkBridge.BUILDER);
        if (!Smarts.parse(ac, smarts)) {
            throw new MolFormatException("Cannot read SMARTS " + text + ": " + Smarts.getLastErrorMesg());
        }
        // a reaction SMARTS puts its reactant and its product side each into one molecule
        boolean reaction = smarts.contains(">");
        Molecule reactants = new Molecule();
        Molecule products = new Molecule();
        IdentityHashMap<IAtom, MolAtom> map = new IdentityHashMap<IAtom, MolAtom>();
        IdentityHashMap<IBond, MolBond> bmap = new IdentityHashMap<IBond, MolBond>();
        String[] label = labels == null ? new String[0] : labels.split(";", -1);
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom ca = ac.getAtom(i);
            MolAtom a = i < label.length && !label[i].isEmpty() ? CdkBridge.labelAtom(label[i])
                    : queryAtom(((QueryAtom) ca).getExpression(), text);
            map.put(ca, a);
            if (!reaction || ca.getProperty(CDKConstants.REACTION_ROLE) == ReactionRole.Reactant) {
                reactants.add(a);
            } else if (ca.getProperty(CDKConstants.REACTION_ROLE) == ReactionRole.Product) {
                products.add(a);
            }
        }
        for (IBond cb : ac.bonds()) {
            MolBond b = new MolBond(map.get(cb.getBegin()), map.get(cb.getEnd()), 0);
            queryBond(b, ((QueryBond) cb).getExpression(), text);
            bmap.put(cb, b);
            // agents of a reaction are not kept
            if (b.getAtom1().getParent() != null) {
                b.getAtom1().getParent().add(b);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                int cfg = stereo(((QueryAtom) tc.getChiralAtom()).getExpression());
                MolAtom[] refs = new MolAtom[4];
                for (int k = 0; k < 4; k++) {
                    IAtom l = tc.getLigands()[k];
                    refs[k] = l == tc.getChiralAtom() ? null : map.get(l);
                }
                if (cfg == IStereoElement.LEFT || cfg == IStereoElement.RIGHT) {
                    map.get(tc.getChiralAtom()).setTetrahedral(refs, cfg == IStereoElement.RIGHT);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IBond db = (IBond) se.getFocus();
                IBond[] lig = ((IDoubleBondStereochemistry) se).getBonds();
                int cfg = stereo(((QueryBond) db).getExpression());
                if (cfg == IStereoElement.TOGETHER || cfg == IStereoElement.OPPOSITE) {
                    bmap.get(db).setCisTrans(map.get(lig[0].getOther(db.getBegin())),
                            map.get(lig[1].getOther(db.getEnd())),
                            cfg == IStereoElement.TOGETHER ? MolBond.CIS : MolBond.TRANS);
                }
            }
        }
        if (!reaction) {
            return reactants;
        }
        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(reactants);
        rxn.addProduct(products);
        return rxn;
    }

    /** The parts of an expression joined by AND. */
    private static List<Expr> conjuncts(Expr e, List<Expr> out) {
        if (e.type() == Expr.Type.AND) {
            conjuncts(e.left(), out);
            conjuncts(e.right(), out);
        } else {
            out.add(e);
        }
        return out;
    }

    /** The parts of an expression joined by OR. */
    private static List<Expr> disjuncts(Expr e, List<Expr> out) {
        if (e.type() == Expr.Type.OR) {
            disjuncts(e.left(), out);
            disjuncts(e.right(), out);
        } else {
            out.add(e);
        }
        return out;
    }

    private static int stereo(Expr e) {
        for (Expr c : conjuncts(e, new ArrayList<Expr>())) {
            if (c.type() == Expr.Type.STEREOCHEMISTRY) {
                return c.value() & 0xff;
            }
        }
        return 0;
    }

    private static boolean isElement(Expr e) {
        return e.type() == Expr.Type.ELEMENT || e.type() == Expr.Type.ALIPHATIC_ELEMENT
                || e.type() == Expr.Type.AROMATIC_ELEMENT;
    }

    private static MolAtom queryAtom(Expr expr, String text) throws MolFormatException {
        MolAtom a = new MolAtom(MolAtom.ANY, "A");
        ArrayList<Integer> notList = new ArrayList<Integer>();
        for (Expr c : conjuncts(expr, new ArrayList<Expr>())) {
            switch (c.type()) {
            case TRUE:
            case REACTION_ROLE:
            case STEREOCHEMISTRY:
                break;
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                a.setAtno(c.value());
                if (c.type() != Expr.Type.ELEMENT) {
                    a.setQProp("a", c.type() == Expr.Type.AROMATIC_ELEMENT ? "1" : "0");
                }
                break;
            case IS_AROMATIC:
                a.setQProp("a", "1");
                break;
            case IS_ALIPHATIC:
                a.setQProp("a", "0");
                break;
            case OR:
                List<Expr> or = disjuncts(c, new ArrayList<Expr>());
                int[] list = new int[or.size()];
                for (int i = 0; i < list.length; i++) {
                    if (!isElement(or.get(i))) {
                        throw unsupported(text, c);
                    }
                    list[i] = or.get(i).value();
                }
                a.setAtno(MolAtom.LIST);
                a.setList(list);
                break;
            case NOT:
                if (!isElement(c.left())) {
                    throw unsupported(text, c);
                }
                notList.add(c.left().value());
                break;
            case FORMAL_CHARGE:
                a.setCharge(c.value());
                break;
            case ISOTOPE:
                a.setMassno(c.value());
                break;
            case TOTAL_H_COUNT:
            case IMPL_H_COUNT:
                a.setQProp("H", String.valueOf(c.value()));
                break;
            case DEGREE:
                a.setQProp("s", String.valueOf(c.value()));
                break;
            case RING_COUNT:
                a.setQProp("R", String.valueOf(c.value()));
                break;
            case IS_IN_RING:
                a.setQProp("R", "1+");
                break;
            case IS_IN_CHAIN:
                a.setQProp("R", "0");
                break;
            case RING_SMALLEST:
                a.setQProp("r", String.valueOf(c.value()));
                break;
            case RING_BOND_COUNT:
                a.setQProp("rb", String.valueOf(c.value()));
                break;
            default:
                throw unsupported(text, c);
            }
        }
        if (!notList.isEmpty()) {
            if (a.getAtno() != MolAtom.ANY) {
                throw new MolFormatException("Cannot hold a not-list beside an element in " + text);
            }
            a.setAtno(MolAtom.NOTLIST);
            a.setList(notList.stream().mapToInt(Integer::intValue).toArray());
        }
        return a;
    }

    private static void queryBond(MolBond b, Expr expr, String text) throws MolFormatException {
        boolean typed = false;
        for (Expr c : conjuncts(expr, new ArrayList<Expr>())) {
            int type;
            switch (c.type()) {
            case STEREOCHEMISTRY:
                continue;
            case TRUE:
                type = MolBond.ANY;
                break;
            case IS_IN_RING:
                b.setFlags(MolBond.TOPOLOGY_RING);
                continue;
            case IS_IN_CHAIN:
                b.setFlags(MolBond.TOPOLOGY_CHAIN);
                continue;
            case NOT:
                if (c.left().type() != Expr.Type.IS_IN_RING) {
                    throw unsupported(text, c);
                }
                b.setFlags(MolBond.TOPOLOGY_CHAIN);
                continue;
            default:
                // a bond type, or two joined by OR
                int bits = 0;
                for (Expr d : disjuncts(c, new ArrayList<Expr>())) {
                    bits |= bondBits(d, text);
                }
                type = bits == 1 ? MolBond.SINGLE : bits == 2 ? MolBond.DOUBLE : bits == 4 ? MolBond.TRIPLE
                        : bits == 8 ? MolBond.AROMATIC : bits == 3 ? MolBond.SINGLE_OR_DOUBLE
                        : bits == 9 ? MolBond.SINGLE_OR_AROMATIC : bits == 10 ? MolBond.DOUBLE_OR_AROMATIC : -1;
                if (type < 0) {
                    throw unsupported(text, c);
                }
            }
            if (typed) {
                throw unsupported(text, expr);
            }
            typed = true;
            b.setType(type);
        }
        if (!typed) {
            // a ring or chain bond of any type
            b.setType(MolBond.ANY);
        }
    }

    /** 1 single, 2 double, 4 triple, 8 aromatic, as the bits of a bond expression. */
    private static int bondBits(Expr e, String text) throws MolFormatException {
        switch (e.type()) {
        case ORDER:
        case ALIPHATIC_ORDER:
            if (e.value() >= 1 && e.value() <= 3) {
                return 1 << (e.value() - 1);
            }
            break;
        case IS_AROMATIC:
            return 8;
        case SINGLE_OR_DOUBLE:
            return 3;
        case SINGLE_OR_AROMATIC:
            return 9;
        case DOUBLE_OR_AROMATIC:
            return 10;
        default:
            break;
        }
        throw unsupported(text, e);
    }

    private static MolFormatException unsupported(String text, Expr e) {
        return new MolFormatException("The query feature " + e + " of " + text + " cannot be held");
    }
}
