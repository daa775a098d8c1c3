/*
 * Implements the property store over Active Objects. Lookups query the KEY column, and writes
 * update the existing row or create a new one. Deletes remove every row that has the key.
 */
package com.raldefen.confluence.plugins.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class PassPolicyPropDAOImpl implements PassPolicyPropDAO {

    private final ActiveObjects ao;

    public List<PassPolicyProp> getAllProperties()
    {
        PassPolicyProp[] passPolicyProps = ao.find( PassPolicyProp.class );
        // Returns null rather than an empty list when no rows exist, so callers must check for
        // null.
        return ( passPolicyProps != null && passPolicyProps.length > 0 ? Arrays.asList( passPolicyProps ) : null );
    }

    public PassPolicyProp getProperty( String key)
    {
        PassPolicyProp[] passPolicyProps = ao.find(PassPolicyProp.class, Query.select().where(" KEY = ? ", key));
        // If several rows share the key, only the first one found is used.
        return (passPolicyProps != null && passPolicyProps.length > 0 ? passPolicyProps[0] : null);
    }

    public String getPropertyValue( String key )
    {
        PassPolicyProp passPolicyProp = getProperty(key);
        return (passPolicyProp != null ? passPolicyProp.getValue() : null );
    }

    public void setPropertyValue( String key, String value )
    {
        // Works as an upsert: an existing row is updated in place, and otherwise a new row gets
        // the key before its value is set and saved.
        PassPolicyProp  passPolicyProp = getProperty(key);
        if( passPolicyProp == null)
        {
            passPolicyProp = ao.create(PassPolicyProp.class);
            passPolicyProp.setKey(key);
        }
        passPolicyProp.setValue(value);
        passPolicyProp.save();
    }

    public void removeProperty( String key)
    {
        PassPolicyProp[] passPolicyProps = ao.find(PassPolicyProp.class, Query.select().where(" KEY = ? ", key));
        if( passPolicyProps != null && passPolicyProps.length > 0 )
        {
            // Deletes every row matching the key, so any duplicates are removed too.
            ao.delete(passPolicyProps);
        }
    }
}
