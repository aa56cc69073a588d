package beldetia.sss.search.rg;

import java.util.ArrayList;

/**
 * One R-group definition of the query, as the search reads it.
 */
public class RgGroup {

    /** The members, each a substituent the R-group may stand for. */
    public ArrayList<RgMember> members = new ArrayList<RgMember>();

    /** How many of the group's R atoms must be filled, such as "1", ">0" or "0,2-4". */
    public String occurence;

    /** The R atoms of the group that no member fills must carry only hydrogen. */
    public boolean restH;

    /** The id of the R-group this one depends on (if this group occurs, that one must), 0 for none. */
    public int dependency;
}
