package com.pelledex.pelledex365.utils;

/**
 * Type of the crop screen's scanner field. Nothing implements it or calls it yet, so it declares
 * no methods.
 */
public interface IScanner {
}
