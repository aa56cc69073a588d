/*
 * Part of the stand-in structure model: hands the chemistry that the toolkit's own engines would
 * do (reading SMILES, aromaticity, 2D layout, writing SMILES) on to CDK, converting between CDK's
 * containers and this model atom by atom, in the same order.
 */
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;

public final class CdkBridge {
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    /** The names of the generic query atoms (code 131). */
    private static final Pattern GENERIC = Pattern.compile("A|AH|Q|QH|M|MH|X|XH|G([1-9]|1[0-8])");
    private static final Pattern RLABEL = Pattern.compile("R[0-9]*");

    private CdkBridge() {
    }

    /**
     * The atom an atom label stands for: R1, R2, ... an R atom, A, AH, Q, QH, M, MH, X, XH and
     * G1..G18 (also with the _p suffix) a generic query atom, any other label a pseudo atom.
     */
    public static MolAtom labelAtom(String label) {
        if (label.endsWith("_p")) {
            label = label.substring(0, label.length() - 2);
        }
        if (RLABEL.matcher(label).matches()) {
            MolAtom a = new MolAtom(MolAtom.RGROUP);
            a.setRgroup(label.length() > 1 ? Integer.parseInt(label.substring(1)) : 0);
            return a;
        }
        if (GENERIC.matcher(label).matches()) {
            return new MolAtom(MolAtom.ANY, label);
        }
        MolAtom a = new MolAtom(MolAtom.PSEUDO);
        a.setAliasstr(label);
        return a;
    }

    /** Converts a CDK molecule, as read from SMILES or CXSMILES, into the model. */
    public static Molecule fromCdk(IAtomContainer ac, Molecule m) {
        IdentityHashMap<IAtom, MolAtom> map = new IdentityHashMap<IAtom, MolAtom>();
        boolean has2d = false;
        for (IAtom ca : ac.atoms()) {
            MolAtom a;
            if (ca instanceof IPseudoAtom) {
                IPseudoAtom p = (IPseudoAtom) ca;
                String label = p.getLabel() == null ? "R" : p.getLabel();
                if (p.getAttachPointNum() > 0) {
                    // an attachment point of an R-group member: a pseudo atom holding its number
                    a = new MolAtom(MolAtom.PSEUDO);
                    a.setAliasstr(label);
                    a.setAttach(p.getAttachPointNum());
                } else {
                    a = labelAtom(label);
                }
            } else {
                a = new MolAtom(ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber());
                a.setCharge(ca.getFormalCharge() == null ? 0 : ca.getFormalCharge());
                a.setMassno(ca.getMassNumber() == null ? 0 : ca.getMassNumber());
                a.setImplicitHcount(ca.getImplicitHydrogenCount() == null ? 0 : ca.getImplicitHydrogenCount());
            }
            Integer amap = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (amap != null) {
                a.setAtomMap(amap);
            }
            if (ca.getPoint2d() != null) {
                a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
                has2d = true;
            }
            map.put(ca, a);
            m.add(a);
        }
        for (IBond cb : ac.bonds()) {
            int type;
            if (cb.getOrder() == IBond.Order.DOUBLE) {
                type = MolBond.DOUBLE;
            } else if (cb.getOrder() == IBond.Order.TRIPLE) {
                type = MolBond.TRIPLE;
            } else if (cb.getOrder() == IBond.Order.SINGLE) {
                type = MolBond.SINGLE;
            } else {
                type = MolBond.AROMATIC;
            }
            m.add(new MolBond(map.get(cb.getBegin()), map.get(cb.getEnd()), type));
        }
        boolean enhanced = false;
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            enhanced |= (se.getGroupInfo() & IStereoElement.GRP_TYPE_MASK) != IStereoElement.GRP_ABS;
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                MolAtom focus = map.get(tc.getChiralAtom());
                IAtom[] lig = tc.getLigands();
                MolAtom[] refs = new MolAtom[4];
                for (int i = 0; i < 4; i++) {
                    refs[i] = lig[i] == tc.getChiralAtom() ? null : map.get(lig[i]);
                }
                focus.setTetrahedral(refs, tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE);
                int grp = tc.getGroupInfo();
                int num = (grp & IStereoElement.GRP_NUM_MASK) >>> IStereoElement.GRP_NUM_SHIFT;
                switch (grp & IStereoElement.GRP_TYPE_MASK) {
                case IStereoElement.GRP_RAC:
                    focus.setStereoGroup(MolAtom.STGRP_AND, num);
                    break;
                case IStereoElement.GRP_REL:
                    focus.setStereoGroup(MolAtom.STGRP_OR, num);
                    break;
                default:
                    // in a molecule with enhanced stereo groups, the other centres are absolute
                    focus.setStereoGroup(enhanced ? MolAtom.STGRP_ABS : MolAtom.STGRP_NONE, 0);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                IBond[] lig = db.getBonds();
                IBond l1 = lig[0].contains(sb.getBegin()) ? lig[0] : lig[1];
                IBond l2 = l1 == lig[0] ? lig[1] : lig[0];
                MolBond b = m.getBond(ac.indexOf(sb));
                int ct = db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER
                        ? MolBond.CIS : MolBond.TRANS;
                b.setCisTrans(map.get(l1.getOther(sb.getBegin())), map.get(l2.getOther(sb.getEnd())), ct);
            }
        }
        if (has2d) {
            m.setDim(2);
        }
        return m;
    }

    /**
     * Converts the model into a CDK molecule, atom and bond indices kept. With strict set, query
     * atoms and query bonds, which CDK's SMILES cannot hold, give an IOException; otherwise they
     * become pseudo atoms and single bonds.
     */
    public static IAtomContainer toCdk(Molecule m, boolean strict) throws IOException {
        IAtomContainer ac = BUILDER.newAtomContainer();
        IdentityHashMap<MolAtom, IAtom> map = new IdentityHashMap<MolAtom, IAtom>();
        boolean aromatic = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            if (z >= 1 && z <= 109) {
                ca = BUILDER.newAtom();
                ca.setAtomicNumber(z);
                ca.setSymbol(PeriodicSystem.getSymbol(z));
                ca.setFormalCharge(a.getCharge());
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
                if (a.getMassno() > 0) {
                    ca.setMassNumber(a.getMassno());
                }
            } else if (z == MolAtom.RGROUP || z == MolAtom.PSEUDO || !strict) {
                IPseudoAtom p = BUILDER.newInstance(IPseudoAtom.class);
                p.setLabel(z == MolAtom.RGROUP ? "R" + a.getRgroup() : a.getSymbol());
                p.setImplicitHydrogenCount(0);
                ca = p;
            } else {
                throw new IOException("Query atom " + a.getSymbol() + " has no SMILES form");
            }
            if (a.getAtomMap() > 0) {
                ca.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
            }
            if (m.getDim() == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            map.put(a, ca);
            ac.addAtom(ca);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            IBond.Order order;
            switch (b.getType()) {
            case MolBond.DOUBLE:
                order = IBond.Order.DOUBLE;
                break;
            case MolBond.TRIPLE:
                order = IBond.Order.TRIPLE;
                break;
            case MolBond.SINGLE:
                order = IBond.Order.SINGLE;
                break;
            case MolBond.AROMATIC:
                order = IBond.Order.UNSET;
                aromatic = true;
                break;
            default:
                if (strict) {
                    throw new IOException("Query bond of type " + b.getType() + " has no SMILES form");
                }
                order = IBond.Order.SINGLE;
            }
            ac.addBond(ac.indexOf(map.get(b.getAtom1())), ac.indexOf(map.get(b.getAtom2())), order);
            IBond cb = ac.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
        }
        if (aromatic) {
            try {
                // aromatic bonds get a Kekule form, and keep their aromatic flags
                Kekulization.kekulize(ac);
            } catch (CDKException e) {
                // a part of an aromatic ring has no Kekule form: its bonds stay aromatic
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            MolAtom[] refs = a.getStereoRefs();
            if (refs != null) {
                IAtom focus = map.get(a);
                IAtom[] lig = new IAtom[4];
                for (int k = 0; k < 4; k++) {
                    lig[k] = refs[k] == null ? focus : map.get(refs[k]);
                }
                if (lig[0] == null || lig[1] == null || lig[2] == null || lig[3] == null) {
                    continue;
                }
                TetrahedralChirality tc = new TetrahedralChirality(focus, lig, a.isClockwise()
                        ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE);
                int num = a.getStereoGroupNumber() << IStereoElement.GRP_NUM_SHIFT;
                if (a.getStereoGroupType() == MolAtom.STGRP_AND) {
                    tc.setGroupInfo(IStereoElement.GRP_RAC | num);
                } else if (a.getStereoGroupType() == MolAtom.STGRP_OR) {
                    tc.setGroupInfo(IStereoElement.GRP_REL | num);
                }
                ac.addStereoElement(tc);
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getCisTrans() != 0) {
                IBond sb = ac.getBond(i);
                IBond l1 = ac.getBond(map.get(b.getCTRef1()), sb.getBegin());
                IBond l2 = ac.getBond(sb.getEnd(), map.get(b.getCTRef2()));
                if (l1 != null && l2 != null) {
                    ac.addStereoElement(new DoubleBondStereochemistry(sb, new IBond[]{l1, l2},
                            b.getCisTrans() == MolBond.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                    : IDoubleBondStereochemistry.Conformation.OPPOSITE));
                }
            }
        }
        return ac;
    }

    /** Marks the bonds of aromatic rings (CDK's Daylight model) as aromatic, type 4. */
    static void aromatize(Molecule m) {
        try {
            IAtomContainer ac = toCdk(m, false);
            for (IBond b : ac.bonds()) {
                b.setIsAromatic(false);
            }
            for (IAtom a : ac.atoms()) {
                a.setIsAromatic(false);
            }
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
            for (int i = 0; i < ac.getBondCount(); i++) {
                if (ac.getBond(i).isAromatic()) {
                    m.getBond(i).setType(MolBond.AROMATIC);
                }
            }
        } catch (IOException | CDKException e) {
            throw new IllegalStateException("Aromatization failed: " + e.getMessage(), e);
        }
    }

    /** 2D coordinates from CDK's structure diagram generator. */
    static void layout(Molecule m) {
        try {
            IAtomContainer ac = toCdk(m, false);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(ac);
            for (int i = 0; i < ac.getAtomCount(); i++) {
                Point2d p = ac.getAtom(i).getPoint2d();
                m.getAtom(i).setXYZ(p.x, p.y, 0);
            }
            m.setDim(2);
        } catch (IOException | CDKException e) {
            throw new IllegalStateException("2D layout failed: " + e.getMessage(), e);
        }
    }
}
