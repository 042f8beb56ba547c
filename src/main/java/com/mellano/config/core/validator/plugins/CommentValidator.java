/*
 * Adds no checks of its own; validation comes wholly from MdStringValidator.
 */
package com.mellano.config.core.validator.plugins;

public class CommentValidator extends MdStringValidator {

}
