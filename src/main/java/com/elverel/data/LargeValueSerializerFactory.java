/*
 * Every object goes to OracleSpatialSerializer.newInstance, and its result is returned unchanged.
 */
package com.elverel.data;

import com.elverel.data.oracle.OracleSpatialSerializer;

public class LargeValueSerializerFactory {
    
    public static LargeValueSerializer newInstance(Object o) throws Exception
    {
       return OracleSpatialSerializer.newInstance(o);
    }
}
