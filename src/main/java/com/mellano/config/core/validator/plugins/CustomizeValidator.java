package com.mellano.config.core.validator.plugins;

/**
 * md:customize
 *
 */
public class CustomizeValidator extends InheritValidator{

}
