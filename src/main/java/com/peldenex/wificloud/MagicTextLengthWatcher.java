package com.peldenex.wificloud;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an EditText at most maxLength characters long. With fileName set (the new-folder name) it
 * also drops the characters a FAT name cannot hold; that meaning of the flag is inferred, as it is
 * true only for the folder name.
 */
public class MagicTextLengthWatcher implements TextWatcher {
	private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";
	private final int maxLength;
	private final boolean fileName;

	public MagicTextLengthWatcher(int maxLength, boolean fileName) {
		this.maxLength = maxLength;
		this.fileName = fileName;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit re-enters here once; the last pass finds nothing left to change.
		if (fileName) {
			for (int i = 0; i < s.length(); i++) {
				if (INVALID_NAME_CHARS.indexOf(s.charAt(i)) >= 0) {
					s.delete(i, i + 1);
					return;
				}
			}
		}
		if (s.length() > maxLength)
			s.delete(maxLength, s.length());
	}
}
