/*
 * Declares a single string constant, usable unqualified by implementing classes.
 */
package com.melbevia.business;

public interface Constant {
    public static final String SP_TSS = "sp_tss";
}
