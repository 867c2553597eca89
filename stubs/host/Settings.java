/* Part of the OpenCms host's stand-in (stubs/): the settings in stubs/opencms.properties, each overridable by a system property. */
package host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {

    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = new FileInputStream(System.getProperty("opencms.settings", "stubs/opencms.properties"))) {
            FILE.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the host settings", e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    public static int getInt(String key) {
        return Integer.parseInt(get(key));
    }
}
