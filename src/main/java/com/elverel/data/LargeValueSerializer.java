/*
 * Chunked byte producer: call hasNext, then next(maxLen); close does nothing by default.
 */
package com.elverel.data;

public interface  LargeValueSerializer {

	public boolean hasNext();

	public byte[] next(int maxLen) throws Exception;
	
	default void close() throws Exception {
	}

}
