/*
 * Names three colour modes, and toString gives each a one-digit code string: COLOUR 1, GRAYSCALE
 * 2, BnW 3.
 */
package com.pelledex.pelledex365.e365emun;

/**
 * Colour Format
 */
public enum ColourFormat {
	COLOUR, BnW, GRAYSCALE;

	@Override
	public String toString() {
		super.toString();
		switch (this) {
			case COLOUR:
				return "1";
			case GRAYSCALE:
				return "2";
			case BnW:
				return "3";
			default:
				return "0";
		}
	}
}
