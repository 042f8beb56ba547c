/*
 * Metadata carrying a single value, read and written as an Object.
 */
package com.mellano.config.core.model.metadata;

public interface ISimpleMetada extends IMetaData {
	void setMetadataValue(Object value);

	Object getMetadataValue();
}
