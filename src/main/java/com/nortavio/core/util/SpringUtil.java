/*
 * Spring calls setApplicationContext when it creates this component, and the method stores the
 * context in a static field. Static code anywhere can then look up beans by name and type.
 */
package com.nortavio.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 从运行中的Spring上下文获取Bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringUtil.context = applicationContext;
	}

	public static <T> T getBean(String name, Class<T> type) {
		// If this runs before Spring has created the component, context is still null and the call
		// throws NullPointerException.
		return context.getBean(name, type);
	}

}
