/*
 * Spring bean that configures the MyBatis SqlSessionFactory for this module. The constructor sets
 * the data source, the type handler packages, Spring-managed transactions and a custom builder.
 * When Spring builds the factory, buildSqlSessionFactory first publishes the configured driver to
 * AbstractDriverSpecificTypeHandler. The builder subclass then tunes the Configuration for that
 * driver and adds an interceptor that wraps executors, and afterwards the driver setting is
 * cleared again.
 */
package de.braretix.people.domain.impl;

import de.braretix.people.domain.JdbcConnectionConfiguration;
import de.braretix.toolbox.mybatis.AutoFlushExecutor;
import de.braretix.toolbox.mybatis.SupportedJdbcDriver;
import de.braretix.toolbox.mybatis.type.AbstractDriverSpecificTypeHandler;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.sql.DataSource;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service(JustPeopleSqlSessionFactoryBean.SQL_SESSION_FACTORY)
class JustPeopleSqlSessionFactoryBean extends SqlSessionFactoryBean {

    static final String SQL_SESSION_FACTORY = "sqlSessionFactory";

    private final JdbcConnectionConfiguration _jdbcConnectionConfiguration;
    /**
     * Number of statements per batch before AutoFlushExecutor flushes; it comes from
     * just.people.jdbc.batchsize and defaults to 100.
     */
    private final int _batchSize;

    @Autowired
    public JustPeopleSqlSessionFactoryBean(
            final DataSource dataSource,
            final JdbcConnectionConfiguration jdbcConnectionConfiguration,
            @Value("${just.people.jdbc.batchsize:100}") final int batchSize) {
        this._jdbcConnectionConfiguration = jdbcConnectionConfiguration;
        this._batchSize = batchSize;

        setDataSource(dataSource);
        // Both packages, separated by a comma, are scanned for type handlers.
        setTypeHandlersPackage(
                "de.braretix.people.domain.impl.typehandler,de.braretix.toolbox.mybatis.type.common");
        setTransactionFactory(new SpringManagedTransactionFactory());
        // Installs the inner builder so every Configuration is adjusted before the factory is
        // created from it.
        setSqlSessionFactoryBuilder(new SqlSessionFactoryBuilderExtension());

        // Lets MyBatis scan the type handler packages inside Spring Boot archives.
        setVfs(SpringBootVFS.class);
    }

    @Override
    protected SqlSessionFactory buildSqlSessionFactory() throws Exception {
        // The driver is set as static state on AbstractDriverSpecificTypeHandler only while the
        // superclass builds the factory, and it is reset to null right after so it does not stay
        // set beyond the build.
        AbstractDriverSpecificTypeHandler.setJdbcDriver(_jdbcConnectionConfiguration.driver());
        SqlSessionFactory sqlSessionFactory = super.buildSqlSessionFactory();
        AbstractDriverSpecificTypeHandler.setJdbcDriver(null);
        return sqlSessionFactory;
    }

    @ParametersAreNonnullByDefault
    private final class SqlSessionFactoryBuilderExtension extends SqlSessionFactoryBuilder {

        @Override
        public SqlSessionFactory build(final Configuration config) {
            // Batch execution is the default, which is why the interceptor below wraps each
            // Executor so it flushes after _batchSize statements.
            config.setDefaultExecutorType(ExecutorType.BATCH);
            config.setJdbcTypeForNull(jdbcTypeForNull(_jdbcConnectionConfiguration.driver()));
            // The driver's enum name becomes the databaseId, which lets statements tagged with a
            // databaseId be picked per database.
            config.setDatabaseId(_jdbcConnectionConfiguration.driver().name());

            config.setCacheEnabled(false);
            // Wraps every executor so batched statements are flushed after the configured batch size.
            config.addInterceptor(new Interceptor() {

                @Override
                public void setProperties(Properties properties) {
                }

                @Override
                public Object plugin(Object target) {
                    // Only executors are wrapped; other plugin targets, such as statement or
                    // result handlers, pass through unchanged.
                    if (target instanceof Executor) {
                        return new AutoFlushExecutor((Executor) target, _batchSize);
                    }
                    return target;
                }

                @Override
                public Object intercept(Invocation invocation) {
                    // Because plugin returns no Plugin.wrap proxy, MyBatis never routes calls
                    // through this method.
                    throw new UnsupportedOperationException();
                }
            });
            return super.build(config);
        }

        @Nonnull
        private JdbcType jdbcTypeForNull(final SupportedJdbcDriver driver) {
            // Oracle binds untyped nulls as NULL, while Postgres and any other driver use OTHER.
            switch (driver) {
                case ORACLE:
                    return JdbcType.NULL;
                case POSTGRES:
                    return JdbcType.OTHER;
                default:
                    return JdbcType.OTHER;
            }
        }
    }
}
