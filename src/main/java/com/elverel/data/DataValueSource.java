/*
 * Callers check hasMore before each getNext, which returns a list of values.
 */
package com.elverel.data;

import java.util.List;

public interface DataValueSource {

    public boolean hasMore() throws Exception;

    public List<Object> getNext() throws Exception;

    public void close() throws Exception;

}
