/*
 * Builds two data-access beans and two transaction managers: one pair on the primary DataSource,
 * the other on the DataSource bean named "dictDataSource". The primary-source beans carry
 * @Primary, so unqualified injection of Dao or DataSourceTransactionManager gets them, and code
 * that wants the dict source must ask for it by bean name.
 */
package cn.net.ixrenex.platform.config;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.DbManager;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
public class DaoConfig {

    @Autowired
    private Environment env;

    @Bean
    @Primary
    @DependsOnDatabaseInitialization
    public Dao dataDao(@Autowired DataSource dataSource) {
        // A missing property comes back as null; it is treated as false, so logging stays off
        // unless the property is set.
        Boolean openLog = env.getProperty("spring.datasource.data.open-log", Boolean.class);
        if (openLog == null) {
            openLog = false;
        }
        // @DependsOnDatabaseInitialization on this method delays creating this Dao until database
        // initialization has run.
        return new DbManager(dataSource, openLog);
    }

    @Bean
    public Dao dictDao(@Qualifier("dictDataSource") DataSource dataSource) {
        // Uses the one-argument constructor, so no logging flag is passed for the dict source.
        return new DbManager(dataSource);
    }

    @Bean
    @Primary
    public DataSourceTransactionManager dataTxManager(@Autowired DataSource dataSource) {
        DataSourceTransactionManager txManager = new DataSourceTransactionManager();
        txManager.setDataSource(dataSource);
        return txManager;
    }

    @Bean
    public DataSourceTransactionManager dictTxManager(@Qualifier("dictDataSource") DataSource dataSource) {
        DataSourceTransactionManager txManager = new DataSourceTransactionManager();
        txManager.setDataSource(dataSource);
        return txManager;
    }
}
