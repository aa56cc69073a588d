package beldetia.sss.search;

import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchDescriptor;
import beldetia.sss.search.rg.RgSearcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Hashtable;

/**
 * The searcher MolSearch selects for an R-group query: it takes the query apart into an
 * RgSearchDescriptor and runs an RgSearchComplex over the target. The hits list the target atom
 * of every query atom; the entry of an R atom is the first attachment atom of the member that
 * fills it, or -1 where none does. Excluded query atoms and the pre-match do not apply here.
 */
public class RgSearch extends Search {

    private String licenseEnvironment = "";

    private RgSearchDescriptor descriptor;

    private RgSearcher searcher;

    // true from findFirstHit until the query or target changes
    private boolean iterating = false;

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        // The base clears the pre-match, whose indices referred to the old query.
        super.setQuery(mol, exclude);
        // The descriptor is built from the query, so both it and the searcher over it must be
        // rebuilt.
        descriptor = null;
        searcher = null;
        iterating = false;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // The descriptor and searcher are kept; findFirstHit hands the searcher the new target.
        super.setTarget(mol, exclude);
        iterating = false;
    }

    /** The environment the licence of the search is checked in, handed on to the searchers. */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
        // The searcher was built with the old environment, so it is rebuilt on the next
        // findFirstHit.
        searcher = null;
        iterating = false;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Reset before the checks, so a failure here leaves findNextHit starting over rather than
        // reusing a searcher.
        iterating = false;
        if (query == null || target == null) {
            // A missing query or target gives no hit, not an exception.
            return null;
        }
        if (!(query instanceof RgMolecule)) {
            throw new SearchException("R-group search needs an R-group query.");
        }
        // the descriptor and the searcher hold copies of the options, so a change means new ones
        if (descriptor == null || searchOptions.isDirty()) {
            descriptor = new RgSearchDescriptor((RgMolecule) query, searchOptions);
            // Cleared only after the descriptor has taken its copy of the options.
            searchOptions.setDirty(false);
            // The old searcher still holds the old descriptor.
            searcher = null;
        }
        if (searcher == null) {
            searcher = new RgSearchComplex(licenseEnvironment, this, descriptor, target,
                                           excludedTargetAtoms);
        } else {
            // The searcher is reused for a new target, which keeps the descriptor built for the
            // same query.
            searcher.setTarget(target, excludedTargetAtoms);
        }
        iterating = true;
        return searcher.findNext();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Without a started iteration, or after a query, target or licence change, findNextHit
        // starts over.
        if (!iterating) {
            return findFirstHit();
        }
        return searcher.findNext();
    }

    /** The enhanced stereo directions of a hit of one of the searches RgSearchComplex runs. */
    public Hashtable<String, Boolean> getStereoMatchingDirections(MolSearch ms, int[] hit) {
        return ms.getStereoMatchingDirections(hit);
    }
}
