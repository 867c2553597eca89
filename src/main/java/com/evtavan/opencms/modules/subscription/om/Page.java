/*
 * A page entry giving its repository path and its display name.
 */
package com.evtavan.opencms.modules.subscription.om;

public interface Page extends NamedEntry {
	public abstract String getPagePath();

    public abstract String getPageName();

}
