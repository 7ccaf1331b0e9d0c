package com.aldelio.setmatch;

/**
 * Holds a tokenized string for matching to rules.
 */
public final class Token {
    
    /** Create a token object to represent a string value. */
    public static Token literal(String s) {
        return new Token(escapeLiteral(s));
    }
    
    /** Create a token object to represent a range value */
    public static Token number(String s, double value) {
        if(s == null || s.length() == 0) throw new IllegalArgumentException("Token name cannot be null "
                + "or empty");
        // Only finite values get through, so the braces always hold a plain number.
        if(Double.isInfinite(value) || Double.isNaN(value)) throw new IllegalArgumentException("Value " 
                + "passed for token " + s + " was NaN or infinity");
        
        // Format: {n=<value>}<name>, with a leading '{' in the name escaped
        StringBuilder sb = new StringBuilder();
        sb.append("{n=");
        // Uses Double.toString, so 3 is written as "3.0".
        sb.append(value);
        sb.append('}');
        // A leading '{' in the name is doubled, as in escapeLiteral. For example, number("{x",
        // 2.5) gives "{n=2.5}{{x".
        if(s.charAt(0) == '{') sb.append('{');
        sb.append(s);
        return new Token(sb.toString());
    }
    
    /** Returns the string representation of the token, as it was passed to the constructor. */
    @Override
    public String toString() {
        return value;
    }
    
    private final String value;
    private Token(String value) {
        this.value = value;
    }
    
    // Doubles a leading '{' so that literals can't be mistaken for quantities. Note that this is
    // NOT safe to apply twice.
    static String escapeLiteral(String s) {
        if(s == null || s.length() == 0) throw new IllegalArgumentException("Token name cannot be null "
                + "or empty");
        // For example, "{a" becomes "{{a". A second pass would give "{{{a".
        if(s.charAt(0) == '{') return "{" + s;
        else return s;
    }
}
