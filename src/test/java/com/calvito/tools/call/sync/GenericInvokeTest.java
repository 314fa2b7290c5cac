/*
 * Installs the demo application gi once and calls methods of its class CL0001 through
 * GenericInvoke's builder chain. The chain gets a class invoker by namespace and class, picks a
 * method, appends typed parameters in order and then invokes. Plain results and records returned
 * as maps are checked, and an unknown namespace or method raises ERPException.
 */
package com.calvito.tools.call.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GenericInvoke members used here are deprecated; the annotation silences those warnings.
 */
@SuppressWarnings("deprecation")
class GenericInvokeTest {

	@BeforeAll
	static void boot() throws Exception {
		TestSupport.boot(TestSupport.newHome(""));
		ObjectContainer.getInstance(ApplicationManager.class).installApplication(
				TestSupport.gpk(Files.createTempDirectory("packages").toFile(), "gi", "1.0", 30, TestSupport.demoEntities("gi")), null);
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	@Test
	void theMethodOfTheApplicationsClassRunsAndRecordsComeBackAsMaps() {
		// Parameters are appended in the method's own order: a String, then an Integer.
		Object greeting = GenericInvoke.getClassesInvoker("gi", "CL0001").obtainMethodInvoker("hello")
				.appendStringParameter("world").appendIntParameter(Integer.valueOf(3)).invoke();
		assertEquals("hello world x3", greeting);

		// A record comes back as a map from field name to value.
		Object record = GenericInvoke.getClassesInvoker("gi", "CL0001").obtainMethodInvoker("find").appendStringParameter("A1").invoke();
		assertEquals(Collections.singletonMap("code", "A1"), record);

		// appendParameter names the type explicitly, here primitive long; 21 doubled gives 42L.
		assertEquals(42L, GenericInvoke.getClassesInvoker("gi", "CL0001").obtainMethodInvoker("twice").appendParameter("long", 21L).invoke());
	}

	@Test
	void anUnknownNamespaceOrMethodIsRefused() {
		// The namespace is checked when the class invoker is requested, before any method is
		// chosen.
		ERPException namespace = assertThrows(ERPException.class, () -> GenericInvoke.getClassesInvoker("nothing", "CL0001"));
		assertTrue(namespace.getMessage().contains("未找到"), namespace.getMessage());

		// The lambda covers both method lookup and invoke, so the refusal may come from either
		// step.
		ERPException method = assertThrows(ERPException.class,
				() -> GenericInvoke.getClassesInvoker("gi", "CL0001").obtainMethodInvoker("missing").invoke());
		assertTrue(method.getMessage().contains("不存在"), method.getMessage());
	}
}
