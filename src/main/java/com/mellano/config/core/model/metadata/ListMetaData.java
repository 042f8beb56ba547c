package com.mellano.config.core.model.metadata;

import com.mellano.config.core.util.ConfigConstants;

/**
 * Abstract base for list metadata that only passes its type to AbstractMetaData.
 */
public abstract class ListMetaData extends AbstractMetaData implements IListMetadata{

	public ListMetaData(ConfigConstants.MetaDataTypes type) {
		super(type);
	}

}
