/*
 * Stand-in for the toolkit's Markush enumerator for searching (beldetia.enumeration), which no
 * registry serves. The formats read here carry no Markush features, so no molecule is
 * enumerable, and a molecule's only form is the molecule itself.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

public class SearchEnumerator {
    private Molecule next;
    private boolean origNeeded = false;

    /** The option bits say which features to expand (see SearchUtil.getEnumerationOption). */
    public SearchEnumerator(int option, Molecule mol) {
        next = mol;
    }

    public static boolean isEnumerable(Molecule mol, int option) {
        return false;
    }

    public boolean hasMoreElements() {
        return next != null;
    }

    /** The next form; with the original needed, it carries the original as "nonEnumeratedMol". */
    public Molecule nextElement() {
        Molecule form = next.cloneMolecule();
        if (origNeeded) {
            form.setPropertyObject("nonEnumeratedMol", next);
        }
        next = null;
        return form;
    }

    public void setOrigNeeded(boolean needed) {
        origNeeded = needed;
    }

    public boolean isOrigNeeded() {
        return origNeeded;
    }
}
