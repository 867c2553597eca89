/* Stand-in of the OpenCms host (stubs/): the request's locale is English. */
package org.opencms.file;

import java.util.Locale;

public class CmsRequestContext {

    public Locale getLocale() {
        return Locale.ENGLISH;
    }
}
