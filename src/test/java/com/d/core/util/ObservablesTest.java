package com.d.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ObservablesTest {

    static class Counter extends Observables.ValueObserver<String> {
        final List<Object[]> calls = new ArrayList<>();

        @Override
        public void onChange(Observables.Value<String> value, Object... arguments) {
            calls.add(arguments);
        }
    }

    private static Counter notifications(Observables.Policy policy) {
        Observables.Value<String> value = Observables.create(policy);
        Counter counter = new Counter();
        value.addObserver(counter);
        String a = "state";
        value.setValue(a, 1);
        value.setValue(a, 2);                       // same reference
        value.setValue(new String("state"), 3);     // equal, other reference
        value.setValue("other", 4);
        value.removeObserver(counter);
        value.setValue("after", 5);
        assertEquals("after", value.getValue());
        return counter;
    }

    @Test
    public void eachPolicyDecidesWhenObserversHear() {
        assertEquals(2, notifications(Observables.Policy.DEFAULT).calls.size());
        assertEquals(2, notifications(Observables.Policy.USE_EQUALS).calls.size());
        assertEquals(4, notifications(Observables.Policy.NEVER).calls.size());
    }

    @Test
    public void observersGetTheArgumentsArrayAsFirstArgument() {
        Counter counter = notifications(Observables.Policy.NEVER);
        // The array passed to setValue arrives wrapped: arguments[0] is that array.
        assertArrayEquals(new Object[]{1}, (Object[]) counter.calls.get(0)[0]);
    }
}
