/*
 * Any entry that exposes a display name through getName.
 */
package com.evtavan.opencms.modules.subscription.om;

public interface NamedEntry {
	public abstract String getName();

}
