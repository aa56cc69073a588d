package beldetia.sss.search;

import beldetia.sss.search.options.HomologyTranslationOption;

import java.util.ArrayList;

/**
 * The options of a structure search. Every setter marks the options dirty, so that a searcher
 * holding them knows to hand them on again; the searcher clears the flag once it has.
 */
public class MolSearchOptions {
    /** Prints each enumerated query form while searching. */
    public boolean verbose = false;

    /**
     * Starts dirty, so the first searcher given these options always hands them on.
     */
    private boolean dirty = true;
    private int searchType;
    private int stereoSearchType = 0;
    private int chargeMatching = 0;
    private int isotopeMatching = 0;
    private int implicitHMatching = 0;
    private int tautomerSearch = 0;
    /**
     * 2 is the default: an undefined R atom matches a group.
     */
    private int undefinedRAtom = 2;
    private int vagueBondLevel = 0;
    /**
     * Long.MAX_VALUE means no limit.
     */
    private long timeoutLimitMilliseconds = Long.MAX_VALUE;
    private boolean checkSpHyb = false;
    private boolean exactQueryAtomMatching = false;
    private boolean exactBondMatching = false;
    private boolean hitIncludesRNodes = false;
    private boolean ignoreCTExceptions = false;
    private boolean markushEnabled = false;
    private boolean queryAbsoluteStereo = false;
    private boolean targetAbsoluteStereo = false;
    private boolean subgraphSearch = false;
    private boolean superstructureSearch = false;
    private boolean switchOffAllProtectsForTDF = false;
    private boolean tautomerDuplicateFiltering = false;
    private boolean orderSensitiveSearch = false;
    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.NONE;
    /**
     * Kept in insertion order; the same comparator added twice is kept and asked twice.
     */
    private ArrayList<MolComparator> userComparators = new ArrayList<MolComparator>();

    /**
     * The search type: 2 substructure, 4 full, 5 duplicate, 7 full fragment, 8 Markush MCS; 0 and
     * 6 search as substructure.
     */
    public MolSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    /** Copies every option, the user comparators and the verbose flag into target, marking it dirty. */
    public void clonecopy(MolSearchOptions target) {
        // The option values go first; the comparators and verbose flag are the only extras
        // clonecopy adds.
        clonecopyOptions(target);
        // A new list, so adding to or deleting from one set of options leaves the other alone; the
        // comparator objects themselves are shared.
        target.userComparators = new ArrayList<MolComparator>(userComparators);
        target.verbose = verbose;
    }

    /**
     * Copies the option values only into target, marking it dirty. The user comparators stay
     * behind: they judge hits of the whole query, not of the part searched with the copy.
     */
    public void clonecopyOptions(MolSearchOptions target) {
        // The search type is copied too, replacing the one target was constructed with.
        target.searchType = searchType;
        target.stereoSearchType = stereoSearchType;
        target.chargeMatching = chargeMatching;
        target.isotopeMatching = isotopeMatching;
        target.implicitHMatching = implicitHMatching;
        target.tautomerSearch = tautomerSearch;
        target.undefinedRAtom = undefinedRAtom;
        target.vagueBondLevel = vagueBondLevel;
        target.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
        target.checkSpHyb = checkSpHyb;
        target.exactQueryAtomMatching = exactQueryAtomMatching;
        target.exactBondMatching = exactBondMatching;
        target.hitIncludesRNodes = hitIncludesRNodes;
        target.ignoreCTExceptions = ignoreCTExceptions;
        target.markushEnabled = markushEnabled;
        target.queryAbsoluteStereo = queryAbsoluteStereo;
        target.targetAbsoluteStereo = targetAbsoluteStereo;
        target.subgraphSearch = subgraphSearch;
        target.superstructureSearch = superstructureSearch;
        target.switchOffAllProtectsForTDF = switchOffAllProtectsForTDF;
        target.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        target.orderSensitiveSearch = orderSensitiveSearch;
        target.homologyNarrowTranslation = homologyNarrowTranslation;
        // Marked dirty even where every value was already equal, so a searcher holding target
        // always hands it on again.
        target.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Cleared by the searcher once it has handed the options on; the setters below set it again.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getSearchType() {
        return searchType;
    }

    /** 0 default: stereo the query sets must be in the target; 1 off; 2 exact, both ways. */
    public int getStereoSearchType() {
        return stereoSearchType;
    }

    public void setStereoSearchType(int stereoSearchType) {
        this.stereoSearchType = stereoSearchType;
        // Every setter marks the options dirty even when the value does not change.
        dirty = true;
    }

    /**
     * 0 default: checked where the query atom has a charge, and always in duplicate search; 1
     * ignore; 2 exact.
     */
    public int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int chargeMatching) {
        this.chargeMatching = chargeMatching;
        dirty = true;
    }

    /**
     * 0 default: checked where the query atom has a mass number, and always in duplicate search;
     * 1 ignore; 2 exact.
     */
    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int isotopeMatching) {
        this.isotopeMatching = isotopeMatching;
        dirty = true;
    }

    /**
     * 0 default: only a total H count the query sets ("H" query property) is checked; 1 ignore,
     * not even that; 2 the target atom has at least the query atom's H; 3 the same H count.
     */
    public int getImplicitHMatching() {
        return implicitHMatching;
    }

    public void setImplicitHMatching(int implicitHMatching) {
        this.implicitHMatching = implicitHMatching;
        dirty = true;
    }

    /** 1 searches the tautomers of the query too; 0 does not. */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int tautomerSearch) {
        this.tautomerSearch = tautomerSearch;
        dirty = true;
    }

    /**
     * What an R atom without definition matches: 0 any atom; 2 a group (the default); 3 a group
     * or H; 4 a group, H or nothing.
     */
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    public void setUndefinedRAtom(int undefinedRAtom) {
        this.undefinedRAtom = undefinedRAtom;
        dirty = true;
    }

    /** Whether an undefined R atom matches a group (options 2 to 4). */
    public boolean isUndefinedRAtomMatchingGroup() {
        // 0, matching any atom, is not counted as matching a group.
        return undefinedRAtom >= 2 && undefinedRAtom <= 4;
    }

    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    /**
     * Any level other than 0 also stops the query bonds from being enumerated (bit 2 in
     * SearchUtil.getEnumerationOption).
     */
    public void setVagueBondLevel(int vagueBondLevel) {
        this.vagueBondLevel = vagueBondLevel;
        dirty = true;
    }

    /**
     * How long a search may run, in milliseconds, before it fails with a SearchException;
     * Long.MAX_VALUE, the default, is no limit.
     */
    public long getTimeoutLimitMilliseconds() {
        return timeoutLimitMilliseconds;
    }

    public void setTimeoutLimitMilliseconds(long timeoutLimitMilliseconds) {
        this.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
        dirty = true;
    }

    public boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean checkSpHyb) {
        this.checkSpHyb = checkSpHyb;
        dirty = true;
    }

    /** Query atoms (lists, generic, R and pseudo atoms) match only the same query atom in the target. */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        // True drops bit 1 from the enumeration option, so the query's Markush features are
        // compared as drawn.
        this.exactQueryAtomMatching = exactQueryAtomMatching;
        dirty = true;
    }

    /** Query bonds match only target bonds of the very same type. */
    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean exactBondMatching) {
        // True drops bit 2 from the enumeration option, so query bonds are not expanded.
        this.exactBondMatching = exactBondMatching;
        dirty = true;
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean hitIncludesRNodes) {
        this.hitIncludesRNodes = hitIncludesRNodes;
        dirty = true;
    }

    /** Whether an error while evaluating a filter rejects the hit instead of failing the search. */
    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    public void setIgnoreCTExceptions(boolean ignoreCTExceptions) {
        this.ignoreCTExceptions = ignoreCTExceptions;
        dirty = true;
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        this.markushEnabled = markushEnabled;
        dirty = true;
    }

    /** Stereo centres of the query without a stereo group count as absolute. */
    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
        this.queryAbsoluteStereo = queryAbsoluteStereo;
        dirty = true;
    }

    /** Stereo centres of the target without a stereo group count as absolute. */
    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
        this.targetAbsoluteStereo = targetAbsoluteStereo;
        dirty = true;
    }

    /**
     * The graph is searched as a substructure whatever the search type, which then rules the
     * atom and bond checks only; the caller checks the rest of the graph itself.
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean subgraphSearch) {
        this.subgraphSearch = subgraphSearch;
        dirty = true;
    }

    /** Searches the target in the query instead of the query in the target. */
    public boolean isSuperstructureSearch() {
        return superstructureSearch;
    }

    public void setSuperstructureSearch(boolean superstructureSearch) {
        this.superstructureSearch = superstructureSearch;
        dirty = true;
    }

    public boolean isSwitchOffAllProtectsForTDF() {
        return switchOffAllProtectsForTDF;
    }

    public void setSwitchOffAllProtectsForTDF(boolean switchOffAllProtectsForTDF) {
        this.switchOffAllProtectsForTDF = switchOffAllProtectsForTDF;
        dirty = true;
    }

    public boolean isTautomerDuplicateFiltering() {
        return tautomerDuplicateFiltering;
    }

    public void setTautomerDuplicateFiltering(boolean tautomerDuplicateFiltering) {
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        dirty = true;
    }

    /**
     * Every mapping of the query is a hit of its own; otherwise a set of target atoms gives one
     * hit, however many ways the query maps onto it.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        this.orderSensitiveSearch = orderSensitiveSearch;
        dirty = true;
    }

    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return homologyNarrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption option) {
        this.homologyNarrowTranslation = option;
        dirty = true;
    }

    public void addUserComparator(MolComparator comparator) {
        userComparators.add(comparator);
        dirty = true;
    }

    public void deleteUserComparator(MolComparator comparator) {
        // ArrayList.remove drops only the first occurrence; a comparator that is absent changes
        // nothing, but the options are still marked dirty.
        userComparators.remove(comparator);
        dirty = true;
    }

    public void deleteAllUserComparators() {
        userComparators.clear();
        dirty = true;
    }

    /** The user comparators, in the order they were added. */
    public MolComparator[] getUserComparators() {
        // A fresh array each call; changing it does not reach the options.
        return userComparators.toArray(new MolComparator[0]);
    }
}
