/*
 * Observable single values built on java.util.Observable: create returns a holder whose Policy
 * decides when setValue stores the value and notifies. ValueObserver turns Observable's update
 * into onChange.
 */
package com.d.core.util;

import java.util.Observable;
import java.util.Observer;

public final class Observables {
	public enum Policy {
		DEFAULT, USE_EQUALS, NEVER
	}

	public interface Value<T> {
		void setValue(T value, Object... arguments);

		T getValue();

		void addObserver(ValueObserver<T> observer);

		void removeObserver(ValueObserver<T> observer);
	}

	/**
	 * The policy decides when set notifies observers; see ValueHolder.setValue.
	 */
	public static <T> Value<T> create(Policy policy) {
		return new ValueHolder<T>(policy);
	}

	public static abstract class ValueObserver<T> implements Observer {

		@Override
		@SuppressWarnings("unchecked")
		public final void update(Observable observable, Object data) {
			// data is the Object[] from setValue, but its static type is Object, so onChange
			// receives a one-element array whose arguments[0] is that array.
			onChange((Value<T>) observable, data);
		}

		public abstract void onChange(Value<T> value, Object... arguments);
	}

	private static final class ValueHolder<T> extends Observable implements
			Value<T> {

		private final Policy policy;
		private T value;

		public ValueHolder(Policy policy) {
			this.policy = policy;
		}

		@Override
		public void setValue(T value, Object... arguments) {
			// The cases fall through. DEFAULT returns on the same reference and then on equals, so
			// it skips equal values too. USE_EQUALS skips only a non-null current value equal to
			// the new one, so null to null still notifies. NEVER always stores and notifies.
			switch (policy) {
			case DEFAULT:
				if (this.value == value)
					return;
			case USE_EQUALS:
				if (this.value != null && this.value.equals(value))
					return;
			default:
				this.value = value;
				setChanged();
				notifyObservers(arguments);
				break;

			}

		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public void addObserver(ValueObserver<T> observer) {
			super.addObserver(observer);
		}

		@Override
		public void removeObserver(ValueObserver<T> observer) {
			deleteObserver(observer);
		}
	}
}
