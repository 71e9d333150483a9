package com.nortavio.core.support;

/**
 * 校验基类
 */
public abstract class AbstractValidator {

}
