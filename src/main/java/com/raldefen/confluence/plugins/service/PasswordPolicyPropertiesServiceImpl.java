/*
 * Implements property access over PassPolicyPropDAO with ConfigurationCacheManager as a value
 * cache. Entity lookups go to the DAO, while plain value reads come only from the cache. Every
 * write and removal goes to the DAO first and then updates the cache, which keeps the two in step
 * for values changed through this class. Lombok generates the constructor for both fields.
 */
package com.raldefen.confluence.plugins.service;

import com.raldefen.confluence.plugins.ao.PassPolicyProp;
import com.raldefen.confluence.plugins.ao.PassPolicyPropDAO;
import com.raldefen.confluence.plugins.cache.ConfigurationCacheManager;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class PasswordPolicyPropertiesServiceImpl implements PasswordPolicyPropertiesService {
    private final PassPolicyPropDAO dao;
    private final ConfigurationCacheManager configurationCacheManager;


    @Override
    public List<PassPolicyProp> getAllProperties() {
        return dao.getAllProperties();
    }

    @Override
    public PassPolicyProp getProperty(String key) {
        return dao.getProperty(key);
    }

    @Override
    public Optional<PassPolicyProp> getOptionalProperty(String key) {
        return Optional.ofNullable(dao.getProperty(key));
    }


    @Override
    public String getPropertyValue(String key) {
        // Returns null when the cache holds no value for the key; the DAO is not consulted here.
        return configurationCacheManager.getPropertyValue(key).orElse(null);
    }

    @Override
    public void setPropertyValue(String key, String value) {
        // The DAO is written before the cache, so if the DAO call throws, the cache keeps its old
        // value.
        dao.setPropertyValue(key, value);
        configurationCacheManager.savePropertyValue(key, value);
    }

    @Override
    public void removeProperty(String key) {
        dao.removeProperty(key);
        configurationCacheManager.removePropertyValue(key);
    }

}
