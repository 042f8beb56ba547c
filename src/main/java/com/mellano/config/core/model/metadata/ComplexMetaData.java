package com.mellano.config.core.model.metadata;

import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;

/**
 * Abstract metadata that represent complex metadata model
 * 
 *
 */

public abstract class ComplexMetaData extends AbstractMetaData implements IComplexMetaData {

	/**
	 * Only passes the type through, and this class adds no state of its own.
	 */
	public ComplexMetaData(MetaDataTypes type) {
		super(type);
	}
	

}
