/*
 * Process-wide registry that maps component classes to instances. bind runs a module's configure,
 * rejects it if any of its classes is already registered, then registers every binding, records
 * the module and calls start3 on each instance in binding order. get looks up an instance by the
 * exact class used as its key.
 */
package com.d.core.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class Injector {

	private static final Injector INSTANCE = new Injector();

	private final List<Module<Component>> modules = new LinkedList<Module<Component>>();
	private final Map<Class<? extends Component>, Component> components = new HashMap<Class<? extends Component>, Component>();

	public interface Component {
		void start3();
	}

	private static class Binding<T> {

		Class<? extends T> type;
		T instance, alternate;
	}

	public static abstract class Module<T> {

		private final Map<Class<? extends T>, Binding<T>> bindings = new LinkedHashMap<Class<? extends T>, Binding<T>>();

		protected abstract void configure();

		/**
		 * Bindings are keyed by type; a second call for the same type replaces the first but keeps
		 * its original place in the order.
		 */
		protected <U extends T> void addBinding(Class<U> type, T instance,
				T alternate) {
			Binding<T> binding = new Binding<T>();
			binding.type = type;
			binding.instance = instance;
			binding.alternate = alternate;
			bindings.put(type, binding);
		}
	}

	public synchronized static void bind(Module<Component> module) {
		if (INSTANCE.modules.contains(module))
			throw new RuntimeException("Module " + module.getClass()
					+ " is already bound.");

		module.configure();
		Binding<Component> binding = null;

		// Check and register each binding of the module
		for (Map.Entry<Class<? extends Component>, Binding<Component>> entry : module.bindings
				.entrySet()) {
			binding = entry.getValue();
			// All keys are checked before any put, so a conflict leaves the registry unchanged,
			// although configure has already run.
			if (INSTANCE.components.containsKey(entry.getKey()))
				throw new RuntimeException("Component "
						+ binding.instance.getClass() + " is already bound.");

		}

		for (Map.Entry<Class<? extends Component>, Binding<Component>> entry : module.bindings
				.entrySet()) {
			INSTANCE.components.put(entry.getKey(), entry.getValue().instance);
		}

		INSTANCE.modules.add(module);

		// start3 runs only after every binding is registered, so one component's start3 can get()
		// its siblings. If start3 throws, the components stay registered.
		for (Binding<Component> component : module.bindings.values()) {
			component.instance.start3();
		}
	}

	@SuppressWarnings("unchecked")
	public final static <C extends Component> C get(Class<C> clazz) {
		Component component = INSTANCE.components.get(clazz);
		if (component == null)
			throw new RuntimeException("Class " + clazz + " is unbound.");

		return (C) component;
	}
}
