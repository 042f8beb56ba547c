package com.mellano.config.core.model.metadata;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Copies of metadata, as NodeImpl takes them when it moves metadata between nodes.
 */
public class MetaDataCloneTest {

	@Test
	public void copiesKeepWhetherTheyAreVirtual() {
		for (AbstractMetaData md : new AbstractMetaData[] { new ChildTemplateMetadata(), new ProxyMetaData() }) {
			md.setPhysical(false);
			assertFalse(md.getClass().getSimpleName(), ((IMetaData) md.clone()).isPhysical());
		}
	}
}
