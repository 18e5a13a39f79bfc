/*
 * Groups app constants: K holds enum keys for extras, P holds data-loading status codes, and CACHE
 * holds cache settings.
 */
package com.garlavo.android.kylintv;

import com.garlavo.android.common.extra.ExtraKey;

public class CONSTANT {

	public static final class K {

		public static enum PROGRAM implements ExtraKey {
			IMGBASE, PROGRAM, ID;
		}

		public static enum VIDEO implements ExtraKey {
			URL, ID, DESCRIPTION, TYPE;
		}

		public static enum KYLIN_TV_RECEIVER implements ExtraKey {
			RECEIVER, EXTRA_TYPE;
		}

		public static enum SIGN_IN implements ExtraKey {
			TRANSLUCENT;
		}

	}

	public static final class P {

		public static final int STATUS_DATA_READY = 1;
		
		public static final int STATUS_DATA_NOT_FOUND = 2;

		public static final int STATUS_DATA_PARSE_ERROR = 3;

		public static final int STATUS_CONNECTION_ERROR = 4;

	}

	public static final class CACHE {

		public static final int CACHE_TYPE = 1;

		/**
		 * Both lists are empty arrays, so neither names any entry.
		 */
		public static final String[] WHITE_LIST = new String[] {};

		public static final String[] BLACK_LIST = new String[] {};

	}

}
