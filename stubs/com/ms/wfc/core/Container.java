/*
 * com.ms.wfc.core.Container: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * The form designer's holder of non-visual components; xJTest1 puts none in it.
 */
package com.ms.wfc.core;

public class Container {
    public void dispose() {
    }
}
