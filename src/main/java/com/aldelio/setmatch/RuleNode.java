package com.aldelio.setmatch;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Represents a node in a RuleDB rule. 
 * 
 * These nodes are JSON-serializable.
 */
public abstract class RuleNode {
    
    /** Construct an AND node with the given children. */
    public static RuleNode and(Object... children) {
        AndNode node = new AndNode();
        // Children are converted eagerly, so a null or unsupported child fails here rather than
        // during serialization. String children become term nodes.
        node.and = objectArrayToNodeArray(children);
        return node;
    }
    
    /** Construct an AND node with the given children. */
    public static RuleNode and(Collection children) {
        // A null collection throws NullPointerException here instead of IllegalArgumentException.
        return and(children.toArray());
    }
    
    /** Construct an AND node with the given children. */
    public static RuleNode and(Stream children) {
        // toArray is a terminal operation, so the stream cannot be reused afterwards.
        return and(children.toArray());
    }
    
    /** Construct an OR node with the given children. */
    public static RuleNode or(Object... children) {
        OrNode node = new OrNode();
        node.or = objectArrayToNodeArray(children);
        return node;
    }
    
    /** Construct an OR node with the given children. */
    public static RuleNode or(Collection children) {
        return or(children.toArray());
    }
    
    /** Construct an OR node with the given children. */
    public static RuleNode or(Stream children) {
        return or(children.toArray());
    }
    
    /** Construct a NOT node from a String. */
    public static RuleNode not(String child) {
        NotNode node = new NotNode();
        node.not = term(child);
        return node;
    }
    
    /** Construct a NOT node from an object. */
    public static RuleNode not(RuleNode child) {
        if (child == null) throw new IllegalArgumentException("Objects passed to RuleNode methods must not be null");
        NotNode node = new NotNode();
        node.not = child;
        return node;
    }
     
    /** Construct a node matching a single String token. */
    public static RuleNode term(String term) {
        // A single term is a one-element phrase.
        return phrase(term);
    }
    
    /** 
     * Construct a node matching a sequence of String tokens. The strings should be normalized the 
     * same way you normalize text that you pass to match. 
     */
    public static RuleNode phrase(String... phrase) {
        if(phrase == null) throw new IllegalArgumentException("Terms array must not be null");
        if(phrase.length == 0) throw new IllegalArgumentException("Phrase nodes must contain at least "
                + "one term");
        PhraseNode node = new PhraseNode();
        for(String term : phrase) {
            if(term == null || term.length() == 0) 
                throw new IllegalArgumentException("Strings passed to RuleNode methods must not be "
                        + "null or empty");
        }
        // The caller's array is stored without copying, so changing it later changes this node's
        // JSON.
        node.phrase = phrase;
        return node;
    }

    /** Construct a node matching an equality relationship. */
    public static RuleNode equalTo(String term, int value) {
        // The int is widened to a double, and equality becomes the range [value, value].
        return makeRange(term, value, value, Interval.INCLUSIVE);
    }
    
    /** Construct a node matching a not-equal relationship. */
    public static RuleNode notEqualTo(String term, int value) {
        // Just a wrapper around NOT.
        return not(equalTo(term, value));
    }
    
    /** Construct a node matching a &lt; relationship. */
    public static RuleNode lessThan(String term, double value) {
        // With an infinite min, only max is serialized, so EXCLUSIVE only affects the max edge.
        return makeRange(term, Double.NEGATIVE_INFINITY, value, Interval.EXCLUSIVE);
    }
    
    /** Construct a node matching a &lt;= relationship. */
    public static RuleNode lessThanOrEqualTo(String term, double value) {
        return makeRange(term, Double.NEGATIVE_INFINITY, value, Interval.INCLUSIVE);
    }
    
    /** Construct a node matching a &gt; relationship. */
    public static RuleNode greaterThan(String term, double value) {
        return makeRange(term, value, Double.POSITIVE_INFINITY, Interval.EXCLUSIVE);
    }
    
    /** Construct a node matching a &gt;= relationship. */
    public static RuleNode greaterThanOrEqualTo(String term, double value) {
        return makeRange(term, value, Double.POSITIVE_INFINITY, Interval.INCLUSIVE);
    }
    
    /** Construct a node matching a {@code min <= x <= max} relationship, with edge behaviour determined by {@code interval} */
    public static RuleNode between(String term, double min, double max, Interval interval) {
        return makeRange(term, min, max, interval);
    }
    
    /** Returns this node wrapped as a JSON rule */
    public String toJson() {
        RootNode wrapper = new RootNode();
        wrapper.rule = this;
        // Produces {"rule": ...}; toString emits the node without this wrapper.
        return gson.toJson(wrapper);
    }
    
    /** Returns this node as a JSON fragment */
    @Override
    public String toString() {
        return gson.toJson(this);
    }
    
    // only rule classes allowed
    private RuleNode() { }
    
    // POJO creation types. These are defined in the header class RuleNode so that they're hidden
    // from the user. Also, they're final- this can't be extended.
    private static final class RootNode extends RuleNode {
        RuleNode rule;
    }
    private static final class PhraseNode extends RuleNode {
        String[] phrase;
    }
    private static final class AndNode extends RuleNode {
        RuleNode[] and;
    }
    private static final class OrNode extends RuleNode {
        RuleNode[] or;
    }
    private static final class NotNode extends RuleNode {
        RuleNode not;
    }
    private static final class RangeNode extends RuleNode {
        RangeData range; 
    }
    private static final class RangeData extends RuleNode {
        String term;
        String kind;
        Double min;
        Double max;
    }
    
    // Used by node helper methods to validate the type of the inputs.
    private static RuleNode objectToNode(Object obj) {
        if(obj == null) throw new IllegalArgumentException("Objects passed to RuleNode methods must not be null");
        if(obj instanceof RuleNode) return (RuleNode) obj;
        else if(obj instanceof String) return term((String) obj);
        else throw new IllegalArgumentException("Objects passed to RuleNode methods must either be "
                + "other RuleNodes or Strings");
    }
    private static RuleNode[] objectArrayToNodeArray(Object[] objs) {
        // Note: validity of the children is checked WITHIN objectToNode
        if(objs == null) throw new IllegalArgumentException("Array passed to AND or OR nodes may not "
                + "be null");
        if(objs.length == 0) throw new IllegalArgumentException("Array passed to AND or OR nodes may "
                + "not be empty");
        RuleNode[] result = new RuleNode[objs.length];
        for(int i = 0; i < result.length; i++) result[i] = objectToNode(objs[i]);
        return result;
    }
    private static RangeNode makeRange(String term, double min, double max, Interval kind) {
        if(term == null || term.length() == 0) throw new IllegalArgumentException("Missing or null "
                + "term for range");
        if(Double.isNaN(min)) throw new IllegalArgumentException("For range " + term 
                + ", min value is NaN");
        if(Double.isNaN(max)) throw new IllegalArgumentException("For range " + term 
                + ", max value is NaN");
        boolean minFin = Double.isFinite(min);
        boolean maxFin = Double.isFinite(max);
        // At least one side must be finite, because an infinite side is dropped from the JSON.
        if(!minFin && !maxFin) throw new IllegalArgumentException("For range " + term 
                + ", min and max are both infinite");
        // min == max is allowed; equalTo depends on this with INCLUSIVE.
        if(min > max) throw new IllegalArgumentException("For range " + term 
                + ", min value " + min + " is larger than max value " + max);
        if(kind == null) throw new IllegalArgumentException("For range " + term
                + ", interval kind is null");
        RangeData data = new RangeData();
        data.term = term;
        data.kind = kind.toString();
        // Infinite bounds stay null, and Gson omits null fields. For example, lessThan("age", 5)
        // carries only max=5.0 with kind EXCLUSIVE.
        if(minFin) data.min = min;
        if(maxFin) data.max = max;
        RangeNode node = new RangeNode();
        node.range = data;
        return node;
    }
    
    // Used by toJson and toString to convert things to JSON
    private static final Gson gson = new Gson();
}
