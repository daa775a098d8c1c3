// Stand-in for Confluence: the Active Objects service (entities stored through net.java.ao over H2).
package com.atlassian.activeobjects.external;

import java.lang.reflect.Proxy;
import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.CachingNameConverters;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * In this stub ActiveObjects is a class built by overH2 over an H2 database. In the product it is
 * an interface whose instance the host supplies, with more methods, such as get and
 * executeInTransaction, than the five here.
 */
public class ActiveObjects {

    private final EntityManager entityManager;

    public ActiveObjects(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /** Builds an EntityManager over an H2 database, with upper-case underscore names and a table prefix. */
    public static ActiveObjects overH2(String jdbcUrl, String tablePrefix) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(jdbcUrl);
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(
                ActiveObjects.class.getClassLoader(), new Class<?>[]{DisposableDataSource.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("dispose") && method.getParameterCount() == 0) {
                        return null;
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        TablePrefix prefix = name -> tablePrefix + name;
        NameConverters converters = new CachingNameConverters(new NameConverters() {
            private final TableNameConverter table = new AtlassianTableNameConverter(prefix);
            private final FieldNameConverter field = new AtlassianFieldNameConverter();
            private final SequenceNameConverter sequence = new AtlassianSequenceNameConverter();
            private final TriggerNameConverter trigger = new AtlassianTriggerNameConverter();
            private final IndexNameConverter index = new AtlassianIndexNameConverter();
            private final UniqueNameConverter unique = new AtlassianUniqueNameConverter();
            public TableNameConverter getTableNameConverter() { return table; }
            public FieldNameConverter getFieldNameConverter() { return field; }
            public SequenceNameConverter getSequenceNameConverter() { return sequence; }
            public TriggerNameConverter getTriggerNameConverter() { return trigger; }
            public IndexNameConverter getIndexNameConverter() { return index; }
            public UniqueNameConverter getUniqueNameConverter() { return unique; }
        });
        EntityManagerConfiguration configuration = new EntityManagerConfiguration() {
            private final SchemaConfiguration schema = new DefaultSchemaConfiguration();
            private final EntityInfoResolverFactory resolvers = new CachingEntityInfoResolverFactory();
            public boolean useWeakCache() { return false; }
            public NameConverters getNameConverters() { return converters; }
            public SchemaConfiguration getSchemaConfiguration() { return schema; }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return resolvers; }
        };
        return new ActiveObjects(new EntityManager(new H2DatabaseProvider(dataSource), configuration));
    }

    public void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
