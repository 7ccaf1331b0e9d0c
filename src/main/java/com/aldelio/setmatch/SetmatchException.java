package com.aldelio.setmatch;

/** 
 * An exception thrown by the native code. Corresponds to exceptions whose error string
 * starts with "30". If you get one of these, it means you have a logic error 
 * somewhere in your code.
 */
@SuppressWarnings("serial")
public class SetmatchException extends RuntimeException {
    /**
     * Package-private; created by RuleDB.newException for native messages starting with "30".
     */
    SetmatchException(String what) {
        super(what);
    }
}
