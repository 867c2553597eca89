/* Stand-in of the OpenCms host (stubs/): the name of the guest user. */
package org.opencms.db;

public class CmsDefaultUsers {

    public String getUserGuest() {
        return "Guest";
    }
}
