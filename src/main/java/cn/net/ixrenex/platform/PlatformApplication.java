/*
 * Starts the Spring Boot application with component scanning over all of cn.net.ixrenex. Defines
 * two data sources bound from separate property prefixes: the primary one from
 * spring.datasource.data and a second one from spring.datasource.dict.
 */
package cn.net.ixrenex.platform;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

@SpringBootApplication(scanBasePackages = "cn.net.ixrenex")
public class PlatformApplication {

    public static void main(String[] args) {
        SpringApplication.run(PlatformApplication.class, args);
    }

    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource.data")
    public DataSource dataSource() {
        return DataSourceBuilder.create().build();
    }

    /**
     * Not primary, so consumers must ask for it by the bean name dictDataSource.
     */
    @Bean
    @ConfigurationProperties("spring.datasource.dict")
    public DataSource dictDataSource() {
        return DataSourceBuilder.create().build();
    }
}
