/*
 * com.ms.wfc.core.Event: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.core;

public class Event {
}
