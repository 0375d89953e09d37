/*
 * Supplies the runner all the job tests use; it keeps Robolectric's default sandbox setup and only
 * narrows which packages the sandbox loads itself.
 */
package com.norsato.tcm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that keeps Apache httpclient out of the sandbox (android-all carries old copies)
 * and the backend replacement too, so one server serves every test.
 */
public class TcmTestRunner extends RobolectricTestRunner {
	public TcmTestRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		// The default configuration for this test method is the starting point, so everything the
		// base runner sets still holds. Each package name ends in a dot, so it acts as a package
		// prefix.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("backend.").build();
	}
}
