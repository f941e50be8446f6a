/*
 * com.ms.wfc.core.EventHandler: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * Calls the target's method of the given name, taking (Object source, Event e).
 */
package com.ms.wfc.core;

import java.lang.reflect.Method;

public class EventHandler {
    private final Object target;
    private final Method method;

    public EventHandler(Object target, String methodName) {
        this.target = target;
        try {
            method = target.getClass().getDeclaredMethod(methodName, Object.class, Event.class);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no handler " + methodName + "(Object, Event)", e);
        }
    }

    public void invoke(Object source, Event e) {
        try {
            method.invoke(target, source, e);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
