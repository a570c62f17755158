package com.ralnoro.net.crypto;

/**
 * Holds a secret as characters rather than as a shared String.
 */
public class SealedString {
	private final char[] mCharacters;

	public SealedString(String value) {
		mCharacters = value.toCharArray();
	}

	public char[] getCharacters() {
		return mCharacters.clone();
	}
}
