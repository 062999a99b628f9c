package com.d.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InjectorTest {

    static final List<String> started = new ArrayList<>();

    static class Clock implements Injector.Component {
        @Override
        public void start3() {
            started.add("clock");
        }
    }

    /** Looks up its module peer while starting, as the app's components do. */
    static class Alarm implements Injector.Component {
        Clock clock;

        @Override
        public void start3() {
            clock = Injector.get(Clock.class);
            started.add("alarm");
        }
    }

    static class Unbound implements Injector.Component {
        @Override
        public void start3() {
        }
    }

    @Test
    public void bindsStartsInOrderAndRefusesRebinding() {
        Clock clock = new Clock();
        Alarm alarm = new Alarm();
        Injector.Module<Injector.Component> module = new Injector.Module<Injector.Component>() {
            @Override
            protected void configure() {
                addBinding(Alarm.class, alarm, null);
                addBinding(Clock.class, clock, null);
            }
        };
        Injector.bind(module);

        assertEquals(List.of("alarm", "clock"), started);
        assertSame(clock, alarm.clock);
        assertSame(alarm, Injector.get(Alarm.class));

        try {
            Injector.bind(module);
            fail("a module binds once");
        } catch (RuntimeException expected) {
        }
        try {
            Injector.bind(new Injector.Module<Injector.Component>() {
                @Override
                protected void configure() {
                    addBinding(Clock.class, new Clock(), null);
                }
            });
            fail("a type is bound by one module only");
        } catch (RuntimeException expected) {
        }
        try {
            Injector.get(Unbound.class);
            fail("unbound types are refused");
        } catch (RuntimeException expected) {
        }
    }
}
