/*
 * Stand-in for the toolkit's standardizer (beldetia.reaction), which no registry serves: runs a
 * list of tasks such as "aromatize..removeexplicith" on a molecule; "query:removeexplicith" runs
 * only while the group "query" is active.
 */
package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Standardizer {
    private static final List<String> KNOWN = Arrays.asList("aromatize", "removeexplicith");

    /** Each task as {group or null, name}, in the order given. */
    private final List<String[]> tasks = new ArrayList<String[]>();
    private String activeGroup = null;
    private Set<String> inactiveTasks = new HashSet<String>();

    public Standardizer(String taskList) {
        for (String t : taskList.split("\\.\\.")) {
            int colon = t.indexOf(':');
            String group = colon < 0 ? null : t.substring(0, colon).trim();
            String name = t.substring(colon + 1).trim();
            if (!KNOWN.contains(name)) {
                throw new IllegalArgumentException("Unknown standardizer task: " + t);
            }
            tasks.add(new String[] {group, name});
        }
    }

    /**
     * Tasks kept to another group are skipped. The inactive tasks are cleared too: a caller sets
     * the group before each use and then switches off what that use must not do, as MolSearch
     * does for the query but not for the target.
     */
    public void setActiveGroup(String group) {
        activeGroup = group;
        inactiveTasks.clear();
    }

    /** Task names, separated by "..", that standardize skips until the next setActiveGroup. */
    public void setInactiveTasks(String taskList) {
        inactiveTasks = new HashSet<String>(Arrays.asList(taskList.split("\\.\\.")));
    }

    /** Runs the active tasks on mol, in place. */
    public void standardize(Molecule mol) {
        for (String[] task : tasks) {
            if ((task[0] != null && !task[0].equals(activeGroup)) || inactiveTasks.contains(task[1])) {
                continue;
            }
            if (task[1].equals("aromatize")) {
                mol.aromatize();
            } else {
                removeExplicitH(mol);
            }
        }
    }

    /**
     * Plain H atoms (no isotope, no charge) on one heavy atom become its implicit H; stereo that
     * referred to them then refers to the implicit H.
     */
    private static void removeExplicitH(Molecule mol) {
        for (MolAtom a : mol.getAtomArray()) {
            if (a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0
                    && a.getBondCount() == 1 && a.getLigand(0).getAtno() != 1) {
                MolAtom heavy = a.getLigand(0);
                mol.removeAtom(a);
                heavy.setImplicitHcount(heavy.getImplicitHcount() + 1);
            }
        }
    }
}
