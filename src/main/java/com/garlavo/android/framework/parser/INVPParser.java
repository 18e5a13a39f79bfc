/*
 * Abstract parser that can carry a list of name-value pairs next to its parse call; callers inject
 * the list before use.
 */
package com.garlavo.android.framework.parser;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class INVPParser<Result> implements IParser<Result> {
	
	private List<NameValuePair> mNameValuePairs;
	
	@Override
	abstract public Result parse(final String... params) throws ConnectionException, NotFoundException, ParserException;
	
	public final void injectNameValuePairs(final List<NameValuePair> nameValuePairs) {
		mNameValuePairs = nameValuePairs;
	}
	
	public final List<NameValuePair> extractNameValuePairs() {
		List<NameValuePair> nameValuePairs = mNameValuePairs;
		// Clearing the field makes extraction one-shot: a second call returns null until new pairs
		// are injected.
		mNameValuePairs = null;
		return nameValuePairs;
	}

}
