/*
 * Lists the four request kinds a Unity event can name, matched by constant name.
 */
package com.milevo.mobill.unity;

/**
 * The events Unity sends to onUnityEvent, by name.
 */
public enum IAPEvent {
	REQUEST_PURCHASE,
	QUERY_PURCHASES,
	QUERY_ITEMS,
	PROCESSES_INCOMPLETE_PURCHASES
}
