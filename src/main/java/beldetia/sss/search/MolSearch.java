/*
 * Runs one search between a query and a target molecule by handing it to a sub-searcher, which it
 * picks from the options and from what the molecules contain (Markush, homology, R-groups,
 * reactions, undefined R-atoms). setQuery, setTarget, options and pre-match calls only store input
 * and clear init flags. initSearch then rebuilds just the stale parts: standardization, mode
 * choice, searcher options, query, target, pre-match and filter. The hit methods drive the
 * sub-searcher over each enumerated form of the query under one shared timeout, and drop hits that
 * a compiled filter expression rejects. In superstructure search the caller's target is given to
 * the sub-searcher as its query, and the caller's query as its target.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DbStandardizer;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.Dumper;
import beldetia.util.MolHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;


public class MolSearch extends Search implements Licensable {
    /**
     * Mode codes returned by selectSearchMode and mapped by selectSearcher to a lazily created
     * sub-searcher. UNKNOWN_SEARCH_MODE has no searcher, so initSearch fails while it is active.
     */
    private static final int UNKNOWN_SEARCH_MODE = 0;
    private static final int SUBSTRUCTURE_SEARCH_MODE = 1;
    private static final int RGROUP_SEARCH_MODE = 2;
    private static final int REACTION_SEARCH_MODE = 3;
    private static final int MARKUSH_SEARCH_MODE = 4;
    private static final int MARKUSH_DUPLICATE_SEARCH_MODE = 5;
    private static final int MARKUSH_HOMOLOGY_SEARCH_MODE = 6;
    private static final int HOMOLOGY_QUERY_SEARCH_MODE = 7;
    private static final int UNDEFINED_RATOM_SEARCH_MODE = 8;
    private static final int MARKUSH_MCS_SEARCH_MODE = 9;

    /**
     * Changed only through setSearchMode, which clears searcherInitialized when the value really
     * changes.
     */
    private int searchMode = UNKNOWN_SEARCH_MODE;

    /**
     * Each flag marks one piece of state already pushed into the current sub-searcher. initSearch
     * redoes only the pieces whose flag is false, and setters clear the flags they affect.
     */
    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;
    private boolean searcherInitialized = false;

    /**
     * Holds the standardized target, or in superstructure search the enumerated form last handed
     * to the sub-searcher. It stays null between a non-null setTarget and the next initSearch.
     */
    private Molecule target;
    private Molecule query;
    /**
     * Parsed by initSearch when setQuery(String) was used last, or again whenever the options are
     * dirty and the string is not empty.
     */
    private String queryAsString = "";
    /**
     * Exclusion lists travel with their molecule. In superstructure search the target's list goes
     * with the target into the sub-searcher's query slot.
     */
    private int[] excludedTargetAtoms;
    private int[] excludedQueryAtoms;

    /**
     * Sub-searchers are created on first use and kept, so switching back to an earlier mode reuses
     * the same instance.
     */
    private RgSearch rgSearch;
    private ReactionSearch reactionSearch;
    private StructureSearch structureSearch;
    private MarkushSGSearch markushSearch = null;
    private StructureSearch markushPerfectSearch = null;
    private HomologySGSearch markushHomologySearch = null;
    private HomologySGSearch homologyQuerySearch = null;
    private UndefinedRAtomSearch undefinedRAtomSearch = null;
    private MarkushMCSSearch markushMCSSearch = null;

    /**
     * The sub-searcher of the current mode. It is null until the first successful initSearcher.
     */
    private Search searcher;
    /**
     * Compared on each initSearch. A change swaps the query and target roles, so everything
     * already sent must be resent.
     */
    private boolean prevSuperstructureSearch = false;
    private String filteringExpression = null;

    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    // 0: not evaluated, 1: target set, 2: query set, 3: filter needs the hit
    private int filteringLevel = 0;

    /**
     * False when the filter already failed on the target or the query alone. findNextFilteredHit
     * then returns null without searching.
     */
    private boolean filteringOK = true;
    
    private boolean filterInitialized = false;

    /**
     * Yields the enumerated forms of enumQuery. nextQuery is the form currently set on the
     * sub-searcher, or the single standardized query when there is no enumeration.
     */
    private SearchEnumerator molEnum = null;
    private Molecule nextQuery = null;
    private Standardizer standardizer = null;
    private File evaluatorConfig = null;

    protected boolean isQueryStandardizable = false;
    protected boolean isTargetStandardizable = false;
    protected boolean isOrigTargetMayBeMarkush = true;
    
    /**
     * The simplified molecule given to setTarget, before any standardization. getTarget returns
     * this.
     */
    private Molecule unStandardizedTarget = null;

    private boolean isQueryEnumerable = false;
    
    /**
     * True after a new query or target, so that findNextHit starts from the first hit even if
     * findFirstHit was never called.
     */
    private boolean findFirstState = true;

    private String licenseEnvironment = "";

    private boolean isQueryInString = false;

    private static final Logger logger = Logger.getLogger(MolSearch.class.getName());
    
    /**
     * Recomputed on every initSearch from the search type and the tautomer options. When set, both
     * sides are turned into generic tautomers and enumeration is switched off.
     */
    private boolean isTautomerDuplicateFiltering = false;

    /**
     * The molecule the enumerator expands: the query, or in superstructure search the target.
     */
    private Molecule enumQuery;
    
    /**
     * Milliseconds already spent on earlier enumerated forms in the current call, deducted from
     * the timeout handed to the sub-searcher.
     */
    private int elapsedTime = 0;

    @Override
    public void setTarget(Molecule mol) {
        if (mol == null) {
            unStandardizedTarget = mol;
            target = mol;
            if (searcher != null) {
                if (searchOptions.isSuperstructureSearch()) {
                    searcher.setQuery(mol);
                } else {
                    searcher.setTarget(mol);
                }
            }
        } else {
            unStandardizedTarget = mol.getSimplifiedMolecule();
            target = null;
        }
        clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;
        findFirstState = true;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // The exclusions are stored after setTarget because setTarget resets them to null.
        setTarget(mol);
        excludedTargetAtoms = exclude;
    }

    @Override
    public Molecule getTarget() {
        return unStandardizedTarget;
    }

    @Override
    public void setQuery(Molecule mol) {
        // The license is checked before anything is stored, so a LicenseException leaves the old
        // query in place.
        checkLicense();
        query = mol.getSimplifiedMolecule();
        isQueryInString = false;
        resetPreconditions();
    }

    /**
     * Shared by both setQuery forms. It drops the pre-match and query exclusions and makes the
     * next search set the query again and start from the first hit.
     */
    private void resetPreconditions() {
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;
        findFirstState = true;
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        // As with targets, the exclusions are assigned after setQuery, which clears them.
        setQuery(mol);
        excludedQueryAtoms = exclude;
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    public void setQuery(String queryString) {
        // Only the string is kept. The query molecule is not replaced until initSearch parses it.
        queryAsString = queryString;
        isQueryInString = true;
        resetPreconditions();
    }

    /**
     * bq and bt turn standardization of the query and target on or off. Without a standardizer,
     * enabled standardization falls back to plain aromatization.
     */
    public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
        standardizer = st;
        isQueryStandardizable = bq;
        isTargetStandardizable = bt;
    }

    public void setFilterConfig(File config) throws SearchException {
        // Read when initFilter builds the Evaluator, which happens only while no compiled filter
        // exists.
        evaluatorConfig = config;
    }

    public void setFilter(String filteringExpression) throws SearchException {
        // Dropping the compiled filter and its context makes the next initSearch compile it again
        // and probe again which inputs it needs.
        this.filteringExpression = filteringExpression;
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    public String getFilter() {
        return filteringExpression;
    }

    public void setSearchOptions(MolSearchOptions options) {
        // Only a change of hitIncludesRNodes forces the searcher options to be resent here. Other
        // changes are picked up by initSearch through the options' dirty flag.
        if (options.isHitIncludesRNodes() != searchOptions.isHitIncludesRNodes()) {
            parametersInitialized = false;
        }
        // Copies the given options into the existing searchOptions object, which stays the one
        // this instance reads.
        options.clonecopy(searchOptions);
    }

    @Override
    public Molecule getMatchingQuery() {
        // In superstructure search the caller's query is the sub-searcher's target, so it is never
        // enumerated. Otherwise the current enumerated form is the query that matched.
        if (searchOptions.isSuperstructureSearch()) {
            return query;
        } else {
            if (nextQuery != null) {
                return nextQuery;
            } else {
                return query;
            }
        }
    }

    public Molecule getMatchingTarget() {
        // Mirrors getMatchingQuery. In superstructure search the enumerated form comes from the
        // caller's target.
        if (searchOptions.isSuperstructureSearch()) {
            if (nextQuery == null) {
                return target;
            } else {
                return nextQuery;
            }
        } else {
            return target;
        }
    }

    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc);
    }

    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    private void checkTautomerStandardization() {
        // Tautomer search value 1 forces query standardization on, whatever setStandardizer chose.
        // It is called only when the options are dirty.
        if (searchOptions.getTautomerSearch() == 1) {
            isQueryStandardizable = true;
        }
    }

    protected boolean hasFilter() {
        return hasHitFilter() || (filteringExpression != null);
    }

    protected boolean hasHitFilter() {
        // Level 3 means the expression could be evaluated neither on the target alone nor with the
        // query, so each hit must be checked.
        return filteringLevel == 3;
    }

    @Override
    public boolean isMatching() throws SearchException {
        try {
            if (hasFilter()) {
                return (null != findFirst());
            } else {
                if (initSearch()) {
                    // Builds the enumerator and sets its first form on the searcher. A false
                    // result means the query is enumerable but yielded no form.
                    if (!isEnumInitializedOk()) {
                        return false;
                    }
                    try {
                        do {
                            long startTime = changeSearchersTimeoutByElapsed();
                            if (searcher.isMatching()) {
                                return true;
                            } else {
                                // Time is added only for forms that failed. On a match the method
                                // returns at once, and the finally block resets the counter either
                                // way.
                                incrementElapsedTime(startTime);
                            }
                        } while (stepEnumeration());
                        return false;
                    } catch (SearchException se) {
                        throw se;
                    } catch (LicenseException le) {
                        throw le;
                    } catch (Exception e) {
                        throw getWrapperSearchException(e);
                    } finally {
                        resetElapsedTime();
                    }
                }
                return false;
            }
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    private SearchException getWrapperSearchException(Exception e) {
        // The exception message also carries short text forms of the query and target, to help
        // find the input that failed.
        String pattern = "An error occured during search:%s\n";
        String message = String.format(pattern, e.toString());
        logException(logger, message);
        String exceptionMessage = message
                + "\nQuery:" + getShortString(getQueryToPrint(), true)
                + "\n  Target:" + getShortString(getTargetToPrint(), false);
        return new SearchException(exceptionMessage, e);
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        try {
            findFirstState = false;
            SearchHit hit = null;
            if (initSearch()) {
                hit = findNextFilteredHit(true);
            }
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        try {
            SearchHit hit = null;
            if (initSearch()) {
                hit = findNextFilteredHit(findFirstState);
            }
            findFirstState = false;
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    @Override
    public SearchHit[] findAllHits() throws SearchException {
        try {
            SearchHit[] hits = null;
            if (initSearch()) {
                ArrayList<SearchHit> v = new ArrayList<SearchHit>();
                // findFirstHit and findNextHit each run initSearch again, which returns at once
                // through its fast path while nothing has changed.
                for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
                    v.add(hit);
                }
                if (v.size() > 0) {
                    hits = new SearchHit[v.size()];
                    hits = v.toArray(hits);
                }
            }
            return hits;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }


    @Override
    public void stop() {
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * With a per-hit filter, rejected hits are skipped by fetching further ones. filter(null)
     * returns true, so the loop ends when the hits run out.
     */
    private SearchHit findNextFilteredHit(boolean first) throws SearchException {
        SearchHit hit = null;
        if (filteringOK) {
            if (first && !isEnumInitializedOk()) {
                return null;
            }
            hit = findNextEnumeratedHit(first);
            if (hasHitFilter()) {
                while (!filter(hit)) {
                    hit = findNextEnumeratedHit(false);
                }
            }
        }
        return hit;
    }

    /**
     * A new enumerator is built on each call, so a first-hit search always starts from the first
     * form. When the query is enumerable but yields no form, nextQuery falls back to the query and
     * false is returned.
     */
    private boolean isEnumInitializedOk() throws SearchException {
        boolean enumOk = true;
        if (isQueryEnumerable) {
            molEnum = new SearchEnumerator(getEnumerationOption(), enumQuery);
            setStoringNonEnumIfNeeded();
            // the first form is taken the same way as every later one
            if (!stepEnumeration()) {
                enumOk = false;
                molEnum = null;
                nextQuery = query;
            }
        } else {
            molEnum = null;
        }
        return enumOk;
    }

    private void setStoringNonEnumIfNeeded() {
        // At vague bond level 2 or more with the sp hybridization check on, each form keeps its
        // non-enumerated molecule as a property.
        if (searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()) {
            molEnum.setOrigNeeded(true);                
        }
    }

    private void standardizeNonEnum() throws SearchException {
        // The stored non-enumerated molecule is standardized with the query rules, so it agrees
        // with the standardized form it belongs to.
        if (molEnum != null && molEnum.isOrigNeeded() && nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule)nextQuery.getPropertyObject("nonEnumeratedMol");
            nonEnum = standardize(nonEnum, true);
            nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    /**
     * Returns the input unchanged when standardization is off for its role. Queries, except in
     * search type 5, are cloned and then aromatized or run through the standardizer's query group.
     * Targets, and queries in search type 5, go through standardizeTarget.
     */
    private Molecule standardize(Molecule molecule, boolean isQuery) throws SearchException {
        Molecule newMol = molecule;
        
        if (isQuery && !isQueryStandardizable) {
            return newMol;
        }
        if (!isQuery && !isTargetStandardizable) {
            return newMol;
        }
        
        if (isQuery && searchOptions.getSearchType() != 5) {
            newMol = (Molecule)molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("query");
                // The removeexplicith task is made inactive only on this query path.
                standardizer.setInactiveTasks("removeexplicith");
                standardizer.standardize(newMol);
            }
        }
        else {
            newMol = standardizeTarget(molecule);
        }
        return newMol;
    }

    /**
     * Checks run in this order: the global DbStandardizer switch decides first, then a Supergraph
     * is returned as it is, then a Markush molecule (with Markush enabled) gets Markush
     * aromatization on a clone without the standardizer, and only then does an ordinary molecule
     * get cloned and aromatized or standardized with the target group.
     */
    private Molecule standardizeTarget(Molecule molecule) throws SearchException {
        if (DbStandardizer.enabled) {
            return DbStandardizer.standardize_MS1(molecule, standardizer, searchOptions);
        }
        if (molecule instanceof Supergraph) {
            return molecule;
        }
        
        Molecule newMol;
        if (searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(molecule)) {
            MarkushAromata ma = new MarkushAromata();
            newMol = (Molecule)molecule.clone();
            // The ambiguous rings returned are only logged.
            int[][] ambigRings = ma.aromatize(newMol);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Markush aromatization: ambiguous rings: " + 
                             Dumper.dumpIntIntArray(ambigRings));
            }
        }
        else {
            newMol = (Molecule)molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("target");
                standardizer.standardize(newMol);
            }
        }
        return newMol;
    }

    /**
     * Asks the sub-searcher for the next hit of the current form. When that form is used up, it
     * steps to the next form and keeps asking. Only the very first request uses findFirstHit. The
     * elapsed time is reset on exit, so each call gets the full timeout again.
     */
    private SearchHit findNextEnumeratedHit(boolean first) throws SearchException {
        try {
            do {
                long startTime = changeSearchersTimeoutByElapsed();
                SearchHit hit;
                if (first) {
                    hit = searcher.findFirstHit();
                    first = false;
                } else {
                    hit = searcher.findNextHit();
                }
                incrementElapsedTime(startTime);
                if (hit != null) return hit;
            } while (stepEnumeration());
            return null;
        } finally {
            resetElapsedTime();
        }
    }

    private void resetElapsedTime() {
        elapsedTime = 0;
    }

    private void incrementElapsedTime(long startTime) {
        elapsedTime += System.currentTimeMillis() - startTime;
    }

    // the timeout is shared by all enumerated queries, so the sub-searcher gets what is left of it
    private long changeSearchersTimeoutByElapsed() {
        // Example: a limit of 1000 ms with 300 ms already spent on earlier forms gives the
        // sub-searcher 700 ms for the current form.
        long startTime = System.currentTimeMillis();
        searcher.getSearchOptions().setTimeoutLimitMilliseconds(
            searchOptions.getTimeoutLimitMilliseconds() - elapsedTime);
        return startTime;
    }

    /**
     * Returns false when there is no enumerator or no form is left. nextQuery then keeps the last
     * form. Each new form is standardized as a query before it is set on the searcher.
     */
    private boolean stepEnumeration() throws SearchException {
        if (molEnum != null && molEnum.hasMoreElements()) {
            nextQuery = molEnum.nextElement();
            nextQuery = standardize(nextQuery, true);
            standardizeNonEnum();
            setEnumerated();
            return true;
        } else {
            return false;
        }
    }

    private void setEnumerated() throws SearchException {
        // The exclusions follow the molecule in the sub-searcher's query role, which in
        // superstructure search is the caller's target.
        int[] exQ;
        if (searchOptions.isSuperstructureSearch()) {
            exQ = excludedTargetAtoms;
        } else {
            exQ = excludedQueryAtoms;
        }
        setNextQueryInSearcher(exQ);
        if (searchOptions.verbose) {
            try {
               // Falls back to MRV when the form cannot be written as CXSMARTS.
               System.err.println("Next enumerated: " + nextQuery.toFormat("cxsmarts"));
            } catch (IllegalArgumentException e){
               System.err.println("Next enumerated: " + nextQuery.toFormat("mrv"));
            }
        }
    }

    // setQuery clears the pre-match, so it is saved and restored around the call
    private void setNextQueryInSearcher(int[] exQ) throws SearchException {
        int savePreMatchLength = searcher.preMatchLength;
        int[] savePreMatchQueryAtoms = searcher.preMatchQueryAtoms;
        int[] savePreMatchTargetAtoms = searcher.preMatchTargetAtoms;
        searcher.setQuery(nextQuery, exQ);
        searcher.preMatchLength = savePreMatchLength;
        searcher.preMatchQueryAtoms = savePreMatchQueryAtoms;
        searcher.preMatchTargetAtoms = savePreMatchTargetAtoms;
    }

    private int selectSearchMode() throws SearchException {
        // Checks run in a fixed order, and the first that applies decides the mode: search type 8,
        // undefined R-atom matching, Markush, Markush duplicate, R-group, reaction, homology
        // query, and finally plain substructure. Some branches rewrite undefinedRAtom in the
        // shared options from 2 to 0 and then go on to later checks.
        int st = searchOptions.getSearchType();
        int undefRAtom = searchOptions.getUndefinedRAtom();
        
        if (searchOptions.getSearchType() == 8) {
            return MARKUSH_MCS_SEARCH_MODE;
        }

        Molecule q;
        // q is the molecule in the sub-searcher's query role: the caller's query, or the target in
        // superstructure search.
        if (!searchOptions.isSuperstructureSearch()) {
            q = query.getSimplifiedMolecule();
        } else {
            q = target.getSimplifiedMolecule();
        }

        if (searchOptions.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(q)) {
            if (searchOptions.isMarkushEnabled() && isMarkushTarget(HomologyConstants.containsHomology(target))) {
                throw new IllegalArgumentException("Undefined R-atom matching group is not supported for Markush search. " +
                    "Please choose any atom option for undefined R-atom matching.");
            }
            
            // Example: search type 5 with undefinedRAtom 2 sets the option to 0 and goes on to the
            // Markush checks. Any other value with search type 5 or exact query atom matching
            // throws.
            if (st == 5 || searchOptions.isExactQueryAtomMatching()) {
                if (undefRAtom == 2) {
                    searchOptions.setUndefinedRAtom(0);
                } else {
                    if (st == 5) {
                        throw new SearchException("Undefined R-atom matching group is inconsistent with duplicate search.");
                    } else if (searchOptions.isExactQueryAtomMatching()) {
                        throw new SearchException("Undefined R-atom matching group is inconsistent with exact query atom matching.");
                    }
                }
            } else {
                return UNDEFINED_RATOM_SEARCH_MODE;
            }
        }
        
        
        if (searchOptions.isMarkushEnabled()) {
            boolean tHasHomology = HomologyConstants.containsHomology(target);
            // Only search types 2, 4 and 7 with a Markush-like target can enter the Markush modes.
            if ((st == 2 || 
                 st == 4 ||
                 st == 7) && 
                isMarkushTarget(tHasHomology)) {
                boolean qHasHomology = HomologyConstants.containsHomology(q);
                if (tHasHomology || qHasHomology) {
                    if (undefRAtom == 3 || undefRAtom == 4) {
                        throw new SearchException("Undefined R-atom matching group is not implemented for Markush homology search.");
                    }
                    if (undefRAtom == 2) {
                        searchOptions.setUndefinedRAtom(0);
                    }

                    boolean handleQHomology = searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
                    // Even with homology present, R-group search is used when the target has no
                    // Markush feature besides homology.
                    if (isRgSearchMode(q, handleQHomology) && !isMarkushMoleculeExceptHomology(target)) {
                        return RGROUP_SEARCH_MODE;
                    }
                    
                    
                    return MARKUSH_HOMOLOGY_SEARCH_MODE;
                }
                else {
                    return MARKUSH_SEARCH_MODE;
                }
            }
        }
        
        // setOrigTargetMayBeMarkush(false) keeps search type 5 out of Markush duplicate mode.
        if (st == 5 && isOrigTargetMayBeMarkush && 
            (Supergraph.isMarkushMolecule(target) || Supergraph.isMarkushMolecule(query))) {
            if (undefRAtom == 3 || undefRAtom == 4) {
                throw new SearchException("Undefined R-atom matching group is not implemented for Markush duplicate search.");
            }
            if (undefRAtom == 2) {
                searchOptions.setUndefinedRAtom(0);
            }
            return MARKUSH_DUPLICATE_SEARCH_MODE;
        }
        
        
        boolean handleQHomology = searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
        if (isRgSearchMode(q, handleQHomology)) {
            return RGROUP_SEARCH_MODE;
        }
        
        // A reaction query reaches reaction mode only if it did not already qualify for R-group
        // mode.
        if (q instanceof RxnMolecule) {
            return REACTION_SEARCH_MODE;
        }
        
        // Homology in a plain query gets its own mode only when narrow translation is ALL.
        // Otherwise it falls through to substructure mode.
        if (handleQHomology && HomologyConstants.containsHomology(q)) {
            return HOMOLOGY_QUERY_SEARCH_MODE;
        }

        return SUBSTRUCTURE_SEARCH_MODE;
    }
    
    private boolean isMarkushTarget(boolean tHasHomology) {
        // Any one of the four tests is enough: a Supergraph, a Markush molecule, homology, or a
        // Markush query atom in the target.
        return target instanceof Supergraph ||
               Supergraph.isMarkushMolecule(target) ||
               tHasHomology || 
               SearchUtil.hasMarkushQueryAtom(target);
    }
    
    
    private boolean isMarkushMoleculeExceptHomology(Molecule target) {
        // The parameter hides the target field. A Supergraph answers from its own expanded Markush
        // features, and any other molecule is checked through ExpansionUtil.
        if (target instanceof Supergraph) {
            return ((Supergraph)target).hasExpandedMarkushFeature(true);
        } else {
            return ExpansionUtil.isMarkushMoleculeExceptHomology(target);
        }
    }


    private boolean isRgSearchMode(Molecule q, boolean handleQHomology) {
        // && binds tighter than ||, so this is true for an RgMolecule with at least one R-group,
        // or for convertible homology when homology is handled.
        return (q instanceof RgMolecule) && (((RgMolecule)q).getRgroupCount() > 0)
               ||
               (HomologyConstants.containsQueryConvertibleHomology(q) && handleQHomology);
    }
    


    private void setSearchMode(int mode) {
        // Only a real change clears searcherInitialized, so choosing the same mode again keeps the
        // searcher and its state.
        if (searchMode != mode) {
            searchMode = mode;
            searcherInitialized = false;
        }
    }

    private boolean initSearch() throws SearchException {
        // Returns false only when the chosen mode has no searcher. Standardization and mode choice
        // run only when the query or target must be set again, so an options change alone keeps
        // the current mode. After that, searcher options, query and target are sent as needed, in
        // that order.
        boolean isSuper = searchOptions.isSuperstructureSearch();
        isTautomerDuplicateFiltering = searchOptions.getSearchType() == 5 && 
            (searchOptions.getTautomerSearch() == 1 || 
                    searchOptions.isTautomerDuplicateFiltering());
        if (searchOptions.isDirty()) {
            parametersInitialized = false;
            checkTautomerStandardization();
        }
        if (isQueryInString
                || (searchOptions.isDirty() && !queryAsString.equals(""))) {
            // The string is read as SMARTS only outside superstructure search and outside search
            // types 4 and 5.
            boolean isQuerySMARTS = !isSuper
                    && searchOptions.getSearchType() != 5
                    && searchOptions.getSearchType() != 4;
            try {
                query = new MolHandler(queryAsString, isQuerySMARTS).getMolecule();
                // The new query object goes to the searcher, and it is read again only after a
                // new string or an options change.
                isQueryInString = false;
                queryInitialized = false;
            } catch (MolFormatException e) {
                throw getWrapperSearchException(e);
            }
        }
        if (prevSuperstructureSearch != isSuper) {
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            filterInitialized = false;
            prevSuperstructureSearch = isSuper;
        }
        // Fast path: everything is already in place, so the sub-searcher keeps its state and its
        // hit position.
        if (queryInitialized && targetInitialized) {
            if (parametersInitialized && searcherInitialized && filterInitialized)
                return true;
        } else {
            standardizeTarget();
            setSearchMode(selectSearchMode());
        }
        if (!searcherInitialized) {
            // initSearcher may replace the searcher, which clears the other flags so that
            // everything below is sent to the new instance.
            if (!initSearcher()) {
                return false;
            }
        }
        if (!parametersInitialized) {
            setParameters();
        }
        if (!queryInitialized) {
            setQueryOnSearcher(isSuper);
        }
        if (!targetInitialized) {
            setTargetOnSearcher(isSuper);
        }
        // This object's own pre-match is copied on every call, replacing whatever the sub-searcher
        // held, because addMatch and clearMatch here only record it locally.
        setPreMatchOnSearcher();
        if (!filterInitialized) {
            initFilter();
        }
        if (target instanceof Supergraph && !getSearchOptions().isMarkushEnabled()) {
            throw new IllegalArgumentException("MolSearch: Target is Supergraph but markushEnabled is false!");
        }
        return true;
    }

    private boolean initSearcher() {
        // A different instance than before has none of the earlier state, so every init flag and
        // the filter level are reset.
        Search newsearcher = selectSearcher(searchMode);
        if (newsearcher == null)
            return false;
        if (searcher == null || searcher != newsearcher) {
            searcher = newsearcher;
            queryInitialized = false;
            targetInitialized = false;
            filteringLevel = 0;
            filterInitialized = false;
            parametersInitialized = false;
        }
        searcherInitialized = true;
        return true;
    }

    // in superstructure search the roles are swapped: the target is passed to the searcher as query
    private void setTargetOnSearcher(boolean isSuper) throws SearchException {
        if (isSuper) {
            // The target is handed to the sub-searcher as its query, possibly enumerated. The
            // target field then tracks the form actually set, and enumeration expands it.
            initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);
            target = nextQuery;
            enumQuery = target;
        }
        else {
            // A simplified copy of the standardized target is sent, and it is turned into a
            // generic tautomer first when tautomer duplicate filtering is on.
            Molecule targetToSet = target.getSimplifiedMolecule();
            if (isTautomerDuplicateFiltering) {
                targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedTargetAtoms);
        }
        // Level 1 or above means the filter reads the target, so its context gets the new one and
        // the filter is probed again.
        if (filteringLevel >= 1) {
            filteringContext.setTarget(target);
            filterInitialized = false;
        }
        targetInitialized = true;
    }

    private void setQueryOnSearcher(boolean isSuper) throws SearchException {
        if (isSuper) {
            // In superstructure search the query was standardized with the target rules and fills
            // the sub-searcher's target slot.
            Molecule targetToSet = query;
            if (isTautomerDuplicateFiltering) {
                targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedQueryAtoms);
        }
        else {
            initSubSearcherQuery(query, excludedQueryAtoms);
            enumQuery = query;
        }
        // Level 2 or above means the filter reads the query.
        if (filteringLevel >= 2) {
            filteringContext.setQuery(query);
            filterInitialized = false;
        }
        queryInitialized = true;
    }

    private void setPreMatchOnSearcher() {
        // Clears first, so no earlier pre-match pairs are left in the sub-searcher.
        searcher.clearMatch();
        searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);
    }

    private Search selectSearcher(int mode) {
        // The license environment is copied into RgSearch, MarkushSGSearch and MarkushMCSSearch
        // only when selectSearcher first creates them. UNKNOWN_SEARCH_MODE falls through to null.
        switch (mode) {
            case RGROUP_SEARCH_MODE:
                if (rgSearch == null) {
                    rgSearch = new RgSearch();
                    rgSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return rgSearch;
            case SUBSTRUCTURE_SEARCH_MODE:
                if (structureSearch == null) {
                    structureSearch = new StructureSearch();
                }
                return structureSearch;
            case REACTION_SEARCH_MODE:
                if (reactionSearch == null) {
                    reactionSearch = new ReactionSearch();
                }
                return reactionSearch;
            case MARKUSH_SEARCH_MODE:
                if (markushSearch == null) {
                    markushSearch = new MarkushSGSearch();
                    markushSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return markushSearch;
            case MARKUSH_DUPLICATE_SEARCH_MODE:
                if (markushPerfectSearch == null) {
                    markushPerfectSearch = new MarkushPerfectSearch();
                }
                return markushPerfectSearch;
            case MARKUSH_HOMOLOGY_SEARCH_MODE:
                // Homology query and Markush homology modes each keep their own instance, as the
                // constructor flag tells the two modes apart.
                if (markushHomologySearch == null)
                	markushHomologySearch = new HomologySGSearch();
                return markushHomologySearch;
            case HOMOLOGY_QUERY_SEARCH_MODE:
                if (homologyQuerySearch == null)
                	homologyQuerySearch = new HomologySGSearch(true);
                return homologyQuerySearch;
            case UNDEFINED_RATOM_SEARCH_MODE:
                if (undefinedRAtomSearch == null) {
                    undefinedRAtomSearch = new UndefinedRAtomSearch();
                    // Group order is kept when this object is an RGroupDecomposition.
                    undefinedRAtomSearch.setKeepGroupOrder(this instanceof RGroupDecomposition);
                }
                return undefinedRAtomSearch;
            case MARKUSH_MCS_SEARCH_MODE:
                if (markushMCSSearch == null) {
                    markushMCSSearch = new MarkushMCSSearch();
                    markushMCSSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return markushMCSSearch;
        }
        return null;
    }

    private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
        // The aromatization method is attached as a property only for the enumerability test and
        // is cleared right after it. An enumerable query is stored unstandardized, because
        // stepEnumeration standardizes each form it yields. Option 0, or tautomer duplicate
        // filtering, turns enumeration off.
        int enO = getEnumerationOption();
        SearchUtil.cacheAromatizationMethod(q, searchOptions, standardizer);
        isQueryEnumerable = !isTautomerDuplicateFiltering && (enO != 0) ? SearchEnumerator.isEnumerable(q, enO) : false;
        q.setPropertyObject("AROMATIZATION_METHOD", null);
        if (isQueryEnumerable) {
            nextQuery = q.getSimplifiedMolecule();
        }
        else {
            nextQuery = standardize(q.getSimplifiedMolecule(), true);
            if (isTautomerDuplicateFiltering) {
                nextQuery = calcGenericTautomer(nextQuery);
            }
        }
        setNextQueryInSearcher(exQ);
    }


    private Molecule calcGenericTautomer(Molecule mol) throws SearchException {
        // A PluginException from the tautomer plugin is printed and rethrown wrapped in a
        // SearchException.
        Molecule ret = null;
        try {
            ret = TautomerUtil.createGenericTautomer(mol, true, (searchOptions.getTautomerSearch() == 1 || searchOptions.isTautomerDuplicateFiltering()) 
                    && searchOptions.isSwitchOffAllProtectsForTDF(), searchOptions.getIsotopeMatching() == 2);
        } catch (PluginException e) {
            e.printStackTrace();
            throw new SearchException(e);
        }
        return ret;
    }



    private void standardizeTarget() throws SearchException {
        // In superstructure search the query fills the sub-searcher's target slot, so it gets the
        // target rules. The target is left unstandardized here because initSubSearcherQuery
        // standardizes it as a query.
        if (searchOptions.isSuperstructureSearch()) {
            if (!queryInitialized) {
                query = standardize(query, false);
            }
            if (!targetInitialized) {
                target = unStandardizedTarget;
            }
        }
        else {
            if (!targetInitialized) {
                target = standardize(unStandardizedTarget, false);
            }
        }
    }

    private void forceImpliedSettings(MolSearchOptions sso) {
        // Applies only to the copy sent to the sub-searcher, so the caller's options stay as they
        // were.
        if (searchOptions.getChargeMatching() == 2 &&
                searchOptions.getSearchType() == 5) {
           	sso.setImplicitHMatching(3);
        }
    }

    private void setParameters() {
        // Works on a copy. In superstructure search the absolute-stereo flags are swapped along
        // with the roles, and the copy's superstructure flag is turned off, since the sub-searcher
        // already receives the molecules swapped.
        MolSearchOptions sso = new MolSearchOptions(2);
        searchOptions.clonecopy(sso);
        if (searchOptions.isSuperstructureSearch()) {
            sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
            sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
            sso.setSuperstructureSearch(false);
        }
        forceImpliedSettings(sso);
        searcher.setSearchOptions(sso);
        parametersInitialized = true;
        int st = searchOptions.getSearchType();
        // Allowed search types are 0, 2, 4, 5, 6, 7 and 8. The options are sent to the searcher
        // before this check runs.
        if (st != 2 &&
                st != 6 &&
                st != 4 &&
                st != 7 &&
                st != 5 &&
                st != 0 &&
                st != 8) {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }
        // The dirty flag is cleared only after the search type is validated, so an unknown type
        // is reported on every search.
        searchOptions.setDirty(false);
    }
    
    private void initFilter() throws SearchException {
        // The expression is compiled once and reused. Later calls only probe again which inputs it
        // needs.
        if (filteringExpression == null) {
            filteringOK = true;
            filterInitialized = true;
            return;
        }
        if (filteringJEP == null) {
            try {
                if (evaluatorConfig == null && standardizer == null) {
                    filteringEvaluator = new Evaluator();
                } else {
                    filteringEvaluator = new Evaluator(evaluatorConfig, standardizer);
                }
                filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
                filteringContext = new SearchContext();
            } catch (ParseException e) {
                throw new SearchException(e);
            }
        }
        boolean result = true;
        if (filteringLevel == 0) {
            filteringLevel = 1;
            // a fresh context, so that no query or hit of an earlier probe is read
            filteringContext = new SearchContext();
            filteringContext.setTarget(target);
        }
        // try the target alone first, then with the query, else the filter is evaluated per hit
        try {
            // A ParseException here is taken to mean that the expression needs more than the
            // context holds so far.
            result = filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (filteringLevel < 2) {
                filteringLevel = 2;
                filteringContext.setQuery(query);
            }
            try {
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException f) {
                filteringLevel = 3;
            }
        }
        // Example: if the expression evaluates to false on the target alone, the level stays 1 and
        // filteringOK is false, so every search on this target returns no hit. At level 3
        // filteringOK stays true and each hit is judged by filter.
        filteringOK = result || (filteringLevel == 3);
        filterInitialized = true;
    }
    
    @Override
    public void addMatch(int queryAtom, int targetAtom) {
        // A change to the pre-match marks the searcher options as stale, so the next initSearch
        // sends them again.
        super.addMatch(queryAtom, targetAtom);
        parametersInitialized = false;
    }
    
    @Override
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        super.addMatch(queryAtoms, targetAtoms, length);
        parametersInitialized = false;
    }

    @Override
    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    private void setHitInFilter(SearchHit hit) {
        // In superstructure search the hit maps the caller's target atoms to the caller's query
        // atoms, so it is inverted into a query-indexed array. Example: [2, -1, 0] becomes
        // inv[0]=2 and inv[2]=0, and every other query atom is Integer.MAX_VALUE.
        int[] singleHit = hit.getSingleHit();
        if (searchOptions.isSuperstructureSearch()) {
            int[] invSingleHit = new int[query.getAtomCount()];
            Arrays.fill(invSingleHit, Integer.MAX_VALUE);
            for (int i = 0; i < singleHit.length; i++) {
                if (singleHit[i] >= 0)
                    invSingleHit[singleHit[i]] = i;
            }
            filteringContext.setHit(invSingleHit);
        }
        else {
            filteringContext.setHit(singleHit);
        }
    }
    
    protected boolean filter(SearchHit hit) throws SearchException {
        // A null hit passes, which ends the skip loop in findNextFilteredHit. With
        // ignoreCTExceptions set, an evaluation error rejects only this hit, and any other
        // ParseException is rethrown.
        if (filteringJEP == null || hit == null)
            return true;
        setHitInFilter(hit);
        try {
            return filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (searchOptions.isIgnoreCTExceptions() && 
                    e.getMessage().startsWith("Error while evaluating expression:")) {
                return false;
            } else {
                throw new SearchException(e);
            }
        }
    }

    public static void checkFilter(String filteringExpression) throws ParseException {
        // Checks only that the expression compiles, without running a search. It throws
        // ParseException on bad syntax.
        checkFilter(filteringExpression, null);
    }
    
    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        Evaluator evaluator = new Evaluator(config);
        evaluator.compile(filteringExpression, SearchContext.class);
    }

    @Override
    Hashtable<String,Boolean> getStereoMatchingDirections(int[] hit){
    	// Needs a sub-searcher, so it is meant to be called only after a search has been run.
    	return searcher.getStereoMatchingDirections(hit);
    }
    
    private int getEnumerationOption() {
        // Bit 8 is added when the current searcher is a MarkushSGSearch, so the result depends on
        // the mode chosen before it is called.
        int result = SearchUtil.getEnumerationOption(
            searchOptions.isExactQueryAtomMatching(),
            searchOptions.isExactBondMatching(),
            searchOptions.getTautomerSearch() == 1,
            searchOptions.getVagueBondLevel()
        );
        if (searcher instanceof MarkushSGSearch) {
            return result | 8;
        } else {
            return result;
        }
    }

    public void setOrigTargetMayBeMarkush(boolean value) {
        // Read only by selectSearchMode's Markush duplicate check.
        isOrigTargetMayBeMarkush = value;
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public boolean isLicensed() {
        // The license is checked under the feature name "Structure Search" in the stored
        // environment.
        return LicenseHandler.getInstance().isLicensed(
                "Structure Search", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
                "Structure Search", licenseEnvironment);
    }
}
