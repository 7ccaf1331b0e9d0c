/*
 * Native entry points behind RuleDB: newRuleDB returns the handle that every other database call
 * takes, and RuleDB stops passing it once deleteRuleDB has run.
 */
package com.aldelio.setmatch;

/**
 * Package-private class that actually contains the native methods to call into the shared library.
 */
class RuleDBNative {
    static native byte[] compileRuleJson(String jsonRule);
    
    static native long newRuleDB();
    
    static native boolean addRuleJson(long ruleDB, long id, String jsonRule);
    
    static native boolean addRuleCompiled(long ruleDB, long id, byte[] compiledRule);
    
    static native boolean removeRule(long ruleDB, long id);
    
    static native boolean containsRule(long ruleDB, long id);

    /**
     * RuleDB passes the array's own length here and never calls with zero tokens.
     */
    static native long[] match(long ruleDB, String[] tokens, int length);
    
    static native Metric[] pollMetrics(long ruleDB);

    /**
     * Fills an array sized by the first pollMetrics result.
     */
    static native void pollMetricsNoAlloc(long ruleDB, double[] metrics);

    static native String debugGetRuleAsString(long ruleDB, long ruleId);

    static native void deleteRuleDB(long ruleDB);
}
