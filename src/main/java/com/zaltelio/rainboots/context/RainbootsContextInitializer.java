/*
 * Prepares the Spring environment before the context is refreshed. It loads properties from
 * config/rainboots_config.xml on the classpath and adds them as a property source. It then
 * activates the profile named by their profiles.active entry. An IOException while loading aborts
 * startup with an ApplicationContextException.
 */
package com.zaltelio.rainboots.context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class RainbootsContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		
	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {		
		
		Properties config = loadConfigProperties();
		
		String activeProfile = config.getProperty("profiles.active");
		
		ConfigurableEnvironment env = applicationContext.getEnvironment();
		
		// addLast puts "appConfig" after all existing sources, so a system property or environment
		// variable with the same key takes precedence over the file's value.
		env.getPropertySources().addLast(new PropertiesPropertySource("appConfig", config));
		

		// setActiveProfiles replaces any profiles already active with the single one read from the
		// file.
		applicationContext.getEnvironment().setActiveProfiles(activeProfile);
		
	}
	
	private Properties loadConfigProperties() {
		
		final List<Resource> list = new ArrayList<Resource>(); 
			
		list.add(new ClassPathResource("config/rainboots_config.xml"));
		
		PropertiesFactoryBean propertyFactory = new PropertiesFactoryBean();
		propertyFactory.setLocations(list.toArray(new Resource[list.size()]));
		propertyFactory.setLocalOverride(true);
		try {
			// For a singleton PropertiesFactoryBean, the properties are read here, and getObject
			// then returns that instance; calling getObject first would not yield the loaded file.
			propertyFactory.afterPropertiesSet();
			return propertyFactory.getObject();
		} catch (IOException e) {
			// A missing or unreadable config file ends context startup here.
			throw new ApplicationContextException("environment init failed");
		}
		
	}

}
