/*
 * Active Objects entity holding a key and a value; StringLength(-1) leaves the value column
 * unlimited in length.
 */
package com.raldefen.confluence.plugins.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface PassPolicyProp extends Entity {

    String getKey();

    void setKey( String key );

    @StringLength(-1)
    String getValue();

    void setValue( String value );
}
