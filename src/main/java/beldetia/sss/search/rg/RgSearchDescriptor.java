package beldetia.sss.search.rg;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * An R-group query taken apart for RgSearchComplex: the root without its R atoms, one RgNode for
 * each R atom, the R-group definitions by id, and the stereo and substitution count constraints
 * of the root that only the whole combination of root and member hits can check.
 */
public class RgSearchDescriptor {

    /**
     * The options of the search. A substructure type is marked as a subgraph search, so that
     * only the whole-graph types (full, duplicate, full fragment) count the atoms of a hit.
     */
    public MolSearchOptions searchOptions;

    /** One node for each R atom, in the order of the query atoms. */
    public List<RgNode> rgnodes = new ArrayList<RgNode>();

    /** The definitions, indexed by R-group id - 1; null where an id has none. */
    public RgGroup[] rgroups;

    /** The highest R-group id of the definitions and the R atoms. */
    public int maxRGroupId;

    /** The query without its R atoms, the other atoms in the query's order. */
    public Molecule root;

    /**
     * The tetrahedral centres of the root next to an R atom, each {root id of the centre, four
     * neighbour references, query parity, parity sign of the references, query atom stereo,
     * stereo group type, group number}. A reference is a root id (from 1), -k for the first
     * attachment of node k, -k - 1000 for its second, or Integer.MAX_VALUE for the implicit H.
     */
    public List<int[]> chirality = new ArrayList<int[]>();

    /** The substitution count query property of each root atom, 0 where the query sets none. */
    public int[] sCounts;

    /** Some root or member atom is an explicit hydrogen, so the target is searched with its H atoms. */
    public boolean queryHasExplicitH;

    public RgSearchDescriptor(RgMolecule query, MolSearchOptions options) throws SearchException {
        // Only this copy is marked as a subgraph search below; the caller's options are left as
        // they were.
        searchOptions = new MolSearchOptions(2);
        options.clonecopy(searchOptions);
        int type = options.getSearchType();
        // The three whole-graph types keep their own atom counting; every other type becomes a
        // subgraph search.
        if (type != 4 && type != 5 && type != 7) {
            searchOptions.setSubgraphSearch(true);
        }

        int n = query.getAtomCount();
        IdentityHashMap<MolAtom, Integer> qIdx = query.indexMap();
        // the root id (index + 1) of each root atom, and -(k + 1) for the R atom of node k
        int[] ref = new int[n];
        int rootCount = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = query.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                // RgNode and the chirality references hold only a first and a second attachment,
                // so a third bond could not be represented.
                if (a.getBondCount() > 2) {
                    throw new SearchException("R" + a.getRgroup() + " has more than two attachments.");
                }
                // Root atoms are numbered 1, 2, ... in query order, skipping R atoms, and R atoms
                // are numbered -1, -2, .... For the query C, R1, O the refs are 1, -1, 2.
                ref[i] = -(rgnodes.size() + 1);
                rgnodes.add(new RgNode(a.getRgroup(), i, a.getBondCount()));
                maxRGroupId = Math.max(maxRGroupId, a.getRgroup());
            } else {
                ref[i] = ++rootCount;
                queryHasExplicitH |= a.getAtno() == 1;
            }
        }

        for (RgNode node : rgnodes) {
            MolAtom r = query.getAtom(node.idx);
            for (int z = 0; z < node.connections; z++) {
                MolBond b = r.getBond(z);
                // Attachment z is the R atom's z-th bond. Its ref is negative when the R atom is
                // bonded directly to another R atom.
                int x = qIdx.get(b.getOtherAtom(r));
                node.atomMap[z] = ref[x];
                node.bondType[z] = b.getType();
                // Cis/trans across a root double bond is only recorded when the attachment is a
                // root atom.
                if (ref[x] > 0) {
                    addDoubleBondStereo(query, qIdx, ref, node, z, x);
                }
            }
        }

        root = query.cloneRoot();
        // Atoms are removed from the highest index down, so the indices still to be visited stay
        // valid. Each root atom ends at index ref - 1.
        for (int i = n - 1; i >= 0; i--) {
            if (ref[i] < 0) {
                root.removeAtom(root.getAtom(i));
            }
        }
        // This loop relies on that order: root index i is root id i + 1, and sCounts is indexed
        // the same way.
        sCounts = new int[rootCount];
        for (int i = 0; i < rootCount; i++) {
            MolAtom a = root.getAtom(i);
            // the search of the root must not count the members as substituents: the count is
            // checked on the whole combination instead
            sCounts[i] = Math.max(a.getQPropAsInt("s"), 0);
            a.setQProp("s", null);
            // a centre with fewer than three neighbours left has lost more than its implicit H
            // position, so the root search cannot see it; its chirality record checks it
            if (a.getStereoRefs() != null && a.getBondCount() < 3) {
                a.setTetrahedral(null, false);
            }
        }
        // The query still holds the parities and stereo groups that the root lost above, so the
        // chirality records are read from the query.
        addChiralities(query, qIdx, ref, options);

        // The id range also covers definitions that no R atom uses, so rgroups[id - 1] is in
        // bounds for every definition and every R atom.
        for (int g = 0; g < query.getRgroupCount(); g++) {
            maxRGroupId = Math.max(maxRGroupId, query.getRgroupId(g));
        }
        rgroups = new RgGroup[maxRGroupId + 1];
        for (int g = 0; g < query.getRgroupCount(); g++) {
            int id = query.getRgroupId(g);
            // Ids below 1 would index rgroups at a negative position.
            if (id < 1) {
                throw new SearchException("Invalid R-group id: " + id);
            }
            RgGroup group = new RgGroup();
            group.occurence = query.getRgroupOccurrence(g);
            group.restH = query.isRestH(g);
            group.dependency = query.getIfThen(g);
            for (int m = 0; m < query.getRgroupMemberCount(g); m++) {
                Molecule member = query.getRgroupMember(g, m);
                group.members.add(new RgMember(member));
                for (int i = 0; i < member.getAtomCount(); i++) {
                    queryHasExplicitH |= member.getAtom(i).getAtno() == 1;
                }
            }
            rgroups[id - 1] = group;
        }
    }

    /** Without R atoms the root search alone answers, in the mode the options ask for. */
    public boolean isSimpleCase() {
        return rgnodes.isEmpty();
    }

    /**
     * Records the double bonds X=Y of the root next to the root atom x that attachment z of the
     * node is bonded to, with each further neighbour Z of Y: root atoms into rootCT, the
     * attachments of other R atoms into rNodeCT.
     */
    private static void addDoubleBondStereo(RgMolecule query, IdentityHashMap<MolAtom, Integer> qIdx,
                                            int[] ref, RgNode node, int z, int x) {
        MolAtom ax = query.getAtom(x);
        for (int k = 0; k < ax.getBondCount(); k++) {
            int y = qIdx.get(ax.getLigand(k));
            // Only double bonds from X to a root atom Y are used; a double bond to an R atom has
            // no root side to record.
            if (ax.getBond(k).getType() != MolBond.DOUBLE || ref[y] < 0) {
                continue;
            }
            MolAtom ay = query.getAtom(y);
            for (int j = 0; j < ay.getBondCount(); j++) {
                MolAtom az = ay.getLigand(j);
                int w = qIdx.get(az);
                // X is the other end of the same double bond, not a substituent Z of Y.
                if (w == x) {
                    continue;
                }
                // This is the cis/trans of the R atom and Z across X=Y; it is 0 where the query
                // sets none.
                int ct = query.getStereo2(node.idx, x, y, w);
                if (ref[w] > 0) {
                    node.rootCT[z].add(new int[]{ct, ref[x], ref[y], ref[w]});
                } else {
                    // The entry is 0 when the shared bond is the other R atom's first bond, which
                    // matches the bond order its RgNode attachments use.
                    int attachment = az.getBond(0) == ay.getBond(j) ? 0 : 1;
                    node.rNodeCT[z].add(new int[]{ct, ref[x], ref[y], -ref[w], attachment});
                }
            }
        }
    }

    /** Records the defined tetrahedral centres of the root that have an R atom neighbour. */
    private void addChiralities(RgMolecule query, IdentityHashMap<MolAtom, Integer> qIdx, int[] ref,
                                MolSearchOptions options) {
        // When this is true, a centre outside any stereo group counts as an absolute group.
        boolean absolute = query.isAbsStereo() || options.isQueryAbsoluteStereo() || !SearchUtil.hasStereoGroups(query);
        for (int i = 0; i < query.getAtomCount(); i++) {
            MolAtom a = query.getAtom(i);
            int parity = query.getLocalParity(i);
            int bonds = a.getBondCount();
            // Only root atoms with a defined odd or even parity and three or four neighbours are
            // recorded.
            if (ref[i] < 0 || (parity != MolAtom.PARITY_ODD && parity != MolAtom.PARITY_EVEN)
                    || bonds < 3 || bonds > 4) {
                continue;
            }
            int[] ch = new int[10];
            // With three bonds the fourth slot keeps Integer.MAX_VALUE and stands for the implicit
            // H, both here and in ch[4].
            int[] indices = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
            ch[4] = Integer.MAX_VALUE;
            boolean nextToR = false;
            for (int k = 0; k < bonds; k++) {
                MolAtom l = a.getLigand(k);
                int li = qIdx.get(l);
                indices[k] = li;
                if (ref[li] > 0) {
                    ch[k + 1] = ref[li];
                } else {
                    nextToR = true;
                    int node = -ref[li] - 1;
                    // Whether this bond is the R atom's first bond decides between a
                    // first-attachment and a second-attachment reference.
                    ch[k + 1] = l.getBond(0) == a.getBond(k) ? -node : -node - 1000;
                }
            }
            if (!nextToR) {
                continue;
            }
            ch[0] = ref[i];
            ch[5] = parity;
            // The sign is computed over the query indices in bond order, with MAX_VALUE for the
            // implicit H, so it can be compared with a sign taken over the target.
            ch[6] = MolAtom.paritySign(indices[0], indices[1], indices[2], indices[3]);
            ch[7] = RgSearchComplex.getAtomStereo(a, parity);
            int group = a.getStereoGroupType();
            ch[8] = group == MolAtom.STGRP_NONE && absolute ? MolAtom.STGRP_ABS : group;
            ch[9] = a.getStereoGroupNumber();
            chirality.add(ch);
        }
    }
}
