package com.aldelio.setmatch;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A {@code RuleDB} is an indexed boolean object that can match rules of the form
 * {@code (a OR b) AND (c OR d) AND NOT (e OR f)}.</p>
 * 
 * <p>The rules are represented as JSON strings. The {@link #compileRuleJson} and 
 * {@link #compileRule} static methods can pre-compile a rule string to a byte array.</p>
 * 
 * <p>The {@code RuleDB} must be closed after use to ensure the native code properly frees resources.</p>
 * 
 * @see #compileRuleJson
 * @see #compileRule
 */
public final class RuleDB implements AutoCloseable {
    
    /** 
     * Compile a rule for later insertion by {@link #addRuleCompiled}.
     * 
     * @param jsonRule The rule JSON. Will not be consumed.
     * @return A native blob that can be passed to {@link #addRuleCompiled}
     * @throws IllegalArgumentException If {@code jsonRule} is null.
     */
    public static byte[] compileRuleJson(String jsonRule) {
        if(jsonRule == null) throw new IllegalArgumentException("jsonRule is null");
        return RuleDBNative.compileRuleJson(jsonRule);
    }
    
    /** 
     * Compile a rule for later insertion by {@link #addRuleCompiled}.
     * 
     * @param ruleNode The rule root node. Will not be consumed.
     * @return A native blob that can be passed to {@link #addRuleCompiled}
     * @throws IllegalArgumentException If {@code ruleNode} is null.
     */
    public static byte[] compileRule(RuleNode ruleNode) {
        if(ruleNode == null) throw new IllegalArgumentException("ruleNode is null");
        // This compiles through the JSON form, so it accepts the same input as addRuleJson.
        return compileRuleJson(ruleNode.toJson());
    }
    
    /** Allocate a new RuleDB */
    public RuleDB() {
        pRuleDB = RuleDBNative.newRuleDB();
    }
    
    /**
     * Insert a rule previously compiled by {@link #compileRuleJson}.
     * 
     * @param id The ID of the rule to insert; each rule should have a unique ID.
     * @param compiledRule The rule data to insert.
     * @return The result reported by the native library.
     * @throws IllegalArgumentException If {@code compiledRule} is null.
     * @throws IllegalStateException If the RuleDB is closed.
     */
    public boolean addRuleCompiled(long id, byte[] compiledRule) {
        // The argument is checked before the closed state, so a null rule on a closed RuleDB gives
        // IllegalArgumentException. match checks in the opposite order.
        if(compiledRule == null) throw new IllegalArgumentException("compiledRule is null");
        checkClosed();
        return RuleDBNative.addRuleCompiled(pRuleDB, id, compiledRule);
    }
    
    /**
     * Insert a rule from plain-text JSON data.
     * 
     * @param id The ID of the rule to insert; each rule should have a unique ID.
     * @param jsonRule The rule JSON. Will not be consumed.
     * @return The result reported by the native library.
     * @throws IllegalArgumentException If {@code jsonRule} is null.
     * @throws IllegalStateException If the RuleDB is closed.
     * @see #compileRuleJson
     */
    public boolean addRuleJson(long id, String jsonRule) {
        if(jsonRule == null) throw new IllegalArgumentException("jsonRule is null");
        checkClosed();
        return RuleDBNative.addRuleJson(pRuleDB, id, jsonRule);
    }
    
    /**
     * Insert a rule from a node object.
     * 
     * @param id The ID of the rule to insert; each rule should have a unique ID.
     * @param ruleNode The root node of the rule. Will not be consumed.
     * @return The result reported by the native library.
     * @throws IllegalArgumentException If {@code ruleNode} is null.
     * @throws IllegalStateException If the RuleDB is closed.
     * @see #compileRule
     */
    public boolean addRule(long id, RuleNode ruleNode) {
        if(ruleNode == null) throw new IllegalArgumentException("ruleNode is null");
        // The closed check happens inside addRuleJson, after the node has been serialized.
        return addRuleJson(id, ruleNode.toJson());
    }

    /**
     * Remove a rule from the database by its ID.
     * 
     * @param id The ID of the rule to remove
     * @return The result reported by the native library.
     * @throws IllegalStateException If the RuleDB is closed.
     */
    public boolean removeRule(long id) {
        checkClosed();
        return RuleDBNative.removeRule(pRuleDB, id);
    }
    
    /**
     * Check if the database contains a rule with a given ID.
     * @param id The ID of the rule to find.
     * @return {@code true} if the database contains the rule; otherwise {@code false}.
     * @throws IllegalStateException If the RuleDB is closed.
     */
    public boolean containsRule(long id) {
        checkClosed();
        return RuleDBNative.containsRule(pRuleDB, id);
    }
    
    /** 
     * Allocate and return all rules that match the given tokens.
     * 
     * @param tokens An array of tokens to match rules. The array will not be consumed.
     * @return An array of matching rule IDs. If no rules match, the array will be empty.
     * @throws IllegalArgumentException If tokens is null or contains null values. 
     * @throws IllegalStateException If the RuleDB is closed.
     */
    public long[] match(Object... tokens) { 
        checkClosed();
        if(tokens == null) throw new IllegalArgumentException("tokens array cannot be null");
        int length = tokens.length;
        // An empty input returns without calling native code.
        if(length == 0) return new long[0];
        String[] strings = new String[length];
        // Strings are escaped here and Tokens are passed as already formatted.
        for(int i = 0; i < length; i++) strings[i] = toMetaString(tokens[i]);
        return RuleDBNative.match(pRuleDB, strings, length);
    }
    
    /** 
     * Allocate and return all rules that match the given tokens.
     * 
     * @param tokens A collection of tokens to match rules.
     * @return An array of matching rule IDs. If no rules match, the array will be empty.
     * @throws IllegalArgumentException If tokens is null or contains null values. 
     * @throws IllegalStateException If the RuleDB is closed.
     */
    public long[] match(Collection<?> tokens) { 
        checkClosed();
        if(tokens == null) throw new IllegalArgumentException("tokens array cannot be null");
        int length = tokens.size();
        if(length == 0) return new long[0];
        String[] strings = new String[length];
        int i = 0;
        for(Object token : tokens) strings[i++] = toMetaString(token);
        return RuleDBNative.match(pRuleDB, strings, length);
    }
    
    /** Returns a debug representation of a rule; for test/debug purposes only. */
    @Deprecated
    public String debugGetRuleAsString(long ruleId) {
        checkClosed();
        return RuleDBNative.debugGetRuleAsString(pRuleDB, ruleId);
    }
    
    // Stores metric names and the double array that gets reused for pollMetricsNoAlloc. Only
    // has a value when this method has already been called at least once.
    private String[] metricNames;
    private double[] metricValues;
    
    /**
     * Returns a snapshot of internal RuleDB metrics.
     * 
     * @return An array of {@code Metric} objects describing internal counters.
     */
    public Metric[] pollMetrics() {
        checkClosed();
        synchronized(lock) {
            // The first poll takes Metric objects from native code and caches their names. Later
            // polls assume the native side reports the same number of metrics in the same order.
            if(metricNames == null) {
                Metric[] metrics = RuleDBNative.pollMetrics(pRuleDB);
                metricNames = new String[metrics.length];
                metricValues = new double[metrics.length];
                for(int i = 0; i < metrics.length; i++) metricNames[i] = metrics[i].getName();
                return metrics;
            } else {
                // Fills metricValues in place; its length was fixed by the first poll.
                RuleDBNative.pollMetricsNoAlloc(pRuleDB, metricValues); // we still have to allocate the Metric objects
                Metric[] metrics = new Metric[metricNames.length];
                for(int i = 0; i < metricNames.length; i++) metrics[i] = new Metric(metricNames[i], metricValues[i]);
                return metrics;
            }
        }
    }
    
    /** Close the RuleDB object and free any resources. Fails silently if the object is already closed. */
    @Override
    public void close() {
        closeImpl(false);
    }
    
    // This might get called concurrently with close, but synchronization sorts that out.
    @Override @Deprecated @SuppressWarnings("deprecation") // We need to finalize if the caller doesn't close.
    protected void finalize() throws Throwable {
        closeImpl(true);
        super.finalize();
    }
    
    private final Object lock = new Object();
    private void closeImpl(boolean isFinalizing) {
        synchronized(lock) {
            if(pRuleDB != 0) {
                // During JVM shutdown the native delete is skipped and pRuleDB is left nonzero, so
                // the finally block below does not run for this path.
                if(isJvmClosing()) return;
                try {
                    if(isFinalizing) logger.warn("RuleDB instance was not closed");
                    RuleDBNative.deleteRuleDB(pRuleDB);
                } catch(Exception ex) {
                    logger.error("Error while closing RuleDB", ex);
                    // The finally block still runs on rethrow, so a failed delete is never
                    // retried.
                    if(!isFinalizing) throw ex; // must NOT throw if finalizing
                } finally {
                    // Zeroed even when the delete threw, so a second close or the finalizer is a
                    // no-op and the handle is never freed twice.
                    pRuleDB = 0;
                }
            }
        }
    }
    
    /**
     * Native handle returned by newRuleDB; 0 means closed.
     */
    private long pRuleDB;
    
    // Helper to check if it's already closed.
    private void checkClosed() {
        if(pRuleDB == 0) throw new IllegalStateException("Attempt to use RuleDB object after it's been closed");
    }
 
    private static final Logger logger = LoggerFactory.getLogger(RuleDB.class);
    /**
     * A single unstarted thread used only as a probe for isJvmClosing; it is removed right after
     * being added, so it never runs.
     */
    private static final Thread DUMMY_HOOK = new Thread();     
    
    static {
        // Runs when the class is initialized, so the library is loaded before any RuleDBNative
        // call.
        LibraryLoader.load();
    }
    
    // ==== Helper methods ==== //
    private static boolean isJvmClosing() {
        // Registering a shutdown hook throws IllegalStateException once shutdown is in progress.
        try {
            Runtime.getRuntime().addShutdownHook(DUMMY_HOOK);
            Runtime.getRuntime().removeShutdownHook(DUMMY_HOOK);
            return false;
        } catch(IllegalStateException ex) {
            return true;
        }
    }
    private static String toMetaString(Object obj) {
        if(obj == null) throw new IllegalArgumentException("Token objects cannot be null");
        // A Token's text was already escaped when it was built, so it is passed through unchanged.
        // Escaping it again would add another '{'.
        if(obj instanceof Token) return obj.toString();
        else if(obj instanceof String) return Token.escapeLiteral((String) obj);
        else throw new IllegalArgumentException("Objects to match() must be of type String or Token (got " 
                + obj.getClass().getCanonicalName() + ")");
    }
    
    // Called from native code to log messages to this class
    @SuppressWarnings("unused") // Native code calls this by reflection
    private static void log(int level, String message) {
        // Level 1 logs info and 2 logs warn. Every other value, including 0, logs as error.
        if(level == 1) logger.info(message);
        else if(level == 2) logger.warn(message);
        else logger.error(message);
    }

    // Called by native code to allocate exceptions
    @SuppressWarnings("unused") // Native code calls this by reflection
    private static Throwable newException(String message) {
        // The Throwable is only returned here; native code does the throwing.
        if(message.startsWith("30")) return new SetmatchException(message);
        else return new RuntimeException(message);
    }
}
