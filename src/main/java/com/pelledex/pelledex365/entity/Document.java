package com.pelledex.pelledex365.entity;

/**
 * Document object handed over by DocumentAvailableListener. No caller reads or writes any of its
 * members yet, so it has none.
 */
public class Document {
}
