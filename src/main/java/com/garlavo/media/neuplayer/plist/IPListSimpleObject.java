/*
 * Plist values that can be set from text or a typed value and read back.
 */
package com.garlavo.media.neuplayer.plist;

public interface IPListSimpleObject<E>{
	void setValue(String value);  
	  
	void setValue(E value);  
	  
	E getValue();  
}
