/*
 * Declares an empty public Scanner class with no fields or methods.
 */
package com.calverel.leadtrax;

public class Scanner {}
