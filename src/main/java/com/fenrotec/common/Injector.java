/*
 * Exposes a Dagger object graph and injects its dependencies into a given target.
 */
package com.fenrotec.common;

import dagger.ObjectGraph;

public interface Injector {
	ObjectGraph getObjectGraph();

	void inject(Object target);
}
