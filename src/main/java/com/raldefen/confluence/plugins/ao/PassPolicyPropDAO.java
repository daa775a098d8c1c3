/*
 * Contract for reading, writing and deleting string properties kept as PassPolicyProp rows, each
 * one addressed by its key.
 */
package com.raldefen.confluence.plugins.ao;

import java.util.List;

public interface PassPolicyPropDAO {
    List<PassPolicyProp> getAllProperties();

    PassPolicyProp getProperty(String propertyKey);

    String getPropertyValue(String propertyKey);

    void setPropertyValue(String propertyKey, String propertyValue);

    void removeProperty(String propertyKey);
}
