package beldetia.sss.search;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

/**
 * Finds the largest common substructure (MCS, Maximum Common Subgraph) of
 * two molecular structures.<br><br>
 * <p/>
 * The substructure may contain several components.
 */
public class MCES implements Licensable {

    public static final int DEFAULT_MIN_COMPONENT_SIZE = 5;

    private beldetia.marvin.modules.MCES mces = null;

    /**
     * Enum type of substructure search modes.
     *
     */
    public static enum SearchMode {
        /**
         * Faster but probably less accurate results.
         */
        FAST,
        /**
         * Standard mode.
         */
        STANDARD,
        /**
         * Exhaustive mode to find the proven optimal solution (may take a longer time).
         */
        EXHAUSTIVE
    }

    public static enum TerminationCause {
        /**
         * The mapping has been determined successfully.
         */
        FINISHED,
        /**
         * Optimal solution has been found.
         */
        OPTIMAL,
        /**
         * Termination because of step count limit.
         */
        STEP_LIMIT,
        /**
         * Termination because of exceeding time limit.
         */
        TIME_LIMIT
    }

    private String licenseEnvironment = "";

    /**
     * Checks the license and throws an exception if the license is not valid
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    /**
     * Returns true if there is a valid license for the current MCES instance
     *
     * @see beldetia.license.LicenseHandler
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    /**
     * Sets the environment label of the license for this MCES instance
     *
     * @see beldetia.license.LicenseHandler
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    /**
     * Creates a new instance for searching the MCS of two molecules.
     * Query and target molecules are not set in this empty instance.
     */
    public MCES() {
        mces = new beldetia.marvin.modules.MCES();
    }

    /**
     * Sets the query and target molecules. Query and target are equivalent
     * in MCS search, they only facilitate the clear reference in methods and texts.
     *
     * @param query  the query molecule in the search
     * @param target the target molecule in the search
     *
     * @see #setQueryMolecule
     * @see #setTargetMolecule
     */
    public void setMolecules(Molecule query, Molecule target) {
        mces.setMolecules(query, target);
    }

    /**
     * Sets the query molecule.
     *
     * @param query the query molecule in the search
     *
     * @see #setMolecules
     * @see #setTargetMolecule
     */
    public void setQueryMolecule(Molecule query) {
        mces.setQueryMolecule(query);
    }

    /**
     * Sets the target molecule.
     *
     * @param target the target molecule in the search
     *
     * @see #setMolecules
     * @see #setQueryMolecule
     */
    public void setTargetMolecule(Molecule target) {
        mces.setTargetMolecule(target);
    }

    /**
     * Returns the query molecule of this MCES instance.
     */
    public Molecule getQueryMolecule() {
        return mces.getQueryMolecule();
    }

    /**
     * Returns the target molecule of this MCES instance.
     */
    public Molecule getTargetMolecule() {
        return mces.getTargetMolecule();
    }

    /**
     * Enables automatic ring detection for query and target molecules and
     * aromatizing aromatic rings of non-aromatic input molecule.<br><br>
     * <p/>
     * <b>Note:</b> the original bond orders may be changed during aromatization,
     * although the resulted structures remain chemically correct.
     */
    public void enableAromatization() {
        mces.enableAromatization();
    }

    /**
     * Enables automatic ring detection for query and target molecules and
     * aromatizing aromatic rings of non-aromatic input molecules using the
     * indicated aromatization method.<br><br>
     * <p/>
     * <b>Note:</b> the original bond orders may be changed during aromatization,
     * although the resulted structures remain chemically correct.
     *
     * @param method the aromaticity detection method
     */
    public void enableAromatization(int method) {
        mces.enableAromatization(method);
    }

    /**
     * Disables automatic ring aromatization.
     */
    public void disableAromatization() {
        mces.disableAromatization();
    }

    public int getAromatizationMethod() {
        return mces.getAromatizationMethod();
    }

    /**
     * Sets the search mode. More accurate modes take more time.
     * <p/>
     * Search mode can also be controlled by the {@link #setTimeLimit} and
     * {@link #setStepCountLimit} functions.
     *
     * @param mode search mode
     * @see SearchMode
     */
    public void setSearchMode(SearchMode mode) {
        switch (mode) {
            case FAST:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.FAST);
                break;
            case STANDARD:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.STANDARD);
                break;
            case EXHAUSTIVE:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.EXHAUSTIVE);
                break;
        }
    }

    public SearchMode getSearchMode() {
        // Any mode other than FAST or EXHAUSTIVE is reported as STANDARD.
        switch (mces.getSearchMode()) {
            case FAST:
                return SearchMode.FAST;
            case EXHAUSTIVE:
                return SearchMode.EXHAUSTIVE;
        }
        return SearchMode.STANDARD;
    }

    /**
     * Sets the atom type matching mode. Atom type in this case means pseudo-atom
     * type, for example,
     * for a query pseudo-atom <code>[R]</code> or <code>[A]</code> or <code>[Q]</code> we match
     * atoms of only the given pseudo-atom type, and for regular atoms (such as C,N,O, etc.)
     * we match the atom itself. If not set, we match atoms as if all were carbons.
     *
     * @param match indicates if atom type should be matched
     * @see #getAtomTypeMatch
     */
    public void setAtomTypeMatch(boolean match) {
        mces.setAtomTypeMatch(match);
    }

    /**
     * Sets the bond type matching mode. If not set, bonds are only matched as
     * connections of atoms and retaining their topology.
     *
     * @param match indicates if bond type should be matched
     * @see #getBondTypeMatch
     */
    public void setBondTypeMatch(boolean match) {
        mces.setBondTypeMatch(match);
    }

    /**
     * Sets the charge matching mode. When enabled, atom charges must match in the
     * searched fragments.
     *
     * @param match indicates if charge should be matched
     * @see #getChargeMatch
     */
    public void setChargeMatch(boolean match) {
        mces.setChargeMatch(match);
    }

    /**
     * Sets the atom hybridization matching mode. When enabled, atom hybridizations
     * must match in the searched fragments.
     *
     * @param match indicates if hybridization should be matched
     * @see #getHybridizationMatch
     */
    public void setHybridizationMatch(boolean match) {
        mces.setHybridizationMatch(match);
    }

    /**
     * Sets the isotope matching mode. When enabled, atom mass values must match in the
     * searched fragments.
     *
     * @param match indicates if isotopes should be matched
     * @see #getIsotopeMatch
     */
    public void setIsotopeMatch(boolean match) {
        mces.setIsotopeMatch(match);
    }

    /**
     * Sets the atom mapping matching mode. When enabled, atom mapping numbers must match in the
     * searched fragments.
     *
     * @param match indicates if atom mapping numbers should be matched
     * @see #getAtomMapMatch
     */
    public void setAtomMapMatch(boolean match) {
        mces.setAtomMapMatch(match);
    }

    /**
     * Returns true if atom type will be matched (chemical elements or A, Q or R).
     *
     * @see #setAtomTypeMatch
     */
    public boolean getAtomTypeMatch() {
        return mces.getAtomTypeMatch();
    }

    /**
     * Returns true if bond type will be matched.
     *
     * @see #setBondTypeMatch
     */
    public boolean getBondTypeMatch() {
        return mces.getBondTypeMatch();
    }

    /**
     * Returns true if charge will be matched.
     *
     * @see #setChargeMatch
     */
    public boolean getChargeMatch() {
        return mces.getChargeMatch();
    }

    /**
     * Returns true if hybridization will be matched (sp1, sp2, or sp3).
     *
     * @see #setHybridizationMatch
     */
    public boolean getHybridizationMatch() {
        return mces.getHybridizationMatch();
    }

    /**
     * Returns true if atom mass (isotope) will be matched.
     *
     * @see #setIsotopeMatch
     */
    public boolean getIsotopeMatch() {
        return mces.getIsotopeMatch();
    }

    /**
     * Returns true atom mapping number will be matched.
     *
     * @see #setAtomMapMatch
     */
    public boolean getAtomMapMatch() {
        return mces.getAtomMapMatch();
    }

    /**
     * Sets the minimal size requirement of the resulted molecule components.
     * Components with smaller number of bonds are removed from the result.
     * Default value is 5.
     *
     * @see #getMinComponentSize
     */
    public void setMinComponentSize(int bondCount) {
        mces.setMinComponentSize(bondCount);
    }

    /**
     * Returns the minimal bond count of components in the result.
     *
     * @see #setMinComponentSize
     */
    public int getMinComponentSize() {
        return mces.getMinComponentSize();
    }

    /**
     * If it is set the resulted MCS will only keep the largest component, by
     * removing the others.
     *
     * @see #getKeepLargestComponent
     */
    public void setKeepLargestComponent(boolean keepLargest) {
        mces.setKeepLargestComponent(keepLargest);
    }

    /**
     * Returns <code>true</code> if only the largest component of the simultaneous maximal
     * common subgraphs should be kept.
     *
     * @see #setKeepLargestComponent
     */
    public boolean getKeepLargestComponent() {
        return mces.getKeepLargestComponent();
    }

    /**
     * Sets the step count limit for the mapping procedure.
     * <code>maxStepCount</code> is the number of atom matches tested during the
     * MCS search. The atom arrangements between the query and target molecules
     * are tested only this number of times.
     * To disable step limit the <code>maxStepCount</code> argument must be set to -1.
     *
     * @param maxStepCount maximum step count
     *
     * @see #getStepCountLimit
     */
    public void setStepCountLimit(int maxStepCount) {
        mces.setStepCountLimit(maxStepCount);
    }

    /**
     * Returns the step count limit or -1 if no step limit is defined.
     *
     * @see #setStepCountLimit
     */
    public int getStepCountLimit() {
        return mces.getStepCountLimit();
    }

    /**
     * Sets the time limit for searching a mapping between atoms of a query and
     * a target molecules. After that time, the procedure stops and returns the best mapping found so far.
     * To disable time limit set <code>maxMilliseconds</code> to -1.
     *
     * @param maxMilliseconds the time limit in milliseconds
     *
     * @see #getTimeLimit
     */
    public void setTimeLimit(long maxMilliseconds) {
        mces.setTimeLimit(maxMilliseconds);
    }

    /**
     * Returns the time limit in milliseconds or -1 if there is no time limit.
     *
     * @see #setTimeLimit
     */
    public long getTimeLimit() {
        return mces.getTimeLimit();
    }

    /**
     * Finds the largest common substructure of the target and query structure.
     * Keep in mind that the _substructure_ may consist of several _components_.
     *
     * @return true if substructure was found, false if no common atom and bond exists
     */
    public boolean search() {
        // A LicenseException stops the search before any mapping is computed.
        checkLicense();
        return mces.search();
    }

    /**
     * Returns the number of atoms in the current MCS.
     *
     * @see #search
     */
    public int getAtomCount() {
        return mces.getAtomCount();
    }

    /**
     * Returns the number of bonds in the current MCS.
     *
     * @see #search
     */
    public int getBondCount() {
        return mces.getBondCount();
    }

    /**
     * Returns the number of components in the current MCS.
     *
     * @see #search
     */
    public int getComponentCount() {
        return mces.getComponentCount();
    }

    /**
     * Returns the atom mapping of the query molecule to the target molecule.
     * Unmapped (unmatched) atoms have -1 target index.
     *
     * @see #getAtomReverseMapping
     * @see #search
     */
    public int[] getAtomMapping() {
        return mces.getAtomMapping();
    }

    /**
     * Returns the atom mapping of the target molecule to the query molecule.
     * Unmapped (unmatched) atoms have -1 query index.
     *
     * @see #getAtomMapping
     * @see #search
     */
    public int[] getAtomReverseMapping() {
        return mces.getAtomReverseMapping();
    }

    /**
     * Returns the bond mapping of the query molecule to the target molecule.
     * Unmapped (unmatched) bonds have -1 target index.
     *
     * @see #getBondReverseMapping
     * @see #search
     */
    public int[] getBondMapping() {
        return mces.getBondMapping();
    }

    /**
     * Returns the bond mapping of the target molecule to the query molecule.
     * Unmapped (unmatched) bonds have -1 query index.
     *
     * @see #getBondMapping
     * @see #search
     */
    public int[] getBondReverseMapping() {
        return mces.getBondReverseMapping();
    }

    /**
     * Returns the list of matched atoms of the query molecule.
     * For matching pairs query atom list and target atom list has the same
     * order, that is:
     * <code>getMatchedQueryAtoms()[index] -> getMatchedTargetAtoms()[index]</code>
     *
     * @see #getMatchedTargetAtoms
     */
    public MolAtom[] getMatchedQueryAtoms() {
        return mces.getMatchedQueryAtoms();
    }

    /**
     * Returns the list of matched bonds of the query molecule.
     * For matching pairs query bond list and target bond list has the same
     * order, that is:
     * <code>getMatchedQueryBonds()[index] -> getMatchedTargetBonds()[index]</code>
     *
     * @see #getMatchedTargetBonds
     */
    public MolBond[] getMatchedQueryBonds() {
        return mces.getMatchedQueryBonds();
    }

    /**
     * Returns the list of matched atoms of the target molecule.
     * For matching pairs query atom list and target atom list has the same
     * order, that is:
     * <code>getMatchedQueryAtoms()[index] -> getMatchedTargetAtoms()[index]</code>
     *
     * @see #getMatchedQueryAtoms
     */
    public MolAtom[] getMatchedTargetAtoms() {
        return mces.getMatchedTargetAtoms();
    }

    /**
     * Returns the list of matched bonds of the target molecule.
     * For matching pairs query bond list and target bond list has the same
     * order, that is:
     * <code>getMatchedQueryBonds()[index] -> getMatchedTargetBonds()[index]</code>
     *
     * @see #getMatchedQueryBonds
     */
    public MolBond[] getMatchedTargetBonds() {
        return mces.getMatchedTargetBonds();
    }

    /**
     * Returns the list of unmatched atoms of the query molecule.
     *
     * @see #getUnmatchedTargetAtoms
     */
    public MolAtom[] getUnmatchedQueryAtoms() {
        return mces.getUnmatchedQueryAtoms();
    }

    /**
     * Returns the list of unmatched bonds of the query molecule.
     *
     * @see #getUnmatchedTargetBonds
     */
    public MolBond[] getUnmatchedQueryBonds() {
        return mces.getUnmatchedQueryBonds();
    }

    /**
     * Returns the list of unmatched atoms of the target molecule.
     *
     * @see #getUnmatchedQueryAtoms
     */
    public MolAtom[] getUnmatchedTargetAtoms() {
        return mces.getUnmatchedTargetAtoms();
    }

    /**
     * Returns the list of unmatched bonds of the target molecule.
     *
     * @see #getUnmatchedQueryBonds
     */
    public MolBond[] getUnmatchedTargetBonds() {
        return mces.getUnmatchedTargetBonds();
    }

    /**
     * Returns the current maximum common substructure of the query
     * and target structures as a molecule.
     *
     * @return the MCS
     */
    public Molecule getAsMolecule() {
        return mces.getAsMolecule();
    }

    public TerminationCause getTerminationCause() {
        // Any cause not listed here is reported as FINISHED.
        switch (mces.getTerminationCause()) {
            case OPTIMAL:
                return TerminationCause.OPTIMAL;
            case TIME_LIMIT:
                return TerminationCause.TIME_LIMIT;
            case STEP_LIMIT:
                return TerminationCause.STEP_LIMIT;
        }
        return TerminationCause.FINISHED;
    }


    //--------------------------------------------------------------------------
    // Command line tool
    //--------------------------------------------------------------------------

    private static final String NL = System.getProperty("line.separator");

    private static final String PRG_HEADER
            = NL + "MCS - Maximum Common Structure Search "
            + VersionInfo.JCHEM_VERSION + ", (C) 2004-2012 Example Labs Ltd." + NL;

    private static final String USAGE_INFO
            = PRG_HEADER
            + "Finds the largest common substructure of two molecules." + NL + ""
            + NL + "Usage: mcs [options] " + NL + ""
            + NL + "Options: " + NL
            + "  -h, --help                this help message" + NL
            + "  -v, --verbose             verbose mode" + NL
            + "  -q, --query <string>      query structure string or file name" + NL
            + "                              (multiple queries are allowed)" + NL
            + "  -t, --target <string>     target structure string or file name" + NL
            + "                              (multiple targets are allowed)" + NL
            + "  -o, --output <filepath>   output file path and name" + NL
            + "  -f, --format CSV          output format" + NL
            + "  -w, --view                display the molecules with the MCS highlighted" + NL
            + "  -g, --grid                display common substructures in a grid view" + NL
            + "                              (for multiple queries and/or targets)" + NL
            + "  -a, --atommaps            mark matching atoms with map numbers" + NL
            + "                              (only in -w mode)" + NL
            + "  -c, --check ( a[tomtype] | b[ondtype] | c[harge] | h[ybridization] |" + NL
            + "                i[sotopes] | m[apnumber] )" + NL
            + "                            atom and bond matching mode" + NL
            + "                              A + or - sign after each property indicates if it" + NL
            + "                              should be checked or not. By default, only atom" + NL
            + "                              and bond types are checked." + NL
            + "  -s, --size <size>         minimum required size of components" + NL
            + "                              (the default is " + DEFAULT_MIN_COMPONENT_SIZE + ")" + NL
            + "  -l, --largest             keep only the largest component" + NL
            + "  -m, --mode ( f[ast] | s[tandard] | e[xhaustive] )" + NL
            + "                            search mode (controls speed and accuracy)" + NL + ""
            + NL;

    private static final String EXAMPLES
            = ""
            + NL
            + "Examples:" + NL
            + "  1) Search MCS of cyclohexane and the structure given in file struc.smiles" + NL
            + "     and display result:" + NL
            + "       mcs -q \"C1CCCCC1\" -t struc.smiles -w" + NL + ""
            + NL
            + "  2) Search MCS of the structures given in files q.smiles and struc.smiles" + NL
            + "     and print results to a file in CSV format:" + NL
            + "       mcs -q q.smiles -t struc.smiles -f csv -o output.csv" + NL + ""
            + NL
            + "  3) Search the above files by matching charges but without matching bond types" + NL
            + "     and keep only the largest component of MCS:" + NL
            + "       mcs -q q.smiles -t struc.smiles -c b- c+ -l -w" + NL + ""
            + NL
            + "  4) Search multiple queries against mutiple targets and display pairwise MCS" + NL
            + "     in a table (grid view):" + NL
            + "       mcs -q queries.smiles -t targets.smiles -g" + NL + ""
            + NL;


    private static final int OUTPUT_NORMAL = 0;
    private static final int OUTPUT_CSV = 1;

    private static final int DISPLAY_NONE = 0;
    private static final int DISPLAY_VIEW = 1;
    private static final int DISPLAY_GRID = 2;

    private static boolean clVerbose = false;

    private static int clOutputType = OUTPUT_NORMAL;
    private static int clDisplayType = DISPLAY_NONE;
    private static boolean clAtomMaps = false;
    private static PrintStream clOut = System.out;
    private static Locale clLocale = Locale.ENGLISH;

    private static List<Molecule> clQueries = null;
    private static List<Molecule> clTargets = null;
    private static List<String> clQueryStrings = null;
    private static List<String> clTargetStrings = null;
    private static int clQueryCount;
    private static int clTargetCount;
    private static int clPairCount;

    private static MViewPane clResultView = null;

    private static MCES clMCES = null;

    private static final Color NONHIT_COLOR = Color.BLACK;
    private static final Color HIT_COLOR = new Color(1.0f, 0.5f, 0.0f);


    private static void setMatchProperty(String matchStr) {
        // The property is disabled only when the value ends with "-". A value with no sign, or
        // ending with "+", enables it. Only the first character is tested first, so for example
        // "chargeX" still selects charge. An empty string makes charAt throw.
        boolean flag = !matchStr.endsWith("-");
        char ch = matchStr.charAt(0);
        if (ch == 'a' || matchStr.startsWith("atomtype"))
            clMCES.setAtomTypeMatch(flag);
        else if (ch == 'b' || matchStr.startsWith("bondtype"))
            clMCES.setBondTypeMatch(flag);
        else if (ch == 'c' || matchStr.startsWith("charge"))
            clMCES.setChargeMatch(flag);
        else if (ch == 'h' || matchStr.startsWith("hybridization"))
            clMCES.setHybridizationMatch(flag);
        else if (ch == 'i' || matchStr.startsWith("isotope"))
            clMCES.setIsotopeMatch(flag);
        else if (ch == 'm' || matchStr.startsWith("map"))
            clMCES.setAtomMapMatch(flag);
        else
            throw new RuntimeException("Invalid flag '" + matchStr + "' in --check option");
    }

    private static void initDisplay() {
        if (clDisplayType != DISPLAY_NONE) {
            for (int i = 0; i < clQueryCount; i++) {
                // Molecules without 2D coordinates are cleaned to 2D so that they can be drawn.
                // This changes the input molecules in place.
                if (clQueries.get(i).getDim() < 2)
                    clQueries.get(i).clean(2, "");
            }
            for (int i = 0; i < clTargetCount; i++) {
                if (clTargets.get(i).getDim() < 2)
                    clTargets.get(i).clean(2, "");
            }
            clResultView = new MViewPane();
            clResultView.setAtomSetColor(1, NONHIT_COLOR);
            clResultView.setAtomSetColor(2, HIT_COLOR);
            clResultView.setBondSetColor(1, NONHIT_COLOR);
            clResultView.setBondSetColor(2, HIT_COLOR);
            // Displaying the result as a list of molecules in pairs
            if (clDisplayType == DISPLAY_VIEW) {
                // border without spacing
                clResultView.setParams("border:1");
                // 1 molecule cell (M) spanning 2 columns, 2 label cells (1 line, horizontal)
                clResultView.setParams("layout: :2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:1:1:c:h:0:10 :L:1:1:1:1:c:h:0:10");
                // standard molecule size, 12-pt labels
                clResultView.setParams("param: :M:300:200 :L:12 :L:12");
                // prepare to display each molecule pair in one row
                clResultView.setParams("rows:" + clPairCount);
                clResultView.setParams("cols:2");
                clResultView.setParams("visibleRows:" + Math.min(3, clPairCount));
                String labelColor = "#e0e0e0";
                String altColor = "#f0f0ff";
                // odd rows are marked with different background color
                final StringBuilder bg = new StringBuilder();
                bg.append("molbg:#ffffff");
                for (int i = 1; i < clQueryCount; i += 2) {
                    for (int j = 0; j < clTargetCount; j++) {
                        // These cell indices follow the same formula as the pair cells in
                        // displayResults, so odd query indices shade both cells of every pair row
                        // that query produces. With 3 targets, query 1 shades cells 6 through 11.
                        bg.append(String.format(",%d:%s", 2 * (i * clTargetCount + j), altColor));
                        bg.append(String.format(",%d:%s", 2 * (i * clTargetCount + j) + 1, altColor));
                    }
                }
                clResultView.setParams(bg.toString());
                // the gray label lines (display the similarity results of rows)
                clResultView.setParams("background:" + labelColor);
            }
            // Displaying the result as a grid with queries as columns and targets as rows
            if (clDisplayType == DISPLAY_GRID) {
                // border without spacing
                clResultView.setParams("border:1");
                // 1 molecule cell (M), 1 label cell (1 line)
                clResultView.setParams("layout: :2:1 :M:0:0:1:1:c:b:10:10 :L:1:0:1:1:c:h:0:10");
                // standard molecule size, 11-pt labels
                clResultView.setParams("param: :M:300:200 :L:11");
                // a row per target and a column per query
                clResultView.setParams("rows:" + (clTargetCount + 1));
                clResultView.setParams("cols:" + (clQueryCount + 1));
                clResultView.setParams("visibleRows:" + Math.min(8, clTargetCount + 1));
                String labelColor = "#e0e8ff";
                String headerColor = "#c8d0ff";
                // display header column and row cells in shade blue
                final StringBuilder bg = new StringBuilder();
                bg.append("molbg:#ffffff,0:" + labelColor);
                for (int i = 0; i < clQueryCount; i++) {
                    bg.append(String.format(",%d:%s", i + 1, headerColor));
                }
                for (int j = 0; j < clTargetCount; j++) {
                    // The first cell of each target row holds that target's header. With 3 queries
                    // the rows are 4 cells wide, so the header cells are 4, 8, 12 and so on.
                    bg.append(String.format(",%d:%s", (j + 1) * (clQueryCount + 1), headerColor));
                }
                clResultView.setParams(bg.toString());
                // the labels are also in shade blue
                clResultView.setParams("background:" + labelColor);
                // set up the header cells: queries in the first row (cell 0 is the corner)
                for (int i = 0; i < clQueryCount; i++) {
                    clResultView.setM(i + 1, clQueries.get(i));
                    clResultView.setParams(String.format("cell%d_1:Query %d", i + 1, i + 1));
                }
                // set up the header cells: targets in the first column (cell 0 is the corner)
                for (int j = 0; j < clTargetCount; j++) {
                    int cid = (j + 1) * (clQueryCount + 1);
                    clResultView.setM(cid, clTargets.get(j));
                    clResultView.setParams(String.format("cell%d_1:Target %d", cid, j + 1));
                }
            }
        }
    }

    private static void initOutput() {
        if (clOutputType == OUTPUT_CSV)
            clOut.println("Query ID,Query,Query atom count,Query bond count,Target ID,Target,Target atom count,Target bond count,MCS,Atom count,Bond count,Component count,Similarity to query,Similarity to target");
    }

    private static void displayResults() {
        if (clDisplayType != DISPLAY_NONE) {
            JFrame frame = new JFrame("MCS - Search Results");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(clResultView);
            frame.pack();
            if (clDisplayType == DISPLAY_GRID)
                frame.setSize(640, 560);
            if (clDisplayType == DISPLAY_VIEW) {
                if (clPairCount == 1)
                    frame.setSize(560, 300);
                else
                    frame.setSize(560, 560);
            }
            frame.setVisible(true);
        }
    }

    private static void outputResults(int qi, int ti) throws IOException {
        Molecule qmol = clQueries.get(qi);
        Molecule tmol = clTargets.get(ti);
        Molecule result = clMCES.getAsMolecule();
        // The similarity is the share of the molecule's bonds that lie in the MCS. For example, 6
        // MCS bonds against a query of 12 bonds gives 0.5. A molecule with no bonds divides by
        // zero, and as a float division this yields NaN or Infinity rather than throwing.
        float qSimilarity = (float)result.getBondCount() / qmol.getBondCount();
        float tSimilarity = (float)result.getBondCount() / tmol.getBondCount();
        // normal textual output
        if (clOutputType == OUTPUT_NORMAL) {
            if (clQueryCount == 1)
                clOut.println("Query:              \t" + clQueryStrings.get(qi));
            else
                clOut.println("Query " + (qi + 1) + ":            \t" + clQueryStrings.get(qi));
            if (clTargetCount == 1)
                clOut.println("Target:             \t" + clTargetStrings.get(ti));
            else
                clOut.println("Target " + (ti + 1) + ":           \t" + clTargetStrings.get(ti));
            clOut.println();
            if (result.getBondCount() == 0) {
                clOut.println("No common substructure found");
                clOut.println();
            } else {
                clOut.println("MCS:                 \t" + MolExporter.exportToFormat(result, "smiles"));
                clOut.println("Atom count:          \t" + clMCES.getAtomCount());
                clOut.println("Bond count:          \t" + clMCES.getBondCount());
                clOut.println("Component count:     \t" + clMCES.getComponentCount());
                clOut.println(String.format(clLocale, "Similarity to query: \t%.4f", qSimilarity));
                clOut.println(String.format(clLocale, "Similarity to target:\t%.4f", tSimilarity));
                clOut.println();

                // Detailed mappings are printed only when verbose mode is on or when there is a
                // single pair, which keeps output for many pairs short. Indices are shown 1-based.
                if (clVerbose || (clPairCount == 1)) {
                    // atom mapping
                    clOut.println("Atom mapping (query -> target):");
                    int[] map = clMCES.getAtomMapping();
                    for (int i = 0; i < map.length; i++) {
                        if (map[i] >= 0)
                            clOut.println((i + 1) + " -> " + (map[i] + 1));
                    }
                    clOut.println();
                    // print the matched bonds as atom index pairs
                    clOut.println("Query molecule bonds:");
                    MolBond[] qb = clMCES.getMatchedQueryBonds();
                    for (int j = 0; j < qb.length; j++) {
                        clOut.println((qmol.indexOf(qb[j].getAtom1()) + 1) + "-" + (qmol.indexOf(qb[j].getAtom2()) + 1));
                    }
                    clOut.println();
                    clOut.println("Target molecule bonds:");
                    MolBond[] tb = clMCES.getMatchedTargetBonds();
                    for (int j = 0; j < tb.length; j++) {
                        clOut.println((tmol.indexOf(tb[j].getAtom1()) + 1) + "-" + (tmol.indexOf(tb[j].getAtom2()) + 1));
                    }
                    clOut.println();
                }
            }
            // Separators go only between pair blocks, so none follows the final pair.
            boolean last = ((qi == clQueryCount - 1) && (ti == clTargetCount - 1));
            if (!last) {
                clOut.print("------------------------------------------------------------------------");
                clOut.println();
                clOut.println();
            }
        }
        // CSV output
        if (clOutputType == OUTPUT_CSV) {
            clOut.print(
                    qi + 1 + "," + clQueryStrings.get(qi) + "," +
                            qmol.getAtomCount() + "," + qmol.getBondCount() + "," +
                            (ti + 1) + "," + clTargetStrings.get(ti) + "," +
                            tmol.getAtomCount() + "," + tmol.getBondCount() + "," +
                            result.toFormat("smiles") + "," +
                            clMCES.getAtomCount() + "," +
                            clMCES.getBondCount() + "," +
                            clMCES.getComponentCount() + ",");
            clOut.println(String.format(clLocale, "%.4f,%.4f", qSimilarity, tSimilarity));
        }
    }

    private static void displayResults(int qi, int ti) {
        Molecule qmol = clQueries.get(qi);
        Molecule tmol = clTargets.get(ti);
        Molecule result = clMCES.getAsMolecule();
        // This uses the same bond ratios as the text output, so the on-screen labels agree with
        // the printed figures.
        float qSimilarity = (float)result.getBondCount() / qmol.getBondCount();
        float tSimilarity = (float)result.getBondCount() / tmol.getBondCount();
        // Displaying the result as a list of molecules in pairs
        if (clDisplayType == DISPLAY_VIEW) {
            // highlight the matching atoms of the two matching molecules
            int[] map = clMCES.getAtomMapping();
            MolHandler mh = new MolHandler(qmol);
            // align the target to the query according to the atom mapping
            mh.align(tmol, map);

            // Every atom is first reset to set 1, the non-hit colour, because the same Molecule
            // objects are redrawn once per pair. Without the reset, highlights left from an
            // earlier pair would remain.
            for (int i = 0; i < qmol.getAtomCount(); i++)
                qmol.getAtom(i).setSetSeq(1);
            for (int i = 0; i < tmol.getAtomCount(); i++)
                tmol.getAtom(i).setSetSeq(1);
            for (int i = 0; i < map.length; i++) {
                if (map[i] >= 0) {
                    qmol.getAtom(i).setSetSeq(2);
                    tmol.getAtom(map[i]).setSetSeq(2);
                }
            }
            // take care about atom mapping if requested
            if (clAtomMaps) {
                // set atom mapping numbers according to the matched atoms
                int am = 1;
                for (int i = 0; i < map.length; i++) {
                    if (map[i] >= 0) {
                        qmol.getAtom(i).setAtomMap(am);
                        tmol.getAtom(map[i]).setAtomMap(am);
                        am++;
                    }
                }
            }
            // mark all bonds with set number 1
            for (int i = 0; i < qmol.getBondCount(); i++)
                qmol.getBond(i).setSetSeq(1);
            for (int i = 0; i < tmol.getBondCount(); i++)
                tmol.getBond(i).setSetSeq(1);
            // and mark bonds in the result with set number 2
            int bmap[] = clMCES.getBondMapping();
            // The bond mapping array is indexed by query bond, and -1 means the bond is unmatched.
            for (int i = 0; i < qmol.getBondCount(); i++) {
                if (bmap[i] > -1) {
                    qmol.getBond(i).setSetSeq(2);
                    tmol.getBond(bmap[i]).setSetSeq(2);
                }
            }
            // In the pair view each query-target pair takes one row of two cells, so pair (qi, ti)
            // starts at cell 2 * (qi * targetCount + ti). With 2 targets, pair (1, 1) gives cells
            // 6 and 7.
            int qpos = 2 * (qi * clTargetCount + ti);
            int tpos = qpos + 1;
            clResultView.setM(qpos, qmol);
            clResultView.setM(tpos, tmol);
            if (clQueryCount == 1)
                clResultView.setParams("cell" + qpos + "_1:Query");
            else
                clResultView.setParams("cell" + qpos + "_1:Query " + (qi + 1));
            clResultView.setParams(String.format(clLocale, "cell%d_2:Similarity: %.2f", qpos, qSimilarity));
            if (clTargetCount == 1)
                clResultView.setParams("cell" + tpos + "_1:Target");
            else
                clResultView.setParams("cell" + tpos + "_1:Target " + (ti + 1));
            clResultView.setParams(String.format(clLocale, "cell%d_2:Similarity: %.2f", tpos, tSimilarity));
        }
        // Displaying the result as a grid with queries as columns and targets as rows
        if (clDisplayType == DISPLAY_GRID) {
            // clean the common substructure before drawing it
            result.clean(2, "");
            // map query atoms to the atoms of the common substructure
            int[] map = new int[qmol.getAtomCount()];
            int[] rmap = clMCES.getAtomReverseMapping();
            // Query atoms without a counterpart in the result stay at -1, so align ignores them.
            Arrays.fill(map, -1);
            int cnt = 0;
            // Reverse mapping is indexed by target atom and holds query indices. Counting the
            // matched target atoms in ascending order numbers them 0, 1, 2 and so on, and the
            // alignment below relies on that order matching the atom order of the result molecule.
            for (int i = 0; i < rmap.length; i++) {
                if (rmap[i] != -1)
                    map[rmap[i]] = cnt++;
            }
            MolHandler mh = new MolHandler(qmol);
            mh.align(result, map);
            // table cells are filled row-by-row
            int pos = (ti + 1) * (clQueryCount + 1) + (qi + 1);
            clResultView.setM(pos, result);
            clResultView.setParams(String.format(
                    "cell%d_1:Q%d-T%d  %.2f / %.2f",
                    pos, qi + 1, ti + 1, qSimilarity, tSimilarity));
        }
    }

    private static void addMoleculeAsString(List<String> list, Molecule mol) throws IOException {
        try {
            // If SMILES export fails, the molecule is stored as MRV instead, so the output columns
            // can contain non-SMILES text.
            list.add(MolExporter.exportToFormat(mol, "smiles"));
        } catch (IOException ex) {
            // molecule is possibly invalid SMILES, save as MRV
            list.add(MolExporter.exportToFormat(mol, "mrv"));
        }
    }

    public static void main(String[] args) {
        try {
            CmdLine cmdLine = new CmdLine(args);

            if (cmdLine.isEmpty() || cmdLine.exists('h', "help")) {
                clOut.println(USAGE_INFO + EXAMPLES);
                return;
            }

            String queryStr = cmdLine.getParamString('q', "query");
            if (queryStr == null) {
                throw new ArgumentException("Missing query structure.");
            }
            MolImporter queryImporter = null;
            clQueries = new ArrayList<Molecule>();
            clQueryStrings = new ArrayList<String>();
            // get query file(s)
            try {
                // The argument is first parsed as a molecule string. Only if that fails with a
                // format error is it opened as a file and read molecule by molecule. An empty file
                // therefore leaves the count at 0.
                Molecule mol = MolImporter.importMol(queryStr);
                clQueries.add(mol);
                addMoleculeAsString(clQueryStrings, mol);
            } catch (MolFormatException e) {
                try {
                    MolInputStream mis = new MolInputStream(new FileInputStream(queryStr));
                    queryImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    throw new RuntimeException("File not found: " + queryStr);
                }
                Molecule mol;
                try {
                    while ((mol = queryImporter.read()) != null) {
                        clQueries.add(mol);
                        addMoleculeAsString(clQueryStrings, mol);
                    }
                } finally {
                    queryImporter.close();
                }
            }
            clQueryCount = clQueries.size();

            String targetStr = cmdLine.getParamString('t', "target");
            if (targetStr == null) {
                throw new ArgumentException("Missing target structure.");
            }
            MolImporter targetImporter = null;
            clTargets = new ArrayList<Molecule>();
            clTargetStrings = new ArrayList<String>();
            // get target file(s)
            try {
                Molecule mol = MolImporter.importMol(targetStr);
                clTargets.add(mol);
                addMoleculeAsString(clTargetStrings, mol);
            } catch (MolFormatException e) {
                try {
                    MolInputStream mis = new MolInputStream(new FileInputStream(targetStr));
                    targetImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    throw new RuntimeException("File not found: " + targetStr);
                }
                Molecule mol;
                try {
                    while ((mol = targetImporter.read()) != null) {
                        clTargets.add(mol);
                        addMoleculeAsString(clTargetStrings, mol);
                    }
                } finally {
                    targetImporter.close();
                }
            }
            clTargetCount = clTargets.size();

            clMCES = new MCES();

            // search mode parameter
            int modePos = cmdLine.find('m', "mode", 1);
            if (modePos != -1) {
                String modeStr = cmdLine.getString(modePos + 1);
                if (modeStr.equalsIgnoreCase("exhaustive") ||
                        modeStr.equalsIgnoreCase("exact") ||
                        modeStr.equalsIgnoreCase("e")) {
                    clMCES.setSearchMode(SearchMode.EXHAUSTIVE);
                } else if (modeStr.equalsIgnoreCase("standard") ||
                        modeStr.equalsIgnoreCase("s")) {
                    clMCES.setSearchMode(SearchMode.STANDARD);
                } else if (modeStr.equalsIgnoreCase("fast") ||
                        modeStr.equalsIgnoreCase("turbo") ||
                        modeStr.equalsIgnoreCase("f")) {
                    clMCES.setSearchMode(SearchMode.FAST);
                } else
                    throw new RuntimeException("Invalid flag '" + modeStr + "' in --mode option");
            }
            // check parameter
            int matchPos = cmdLine.find('c', "check", 1, -1);
            int ignorePos = cmdLine.find('i', "ignore", 1, -1);
            if ((matchPos == -1) && (ignorePos > -1)) {
                matchPos = ignorePos;
            }
            if (matchPos != -1) {
                for (int i = 0; i < cmdLine.getParamCount(matchPos); i++) {
                    String prop = cmdLine.getString(matchPos + i + 1);
                    // --ignore switches off a property that is given with no sign
                    setMatchProperty(matchPos == ignorePos && !prop.endsWith("+") ? prop + "-" : prop);
                }
            }
            // size requirement parameter
            int sizePos = cmdLine.find('s', "size", 1);
            if (sizePos != -1) {
                clMCES.setMinComponentSize(cmdLine.getInt(sizePos + 1));
            }
            // largest component parameter
            if (cmdLine.find('l', "largest") != -1) {
                clMCES.setKeepLargestComponent(true);
            }
            // output parameters
            int outPos = cmdLine.find('o', "output", 1);
            if (outPos != -1) {
                String outFileName = cmdLine.getString(outPos + 1);
                try {
                    clOut = new PrintStream(new FileOutputStream(outFileName));
                } catch (FileNotFoundException fe) {
                    throw new RuntimeException("Cannot open output file: " + outFileName);
                }
            }
            int formatPos = cmdLine.find('f', "format", 1);
            if (formatPos != -1) {
                String formatStr = cmdLine.getString(formatPos + 1);
                if (formatStr.equalsIgnoreCase("csv"))
                    clOutputType = OUTPUT_CSV;
                else
                    throw new RuntimeException("Invalid flag '" + formatStr + "' in --format option");
            }
            clDisplayType = DISPLAY_NONE;
            // Grid takes precedence over the pair view when both are given.
            if (cmdLine.find('g', "grid") != -1)
                clDisplayType = DISPLAY_GRID;
            else if ((cmdLine.find('w', "view") != -1) ||
                    (cmdLine.find('w', "viewResult") != -1))
                clDisplayType = DISPLAY_VIEW;
            clAtomMaps = (cmdLine.find('a', "atommaps") != -1);
            clVerbose = (cmdLine.find('v', "verbose") != -1);

            if (clVerbose)
                clOut.println(PRG_HEADER);

            // When either side has no molecules, nothing is searched or shown and the output is
            // never closed.
            clPairCount = clQueryCount * clTargetCount;
            if (clPairCount > 0) {
                initOutput();
                initDisplay();
                // The query is set once per outer loop. Only the target changes inside, so the
                // searches run in query-major order, which matches the cell formulas used for
                // display.
                for (int qi = 0; qi != clQueryCount; qi++) {
                    clMCES.setQueryMolecule(clQueries.get(qi));
                    for (int ti = 0; ti != clTargetCount; ti++) {
                        clMCES.setTargetMolecule(clTargets.get(ti));
                        // run the MCS search
                        clMCES.search();
                        outputResults(qi, ti);
                        displayResults(qi, ti);
                    }
                }
                displayResults();
                // This also closes System.out when no output file was given.
                clOut.close();
            }

        } catch (Exception e) {
            // All errors, including argument errors, are only printed, and the program then ends
            // normally.
            e.printStackTrace();
        }

    }

}
