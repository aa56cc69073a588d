/*
 * Finds matches of an R-group query in a target molecule, each reported as a root match extended
 * by one chosen substituent hit per R-node. A MolSearch over the root structure yields root hits
 * one at a time. For each root hit a second MolSearch collects every hit of every R-group member,
 * and checkRootHit builds per-node candidate lists and a pairwise conflict table. It then walks
 * node choices by backtracking, filtering each full combination by attachment-bond coverage,
 * enhanced stereo, exact-graph counts, substitution counts and occurrence rules. findNext keeps
 * the backtracking state in fields between calls, so repeated calls yield further combinations for
 * one root hit before the root search advances, and setTarget clears all per-target state.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.OccurenceParser;
import beldetia.sss.search.RgSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.MolHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Keeps its search state across findNext calls; one instance serves one descriptor and is pointed
 * at new molecules through setTarget.
 */
public class RgSearchComplex implements RgSearcher {

    /**
     * Supplies the root query, the R-groups (looked up as rgroups[id - 1] in checkRootHit), the
     * R-nodes, chirality entries and substitution counts used throughout the search.
     */
    private RgSearchDescriptor descriptor;

    private RgSearch rgSearch; //needed for getting stereo matching information and the query.

    /**
     * this ms is used for searching the substituents
     */
    private MolSearch ms = null;

    /**
     * this ms is used for searching the base structure
     */
    private MolSearch rootSearch = null;

    /**
     * Options as given by the descriptor. rootSearch uses them unchanged in the simple case, ms
     * always gets a copy, and the dirty flag tells initSearcher whether the searchers must be
     * given options again.
     */
    private MolSearchOptions searchOptions;

    private BondTable targetBtab = null; // for counting bonds between the group hit atoms

    /**
     * Cleared by setTarget and whenever findNext fetches a new root hit; while false the member
     * hit lists are stale and searchForSubstituents runs again before checkRootHit.
     */
    private boolean substituentSearchReady = false;

    // true if the target is searched in its hydrogenized form
    private boolean targetHydrogenized = false;

    /**
     * The molecule actually searched: input_target itself, or its hydrogenized clone when the
     * query has explicit hydrogens. All indices in hits, bond tables and targetAtNo refer to this
     * molecule.
     */
    private Molecule target = null;

    // This attribute is used to keep the input value of target
    // since 'target' might be modified by "initHydrogenizeTarget" method.
    private Molecule input_target = null;

    // This is the hydrogenized copy of the original target.
    private Molecule targetWithH = null;

    // atomic numbers of the target atoms
    private int[] targetAtNo = null;

    /**
     * Only rootSearch receives this; ms is created without it.
     */
    private String licenseEnvironment;

    /**
     * Current choice per R-node during backtracking: an index into that node's validHits, or -1
     * while the node is unvisited. It is left at the returned combination so the next call resumes
     * from there.
     */
    int[] hitCombination;

    /**
     * R-nodes in the descriptor's list order; a node's position is its level in the backtracking
     * and its first index in conflicts.
     */
    RgNode[] rgnodes;

    /**
     * Number of R-nodes; each result array gets this many slots beyond the root atoms.
     */
    int rnodeCount;

    /**
     * The current root hit, never modified here; each findNext pass rebuilds lastHit from clones
     * of its arrays so that index rewriting cannot alter it.
     */
    SearchHit hit = null;

    /**
     * Result of the previous call, or null when the next call must fetch a new root hit. While
     * non-null, the next call keeps enumerating combinations for the same root hit.
     */
    SearchHit lastHit = null;

    /**
     * False until checkRootHit has built candidates and conflicts for the current root hit; once
     * true, checkRootHit resumes enumeration at the deepest level instead of rebuilding.
     */
    boolean lastHitInitialized = false;

    /**
     * Indexed as [node1][node2][hit1][hit2]; true means the two candidates cannot be chosen
     * together because they share atoms, disagree in enhanced stereo, break a constraint checked
     * by checkRRCT, or lack a matching bond between two R-nodes.
     */
    boolean[][][][] conflicts = null;

    /**
     * In one molecule, coming from the rootSearch
     * the occurrence count of each R-group.
     */
    int[] rOccurance = null;

    /**
     * In one molecule, coming from the rootSearch
     * all the existing bonds between any two atoms that
     * have an index in the hit map.
     */
    HashSet<Integer> hitBondIndexes = null;

    /**
     * Computed before the no-hit entries are trimmed, so a count above 1 means at least one real
     * candidate besides the no-hit entry.
     */
    boolean[] hasValidHits = null; //set true if there is valid hit for an Rnode

    /**
     * An array containing the indexes of those atoms of the target molecule
     * which should not be present in matches.
     * Can be null.
     */
    private int[] excludedTargetAtoms;

    /**
     * Builds and configures both searchers immediately, so the descriptor must already carry its
     * root, R-groups, nodes and options; the target can be replaced later through setTarget.
     */
    public RgSearchComplex(String licenseEnvironment, RgSearch rgSearch, RgSearchDescriptor descriptor, Molecule target, int[] excludedTargetAtoms) {
        this.licenseEnvironment = licenseEnvironment;
        this.rgSearch = rgSearch;
        this.searchOptions = descriptor.searchOptions;
        this.target = target;
        this.input_target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;

        this.descriptor = descriptor;
        // The array is a snapshot of the node list; nodes added to descriptor.rgnodes later are
        // not searched.
        rgnodes = descriptor.rgnodes.toArray(new RgNode[0]);
        rnodeCount = rgnodes.length;
        // Both searchers are still null here, so initSearcher creates them and always applies
        // options to them.
        initSearcher();
    }

    /**
     * Forgets everything derived from the previous target (hydrogenized clone, bond table, atomic
     * numbers, member hits and resumable state) before deriving target again. rootSearch gets the
     * searched form, which is the hydrogenized clone when the query has explicit hydrogens; ms is
     * retargeted later, inside searchForSubstituents.
     */
    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.excludedTargetAtoms = excludedTargetAtoms;
        input_target = target;
        this.target = target;
        this.targetWithH = null;
        this.targetBtab = null;
        this.targetAtNo = null;
        substituentSearchReady = false;
        lastHit = null;
        lastHitInitialized = false;

        // Must run after input_target is set and targetWithH is cleared, or a clone of the
        // previous molecule would be reused.
        initHydrogenizeTarget();
        if (rootSearch != null) {
            rootSearch.setTarget(target, excludedTargetAtoms);
        }
    }

    /*
    *  This method searches all the R-groups in all member molecules.
    * */
    private void searchForSubstituents() throws SearchException {

        // ms is retargeted here because setTarget only updates rootSearch.
        ms.setTarget(target, excludedTargetAtoms);
        // Old hits of every member are cleared first; groups are scanned by array position 0 to
        // maxRGroupId and null slots are skipped.
        for (int groupIndex = 0; groupIndex < descriptor.maxRGroupId + 1; groupIndex++) {
            RgGroup rg = descriptor.rgroups[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.members.size(); memberIndex++) {
                    RgMember rm = rg.members.get(memberIndex);
                    rm.clearHits();
                }
            }
        }
        for (int groupIndex = 0; groupIndex < descriptor.maxRGroupId + 1; groupIndex++) {
            RgGroup rg = descriptor.rgroups[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.members.size(); memberIndex++) {
                    RgMember rm = rg.members.get(memberIndex);
                    Molecule mol = rm.getMolecule();

                    ms.setQuery(mol);
                    SearchHit hit = null;
                    ArrayList<int[]> hitList = new ArrayList<int[]>();
                    ArrayList<Hashtable<String, Boolean>> stereoList = new ArrayList<Hashtable<String, Boolean>>();
                    // Exhausts the member query. The single hit, its stereo directions and the
                    // group hit are stored in the same order, so position j refers to the same
                    // match in all three lists.
                    while ((hit = ms.findNextHit()) != null) {
                        hitList.add(hit.getSingleHit());
                        Hashtable<String, Boolean> stereoMatching =
                                rgSearch.getStereoMatchingDirections(ms, hit.getSingleHit());
                        stereoList.add(stereoMatching);
                        rm.addGroupHit(hit.getGroupHit());
                    }

                    // Each stored hit is the member's group hit flattened row by row; e.g. the
                    // group hit {{3},{4,9},{5}} becomes {3,4,9,5}. Positions in this flat array
                    // are what checkRootHit indexes with attIndex.
                    int[][] hits = new int[hitList.size()][];
                    for (int hitIndex = 0; hitIndex < hitList.size(); hitIndex++) {
                        int[][] mhit = rm.getGroupHit(hitIndex);
                        int count = 0;
                        // The first pass sums the row lengths so the flat array is allocated once
                        // at its final size.
                        for (int j = 0; j < mhit.length; j++) {
                            count += mhit[j].length;
                        }
                        int[] lhit = new int[count];
                        count = 0;
                        for (int ghitIndex = 0; ghitIndex < mhit.length; ghitIndex++) {
                            for (int k = 0; k < mhit[ghitIndex].length; k++) {
                                lhit[count++] = mhit[ghitIndex][k];
                            }
                        }
                        hits[hitIndex] = lhit;
                    }
                    // A raw array is created because Java cannot create a generic array directly;
                    // it is filled in hit order.
                    Hashtable<String, Boolean>[] stereo = new Hashtable[stereoList.size()];
                    for (int i = 0; i < stereoList.size(); i++) {
                        stereo[i] = stereoList.get(i);
                    }
                    // After this, member hitList[j] and stereoList[j] describe the same match;
                    // checkRootHit and checkRREnhancedStereo rely on that pairing.
                    rm.setHitList(hits);
                    rm.setStereoList(stereo);
                }
            }
        }
    }

    /**
     * Returns the next hit extended with the R-node hits,
     * or null if there are no more hits.
     */
    @Override
    public SearchHit findNext() throws SearchException {
        // Each pass either returns a combination or drops the current root hit and moves to the
        // next one.
        while (true) {
            // lastHit is null at the start, after setTarget and after the combinations of a root
            // hit ran out; only then does the root search advance, and the member hits and
            // candidate lists are rebuilt for the new root hit.
            if (lastHit == null) {
                hit = rootSearch.findNextHit();
                substituentSearchReady = false;
                lastHitInitialized = false;
            }
            if (hit == null) {
                return null;
            }

            // Working copy: the rewriting below must not touch the hit field, which later calls
            // use again to resume this root hit.
            lastHit = new SearchHit(hit.getSingleHit().clone(),
                                    hit.getGroupHit().clone());
            int[] singleHitOld = lastHit.getSingleHit();
            int[][] groupHitOld = lastHit.getGroupHit();

            // The result has one extra slot per R-node after the root atoms. R atoms of the query
            // have no root hit, and their slots are filled from the chosen R-node hits instead.
            int[] singleHitNew = new int[singleHitOld.length + rnodeCount];
            int[][] groupHitNew = new int[singleHitOld.length + rnodeCount][];

            // Stereo directions of the root match; checkRootHit requires each member hit and the
            // final combination to agree with them.
            Hashtable<String, Boolean> hitStereo =
                    rgSearch.getStereoMatchingDirections(rootSearch,
                                                         singleHitOld);
            // The member search runs here, after the root hit is known, because checkRootHit reads
            // the member hit lists.
            if (!substituentSearchReady) {
                searchForSubstituents();
                substituentSearchReady = true;
            }
            // checkRootHit selects the first combination on the first call for this root hit and
            // the next one on later calls; hitCombination then holds the choice per R-node.
            if (checkRootHit(lastHit, hitStereo)) {
                //  Atoms added by hydrogenizing the target have no index in the original target.
                //  In the hit they are replaced by the negated index of their first neighbour.
                if (targetHydrogenized) {
                    // E.g. with an input of 10 atoms, a hit index 12 for an added hydrogen bonded
                    // to atom 3 becomes -3.
                    int maxIndex = input_target.getAtomCount() - 1;
                    for (int hitIndex = 0; hitIndex < singleHitOld.length; hitIndex++) {
                        if (singleHitOld[hitIndex] > maxIndex) {
                            singleHitOld[hitIndex] = -target.getCtab()[singleHitOld[hitIndex]][0];
                            // Negating atom 0 would give 0, a valid index, so that case gets
                            // Integer.MIN_VALUE instead.
                            if (singleHitOld[hitIndex] == 0) {
                                singleHitOld[hitIndex] = Integer.MIN_VALUE;
                            }
                        }
                    }
                }

                // Result positions follow the full query's atom order, not the root query's order.
                Molecule query = rgSearch.getQuery();
                int atomCount = query.getAtomCount();
                int hitIndex = 0;
                for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
                    // Root hit entries are consumed in order only for atoms that are not R atoms,
                    // so the root query must list its atoms in the same order as the full query
                    // minus those atoms.
                    if (query.getAtom(atomIndex).getAtno() != MolAtom.RGROUP) {
                        singleHitNew[atomIndex] = singleHitOld[hitIndex];
                        groupHitNew[atomIndex] = groupHitOld[hitIndex++];
                    } else {
                        // Marks a query R atom whose slot is filled by its R-node below; without
                        // this, unmatched slots would hold 0, which is a valid atom index.
                        singleHitNew[atomIndex] = -Integer.MAX_VALUE;
                    }
                }
                // The no-hit test mirrors checkRootHit: for a node with hasDummy, the last
                // candidate index is its no-hit entry, reported as -1 in both arrays.
                for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {
                    if ((hitCombination[rnIndex] + 1 == rgnodes[rnIndex].validHitCount) &&
                        rgnodes[rnIndex].hasDummy) {
                        singleHitNew[rgnodes[rnIndex].idx] = -1;
                        groupHitNew[rgnodes[rnIndex].idx] = new int[]{ -1 };
                    } else {
                        // memberHit is the flattened group hit of the chosen match; the atom at
                        // the member's primary attachment position becomes the node's single hit.
                        // The group hit lists that atom first and then the others in reverse
                        // order, e.g. memberHit {5,7,9} with attIndex[0] = 1 gives 7 and {7,9,5}.
                        int[] memberHit = rgnodes[rnIndex].validHits[hitCombination[rnIndex]];
                        RgMember rm = rgnodes[rnIndex].validHitMember[hitCombination[rnIndex]];
                        int index = memberHit[rm.attIndex[0]];
                        singleHitNew[rgnodes[rnIndex].idx] = index;
                        groupHitNew[rgnodes[rnIndex].idx] =
                                new int[rgnodes[rnIndex].validHits[hitCombination[rnIndex]].length];
                        int groupHitIndex = 1;
                        groupHitNew[rgnodes[rnIndex].idx][0] = index;
                        for (int atomIndex = memberHit.length - 1; atomIndex >= 0; atomIndex--) {
                            if (memberHit[atomIndex] != index) {
                                groupHitNew[rgnodes[rnIndex].idx][groupHitIndex++] = memberHit[atomIndex];
                            }
                        }
                    }
                }
                lastHit.setSingleHit(singleHitNew);
                lastHit.setGroupHit(groupHitNew);
                return lastHit;
            } else {
                // No acceptable combination remains for this root hit, so the next pass fetches a
                // new one.
                lastHit = null;
            }
        }
    }

    /**
     * Searches the whole target, with no excluded atoms.
     */
    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    /**
     * Applies options to both searchers and points rootSearch at the target and the root query.
     * Creating a searcher sets the dirty flag, so a new searcher always gets options; the flag is
     * cleared at the end, so a later call gives options again only if the flag was set again.
     */
    private void initSearcher() {
        // Runs first because it decides which molecule target is, and rootSearch.setTarget below
        // uses it.
        initHydrogenizeTarget();
        if (rootSearch == null) {
            rootSearch = new MolSearch();
            rootSearch.setLicenseEnvironment(licenseEnvironment);
            searchOptions.setDirty(true);
        }
        if (searchOptions.isDirty()) {
            rootSearch.setSearchOptions(searchOptions);
            // Outside the simple case the root search runs on a copy with subgraph and
            // order-sensitive matching forced on.
            if (!descriptor.isSimpleCase()) {
                MolSearchOptions mso = new MolSearchOptions(2);
                rootSearch.getSearchOptions().clonecopyOptions(mso);
                mso.setSubgraphSearch(true);
                mso.setOrderSensitiveSearch(true);
                rootSearch.setSearchOptions(mso);
            }
        }
        if (ms == null) {
            ms = new MolSearch();
            searchOptions.setDirty(true);
        }
        if (searchOptions.isDirty()) {
            // The member searches always run on a copy with order-sensitive and subgraph matching,
            // whatever searchOptions says.
            MolSearchOptions mso = new MolSearchOptions(2);
            searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);

            mso.setSubgraphSearch(true);
            ms.setSearchOptions(mso);
        }
        searchOptions.setDirty(false);
        rootSearch.setTarget(target, excludedTargetAtoms);
        rootSearch.setQuery(descriptor.root);
    }

    /**
     * Returns true if a valid combination of R-node hits
     * is found for the root hit, false otherwise.
     *
     * @throws SearchException
     */
    private boolean checkRootHit(SearchHit searchHit, Hashtable<String, Boolean> rootStereo)
            throws SearchException {
        // Works in two phases. On the first call for a root hit it builds, for each R-node, the
        // member hits that fit the root (validHits and its parallel arrays, plus a trailing no-hit
        // entry), the conflicts table and hitBondIndexes. It then runs a depth-first search over
        // hitCombination, one level per R-node. Later calls resume at the deepest level, so the
        // combination after the one last returned is tried. hit is the root match indexed by root
        // query atom.
        int[] hit = searchHit.getSingleHit();

        // With no R-nodes every root hit is accepted as it stands.
        if (rnodeCount == 0) {
            return true;
        }
        boolean finished = false;
        int level;
        if (!lastHitInitialized) {
            lastHitInitialized = true;
            BondTable queryTable = descriptor.root.getBondTable();
            BondTable targetTable = target.getBondTable();

            // Scratch lists are reused for each node and converted to arrays on the node at the
            // end of its pass.
            ArrayList<int[]> validHits = new ArrayList<int[]>();
            ArrayList<int[]> validHitAtt = new ArrayList<int[]>();
            ArrayList<RgMember> validHitMember = new ArrayList<RgMember>();
            ArrayList<Integer> validHitBondIndex = new ArrayList<Integer>();
            ArrayList<Integer> validHitAttachAtom = new ArrayList<Integer>();

            for (int rgnodeIndex = 0; rgnodeIndex < rnodeCount; rgnodeIndex++) {
                RgNode rgnode = rgnodes[rgnodeIndex];
                validHits.clear();
                validHitAtt.clear();
                validHitMember.clear();
                validHitBondIndex.clear();
                validHitAttachAtom.clear();
                rgnode.validHitIdxInMember.clear();
                rgnode.validHitCount = 0;

                int id = rgnode.group;
                int[] attMap = rgnode.atomMap;
                // Two slots: index 0 for the primary and 1 for the secondary attachment, as the
                // error messages below name them.
                int[] idOnRoot = new int[2];
                int[] attachIndex = new int[2];
                RgGroup rg = descriptor.rgroups[id - 1];
                if (rg == null) {
                    throw new SearchException("Undefined R-group: R" + id);
                }
                // A positive map entry is a 1-based root atom id and is replaced by the target
                // atom matched to it. A negative entry refers to another R-node and is kept, so
                // attachIndex[z] < 0 means that bond is checked by checkRRConnections instead of
                // here. E.g. atomMap {3, -2} gives the target image of root atom 3 and -2,
                // pointing at node index 1.
                for (int z = 0; z < rgnode.connections; z++) {
                    int am = attMap[z];
                    if (am == 0) {
                        if (z == 0) {
                            throw new SearchException("Primary attachment point not set.");
                        } else {
                            throw new SearchException("Secondary attachment point not set.");
                        }
                    }
                    if (am > 0) {
                        idOnRoot[z] = RgSearchUtil.getRealId(am, descriptor.root); // id starts with 1
                        attachIndex[z] = hit[idOnRoot[z]];
                    } else {
                        attachIndex[z] = am;
                    }
                }
                ArrayList<RgMember> members = rg.members;
                for (int y = 0; y < members.size(); y++) {
                    RgMember rm = members.get(y);
                    int[] memAtt = rm.attIndex;
                    int[][] mhits = rm.hitList;
                    // A member whose hit list was never set contributes no candidates.
                    if (mhits == null) {
                        continue;
                    }

                    // Holds the target bond index of the last root attachment bond checked; it is
                    // stored with the candidate and moves in and out of hitBondIndexes during
                    // backtracking.
                    int bondIndex = 0;
                    mhitLoop:
                    for (int j = 0; j < mhits.length; j++) {
                        int[] mhit = mhits[j];
                        // A member hit that reuses any atom of the root hit cannot be placed
                        // beside it.
                        if (RgSearchUtil.haveCommonNumbers(mhit, hit)) {
                            continue;
                        }
                        // Every stereo test in this class is skipped when the stereo search type
                        // is 1.
                        if (searchOptions.getStereoSearchType() != 1) {
                            Hashtable<String, Boolean> memberStereo = rm.stereoList[j];

                            // Every stereo entry of the root must appear with the same value in
                            // this member hit's table.
                            if (!checkEnhancedStereo(rootStereo, memberStereo)) {
                                continue;
                            }
                        }
                        int[] catt = new int[rgnode.connections];
                        for (int p = 0; p < rgnode.connections; p++) {
                            int ma = memAtt[p];
                            if (ma == -1) {
                                if (attMap[p] != 0) {
                                    throw new SearchException("An attachment point is not " +
                                                              "connected.");
                                }
                            } else {
                                // The member's attachment atom in the target; catt records it so
                                // later checks know where the substituent joins.
                                int foundAtt = mhit[ma];
                                catt[p] = foundAtt;
                                // For a root attachment the target must hold a bond from the root
                                // atom to this atom, its type must match the node's query bond,
                                // and each stereo constraint in rootCT for this connection must
                                // hold; any failure drops only this member hit.
                                if (attachIndex[p] >= 0) {
                                    bondIndex = targetTable.getBondIndex(attachIndex[p], foundAtt);
                                    if (bondIndex < 0) {
                                        continue mhitLoop;
                                    }
                                    int bondType = target.getBond(bondIndex).getType();
                                    int queryBondType = rgnode.bondType[p];
                                    if (!areMatchingBondTypes(queryBondType, bondType, searchOptions.isExactBondMatching())) {
                                        continue mhitLoop;
                                    }
                                    if (searchOptions.getStereoSearchType() != 1) {
                                        for (int l = 0; l < rgnode.rootCT[p].size(); l++) {
                                            // ct[0] is the expected value and ct[1] to ct[3] are
                                            // 1-based root atom ids; the member's attachment atom
                                            // takes the first position in getStereo2.
                                            int[] ct = rgnode.rootCT[p].get(l);
                                            int node1 = foundAtt;
                                            int node2 = hit[RgSearchUtil.getRealId(ct[1], descriptor.root)];
                                            int node3 = hit[RgSearchUtil.getRealId(ct[2], descriptor.root)];
                                            int node4 = hit[RgSearchUtil.getRealId(ct[3], descriptor.root)];
                                            int cT = target.getStereo2(node1, node2, node3, node4);
                                            if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() ==
                                                                                      2)) {
                                                continue mhitLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // at this point all the possible attachment points
                        // of a R-group in a subgroup (a member) are mapped
                        validHits.add(mhit);
                        // The parallel lists stay aligned: position k of validHits, validHitAtt,
                        // validHitMember, validHitBondIndex, validHitAttachAtom and
                        // validHitIdxInMember all describe candidate k, and validHitIdxInMember
                        // keeps j, the match's position in the member's own lists.
                        validHitAtt.add(catt);
                        validHitMember.add(rm);
                        validHitBondIndex.add(bondIndex);
                        validHitAttachAtom.add(attachIndex[0]);
                        rgnode.validHitIdxInMember.add(j);
                        rgnode.validHitCount++;
                    }
                }


                // the last entry of each array stands for the R-node having no hit:
                validHits.add(new int[]{});
                rgnode.validHits = validHits.toArray(new int[][]{});
                validHitAtt.add(new int[2]);
                rgnode.validHitAtt = validHitAtt.toArray(new int[][]{});
                validHitMember.add(null);
                rgnode.validHitMember = validHitMember.toArray(new RgMember[0]);

                // A bond index and attach atom of -1 mark the no-hit entry, which has no
                // attachment bond.
                validHitBondIndex.add(-1);
                rgnode.validHitBondIndex = validHitBondIndex.toArray(new Integer[0]);
                validHitAttachAtom.add(-1);
                rgnode.validHitAttachAtom = validHitAttachAtom.toArray(new Integer[0]);
                rgnode.validHitIdxInMember.add(0);
                // E.g. two fitting member hits give validHitCount 3, with index 2 the no-hit
                // entry: an empty hit, zero attachment atoms, a null member and bond index -1.
                rgnode.validHitCount++;
            }


            // Arrays are sized with the untrimmed counts, so every index a node can take later is
            // in range.
            conflicts = new boolean[rnodeCount][rnodeCount][][]; //nd1.rgpIdx,nd2.rgpIdx,nd1.valHitCount,nd2.validHitCount
            hasValidHits = new boolean[rnodeCount];
            // reset the conflict flags:
            for (int rgIndex = 0; rgIndex < rnodeCount; rgIndex++) {
                rgnodes[rgIndex].hasConflict = false;
            }

            // Visits each pair once with rn1 < rn2 and marks only the [rn1][rn2] direction; the
            // backtracking reads conflicts[earlier level][later level], so that direction is the
            // one it uses.
            for (int rn1Index = 0; rn1Index < rnodeCount - 1; rn1Index++) {
                hasValidHits[rn1Index] = (rgnodes[rn1Index].validHitCount > 1);

                for (int rn2Index = rn1Index + 1; rn2Index < rnodeCount; rn2Index++) {

                    conflicts[rn1Index][rn2Index] = new boolean[rgnodes[rn1Index].validHitCount][rgnodes[rn2Index].validHitCount];
                    conflicts[rn2Index][rn1Index] = new boolean[rgnodes[rn2Index].validHitCount][rgnodes[rn1Index].validHitCount];

                    // The hit1Index + 1 < validHitCount bound leaves out the trailing no-hit
                    // entry.
                    for (int hit1Index = 0; hit1Index + 1 < rgnodes[rn1Index].validHitCount; hit1Index++) {
                        int[] hit1 = rgnodes[rn1Index].validHits[hit1Index];

                        for (int hit2Index = 0; hit2Index + 1 < rgnodes[rn2Index].validHitCount;
                             hit2Index++) {
                            int[] hit2 = rgnodes[rn2Index].validHits[hit2Index];
                            // Shared target atoms make two candidates mutually exclusive.
                            if (RgSearchUtil.haveCommonNumbers(hit1, hit2)) {
                                conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                rgnodes[rn1Index].hasConflict = true;
                                rgnodes[rn2Index].hasConflict = true;
                            } else {
                                if (!checkRREnhancedStereo(rgnodes[rn1Index], hit1Index,
                                                           rgnodes[rn2Index], hit2Index)) {
                                    conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                    rgnodes[rn1Index].hasConflict = true;
                                    rgnodes[rn2Index].hasConflict = true;
                                }
                            }
                        }
                    }
                }
            }
            // R-nodes which don't conflict other nodes and have a hit
            // don't need the no-hit option:

            for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {
                // A node keeps its no-hit option when it conflicts with another node or has no
                // real candidate; otherwise lowering validHitCount cuts the no-hit entry off, so
                // that node must take one of its hits. E.g. three hits with no conflicts: the
                // count goes from 4 to 3, choices 0 to 2.
                if (rgnodes[rnIndex].hasConflict || rgnodes[rnIndex].validHitCount <= 1) {
                    rgnodes[rnIndex].hasDummy = true;
                } else {
                    rgnodes[rnIndex].hasDummy = false;
                    rgnodes[rnIndex].validHitCount--;
                }
            }
            // Both run after hasDummy is decided; they add conflicts in both directions but leave
            // hasConflict and hasDummy as they are.
            checkRRCT(conflicts, rgnodes, hit);

            checkRRConnections(conflicts, rgnodes);

            // Starts with the target bonds covered by the root match: for each bonded pair of root
            // query atoms, the bond between their target images. The backtracking adds and removes
            // the attachment bond of each chosen candidate.
            hitBondIndexes = new HashSet<Integer>();
            for (int fromIndex = 0; fromIndex < hit.length; fromIndex++) {
                if (hit[fromIndex] >= 0) {
                    for (int toIndex = fromIndex + 1; toIndex < hit.length; toIndex++) {
                        if (queryTable.getBondIndex(fromIndex, toIndex) >= 0) {
                            hitBondIndexes.add(targetTable.getBondIndex(hit[fromIndex], hit[toIndex]));
                        }
                    }
                }
            }

            // Sized by maxRGroupId + 1 and indexed by group id - 1.
            rOccurance = new int[descriptor.maxRGroupId + 1];
            hitCombination = new int[rnodeCount];
            // -1 marks every node as unvisited, and level 0 starts a fresh enumeration.
            Arrays.fill(hitCombination, -1);
            level = 0;
        } else {
            // Resuming: the deepest node moves on to its next candidate, so the search continues
            // right after the combination last returned.
            level = rnodeCount - 1;
        }

        // Depth-first search. At level < rnodeCount the node at that level advances or is reset,
        // at level == rnodeCount a full combination is tested, and level -1 means nothing is left.
        // Each rejection does level--, so the search resumes at the deepest node.
        do {
            if (level == -1) {
                finished = true;
            } else if (level < rnodeCount) {
                int selectedIndex = hitCombination[level];
                //count the occurrence of the R-group of the rgnode
                if (hitCombination[level] == -1) {
                    rOccurance[rgnodes[level].group - 1]++;
                }
                if (hitCombination[level] + 1 < rgnodes[level].validHitCount) {
                    boolean compatible = false;
                    // Steps to the next candidate that conflicts with none of the choices at
                    // earlier levels; if none is left, the level stays where it is and the next
                    // pass backtracks.
                    while (hitCombination[level] + 1 < rgnodes[level].validHitCount &&
                           !compatible) {
                        compatible = true;
                        hitCombination[level]++;
                        for (int prevLevel = 0; prevLevel < level; prevLevel++) {
                            if (conflicts[prevLevel][level][hitCombination[prevLevel]][hitCombination[level]]) {
                                compatible = false;
                            }
                        }
                        //occurence calculation:
                        if ((hitCombination[level] + 1 == rgnodes[level].validHitCount) &&
                            rgnodes[level].hasDummy) {
                            rOccurance[rgnodes[level].group - 1]--;
                        }
                    }
                    if (compatible) {
                        // Swaps the previous candidate's attachment bond for the new one in
                        // hitBondIndexes before descending.
                        if (selectedIndex > -1) {
                            hitBondIndexes.remove(rgnodes[level].validHitBondIndex[selectedIndex]);
                        }
                        selectedIndex = hitCombination[level];
                        hitBondIndexes.add(rgnodes[level].validHitBondIndex[selectedIndex]);
                        level++;
                    }
                } else {
                    // All candidates tried: undo this level's bond and count, mark the node
                    // unvisited and return to the previous level.
                    if (selectedIndex > -1) {
                        hitBondIndexes.remove(rgnodes[level].validHitBondIndex[selectedIndex]);
                    }
                    if (!rgnodes[level].hasDummy) {
                        rOccurance[rgnodes[level].group - 1]--;
                    }
                    hitCombination[level] = -1;
                    level--;
                }
            } else {
                // Full combination, first the bond coverage test. For a node with a real hit whose
                // R-group has restH set, every bond from its root attachment atom to a
                // non-hydrogen atom must be in hitBondIndexes, that is, covered by the root match
                // or by a chosen candidate.
                boolean fail = false;

                for (int rnIndex = 0; rnIndex < rnodeCount && !fail; rnIndex++) {
                    RgNode rgnode = rgnodes[rnIndex];
                    RgGroup rggroup = descriptor.rgroups[rgnode.group - 1];
                    if (hitCombination[rnIndex] + (rgnodes[rnIndex].hasDummy ? 1 : 0) <
                        rgnode.validHitCount) {
                        if (rggroup.restH) {
                            int atomIndex = rgnode.validHitAttachAtom[hitCombination[rnIndex]];
                            // validHitAttachAtom holds attachIndex[0] from when the candidate was
                            // built: the root-side target atom of the primary attachment.
                            MolAtom atom = target.getAtom(atomIndex);
                            MolBond[] bonds = target.getBondArray();
                            for (int bondIndex = 0; bondIndex < bonds.length && !fail; bondIndex++) {
                                MolAtom a1 = bonds[bondIndex].getAtom1();
                                MolAtom a2 = bonds[bondIndex].getAtom2();
                                if (((atom.equals(a1) && a2.getAtno() != PeriodicSystem.H) || (atom.equals(a2) && a1.getAtno() != PeriodicSystem.H)) &&
                                    !hitBondIndexes.contains(bondIndex)) {
                                    fail = true;
                                }
                            }
                        }
                    } else {
                        // A node on its no-hit entry passes only when the attachment bond of each
                        // of its real candidates is already in hitBondIndexes.
                        for (int hitIndex = 0; hitIndex + 1 < rgnode.validHitCount && !fail; hitIndex++) {
                            if (!hitBondIndexes.contains(rgnode.validHitBondIndex[hitIndex])) {
                                fail = true;
                            }
                        }
                    }
                }

                // Enhanced stereo test: each chirality entry of the descriptor is checked at its
                // target center, and the outcomes are gathered in enhStereoList per stereo group.
                if (!fail && searchOptions.getStereoSearchType() != 1) { //stereo check
                    Hashtable<String, Boolean> enhStereoList = new Hashtable<String, Boolean>();

                    for (int k = 0; k < descriptor.chirality.size() && !fail; k++) {
                        int[] ch = descriptor.chirality.get(k);

                        // ch[0] is the 1-based root id of the center; ch[5], ch[6] and ch[7] are
                        // passed on to compareChiralities, and ch[9] is appended to the group key.
                        int rootCenter = RgSearchUtil.getRealId(ch[0], descriptor.root);
                        int cent = hit[rootCenter];

                        MolAtom targetAtom = target.getAtom(cent);

                        // query stereo group type
                        int rst = ch[8];
                        int tst = targetAtom.getStereoGroupType();
                        // A target center without a stereo group counts as absolute when either
                        // the options or the target say so.
                        if (tst == MolAtom.STGRP_NONE &&
                            (searchOptions.isTargetAbsoluteStereo() || target.isAbsStereo())) {
                            tst = MolAtom.STGRP_ABS;
                        }
                        // A query ABS center needs an ABS target center, a query OR center accepts
                        // an OR or ABS target center, and other differences pass.
                        if (rst != tst) {
                            if (rst == MolAtom.STGRP_ABS) {
                                fail = true;
                                continue;
                            } else if (rst == MolAtom.STGRP_OR && tst != MolAtom.STGRP_ABS) {
                                fail = true;
                                continue;
                            }
                        }

                        int[] ligands = new int[4];
                        int l;
                        // Ligand slots: Integer.MAX_VALUE is copied, a positive value is a 1-based
                        // root id mapped to its target atom, and a negative value names an R-node
                        // whose chosen attachment atom is used, the primary one unless the value
                        // was -1000 or below. E.g. -1002 selects the secondary attachment atom of
                        // the node at index 2.
                        for (l = 0; l < 4; l++) {
                            int idx = ch[l + 1];
                            if (idx == Integer.MAX_VALUE) {
                                ligands[l] = idx;
                            } else if (idx > 0) {
                                ligands[l] = hit[RgSearchUtil.getRealId(idx, descriptor.root)];
                            } else { //negative
                                int prisec = 0;
                                if (idx <= -1000) {
                                    prisec = 1;
                                    idx += 1000;
                                }
                                // A zero entry at the node's level stops the parity check for this
                                // center, so it is skipped. The node is read only once the offset
                                // is removed.
                                if (hitCombination[-idx] == 0) {
                                    break;
                                }
                                RgNode rn = rgnodes[-idx];
                                int[] atts = rn.validHitAtt[hitCombination[-idx]];
                                ligands[l] = atts[prisec];
                            }
                        }
                        // A center whose ligand loop stopped early is skipped, not failed.
                        if (l < 4) {
                            continue;
                        }

                        // parSign is the permutation sign of the mapped ligands; with the target's
                        // local parity and both atom stereo codes, compareChiralities returns
                        // UNDECIDED, MISMATCH, SAME or another value, which is recorded as false.
                        int parSign = MolAtom.paritySign(ligands[0], ligands[1], ligands[2], ligands[3]);
                        int par = target.getLocalParity(cent);
                        int tAtomStereo = getAtomStereo(target.getAtom(cent), par);
                        int qAtomStereo = ch[7];

                        int chirality;
                        boolean newRule = (searchOptions.getStereoSearchType() != 1);
                        if ((chirality = RgSearchUtil.compareChiralities(ch[5], par,
                                                                         ch[6], parSign,
                                                                         qAtomStereo,
                                                                         tAtomStereo,
                                                                         newRule)) ==
                            RgSearchUtil.UNDECIDED) {
                            // An undecided center neither fails the combination nor enters the
                            // table.
                            continue;
                        }
                        if (chirality == RgSearchUtil.MISMATCH) {
                            fail = true;
                            break;
                        }
                        // Absolute centers must come out SAME and are not recorded.
                        if (rst == MolAtom.STGRP_ABS) {
                            if (chirality != RgSearchUtil.SAME) {
                                fail = true;
                            }
                            continue;
                        }
                        // Centers of one group share a key ("rel" with no group, "|" or "&" plus
                        // ch[9] otherwise), so all centers under one key must agree; e.g. two "&1"
                        // centers, one SAME and one not, fail the combination.
                        String key = "rel";
                        switch (rst) {
                            case MolAtom.STGRP_NONE:
                                key = "rel";
                                break;
                            case MolAtom.STGRP_OR:
                                key = "|";
                                break;
                            case MolAtom.STGRP_AND:
                                key = "&";
                                break;
                            default:
                                break;
                        }
                        if (rst != MolAtom.STGRP_NONE) {
                            key += ch[9];
                        }
                        boolean value = (chirality == RgSearchUtil.SAME);
                        Object prev = enhStereoList.put(key, value);
                        if (prev != null) {
                            if (!prev.equals(value)) {
                                fail = true;
                            }
                        }
                    }
                    // level-- from rnodeCount puts the search back on the last node, which then
                    // tries its next candidate.
                    if (fail) {
                        level--;
                        continue;
                    }
                    // Every collected entry must appear with the same value in the root hit's
                    // stereo table, and below also in the table of each chosen member hit.
                    if (!checkEnhancedStereo(enhStereoList, rootStereo)) {
                        fail = true;
                        level--;
                        continue;
                    }

                    for (int rgnodeIndex = 0; rgnodeIndex < rnodeCount && !fail; rgnodeIndex++) {
                        RgNode rgnode = rgnodes[rgnodeIndex];

                        if (hitCombination[rgnodeIndex] + (rgnode.hasDummy ? 1 : 0) < rgnode.validHitCount) {
                            int[] rgHit = rgnode.validHits[hitCombination[rgnodeIndex]];
                            RgMember member = rgnode.validHitMember[hitCombination[rgnodeIndex]];

                            // indexOf on a list of int arrays compares references; it finds the
                            // candidate because validHits holds the same array objects as
                            // member.hitList.
                            int y = Arrays.asList(member.hitList).indexOf(rgHit);

                            Hashtable<String, Boolean> memberStereo = member.stereoList[y];

                            if (!checkEnhancedStereo(enhStereoList, memberStereo)) {
                                fail = true;
                                continue;
                            }
                        }
                    }
                }
                if (fail) {
                    level--;
                    continue;
                }

                // Without subgraph search the assembled query must also match the target's heavy
                // atom and bond counts.
                if (searchOptions.isSubgraphSearch() || checkExactGraph(rgnodes, hitCombination, searchHit)) {
                    /* one possible hit is found, check if it satisfies the constraints for rGroups
                    * */
                    int[] RHits = new int[descriptor.maxRGroupId + 1];
                    // RHits counts per R-group how many nodes hold a real hit; attPointsInTarget
                    // collects the target atoms where chosen substituents attach.
                    ArrayList<MolAtom> attPointsInTarget = new ArrayList<MolAtom>();

                    for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {
                        if (hitCombination[rnIndex] + (rgnodes[rnIndex].hasDummy ? 1 : 0) <
                            rgnodes[rnIndex].validHitCount) {
                            RgNode rgnode = rgnodes[rnIndex];
                            RHits[rgnode.group - 1]++;

                            int[] attPoints = rgnode.validHitAtt[hitCombination[rnIndex]];
                            for (int conIndex = 0; conIndex < rgnode.connections; conIndex++) {
                                int idxTarget = attPoints[conIndex];
                                MolAtom atom = target.getAtom(idxTarget);
                                attPointsInTarget.add(atom);
                            }
                        }
                    }
                    // A nonzero sCounts entry for root atom id sIndex + 1 fixes how many heavy
                    // neighbours its target atom has besides attachment atoms of chosen hits. E.g.
                    // entry 2 and three heavy neighbours, one an attachment atom: the count is 2
                    // and the test passes.
                    for (int sIndex = 0; sIndex < descriptor.sCounts.length && !fail; sIndex++) {
                        int count = descriptor.sCounts[sIndex];
                        if (count != 0) {
                            int indexInQuery = RgSearchUtil.getRealId(sIndex + 1, descriptor.root);
                            int tIndex = hit[indexInQuery];
                            MolAtom atom = target.getAtom(tIndex);
                            int sCount = 0;
                            int ligands = atom.getBondCount();
                            for (int y = 0; y < ligands; y++) {
                                MolAtom ligand = atom.getLigand(y);
                                if ((ligand.getAtno() != PeriodicSystem.H) && !(attPointsInTarget.contains(ligand))) {
                                    sCount++;
                                }
                            }
                            if (count != sCount) {
                                fail = true;
                            }
                        }
                    }
                    if (fail) {
                        level--;
                        continue;
                    }

                    // On success hitCombination is kept so the next call resumes after this
                    // combination.
                    if (checkOccurenceAndDependencies(RHits, hasValidHits)) {
                        return true;
                    } else {
                        level--;
                        continue;
                    }
                } else {
                    level--;
                    continue;
                }
            }
        } while (!finished);
        // Reached only through level -1: every combination for this root hit has been tried.
        return false;
    }

    /*
    * returns true if
    * for each group either it's occurrence or composition criteria is true (for a current hit) and
    * if the occurrence of an rgroup is not true then no hit should exist where this rgroup occurs
    * */
    private boolean checkOccurenceAndDependencies(int[] RHits, boolean[] hasValidHit) {
        // The first pass marks each defined group whose number of chosen hits satisfies its
        // occurrence string, using a fresh parser per group.
        boolean[] passed = new boolean[RHits.length];
        for (int t = 0; t < RHits.length; t++) {
            int num = RHits[t];
            RgGroup rg = descriptor.rgroups[t];
            if (rg == null) {
                continue;
            }
            String ost = rg.occurence;
            OccurenceParser op = new OccurenceParser();
            op.setOccurenceString(ost);
            if (op.test(num)) {
                passed[t] = true;
            }
        }
        // A failing group fails the whole test when a group depending on it passed, when nothing
        // depends on it and it has no dependency of its own, or when hasValidHit is set at its
        // index. E.g. R1 failing while R2.dependency == 1 and R2 passed returns false.
        for (int t = 0; t < passed.length; t++) {
            if (!passed[t]) { // composition criteria
                RgGroup rg = descriptor.rgroups[t];
                if (rg == null) {
                    continue;
                }
                boolean isDep = false;
                for (int rgroupIndex = 0; rgroupIndex < descriptor.rgroups.length;
                     rgroupIndex++) { // check also dependencies
                    RgGroup r = descriptor.rgroups[rgroupIndex];
                    if (r == null) {
                        continue;
                    }
                    // dependency holds a 1-based group id, so t + 1 is the id of group t.
                    if (r.dependency == t + 1) {
                        isDep = true;
                        if (passed[rgroupIndex]) {
                            return false;
                        }
                    }
                }
                int dep = rg.dependency;
                if (!isDep && (dep == 0)) {
                    return false;
                }
                // hasValidHit is read here at the group position t.
                if (hasValidHit[t]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every key of list1 is in list2 with an equal value; an empty list1 always passes,
     * extra entries in list2 are ignored, and a null table throws NullPointerException.
     */
    private boolean checkEnhancedStereo(Hashtable<String, Boolean> list1, Hashtable<String, Boolean> list2) {
        return list2.entrySet().containsAll(list1.entrySet());
    }

    /**
     * Compares heavy atom and non-hydrogen bond counts of the assembled query with the target. For
     * each node with a real hit it adds the member molecule's heavy atoms and non-H bonds, one
     * bond per connection, and the extra atoms and bonds of that hit's group hit; then the root
     * molecule and the root hit's group hits are added the same way. E.g. a 6-atom, 6-bond root
     * plus a 1-atom member with one connection gives 7 and 7.
     */
    private boolean checkExactGraph(RgNode[] rgnodes, int[] hitCombination, SearchHit searchHit) {
        int qatoms = 0;
        int qbonds = 0;
        MolHandler mh = new MolHandler();
        for (int rgnodeIndex = 0; rgnodeIndex < rgnodes.length; rgnodeIndex++) {
            RgNode rn = rgnodes[rgnodeIndex];
            // A node on its no-hit entry contributes nothing.
            if ((hitCombination[rgnodeIndex] + (rgnodes[rgnodeIndex].hasDummy ? 1 : 0)) != rn.validHitCount) {
                // calculate the counts using the molecules:
                RgMember rm = rn.validHitMember[hitCombination[rgnodeIndex]];
                mh.setMolecule(rm.mol);
                qatoms += mh.getHeavyAtomCount();
                qbonds += rm.mol.getBondCount();
                qbonds -= RgSearchUtil.getHBondCount(rm.mol);
                // add the bonds to the attachment points
                qbonds += rn.connections;
                /* Now check the groupHits:
                * Atoms of the group hits are counted in addition to the heavy atoms
                * of the member molecule, together with the bonds between them.
                * */
                ArrayList<IntVector> groupHitAtoms = new ArrayList<IntVector>();
                // validHitIdxInMember maps the candidate back to its position in the member's hit
                // list, the index getGroupHit takes.
                int hitIdx = rn.validHitIdxInMember.get(hitCombination[rgnodeIndex]);
                qatoms += countGroupHitAtoms(rm.getGroupHit(hitIdx), groupHitAtoms);
                qbonds += countGroupHitBonds(groupHitAtoms);
            }
        }
        mh.setMolecule(descriptor.root);
        qatoms += mh.getHeavyAtomCount();
        qbonds += descriptor.root.getBondCount();
        qbonds -= RgSearchUtil.getHBondCount(descriptor.root);
        // the same counting for the group hits of the root:
        ArrayList<IntVector> groupHitAtoms = new ArrayList<IntVector>();
        qatoms += countGroupHitAtoms(searchHit.getGroupHit(), groupHitAtoms);
        qbonds += countGroupHitBonds(groupHitAtoms);
        mh.setMolecule(target);
        int tatoms = mh.getHeavyAtomCount();
        int tbonds = target.getBondCount();
        tbonds -= RgSearchUtil.getHBondCount(target);
        if ((qatoms == tatoms) && (qbonds == tbonds)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the target bond table and atomic number caches on first use; setTarget clears both,
     * and countGroupHitBonds needs targetBtab to be set here first.
     */
    private int countGroupHitAtoms(int[][] groupHit, ArrayList<IntVector> groupHitAtoms) {
        if (targetBtab == null) {
            targetBtab = target.getBondTable();
        }

        if (targetAtNo == null) {
            targetAtNo = new int[target.getAtomCount()];
            int n = target.getAtomCount();

            for (int i = 0; i <  n; ++i) {
                targetAtNo[i] = target.getAtom(i).getAtno();
            }
        }

        int groupAtomNo = 0;
        // The caches are filled even when there is no group hit.
        if (groupHit == null) {
            return 0;
        }
        // Rows of length 1 add nothing. In longer rows only atoms inside the target's range with
        // atomic number above 1 are kept; position 0 is kept in the vector for bond counting but
        // not counted. E.g. row {4, 12, 5} with 12 a hydrogen keeps 4 and 5 and counts 1.
        for (int[] hitV : groupHit) {
            if (hitV.length > 1) {
                IntVector singleGroupHit = new IntVector();
                for (int i = 0; i < hitV.length; i++) {
                    int hit = hitV[i];
                    if ( hit < targetAtNo.length && targetAtNo[hit] > 1) {
                        singleGroupHit.add(hit);
                        if (i > 0) {
                            groupAtomNo++;
                        }
                    }
                }
                groupHitAtoms.add(singleGroupHit);
            }
        }
        return groupAtomNo;
    }

    /**
     * Marks pairs of candidates of two R-nodes that break a stereo constraint spanning both. Each
     * rNodeCT entry names two root atoms (ct[1], ct[2]), the other node by 1-based number (ct[3])
     * and which of its attachment atoms to use (ct[4]); getStereo2 over node1's attachment atom,
     * the two root atoms and node2's attachment atom must match ct[0], otherwise the pair
     * conflicts both ways.
     */
    private void checkRRCT(boolean[][][][] conflicts, RgNode[] rgnodes, int[] hit) {
        // check CT between two R-nodes:
        if (searchOptions.getStereoSearchType() == 1) {
            return;
        }
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            // A node whose only entry is the no-hit entry has nothing to check.
            if ((rgnode1.validHitCount == 1) && rgnode1.hasDummy) {
                continue;
            }

            for (int hit1Index = 0; hit1Index < rgnode1.validHitCount - 1; hit1Index++) {
                for (int conIndex = 0; conIndex < rgnode1.connections; conIndex++) {
                    for (int ctrelIndex = 0; ctrelIndex < rgnode1.rNodeCT[conIndex].size();
                         ctrelIndex++) {
                        int[] ct = rgnode1.rNodeCT[conIndex].get(ctrelIndex);
                        int[] atts1 = rgnode1.validHitAtt[hit1Index];
                        int node1 = atts1[conIndex];
                        int node2 = hit[RgSearchUtil.getRealId(ct[1], descriptor.root)];
                        int node3 = hit[RgSearchUtil.getRealId(ct[2], descriptor.root)];

                        int rn2Index = ct[3] - 1;
                        RgNode rgnode2 = rgnodes[rn2Index];
                        if ((rgnode2.validHitCount == 1) && rgnode2.hasDummy) {
                            continue;
                        }

                        for (int hit2Index = 0; hit2Index < rgnode2.validHitCount - 1;
                             hit2Index++) {
                            int[] atts2 = rgnode2.validHitAtt[hit2Index];
                            int otherPriSec = ct[4];
                            int node4 = atts2[otherPriSec];
                            int cT = target.getStereo2(node1, node2, node3, node4);
                            if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() ==
                                                                      2)) {
                                conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                            }
                        }
                    }
                }
            }
        }
    }

    //  This method checks if the enhanced stereo of the hits
    //  of two R-nodes are compatible with each other.
    private boolean checkRREnhancedStereo(RgNode rgnode1, int hit1Index,
                                          RgNode rgnode2, int hit2Index) {
        if (searchOptions.getStereoSearchType() == 1) {
            return true; //no stereo check
        }

        // Each candidate is traced back to its member match by reference identity in hitList to
        // fetch the stereo table stored at the same position; both indices must denote real
        // candidates, since the no-hit entry has no member. The test is one-sided: each entry of
        // the first table must appear in the second.
        int[] hit1 = rgnode1.validHits[hit1Index];
        RgMember rgmember1 = rgnode1.validHitMember[hit1Index];
        int index1 = Arrays.asList(rgmember1.hitList).indexOf(hit1);
        Hashtable<String, Boolean> stereo1 = rgmember1.stereoList[index1];
        int[] hit2 = rgnode2.validHits[hit2Index];
        RgMember rgmember2 = rgnode2.validHitMember[hit2Index];
        int index2 = Arrays.asList(rgmember2.hitList).indexOf(hit2);
        Hashtable<String, Boolean> stereo2 = rgmember2.stereoList[index2];

        return checkEnhancedStereo(stereo1, stereo2);
    }

    //  This method checks if two R-nodes in fact can be connected to each other:
    //  hits whose attachment atoms are not bonded with a matching bond type conflict.
    private void checkRRConnections(boolean[][][][] conflicts, RgNode[] rgnodes) {
        // For a connection mapped to another node (negative atomMap, node index -atomMap - 1),
        // only that node's connections mapped back to this node are paired. E.g. an entry of -2
        // points at node index 1.
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            if ((rgnode1.validHitCount == 1) && rgnode1.hasDummy) {
                continue;
            }

            for (int con1Index = 0; con1Index < rgnode1.connections; con1Index++) {
                if (rgnode1.atomMap[con1Index] < 0) {
                    for (int hit1Index = 0; hit1Index + 1 < rgnode1.validHitCount; hit1Index++) {
                        int[] att = rgnode1.validHitAtt[hit1Index];
                        int thisConn = att[con1Index];
                        int rn2Index = -rgnode1.atomMap[con1Index] - 1;
                        RgNode rgnode2 = rgnodes[rn2Index];
                        for (int con2Index = 0; con2Index < rgnode2.connections; con2Index++) {
                            if (rgnode2.atomMap[con2Index] < 0 &&
                                rgnode1 == rgnodes[-rgnode2.atomMap[con2Index] - 1]) {
                                for (int hit2Index = 0; hit2Index + 1 < rgnode2.validHitCount;
                                     hit2Index++) {
                                    int thatConn = rgnode2.validHitAtt[hit2Index][con2Index];
                                    int bondIndex = target.getBondTable().getBondIndex(thisConn, thatConn);
                                    if (bondIndex < 0) {
                                        conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                        conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                    } else {
                                        int bondType = target.getBond(bondIndex).getType();
                                        int queryBondType = rgnode1.bondType[con1Index];
                                        if (!areMatchingBondTypes(queryBondType, bondType, searchOptions.isExactBondMatching())) {
                                            conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                            conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                        }                                        
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts target bonds between every pair of atoms within each collected vector using
     * targetBtab, so countGroupHitAtoms must run first. E.g. vector {4, 5, 6} with bonds 4-5 and
     * 5-6 gives 2.
     */
    private int countGroupHitBonds(ArrayList<IntVector> groupHitAtoms) {
        int groupHitBonds = 0;
        for (IntVector singleGroupHit : groupHitAtoms) {
            int n = singleGroupHit.size();
            for (int i = 0; i < n; ++i) {
                int atom1 = singleGroupHit.get(i);
                for (int j = i + 1; j < n; ++j) {
                    int atom2 = singleGroupHit.get(j);

                    if (targetBtab.getBondIndex(atom1, atom2) != -1) {
                        groupHitBonds++;
                    }
                }
            }
        }
        return groupHitBonds;
    }

    /**
     * Exact matching compares codes directly, so even ANY must equal the target code. Otherwise
     * ANY matches everything, each two-way query type matches either of its plain types, and any
     * other code must be equal; e.g. SINGLE_OR_AROMATIC accepts an AROMATIC target bond but not a
     * DOUBLE one.
     */
    protected static boolean areMatchingBondTypes(int q, int t, boolean exactMatch) {
        if (exactMatch) {
            return t == q;
        } else {         
            //    single = 1,
            //    double = 2,
            //    triple = 3,
            //    aromatic = 4,
            //    singleOrDouble = 5,
            //    singleOrAromatic = 6,
            //    doubleOrAromatic = 7
            if (q == MolBond.ANY) {
                return true;
            }

            switch (q) {
                case MolBond.SINGLE_OR_DOUBLE :
                    return t == MolBond.SINGLE || t == MolBond.DOUBLE;
                case MolBond.SINGLE_OR_AROMATIC :
                    return t == MolBond.SINGLE || t == MolBond.AROMATIC;
                case MolBond.DOUBLE_OR_AROMATIC :
                    return t == MolBond.DOUBLE || t == MolBond.AROMATIC;
                default : return q == t;
            }                        
        }
    }

    /**
     * Turns a local parity into the atom stereo code passed to compareChiralities; for parity 3
     * the result depends on whether any bond of the atom reports stereo code 48 as seen from that
     * atom.
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3:
                int c = atom.getBondCount();
                int i;
                for (i = 0; i < c; i++)
                    if (atom.getBond(i).getStereo1(atom) == 48)
                        break;
                if (i == c)
                    return 0;
                else
                    return 64;
            default:
                return 0;
        }
    }

    /**
     * Sets target from input_target. The hydrogenized clone is built once per input and reused
     * until setTarget clears targetWithH, and findNext reads targetHydrogenized to map the added
     * atoms' indices back.
     */
    private void initHydrogenizeTarget() {
        if (descriptor.queryHasExplicitH) {
            /* The query has explicit hydrogens, therefore the hydrogenized
            * form of the target is searched.
            * This modified target is only used internally, for searching.
            * */
            if (targetWithH == null) {
                targetWithH = input_target.cloneMolecule();
                targetWithH.hydrogenize(true);
            }
            target = targetWithH;

            targetHydrogenized = true;
        } else {
            // Without explicit hydrogens in the query the caller's molecule is searched directly.
            target = input_target;
            targetHydrogenized = false;
        }
    }
}
