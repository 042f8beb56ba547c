package com.mellano.config.core.validator.plugins;

/**
 * md:description
 *
 */
public class DescriptionValidator extends MdStringValidator {

}
