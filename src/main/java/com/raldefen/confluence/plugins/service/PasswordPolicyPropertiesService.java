/*
 * Declares key-value access to stored password-policy properties: listing all of them, looking one
 * up by key as an entity, as an Optional or as a plain value, and setting or removing a value by
 * key.
 */
package com.raldefen.confluence.plugins.service;

import com.raldefen.confluence.plugins.ao.PassPolicyProp;

import java.util.List;
import java.util.Optional;

public interface PasswordPolicyPropertiesService {
    List<PassPolicyProp> getAllProperties();

    PassPolicyProp getProperty(String key);

    Optional<PassPolicyProp> getOptionalProperty(String key);

    String getPropertyValue(String key);

    void setPropertyValue(String key, String value);

    void removeProperty(String key);
}
