package beldetia.sss.search;

import beldetia.core.calculations.BondClassifier;
import beldetia.sss.screen.util.GenericQueryAtom;
import beldetia.sss.screen.util.GenericQueryAtomHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.MinimumCycleBasis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * The atom-by-atom search that every search mode ends in: a backtracking search that extends a
 * partial mapping of the query atoms onto the target atoms one query atom at a time, each next
 * atom bonded to one already mapped, so that only the target neighbours of its image need be
 * tried. The state of the backtracking is kept between calls, so findNextHit resumes where the
 * last hit was found.
 */
public class StructureSearch extends Search {
    /**
     * Marks a query atom with no target atom in map and forced; as an entry of a candidate list it
     * offers to leave the atom unmapped.
     */
    private static final int FREE = -1;

    /**
     * False makes findNextHit start again from the first hit, so each change of options or
     * pre-match takes effect on the next call.
     */
    private boolean prepared = false;
    private boolean noHit;
    private int searchType;
    private boolean wholeGraph;
    private boolean exactAtoms;
    private boolean exactBonds;
    private int qn;
    private int tn;
    private boolean[] qActive;
    private boolean[] tAllowed;
    // the connection tables of query and target, from the last preparation
    protected int[][] qCtab;
    protected int[][] tCtab;
    private int[][] qNbr;
    private MolBond[][] qNbrBond;
    private int[][] tNbr;
    private MolBond[][] tNbrBond;
    /**
     * The target atom each pre-matched query atom must take, FREE for the others.
     */
    private int[] forced;
    // the query neighbours of each atom that may stay unmapped
    private int[] slack;
    /**
     * The active query atoms in the order they are placed. parent holds, at the same position, the
     * query atom each was reached from, or -1 for the first atom of a component.
     */
    private int[] order;
    private int[] parent;
    /**
     * The target atom of each query atom at the current depth, FREE while unplaced or left
     * unmapped; used marks the target atoms taken.
     */
    private int[] map;
    private boolean[] used;
    /**
     * Per depth, the candidate list and the index of the next candidate to try; a null list is
     * built when that depth is next reached.
     */
    private int[][] cands;
    private int[] pos;
    /**
     * The count of placed atoms of order; it equals order.length right after a complete mapping is
     * returned.
     */
    private int depth;
    /**
     * Cache of atomMatches per query and target atom: 0 not yet asked, 1 matches, 2 does not.
     */
    private byte[][] compat;
    /**
     * The sorted target atom lists of the hits returned so far, as strings such as "[1, 4, 7]".
     */
    private HashSet<String> seen;
    /**
     * The time past which nextMapping throws; each call of next sets it again.
     */
    private long deadline;
    private int ticks;

    // target ring data, computed when the query asks for it
    private BondClassifier rings;
    private int[] ringCount;
    private int[] smallestRing;

    @Override
    public void setSearchOptions(MolSearchOptions options) {
        super.setSearchOptions(options);
        prepared = false;
    }

    @Override
    public void clearMatch() {
        super.clearMatch();
        prepared = false;
        // the query or the target may change with the pre-match
        qCtab = null;
        tCtab = null;
    }

    @Override
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        super.addMatch(queryAtoms, targetAtoms, length);
        prepared = false;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        prepare();
        return next();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (!prepared) {
            return findFirstHit();
        }
        return next();
    }

    @Override
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        Hashtable<String, Boolean> directions = new Hashtable<String, Boolean>();
        // On a stereo mismatch no directions are given, and with stereo off the table stays empty.
        if (stereoMode() != 1 && !checkStereo(hit, directions)) {
            directions.clear();
        }
        return directions;
    }

    /** Whether query atom q may map to target atom t, by the atoms alone. */
    protected boolean atomMatches(int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        if (!atomTypeMatches(qa, ta)) {
            return false;
        }
        int qz = qa.getAtno();
        if (qz == MolAtom.RGROUP || qz == MolAtom.PSEUDO) {
            // they stand for groups, whose charge, isotope and hydrogens they do not say
            return true;
        }
        // Search type 5 is duplicate search, which compares charge and isotope even where the
        // query leaves them 0.
        boolean duplicate = searchType == 5;
        if (!valueMatches(searchOptions.getChargeMatching(), duplicate, qa.getCharge(), ta.getCharge())
                || !valueMatches(searchOptions.getIsotopeMatching(), duplicate, qa.getMassno(),
                        ta.getMassno())) {
            return false;
        }
        int hMode = searchOptions.getImplicitHMatching();
        // Mode 1 ignores hydrogens, 2 wants at least the query's count in the target and 3 the
        // same count. A query CH matches a CH3 under 2 but not under 3.
        if (hMode != 1) {
            int th = ta.getImplicitHcount() + ta.getExplicitHcount();
            int qh = qa.getImplicitHcount() + qa.getExplicitHcount();
            // the H count of a list or generic atom says nothing, so only elements compare it
            boolean element = qz >= 1 && qz <= 109;
            if (!propMatches(qa, "H", th) || (element && hMode == 2 && th < qh)
                    || (element && hMode == 3 && th != qh)) {
                return false;
            }
        }
        if (qa.hasQProps()) {
            boolean aromatic = false;
            int heavy = 0;
            for (int k = 0; k < ta.getBondCount(); k++) {
                aromatic |= ta.getBond(k).getType() == MolBond.AROMATIC;
                heavy += ta.getLigand(k).getAtno() == 1 ? 0 : 1;
            }
            if (!propMatches(qa, "a", aromatic ? 1 : 0) || !propMatches(qa, "s", heavy)) {
                return false;
            }
            if (qa.getQProp("R") != null || qa.getQProp("r") != null || qa.getQProp("rb") != null) {
                findRings();
                int ringBonds = 0;
                // Only bonds to allowed target atoms are counted.
                for (int k = 0; k < tNbr[t].length; k++) {
                    ringBonds += rings.isRingBond(t, tNbr[t][k]) ? 1 : 0;
                }
                return propMatches(qa, "R", ringCount[t]) && propMatches(qa, "r", smallestRing[t])
                        && propMatches(qa, "rb", ringBonds);
            }
        }
        return true;
    }

    /**
     * Whether query atom q may stay without a target atom in a hit; the subclass for R atoms
     * that may stand for an H or nothing says so.
     */
    protected boolean mayStayUnmapped(int q) {
        return false;
    }

    /**
     * Whether query atom q stands for a group of target atoms, so that its bonds in the target
     * need not all be mapped in full and full fragment search.
     */
    protected boolean isGroupAtom(int q) {
        return false;
    }

    /**
     * The target atoms each query atom covers in the hit, or null where the hit does not hold.
     * Here each mapped atom covers its own target atom.
     */
    protected int[][] groupHit(int[] hit) {
        int[][] group = new int[hit.length][];
        for (int i = 0; i < hit.length; i++) {
            group[i] = hit[i] < 0 ? new int[0] : new int[]{hit[i]};
        }
        return group;
    }

    /** Whether target atom t is not excluded. */
    protected boolean isTargetAllowed(int t) {
        return tAllowed[t];
    }

    // ---- preparation

    private void prepare() {
        // Set before the checks, so a query or target that gives no hit is not prepared again on
        // each findNextHit.
        prepared = true;
        stopped = false;
        noHit = query == null || target == null;
        if (noHit) {
            return;
        }
        searchType = searchOptions.getSearchType();
        // Search types 4, 5 and 7 are full, duplicate and full fragment search; the subgraph
        // option turns off their whole-graph checks.
        wholeGraph = !searchOptions.isSubgraphSearch()
                && (searchType == 4 || searchType == 5 || searchType == 7);
        exactAtoms = searchOptions.isExactQueryAtomMatching() || searchType == 5;
        exactBonds = searchOptions.isExactBondMatching() || searchType == 5;
        qn = query.getAtomCount();
        tn = target.getAtomCount();
        qActive = mask(qn, excludedQueryAtoms);
        tAllowed = mask(tn, excludedTargetAtoms);
        // Each ctab row lists an atom's neighbours in the order of its bonds; neighbours relies on
        // that to pair a neighbour with getBond at the same index.
        qCtab = query.getCtab();
        tCtab = target.getCtab();
        qNbr = new int[qn][];
        qNbrBond = new MolBond[qn][];
        neighbours(query, qCtab, qActive, qNbr, qNbrBond);
        tNbr = new int[tn][];
        tNbrBond = new MolBond[tn][];
        neighbours(target, tCtab, tAllowed, tNbr, tNbrBond);
        // The ring data belongs to the old target and is rebuilt only when a query property or
        // bond flag asks for it.
        rings = null;
        compat = new byte[qn][tn];
        seen = new HashSet<String>();
        forced = new int[qn];
        Arrays.fill(forced, FREE);
        for (int i = 0; i < preMatchLength; i++) {
            int q = preMatchQueryAtoms[i];
            int t = preMatchTargetAtoms[i];
            // t is not checked against the exclusions here, as feasible rejects an excluded t when
            // the atom is placed. The same pair given twice is kept once.
            if (q < 0 || q >= qn || t < 0 || t >= tn || !qActive[q]
                    || (forced[q] != FREE && forced[q] != t)) {
                // a pre-match that cannot hold leaves no hit
                noHit = true;
                return;
            }
            forced[q] = t;
        }
        int active = count(qActive);
        slack = new int[qn];
        boolean groups = false;
        for (int q = 0; q < qn; q++) {
            groups |= qActive[q] && isGroupAtom(q);
            for (int k = 0; k < qNbr[q].length; k++) {
                // feasible lowers the least target degree of a query atom by this count.
                slack[q] += mayStayUnmapped(qNbr[q][k]) ? 1 : 0;
            }
        }
        // without group atoms, full and duplicate search map atom onto atom
        if (active == 0 || (wholeGraph && searchType != 7 && !groups && active != count(tAllowed))) {
            noHit = true;
            return;
        }
        buildOrder(active);
        map = new int[qn];
        Arrays.fill(map, FREE);
        used = new boolean[tn];
        cands = new int[order.length][];
        pos = new int[order.length];
        depth = 0;
    }

    /**
     * A null array excludes nothing, and indices outside 0 to n-1 are ignored.
     */
    private static boolean[] mask(int n, int[] excluded) {
        boolean[] m = new boolean[n];
        Arrays.fill(m, true);
        for (int i = 0; excluded != null && i < excluded.length; i++) {
            if (excluded[i] >= 0 && excluded[i] < n) {
                m[excluded[i]] = false;
            }
        }
        return m;
    }

    private static int count(boolean[] m) {
        int c = 0;
        for (boolean b : m) {
            c += b ? 1 : 0;
        }
        return c;
    }

    /**
     * Keeps only neighbours marked in active, so excluded atoms act as if absent from the graph;
     * nbrBond[i][k] is the bond to nbr[i][k].
     */
    private static void neighbours(Molecule mol, int[][] ctab, boolean[] active, int[][] nbr,
            MolBond[][] nbrBond) {
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = mol.getAtom(i);
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int k = 0; k < ctab[i].length; k++) {
                if (active[ctab[i][k]]) {
                    list.add(k);
                }
            }
            nbr[i] = new int[list.size()];
            nbrBond[i] = new MolBond[list.size()];
            for (int k = 0; k < list.size(); k++) {
                nbr[i][k] = ctab[i][list.get(k)];
                nbrBond[i][k] = a.getBond(list.get(k));
            }
        }
    }

    /**
     * Orders the active query atoms breadth first, pre-matched atoms first, then each further
     * component from its most connected atom, so each atom but a component's first has a mapped
     * parent whose target neighbours are its only candidates.
     */
    private void buildOrder(int active) {
        order = new int[active];
        parent = new int[active];
        boolean[] placed = new boolean[qn];
        int n = 0;
        int head = 0;
        while (n < active) {
            // A pre-matched atom is taken first while any is left, then the one with most active
            // neighbours; on a tie the lowest index wins.
            int start = -1;
            for (int q = 0; q < qn; q++) {
                if (qActive[q] && !placed[q] && (start < 0 || better(q, start))) {
                    start = q;
                }
            }
            placed[start] = true;
            parent[n] = -1;
            order[n++] = start;
            // head runs on across components, since order is one queue. Each active atom is placed
            // exactly once, as qNbr holds only active atoms.
            for (; head < n; head++) {
                int q = order[head];
                for (int k = 0; k < qNbr[q].length; k++) {
                    int r = qNbr[q][k];
                    if (!placed[r]) {
                        placed[r] = true;
                        parent[n] = q;
                        order[n++] = r;
                    }
                }
            }
        }
    }

    /** A pre-matched atom first, then the one with more neighbours. */
    private boolean better(int q, int than) {
        // Where exactly one of the two is pre-matched, that one wins.
        if ((forced[q] != FREE) != (forced[than] != FREE)) {
            return forced[q] != FREE;
        }
        return qNbr[q].length > qNbr[than].length;
    }

    // ---- the backtracking

    private SearchHit next() throws SearchException {
        if (noHit) {
            return null;
        }
        long limit = searchOptions.getTimeoutLimitMilliseconds();
        long now = System.currentTimeMillis();
        // A limit near Long.MAX_VALUE would overflow now + limit into a negative deadline and time
        // out at once, so it is clamped.
        deadline = limit > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + limit;
        // The first increment gives 0, so the clock is read on the first step.
        ticks = -1;
        while (nextMapping()) {
            // Copied because the backtracking changes map after the hit is returned.
            int[] hit = map.clone();
            int[][] group = groupHit(hit);
            // A mapping that fails any of these checks is skipped, and the backtracking goes on
            // from it.
            if (group == null || !covers(group)
                    || (stereoMode() != 1 && !checkStereo(hit, new Hashtable<String, Boolean>()))
                    || !passesComparators(hit) || !isNew(group)) {
                continue;
            }
            return new SearchHit(hit, group);
        }
        // Once the mappings run out, later calls return null without searching.
        noHit = true;
        return null;
    }

    /** Advances the backtracking to the next complete mapping; false when there is none. */
    private boolean nextMapping() throws SearchException {
        int n = order.length;
        // After a returned hit, the last atom is taken back so that its next candidate is tried.
        if (depth == n) {
            unmap(--depth);
        }
        while (depth >= 0) {
            if (stopped) {
                // A stopped search ends like an exhausted one, and next then returns no further
                // hit.
                return false;
            }
            // the clock is read on the first step of a call and every 1024 steps after it
            if ((++ticks & 1023) == 0 && System.currentTimeMillis() > deadline) {
                throw new SearchException("Search timed out after "
                        + searchOptions.getTimeoutLimitMilliseconds() + " ms");
            }
            int q = order[depth];
            if (cands[depth] == null) {
                cands[depth] = candidates(depth);
                pos[depth] = 0;
            }
            boolean placed = false;
            while (pos[depth] < cands[depth].length && !placed) {
                int t = cands[depth][pos[depth]++];
                // Leaving the atom unmapped takes no target atom and needs no check.
                if (t == FREE || feasible(q, t)) {
                    map[q] = t;
                    if (t >= 0) {
                        used[t] = true;
                    }
                    placed = true;
                }
            }
            if (placed) {
                if (++depth == n) {
                    return true;
                }
            } else {
                // The list is dropped because the parent's image, and so the candidates, may
                // differ when this depth is reached again. The atom one level up then moves on to
                // its next candidate.
                cands[depth] = null;
                if (--depth >= 0) {
                    unmap(depth);
                }
            }
        }
        return false;
    }

    private void unmap(int d) {
        int q = order[d];
        if (map[q] >= 0) {
            used[map[q]] = false;
        }
        map[q] = FREE;
    }

    private int[] candidates(int d) {
        int q = order[d];
        int[] c;
        // A pre-matched atom has its one target atom, which feasible still checks.
        if (forced[q] != FREE) {
            c = new int[]{forced[q]};
        } else if (parent[d] >= 0 && map[parent[d]] >= 0) {
            // This is the neighbour array itself; it is only read here, and copyOf below builds a
            // new array.
            c = tNbr[map[parent[d]]];
        } else {
            c = new int[tn];
            for (int t = 0; t < tn; t++) {
                c[t] = t;
            }
        }
        // FREE comes last, so every target atom is tried before the atom is left out. A
        // pre-matched atom never stays unmapped.
        if (mayStayUnmapped(q) && forced[q] == FREE) {
            c = Arrays.copyOf(c, c.length + 1);
            c[c.length - 1] = FREE;
        }
        return c;
    }

    private boolean feasible(int q, int t) {
        if (used[t] || !tAllowed[t]) {
            return false;
        }
        if (compat[q][t] == 0) {
            compat[q][t] = (byte) (atomMatches(q, t) ? 1 : 2);
        }
        if (compat[q][t] != 1) {
            return false;
        }
        // in full and full fragment search every target bond of the atom is an image
        int degree = tNbr[t].length;
        // Degree counts allowed neighbours only. A query atom with 3 neighbours, one of them an R
        // atom that may stay unmapped, takes a target atom of degree 2 or 3. Group atoms are
        // exempt.
        if (wholeGraph && !isGroupAtom(q)
                && (degree > qNbr[q].length || degree < qNbr[q].length - slack[q])) {
            return false;
        }
        // Only bonds to neighbours already placed are checked. Each query bond is checked once,
        // when its second atom is placed; a bond to an unmapped neighbour is never checked.
        for (int k = 0; k < qNbr[q].length; k++) {
            int r = qNbr[q][k];
            if (map[r] >= 0) {
                MolBond tb = bondTo(t, map[r]);
                if (tb == null || !bondMatches(qNbrBond[q][k], tb, t, map[r])) {
                    return false;
                }
            }
        }
        return true;
    }

    private MolBond bondTo(int t, int u) {
        for (int k = 0; k < tNbr[t].length; k++) {
            if (tNbr[t][k] == u) {
                return tNbrBond[t][k];
            }
        }
        return null;
    }

    private boolean bondMatches(MolBond qb, MolBond tb, int t1, int t2) {
        int q = qb.getType();
        int t = tb.getType();
        boolean typeOk;
        if (exactBonds) {
            typeOk = q == t;
        } else {
            switch (q) {
            case MolBond.ANY:
                typeOk = true;
                break;
            case MolBond.SINGLE_OR_DOUBLE:
                typeOk = t == MolBond.SINGLE || t == MolBond.DOUBLE;
                break;
            case MolBond.SINGLE_OR_AROMATIC:
                typeOk = t == MolBond.SINGLE || t == MolBond.AROMATIC;
                break;
            case MolBond.DOUBLE_OR_AROMATIC:
                typeOk = t == MolBond.DOUBLE || t == MolBond.AROMATIC;
                break;
            default:
                typeOk = q == t;
            }
        }
        // A topology flag also asks whether the target bond lies in a ring or in a chain.
        int topology = qb.getFlags() & MolBond.TOPOLOGY_MASK;
        if (!typeOk || topology == 0) {
            return typeOk;
        }
        findRings();
        return rings.isRingBond(t1, t2) == (topology == MolBond.TOPOLOGY_RING);
    }

    // ---- atom rules

    private boolean atomTypeMatches(MolAtom qa, MolAtom ta) {
        int qz = qa.getAtno();
        int tz = ta.getAtno();
        boolean element = tz >= 1 && tz <= 109;
        // Atom lists are compared sorted, so their order does not matter.
        if (exactAtoms || !element) {
            // a query feature of the target is matched by the same feature only
            return qz == tz && Arrays.equals(sorted(qa.getList()), sorted(ta.getList()))
                    && (qz != MolAtom.ANY || qa.getSymbol().equals(ta.getSymbol()))
                    && (qz != MolAtom.PSEUDO || String.valueOf(qa.getAliasstr()).equals(ta.getAliasstr()))
                    && (qz != MolAtom.RGROUP || qa.getRgroup() == ta.getRgroup());
        }
        switch (qz) {
        case MolAtom.LIST:
            return contains(qa.getList(), tz);
        case MolAtom.NOTLIST:
            return !contains(qa.getList(), tz);
        case MolAtom.ANY:
            GenericQueryAtom g = GenericQueryAtomHandler.fromSymbol(qa.getSymbol());
            // An unknown generic symbol matches no atom.
            return g != null && g.isRepresentedAtomType(tz);
        case MolAtom.RGROUP:
            // an R atom left to this search (undefined, matching any atom) takes any atom
            return true;
        default:
            return qz == tz;
        }
    }

    private static int[] sorted(int[] list) {
        int[] s = list.clone();
        Arrays.sort(s);
        return s;
    }

    private static boolean contains(int[] list, int z) {
        for (int v : list) {
            if (v == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Charge and isotope: 1 ignores them, 2 wants them equal, 0 checks them where the query sets
     * them, and always in duplicate search.
     */
    private static boolean valueMatches(int mode, boolean duplicate, int q, int t) {
        if (mode == 1) {
            return true;
        }
        // Under mode 0 a query charge of 0 takes any target charge, while +1 needs +1. In
        // duplicate search 0 needs 0 as well.
        return (mode == 0 && !duplicate && q == 0) || q == t;
    }

    /** A query property the atom does not set holds; "n+" means at least n. */
    private static boolean propMatches(MolAtom qa, String name, int value) {
        String p = qa.getQProp(name);
        if (p == null) {
            return true;
        }
        int v = qa.getQPropAsInt(name);
        // An "R" value of "2+" holds for an atom in 2 or more smallest rings, and "2" for exactly
        // 2.
        return p.endsWith("+") ? value >= v : value == v;
    }

    /** The ring bonds, the count of smallest rings of each atom and its smallest ring's size. */
    private void findRings() {
        // Built at most once per preparation, since prepare resets rings.
        if (rings != null) {
            return;
        }
        rings = new BondClassifier();
        rings.classify(tCtab);
        ringCount = new int[tn];
        smallestRing = new int[tn];
        for (int[] path : new MinimumCycleBasis(tCtab).paths()) {
            // a path closes on its first atom
            int size = path.length - 1;
            for (int k = 0; k < size; k++) {
                ringCount[path[k]]++;
                // 0 means the atom lies in no ring of the basis yet. In benzene each atom gets a
                // count of 1 and a size of 6.
                if (smallestRing[path[k]] == 0 || size < smallestRing[path[k]]) {
                    smallestRing[path[k]] = size;
                }
            }
        }
    }

    // ---- checks of a complete mapping

    /**
     * Full and full fragment search: the covered target atoms make whole fragments, and in full
     * search all of the target.
     */
    private boolean covers(int[][] group) {
        if (!wholeGraph) {
            return true;
        }
        boolean[] in = new boolean[tn];
        int n = 0;
        for (int[] g : group) {
            for (int t : g) {
                if (!in[t]) {
                    in[t] = true;
                    n++;
                }
            }
        }
        for (int t = 0; t < tn; t++) {
            // Every allowed neighbour of a covered atom must be covered too, so the covered atoms
            // form whole fragments; excluded atoms are left out of this.
            for (int k = 0; in[t] && k < tNbr[t].length; k++) {
                if (!in[tNbr[t][k]]) {
                    return false;
                }
            }
        }
        // Full fragment search ends here; full search also wants every allowed target atom
        // covered.
        return searchType == 7 || n == count(tAllowed);
    }

    private boolean passesComparators(int[] hit) {
        for (MolComparator c : searchOptions.getUserComparators()) {
            if (!c.compare(query, target, hit)) {
                return false;
            }
        }
        return true;
    }

    /** Order-sensitive search returns every mapping; otherwise one hit per set of target atoms. */
    private boolean isNew(int[][] group) {
        if (searchOptions.isOrderSensitiveSearch()) {
            return true;
        }
        // All groups are pooled, so two mappings onto the same target atoms in another order give
        // one hit.
        ArrayList<Integer> atoms = new ArrayList<Integer>();
        for (int[] g : group) {
            for (int t : g) {
                atoms.add(t);
            }
        }
        atoms.sort(null);
        return seen.add(atoms.toString());
    }

    // ---- stereo

    /** 0 default, 1 off, 2 exact; duplicate search compares stereo exactly unless it is off. */
    private int stereoMode() {
        int mode = searchOptions.getStereoSearchType();
        // Only the default mode is raised to exact, and only in duplicate search.
        return mode == 0 && searchType == 5 ? 2 : mode;
    }

    /**
     * Checks the tetrahedral and double bond stereo of the hit and fills the direction of each
     * enhanced stereo group it maps: true where the group keeps its configuration.
     */
    private boolean checkStereo(int[] hit, Hashtable<String, Boolean> directions) {
        boolean exact = stereoMode() == 2;
        boolean qAbs = query.isAbsStereo() || searchOptions.isQueryAbsoluteStereo()
                || !SearchUtil.hasStereoGroups(query);
        boolean tAbs = target.isAbsStereo() || searchOptions.isTargetAbsoluteStereo()
                || !SearchUtil.hasStereoGroups(target);
        for (int q = 0; q < hit.length; q++) {
            if (hit[q] < 0) {
                continue;
            }
            int t = hit[q];
            int qp = query.getLocalParity(q);
            int tp = target.getLocalParity(t);
            // Any parity other than 1 or 2 counts as undefined.
            boolean qDefined = qp == 1 || qp == 2;
            boolean tDefined = tp == 1 || tp == 2;
            // An undefined query centre matches any target centre, except in exact mode, where the
            // target centre must be undefined too.
            if (!qDefined) {
                if (exact && tDefined) {
                    return false;
                }
                continue;
            }
            if (!tDefined) {
                return false;
            }
            int qg = groupType(query.getAtom(q), qAbs);
            int tg = groupType(target.getAtom(t), tAbs);
            // an absolute centre wants an absolute one; an OR centre an absolute or OR one
            if ((qg == MolAtom.STGRP_ABS && tg != MolAtom.STGRP_ABS)
                    || (qg == MolAtom.STGRP_OR && tg != MolAtom.STGRP_ABS && tg != MolAtom.STGRP_OR)
                    || (exact && qg != tg)) {
                return false;
            }
            // clearMatch drops the tables, and getStereoMatchingDirections may run before the next
            // preparation.
            if (qCtab == null) {
                qCtab = query.getCtab();
                tCtab = target.getCtab();
            }
            int sign = mappedSign(references(qCtab[q]), references(tCtab[t]), hit);
            if (sign == 0) {
                return false;
            }
            // A negative sign means the references pair up by an odd permutation, so query parity
            // 1 stands for target parity 2 and the reverse.
            boolean same = (sign > 0 ? qp : 3 - qp) == tp;
            if (qg == MolAtom.STGRP_ABS) {
                if (!same) {
                    return false;
                }
                continue;
            }
            // All centres of one OR or AND group, and all relative centres together, must either
            // keep or invert their configuration. Two centres of &1, one kept and one inverted,
            // fail.
            String key = qg == MolAtom.STGRP_OR ? "|" + query.getAtom(q).getStereoGroupNumber()
                    : qg == MolAtom.STGRP_AND ? "&" + query.getAtom(q).getStereoGroupNumber() : "rel";
            Boolean prev = directions.put(key, same);
            if (prev != null && prev != same) {
                return false;
            }
        }
        return checkDoubleBonds(hit, exact);
    }

    /**
     * A centre without a group is absolute in an absolute molecule, and a molecule without OR or
     * AND groups is absolute, as SMILES stereo is; otherwise it is relative (0).
     */
    private static int groupType(MolAtom a, boolean absolute) {
        int g = a.getStereoGroupType();
        return g == MolAtom.STGRP_NONE && absolute ? MolAtom.STGRP_ABS : g;
    }

    /**
     * The sign of the permutation that takes the query centre's reference order (its neighbours
     * in ascending index, an implicit H last) onto the target centre's, through the hit; the
     * query's implicit H or unmapped neighbour takes the target's remaining reference. 0 where
     * the references do not pair up.
     */
    private static int mappedSign(int[] qRefs, int[] tRefs, int[] hit) {
        // Only centres with 3 or 4 neighbours are compared; any other count gives 0 and fails the
        // check.
        if (qRefs.length != 4 || tRefs.length != 4) {
            return 0;
        }
        int[] image = new int[4];
        boolean[] taken = new boolean[4];
        for (int k = 0; k < 4; k++) {
            image[k] = -1;
            // An implicit H or an unmapped neighbour is left for the second loop. A mapped
            // neighbour whose image is not a reference of the target centre gives 0.
            if (qRefs[k] != Integer.MAX_VALUE && hit[qRefs[k]] >= 0) {
                int j = indexOf(tRefs, hit[qRefs[k]]);
                if (j < 0) {
                    return 0;
                }
                image[k] = tRefs[j];
                taken[j] = true;
            }
        }
        // Left-over query references take the untaken target references in ascending order.
        for (int k = 0; k < 4; k++) {
            for (int j = 0; image[k] < 0 && j < 4; j++) {
                if (!taken[j]) {
                    image[k] = tRefs[j];
                    taken[j] = true;
                }
            }
        }
        return MolAtom.paritySign(image[0], image[1], image[2], image[3]);
    }

    private static int[] references(int[] nbr) {
        // A centre with 3 neighbours gets Integer.MAX_VALUE for its implicit H, which sorts last:
        // neighbours 9, 2, 5 give 2, 5, 9, MAX_VALUE.
        int[] refs = Arrays.copyOf(nbr, nbr.length == 3 ? 4 : nbr.length);
        if (nbr.length == 3) {
            refs[3] = Integer.MAX_VALUE;
        }
        Arrays.sort(refs);
        return refs;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each cis or trans double bond of the query must be the same in the target; in exact mode
     * a query double bond without it must have none in the target either.
     */
    private boolean checkDoubleBonds(int[] hit, boolean exact) {
        java.util.IdentityHashMap<MolAtom, Integer> qIdx = query.indexMap();
        for (int b = 0; b < query.getBondCount(); b++) {
            MolBond qb = query.getBond(b);
            int q2 = qIdx.get(qb.getAtom1());
            int q3 = qIdx.get(qb.getAtom2());
            // Only double bonds with both atoms mapped are checked.
            if (qb.getType() != MolBond.DOUBLE || q2 >= hit.length || q3 >= hit.length
                    || hit[q2] < 0 || hit[q3] < 0) {
                continue;
            }
            if (qb.getCisTrans() == 0) {
                MolBond tb = bondTo(hit[q2], hit[q3]);
                if (exact && tb != null && tb.getCisTrans() != 0) {
                    return false;
                }
                continue;
            }
            Integer q1 = qIdx.get(qb.getCTRef1());
            Integer q4 = qIdx.get(qb.getCTRef2());
            // An unmapped cis/trans reference atom leaves the bond unchecked.
            if (q1 == null || q4 == null || hit[q1] < 0 || hit[q4] < 0) {
                continue;
            }
            if (target.getStereo2(hit[q1], hit[q2], hit[q3], hit[q4]) != qb.getCisTrans()) {
                return false;
            }
        }
        return true;
    }
}
