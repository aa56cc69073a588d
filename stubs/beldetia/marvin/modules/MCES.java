/*
 * Stand-in for the toolkit's maximum common substructure engine (beldetia.marvin.modules), which no
 * registry serves: the edge-induced MCS of two molecules that beldetia.sss.search.MCES delegates to.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Maximum common edge-induced substructure of a query and a target molecule. Every partial,
 * one-to-one map of query atoms onto target atoms gives a common substructure: the query bonds
 * whose two atoms map onto a target bond of the same class. The search looks for the map that
 * leaves the most bonds once the component rules (minimum size, largest only) have been applied.
 * <p>
 * A greedy pass grows a mapping from every compatible atom pair and keeps the best (FAST stops
 * there). Then a branch and bound search takes the query atoms in breadth-first order and maps
 * each onto a free compatible target atom or onto nothing; a branch is cut when matching every
 * still-open query bond to a free target bond of its class could not beat the best result.
 * EXHAUSTIVE runs it to the end, which proves the maximum; STANDARD tries only target atoms that
 * close a bond to an already mapped neighbour, within its own step budget.
 */
public class MCES {

    public enum SearchMode {
        FAST, STANDARD, EXHAUSTIVE
    }

    public enum TerminationCause {
        FINISHED, OPTIMAL, STEP_LIMIT, TIME_LIMIT
    }

    /** The steps STANDARD mode spends before it settles for the best mapping found. */
    private static final long STANDARD_STEPS = 200000;

    private Molecule query;
    private Molecule target;
    // 0: no aromatization; any other value: the method asked for (CDK's model does the work)
    private int aromMethod = 0;
    private SearchMode mode = SearchMode.STANDARD;
    private boolean atomTypeMatch = true;
    private boolean bondTypeMatch = true;
    private boolean chargeMatch;
    private boolean hybridizationMatch;
    private boolean isotopeMatch;
    private boolean atomMapMatch;
    private int minComponentSize = 5;
    private boolean keepLargest;
    private int stepLimit = -1;
    private long timeLimit = -1;

    // the result, in the indices of the input molecules
    private Molecule searchedTarget;
    private int[] atomMapping = new int[0];
    private int[] atomReverseMapping = new int[0];
    private int[] bondMapping = new int[0];
    private int[] bondReverseMapping = new int[0];
    private int componentCount;
    private TerminationCause cause = TerminationCause.FINISHED;

    // the graphs as searched
    private int nq;
    private int[] qb1;
    private int[] qb2;
    private int[] qClass;
    private int[] tClass;
    private int[][] qNbr;
    private int[][] qNbrBond;
    private int[][] tNbr;
    private int[][] tNbrBond;
    private int[][] tBondAt;
    private int[] qLabel;
    private int[] tLabel;
    private int[] order;
    private int[] pos;

    // the search state
    private int[] map;
    private boolean[] used;
    private int[] openQ;
    private int[] freeT;
    private int matched;
    private int[] best;
    private int bestScore;
    private int limit;
    private long steps;
    private long stepCap;
    private long deadline;
    private TerminationCause stop;

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    public void setQueryMolecule(Molecule query) {
        this.query = query;
    }

    public void setTargetMolecule(Molecule target) {
        this.target = target;
    }

    public Molecule getQueryMolecule() {
        return query;
    }

    public Molecule getTargetMolecule() {
        return target;
    }

    /** Aromatizes copies of the molecules before the search (CDK's aromaticity model). */
    public void enableAromatization() {
        aromMethod = 1;
    }

    /** As enableAromatization(); the method is kept, 0 turns aromatization off. */
    public void enableAromatization(int method) {
        aromMethod = method;
    }

    public void disableAromatization() {
        aromMethod = 0;
    }

    /** The aromatization method, 0 when aromatization is off. */
    public int getAromatizationMethod() {
        return aromMethod;
    }

    public void setSearchMode(SearchMode mode) {
        this.mode = mode;
    }

    public SearchMode getSearchMode() {
        return mode;
    }

    public void setAtomTypeMatch(boolean match) {
        atomTypeMatch = match;
    }

    public boolean getAtomTypeMatch() {
        return atomTypeMatch;
    }

    public void setBondTypeMatch(boolean match) {
        bondTypeMatch = match;
    }

    public boolean getBondTypeMatch() {
        return bondTypeMatch;
    }

    public void setChargeMatch(boolean match) {
        chargeMatch = match;
    }

    public boolean getChargeMatch() {
        return chargeMatch;
    }

    public void setHybridizationMatch(boolean match) {
        hybridizationMatch = match;
    }

    public boolean getHybridizationMatch() {
        return hybridizationMatch;
    }

    public void setIsotopeMatch(boolean match) {
        isotopeMatch = match;
    }

    public boolean getIsotopeMatch() {
        return isotopeMatch;
    }

    public void setAtomMapMatch(boolean match) {
        atomMapMatch = match;
    }

    public boolean getAtomMapMatch() {
        return atomMapMatch;
    }

    public void setMinComponentSize(int bondCount) {
        minComponentSize = bondCount;
    }

    public int getMinComponentSize() {
        return minComponentSize;
    }

    public void setKeepLargestComponent(boolean keepLargest) {
        this.keepLargest = keepLargest;
    }

    public boolean getKeepLargestComponent() {
        return keepLargest;
    }

    /** The number of atom pairs the search may test, -1 for no limit. */
    public void setStepCountLimit(int maxStepCount) {
        stepLimit = maxStepCount;
    }

    public int getStepCountLimit() {
        return stepLimit;
    }

    /** The time the search may take in milliseconds, -1 for no limit. */
    public void setTimeLimit(long maxMilliseconds) {
        timeLimit = maxMilliseconds;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /** Finds the MCS; false when the query and target have no common bond left. */
    public boolean search() {
        if (query == null || target == null) {
            throw new IllegalStateException("The query and target molecules must be set before the search");
        }
        Molecule q = query;
        Molecule t = target;
        if (aromMethod != 0) {
            // copies keep the atom and bond indices, so the mappings hold for the inputs too
            q = query.cloneMolecule();
            q.aromatize();
            t = target.cloneMolecule();
            t.aromatize();
        }
        searchedTarget = t;
        prepare(q, t);
        map = new int[nq];
        Arrays.fill(map, -1);
        best = map.clone();
        used = new boolean[t.getAtomCount()];
        matched = 0;
        bestScore = 0;
        steps = 0;
        stepCap = Long.MAX_VALUE;
        stop = null;
        deadline = timeLimit < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeLimit;
        limit = 0;
        for (int c = 0; c < openQ.length; c++) {
            limit += Math.min(openQ[c], freeT[c]);
        }
        if (limit > 0) {
            greedy();
            if (stop == null && bestScore < limit && mode != SearchMode.FAST) {
                if (mode == SearchMode.STANDARD) {
                    stepCap = steps + STANDARD_STEPS;
                }
                extend(0);
            }
        }
        if (stop == TerminationCause.STEP_LIMIT || stop == TerminationCause.TIME_LIMIT) {
            cause = stop;
        } else if (bestScore >= limit || (stop == null && mode == SearchMode.EXHAUSTIVE)) {
            cause = TerminationCause.OPTIMAL;
        } else {
            cause = TerminationCause.FINISHED;
        }
        setResult(q.getBondCount(), t.getBondCount(), t.getAtomCount());
        return bondCount() > 0;
    }

    /**
     * Builds the graphs and the query atom order. Every matched property is compared for equality,
     * so atoms fall into labels (atoms match when their labels are equal) and bonds into classes
     * of bond type (when matched) and the labels of both ends; the bound counts bonds by class.
     */
    private void prepare(Molecule q, Molecule t) {
        nq = q.getAtomCount();
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        qLabel = new int[nq];
        qb1 = new int[q.getBondCount()];
        qb2 = new int[q.getBondCount()];
        qClass = new int[q.getBondCount()];
        qNbrBond = new int[nq][];
        qNbr = graph(q, ids, qLabel, qb1, qb2, qClass, qNbrBond);
        int nt = t.getAtomCount();
        tLabel = new int[nt];
        tClass = new int[t.getBondCount()];
        tNbrBond = new int[nt][];
        tNbr = graph(t, ids, tLabel, new int[tClass.length], new int[tClass.length], tClass, tNbrBond);
        openQ = new int[ids.size()];
        freeT = new int[ids.size()];
        for (int c : qClass) {
            openQ[c]++;
        }
        for (int c : tClass) {
            freeT[c]++;
        }
        tBondAt = new int[nt][nt];
        for (int i = 0; i < nt; i++) {
            Arrays.fill(tBondAt[i], -1);
            for (int k = 0; k < tNbr[i].length; k++) {
                tBondAt[i][tNbr[i][k]] = tNbrBond[i][k];
            }
        }
        // breadth-first from the most connected atom of each component, so that bonds close early
        order = new int[nq];
        pos = new int[nq];
        Arrays.fill(pos, -1);
        int n = 0;
        while (n < nq) {
            int root = -1;
            for (int i = 0; i < nq; i++) {
                if (pos[i] < 0 && (root < 0 || qNbr[i].length > qNbr[root].length)) {
                    root = i;
                }
            }
            pos[root] = n;
            order[n++] = root;
            for (int h = pos[root]; h < n; h++) {
                for (int k : qNbr[order[h]]) {
                    if (pos[k] < 0) {
                        pos[k] = n;
                        order[n++] = k;
                    }
                }
            }
        }
    }

    /** Neighbour lists of m; fills the atom labels, bond ends, bond classes and the bond to each neighbour. */
    private int[][] graph(Molecule m, HashMap<String, Integer> ids, int[] label, int[] b1, int[] b2, int[] cls,
            int[][] nb) {
        for (int i = 0; i < label.length; i++) {
            label[i] = id(ids, atomKey(m.getAtom(i)));
        }
        java.util.IdentityHashMap<MolAtom, Integer> idx = m.indexMap();
        int[] deg = new int[label.length];
        for (int b = 0; b < cls.length; b++) {
            MolBond bond = m.getBond(b);
            b1[b] = idx.get(bond.getAtom1());
            b2[b] = idx.get(bond.getAtom2());
            int l1 = Math.min(label[b1[b]], label[b2[b]]);
            int l2 = Math.max(label[b1[b]], label[b2[b]]);
            cls[b] = id(ids, "bond " + (bondTypeMatch ? bond.getType() : 0) + " " + l1 + " " + l2);
            deg[b1[b]]++;
            deg[b2[b]]++;
        }
        int[][] nbr = new int[deg.length][];
        for (int i = 0; i < deg.length; i++) {
            nbr[i] = new int[deg[i]];
            nb[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int b = 0; b < cls.length; b++) {
            nb[b1[b]][deg[b1[b]]] = b;
            nbr[b1[b]][deg[b1[b]]++] = b2[b];
            nb[b2[b]][deg[b2[b]]] = b;
            nbr[b2[b]][deg[b2[b]]++] = b1[b];
        }
        return nbr;
    }

    private static int id(HashMap<String, Integer> ids, String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = ids.size();
            ids.put(key, id);
        }
        return id;
    }

    /**
     * What an atom is matched by: its code, symbol and list (query and pseudo atoms by code and
     * symbol) unless atom types are ignored, then the properties asked for.
     */
    private String atomKey(MolAtom a) {
        StringBuilder key = new StringBuilder("atom");
        if (atomTypeMatch) {
            key.append(' ').append(a.getAtno()).append(' ').append(a.getSymbol()).append(Arrays.toString(a.getList()));
        }
        key.append(chargeMatch ? " c" + a.getCharge() : "").append(isotopeMatch ? " i" + a.getMassno() : "");
        key.append(atomMapMatch ? " m" + a.getAtomMap() : "").append(hybridizationMatch ? " h" + hybridization(a) : "");
        return key.toString();
    }

    /** 1 sp, 2 sp2, 3 sp3, from the bond types around the atom. */
    private static int hybridization(MolAtom a) {
        int doubles = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            int type = a.getBond(k).getType();
            if (type == MolBond.TRIPLE) {
                return 1;
            }
            doubles += type == MolBond.DOUBLE ? 2 : type == MolBond.AROMATIC ? 1 : 0;
        }
        return doubles >= 4 ? 1 : doubles > 0 ? 2 : 3;
    }

    /** Counts a tested atom pair; false once a limit stops the search. */
    private boolean step() {
        steps++;
        if (stepLimit >= 0 && steps > stepLimit) {
            stop = TerminationCause.STEP_LIMIT;
        } else if (System.currentTimeMillis() >= deadline) {
            stop = TerminationCause.TIME_LIMIT;
        } else if (steps > stepCap) {
            stop = TerminationCause.FINISHED;
        }
        return stop == null;
    }

    /** The bonds to already mapped neighbours that query atom q on target atom t would close. */
    private int gain(int[] m, int q, int t) {
        int g = 0;
        for (int k = 0; k < qNbr[q].length; k++) {
            int n = m[qNbr[q][k]];
            if (n >= 0 && tBondAt[t][n] >= 0 && tClass[tBondAt[t][n]] == qClass[qNbrBond[q][k]]) {
                g++;
            }
        }
        return g;
    }

    /**
     * Grows a mapping from every compatible pair of bonded atoms, each time adding the pair that
     * closes the most bonds, and starting a new component when no pair closes any.
     */
    private void greedy() {
        int nt = tNbr.length;
        for (int q0 : order) {
            for (int t0 = 0; t0 < nt && qNbr[q0].length > 0; t0++) {
                if (qLabel[q0] != tLabel[t0] || tNbr[t0].length == 0) {
                    continue;
                }
                if (!step()) {
                    return;
                }
                int[] m = new int[nq];
                Arrays.fill(m, -1);
                boolean[] u = new boolean[nt];
                m[q0] = t0;
                u[t0] = true;
                while (true) {
                    int bq = -1;
                    int bt = -1;
                    int bg = 0;
                    for (int qa = 0; qa < nq; qa++) {
                        for (int k = 0; m[qa] >= 0 && k < qNbr[qa].length; k++) {
                            int qn = qNbr[qa][k];
                            for (int tn : tNbr[m[qa]]) {
                                if (m[qn] < 0 && !u[tn] && qLabel[qn] == tLabel[tn]) {
                                    if (!step()) {
                                        consider(m);
                                        return;
                                    }
                                    int g = gain(m, qn, tn);
                                    if (g > bg) {
                                        bq = qn;
                                        bt = tn;
                                        bg = g;
                                    }
                                }
                            }
                        }
                    }
                    if (bq < 0) {
                        // nothing extends the mapping: start another component at a free common bond
                        int[] seed = seed(m, u);
                        if (seed == null) {
                            break;
                        }
                        if (!step()) {
                            consider(m);
                            return;
                        }
                        bq = seed[0];
                        bt = seed[1];
                    }
                    m[bq] = bt;
                    u[bt] = true;
                }
                consider(m);
                if (bestScore >= limit) {
                    return;
                }
            }
        }
    }

    /** A free query atom and a free target atom that start a common bond, null if none is left. */
    private int[] seed(int[] m, boolean[] u) {
        for (int qa = 0; qa < nq; qa++) {
            for (int k = 0; m[qa] < 0 && k < qNbr[qa].length; k++) {
                for (int ta = 0; m[qNbr[qa][k]] < 0 && ta < tNbr.length; ta++) {
                    for (int j = 0; !u[ta] && qLabel[qa] == tLabel[ta] && j < tNbr[ta].length; j++) {
                        int tb = tNbr[ta][j];
                        if (!u[tb] && qLabel[qNbr[qa][k]] == tLabel[tb]
                                && qClass[qNbrBond[qa][k]] == tClass[tNbrBond[ta][j]]) {
                            return new int[] {qa, ta};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Branch and bound over the query atom order[d]: each free compatible target atom, or none. */
    private void extend(int d) {
        if (d == nq) {
            consider(map);
            if (bestScore >= limit) {
                stop = TerminationCause.OPTIMAL;
            }
            return;
        }
        int spare = 0;
        for (int c = 0; c < openQ.length; c++) {
            spare += Math.min(openQ[c], freeT[c]);
        }
        if (matched + spare <= bestScore) {
            return;
        }
        int q = order[d];
        boolean anchored = false;
        for (int k : qNbr[q]) {
            anchored |= pos[k] < d && map[k] >= 0;
        }
        // the bonds to mapped earlier atoms are decided here: closed by the target atom, or lost
        open(q, d, true, -1);
        int nt = tNbr.length;
        int[] cand = new int[nt];
        int[] gains = new int[nt];
        int n = 0;
        for (int t = 0; t < nt && qNbr[q].length > 0; t++) {
            if (!used[t] && qLabel[q] == tLabel[t]) {
                int g = gain(map, q, t);
                if (g > 0 || !anchored || mode != SearchMode.STANDARD) {
                    // insertion by gain, so the most promising pairs come first
                    int i = n++;
                    for (; i > 0 && gains[i - 1] < g; i--) {
                        cand[i] = cand[i - 1];
                        gains[i] = gains[i - 1];
                    }
                    cand[i] = t;
                    gains[i] = g;
                }
            }
        }
        for (int i = 0; i < n && stop == null; i++) {
            if (!step()) {
                consider(map);
                break;
            }
            int t = cand[i];
            map[q] = t;
            for (int k = 0; k < tNbr[t].length; k++) {
                if (used[tNbr[t][k]]) {
                    freeT[tClass[tNbrBond[t][k]]]--;
                }
            }
            used[t] = true;
            matched += gains[i];
            extend(d + 1);
            matched -= gains[i];
            used[t] = false;
            for (int k = 0; k < tNbr[t].length; k++) {
                if (used[tNbr[t][k]]) {
                    freeT[tClass[tNbrBond[t][k]]]++;
                }
            }
            map[q] = -1;
        }
        if (stop == null) {
            // q left out: its bonds to the atoms still to come can no longer match
            open(q, d, false, -1);
            extend(d + 1);
            open(q, d, false, 1);
        }
        open(q, d, true, 1);
    }

    /** Adds delta to the open bond count of q's bonds to mapped earlier, or to later, neighbours. */
    private void open(int q, int d, boolean earlier, int delta) {
        for (int k = 0; k < qNbr[q].length; k++) {
            int n = qNbr[q][k];
            if (earlier ? pos[n] < d && map[n] >= 0 : pos[n] > d) {
                openQ[qClass[qNbrBond[q][k]]] += delta;
            }
        }
    }

    /** Keeps m if the bonds it leaves after the component rules beat the best so far. */
    private void consider(int[] m) {
        int[] bmap = bondsUnder(m);
        components(bmap);
        int s = count(bmap);
        if (s > bestScore) {
            bestScore = s;
            best = m.clone();
        }
    }

    /** The target bond each query bond maps onto under m, -1 where it maps onto none. */
    private int[] bondsUnder(int[] m) {
        int[] bmap = new int[qb1.length];
        for (int b = 0; b < bmap.length; b++) {
            int u = m[qb1[b]];
            int v = m[qb2[b]];
            int tb = u >= 0 && v >= 0 ? tBondAt[u][v] : -1;
            bmap[b] = tb >= 0 && tClass[tb] == qClass[b] ? tb : -1;
        }
        return bmap;
    }

    /**
     * Drops from bmap the bonds of the components that the rules remove (under the minimum size,
     * or not the largest); returns the component root of each query atom.
     */
    private int[] components(int[] bmap) {
        int[] root = new int[nq];
        for (int i = 0; i < nq; i++) {
            root[i] = i;
        }
        for (int b = 0; b < bmap.length; b++) {
            if (bmap[b] >= 0) {
                root[find(root, qb1[b])] = find(root, qb2[b]);
            }
        }
        int[] size = new int[nq];
        for (int b = 0; b < bmap.length; b++) {
            if (bmap[b] >= 0) {
                size[find(root, qb1[b])]++;
            }
        }
        int largest = 0;
        for (int i = 0; i < nq; i++) {
            largest = size[i] > size[largest] ? i : largest;
        }
        for (int b = 0; b < bmap.length; b++) {
            int r = bmap[b] >= 0 ? find(root, qb1[b]) : -1;
            if (r >= 0 && (size[r] < minComponentSize || (keepLargest && r != largest))) {
                bmap[b] = -1;
            }
        }
        return root;
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) {
            root[i] = root[root[i]];
            i = root[i];
        }
        return i;
    }

    /** Turns the best atom map into the atom and bond mappings of the common bonds. */
    private void setResult(int qBonds, int tBonds, int tAtoms) {
        bondMapping = bondsUnder(best);
        int[] root = components(bondMapping);
        atomMapping = new int[nq];
        Arrays.fill(atomMapping, -1);
        atomReverseMapping = new int[tAtoms];
        Arrays.fill(atomReverseMapping, -1);
        bondReverseMapping = new int[tBonds];
        Arrays.fill(bondReverseMapping, -1);
        boolean[] comp = new boolean[nq];
        componentCount = 0;
        for (int b = 0; b < qBonds; b++) {
            if (bondMapping[b] >= 0) {
                bondReverseMapping[bondMapping[b]] = b;
                for (int a : new int[] {qb1[b], qb2[b]}) {
                    atomMapping[a] = best[a];
                    atomReverseMapping[best[a]] = a;
                }
                int r = find(root, qb1[b]);
                componentCount += comp[r] ? 0 : 1;
                comp[r] = true;
            }
        }
    }

    public int getAtomCount() {
        return count(atomMapping);
    }

    public int getBondCount() {
        return bondCount();
    }

    private int bondCount() {
        return count(bondMapping);
    }

    private static int count(int[] mapping) {
        int n = 0;
        for (int i : mapping) {
            n += i >= 0 ? 1 : 0;
        }
        return n;
    }

    public int getComponentCount() {
        return componentCount;
    }

    public int[] getAtomMapping() {
        return atomMapping.clone();
    }

    public int[] getAtomReverseMapping() {
        return atomReverseMapping.clone();
    }

    public int[] getBondMapping() {
        return bondMapping.clone();
    }

    public int[] getBondReverseMapping() {
        return bondReverseMapping.clone();
    }

    public TerminationCause getTerminationCause() {
        return cause;
    }

    public MolAtom[] getMatchedQueryAtoms() {
        return atoms(query, atomMapping, true, false);
    }

    public MolAtom[] getMatchedTargetAtoms() {
        return atoms(target, atomMapping, true, true);
    }

    public MolAtom[] getUnmatchedQueryAtoms() {
        return atoms(query, atomMapping, false, false);
    }

    public MolAtom[] getUnmatchedTargetAtoms() {
        return atoms(target, atomReverseMapping, false, false);
    }

    public MolBond[] getMatchedQueryBonds() {
        return bonds(query, bondMapping, true, false);
    }

    public MolBond[] getMatchedTargetBonds() {
        return bonds(target, bondMapping, true, true);
    }

    public MolBond[] getUnmatchedQueryBonds() {
        return bonds(query, bondMapping, false, false);
    }

    public MolBond[] getUnmatchedTargetBonds() {
        return bonds(target, bondReverseMapping, false, false);
    }

    /** The atoms of m whose mapping is (un)set, in index order; the mapped-to atoms with image. */
    private static MolAtom[] atoms(Molecule m, int[] mapping, boolean mapped, boolean image) {
        MolAtom[] r = new MolAtom[mapped ? count(mapping) : mapping.length - count(mapping)];
        int n = 0;
        for (int i = 0; i < mapping.length; i++) {
            if ((mapping[i] >= 0) == mapped) {
                r[n++] = m.getAtom(image ? mapping[i] : i);
            }
        }
        return r;
    }

    private static MolBond[] bonds(Molecule m, int[] mapping, boolean mapped, boolean image) {
        MolBond[] r = new MolBond[mapped ? count(mapping) : mapping.length - count(mapping)];
        int n = 0;
        for (int i = 0; i < mapping.length; i++) {
            if ((mapping[i] >= 0) == mapped) {
                r[n++] = m.getBond(image ? mapping[i] : i);
            }
        }
        return r;
    }

    /**
     * The common substructure as a new molecule, cut from the target as searched: its atoms in
     * ascending order of their target index, then its bonds in target order. An atom that loses
     * bonds gets implicit hydrogens in their place; stereo is not carried over.
     */
    public Molecule getAsMolecule() {
        Molecule mcs = new Molecule();
        if (searchedTarget == null) {
            return mcs;
        }
        Molecule copy = searchedTarget.cloneMolecule();
        MolAtom[] atoms = copy.getAtomArray();
        MolBond[] bonds = copy.getBondArray();
        for (int b = 0; b < bonds.length; b++) {
            MolAtom a1 = bonds[b].getAtom1();
            MolAtom a2 = bonds[b].getAtom2();
            copy.removeBond(bonds[b]);
            if (bondReverseMapping[b] < 0) {
                int order = bonds[b].getType() == MolBond.DOUBLE || bonds[b].getType() == MolBond.TRIPLE
                        ? bonds[b].getType() : 1;
                for (MolAtom a : new MolAtom[] {a1, a2}) {
                    if (a.getAtno() >= 1 && a.getAtno() <= 109) {
                        a.setImplicitHcount(a.getImplicitHcount() + order);
                    }
                }
            }
        }
        for (int i = 0; i < atoms.length; i++) {
            if (atomReverseMapping[i] >= 0) {
                atoms[i].setTetrahedral(null, false);
                mcs.add(atoms[i]);
            }
        }
        for (int b = 0; b < bonds.length; b++) {
            if (bondReverseMapping[b] >= 0) {
                mcs.add(new MolBond(bonds[b].getAtom1(), bonds[b].getAtom2(), bonds[b].getType()));
            }
        }
        mcs.setDim(searchedTarget.getDim());
        return mcs;
    }
}
