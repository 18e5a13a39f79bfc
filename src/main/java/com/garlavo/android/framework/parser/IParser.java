/*
 * Contract for a parser that turns string parameters into a typed Result, reporting connection,
 * not-found and parse failures as checked exceptions.
 */
package com.garlavo.android.framework.parser;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;

public interface IParser<Result> {
	
	public Result parse(final String... params) throws ConnectionException, NotFoundException, ParserException;
	
}
