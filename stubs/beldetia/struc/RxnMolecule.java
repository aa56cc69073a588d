/*
 * Stand-in for the toolkit's reaction class (beldetia.struc), which no registry serves: reactants
 * and products, whose atoms and bonds are also the reaction's own, reactants first.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class RxnMolecule extends Molecule {
    private final ArrayList<Molecule> reactants = new ArrayList<Molecule>();
    private final ArrayList<Molecule> products = new ArrayList<Molecule>();

    public void addReactant(Molecule m) {
        reactants.add(m);
        rebuild();
    }

    public void addProduct(Molecule m) {
        products.add(m);
        rebuild();
    }

    public int getReactantCount() {
        return reactants.size();
    }

    public Molecule getReactant(int i) {
        return reactants.get(i);
    }

    public int getProductCount() {
        return products.size();
    }

    public Molecule getProduct(int i) {
        return products.get(i);
    }

    // the reaction's atom and bond lists are those of its components, reactants first
    private void rebuild() {
        atoms.clear();
        bonds.clear();
        ArrayList<Molecule> all = new ArrayList<Molecule>(reactants);
        all.addAll(products);
        for (Molecule m : all) {
            atoms.addAll(m.atoms);
            bonds.addAll(m.bonds);
        }
    }

    @Override
    protected void copyTo(Molecule m, IdentityHashMap<MolAtom, MolAtom> map) {
        RxnMolecule r = (RxnMolecule) m;
        for (Molecule c : reactants) {
            r.addReactant(c.cloneMolecule());
        }
        for (Molecule c : products) {
            r.addProduct(c.cloneMolecule());
        }
    }

    @Override
    public void aromatize() {
        for (int i = 0; i < reactants.size(); i++) {
            reactants.get(i).aromatize();
        }
        for (int i = 0; i < products.size(); i++) {
            products.get(i).aromatize();
        }
    }

    @Override
    public void hydrogenize(boolean add) {
        for (Molecule m : reactants) {
            m.hydrogenize(add);
        }
        for (Molecule m : products) {
            m.hydrogenize(add);
        }
        rebuild();
    }
}
