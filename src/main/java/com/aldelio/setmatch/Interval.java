package com.aldelio.setmatch;

/**
 * Enumeration describing the edge behaviour to use for {@link RuleNode#between}-type range queries
 */
public enum Interval { 

    /** Tag matches if the values lie in the range min &le; x &le; max */
    INCLUSIVE, 

    /** Tag matches if the values lie in the range min &le; x &lt; max */
    MIN_INCLUSIVE, 

    /** Tag matches if the values lie in the range min &lt; x &le; max */
    MAX_INCLUSIVE, 
    
    /** Tag matches if the values lie in the range min &lt; x &lt; max */
    EXCLUSIVE
};
