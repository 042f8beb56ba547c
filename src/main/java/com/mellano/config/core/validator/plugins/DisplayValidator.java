package com.mellano.config.core.validator.plugins;

/**
 * md:display
 *
 */
public class DisplayValidator extends MdStringValidator {

}
