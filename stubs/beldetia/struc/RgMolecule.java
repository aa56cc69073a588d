/*
 * Stand-in for the toolkit's R-group query molecule (beldetia.struc), which no registry serves:
 * the root structure (this molecule's own atoms, with R atoms of code 134) and the R-group
 * definitions, each with its member molecules, occurrence, rest-H flag and if-then dependency.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class RgMolecule extends Molecule {

    /** One R-group definition. */
    private static class Rgroup {
        int id;
        ArrayList<Molecule> members = new ArrayList<Molecule>();
        String occurrence = ">0";
        boolean restH;
        int ifThen;
    }

    private final ArrayList<Rgroup> rgroups = new ArrayList<Rgroup>();

    public int getRgroupCount() {
        return rgroups.size();
    }

    /** The R-group id of the i-th definition. */
    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    /** The index of the definition with the given id, or -1. */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a member molecule to the definition of the R-group id, creating the definition when
     * needed. Its attachment atoms carry MolAtom.setAttach (1 first, 2 second).
     */
    public void addRgroup(int id, Molecule member) {
        int i = findRgroupIndex(id);
        Rgroup g;
        if (i < 0) {
            g = new Rgroup();
            g.id = id;
            rgroups.add(g);
        } else {
            g = rgroups.get(i);
        }
        g.members.add(member);
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /** The occurrence string of the i-th definition, such as "1", ">0", "1-3" or "0,2-4". */
    public String getRgroupOccurrence(int i) {
        return rgroups.get(i).occurrence;
    }

    public void setRgroupOccurrence(int i, String occurrence) {
        rgroups.get(i).occurrence = occurrence;
    }

    /** Rest H: the sites of the R-group that are not filled by members hold only H. */
    public boolean isRestH(int i) {
        return rgroups.get(i).restH;
    }

    public void setRestH(int i, boolean restH) {
        rgroups.get(i).restH = restH;
    }

    /** If-then: the id of the R-group this one depends on, 0 for none. */
    public int getIfThen(int i) {
        return rgroups.get(i).ifThen;
    }

    public void setIfThen(int i, int id) {
        rgroups.get(i).ifThen = id;
    }

    @Override
    protected void copyTo(Molecule m, IdentityHashMap<MolAtom, MolAtom> map) {
        super.copyTo(m, map);
        RgMolecule r = (RgMolecule) m;
        for (Rgroup g : rgroups) {
            Rgroup c = new Rgroup();
            c.id = g.id;
            c.occurrence = g.occurrence;
            c.restH = g.restH;
            c.ifThen = g.ifThen;
            for (Molecule member : g.members) {
                c.members.add(member.cloneMolecule());
            }
            r.rgroups.add(c);
        }
    }

    /**
     * A plain Molecule copy of the root structure, R atoms included, without the definitions:
     * what the R-group search searches for the root.
     */
    public Molecule cloneRoot() {
        Molecule m = new Molecule();
        super.copyTo(m, new IdentityHashMap<MolAtom, MolAtom>());
        return m;
    }
}
