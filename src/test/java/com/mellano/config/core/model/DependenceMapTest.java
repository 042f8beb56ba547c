package com.mellano.config.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.mellano.config.core.validator.DummyMutableNode;

public class DependenceMapTest {

	private final ExpandedNode origin = new DummyMutableNode("origin", null);
	private final ExpandedNode a = new DummyMutableNode("a", null);
	private final ExpandedNode b = new DummyMutableNode("b", null);

	@Test
	public void dependantsKeepOrderAndFlagsAndSelfComesFirst() {
		DependenceMap map = new DependenceMap();
		assertNull(map.getDependants(origin));
		assertTrue(map.getDependentNodes(origin).isEmpty());

		map.addDependant(origin, a, false);
		map.addDependant(Arrays.asList(origin, a), b, true);
		// the origin registered as its own dependant is put first (removeNonPrime skips index 0)
		map.addDependant(origin, origin, true);

		List dependants = map.getDependants(origin);
		assertEquals(Arrays.asList(origin, a, b), dependants);
		assertTrue(map.isImplicitDependant(origin, 0));
		assertFalse(map.isImplicitDependant(origin, 1));
		assertTrue(map.isImplicitDependant(origin, 2));
		assertEquals(Arrays.asList(a, b), map.getDependentNodes(origin));
		assertEquals(Arrays.asList(b), map.getDependants(a));

		// the list is live, and the flags stay aligned with it after a removal
		map.removeDependant(origin, a);
		assertSame(dependants, map.getDependants(origin));
		assertEquals(Arrays.asList(origin, b), dependants);
		assertTrue(map.isImplicitDependant(origin, 1));
		map.removeDependant(origin, origin);
		assertEquals(Arrays.asList(b), map.getDependants(origin));
		assertTrue(map.isImplicitDependant(origin, 0));
		// removing a pair that is not registered changes nothing
		map.removeDependant(b, a);
		assertEquals(Arrays.asList(b), map.getDependants(origin));
	}

	@Test
	public void removeOriginDropsOnlyItsOwnEntry() {
		DependenceMap map = new DependenceMap();
		map.addDependant(origin, origin, true);
		map.addDependant(origin, a, true);
		map.addDependant(a, origin, false);

		map.removeOrigin(origin);
		assertNull(map.getDependants(origin));
		assertTrue(map.getDependentNodes(origin).isEmpty());
		assertEquals(Arrays.asList(origin), map.getDependants(a));
		assertFalse(map.isImplicitDependant(a, 0));
	}
}
