/*
 * Puts every DataSource bean into an insertion-ordered map keyed by bean name. It then adds the
 * unique or primary DataSource a second time under the alias "default". Lookups by alias therefore
 * return the same instances the Spring context holds.
 */
package com.nortavio.mybatis.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;

/**
 * 应用的数据源，按别名获取
 * 
 * 每个DataSource Bean以其Bean名称为别名，主数据源另以"default"为别名
 */
@Configuration
public class DataSourceConfig {

	private static final String DEFAULT = "default";

	private final Map<String, DataSource> dataSources = new LinkedHashMap<String, DataSource>();

	public DataSourceConfig(Map<String, DataSource> dataSources, ObjectProvider<DataSource> primary) {
		// A bean actually named "default" is overwritten by the entry below whenever getIfUnique
		// finds one.
		this.dataSources.putAll(dataSources);
		// The only DataSource, or the @Primary one among several
		DataSource dataSource = primary.getIfUnique();
		// getIfUnique gives null when there are several DataSources and none is primary, so then
		// no "default" alias exists and getDataSource("default") returns null.
		if (dataSource != null) {
			this.dataSources.put(DEFAULT, dataSource);
		}
	}

	/**
	 * 所有数据源别名
	 */
	public Set<String> getAlias() {
		return dataSources.keySet();
	}

	/**
	 * 获取指定别名的数据源
	 */
	public DataSource getDataSource(String alias) {
		return dataSources.get(alias);
	}

}
