/*
 * Type codes that DefaultQuartzJobBean compares with JobData's type string.
 */
package com.nortavio.quartz.enums;

public enum QuartzType {
	
	BEAN("1"), HTTP("2");
	
	private final String value;
	
	private QuartzType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}

}
