// Stand-in for the vendor's device class (a framework class on the vendor's devices, absent from
// the public SDK). It opens no port: it keeps what is written so a run can read it back.
package android.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device is present only when the System property "pogopin.present" is "true". Bytes written
 * while the port is open are kept in memory (getWritten) and, when the System property
 * "pogopin.out" names a file, appended to that file.
 */
public class PoGoPin {
    private static final ByteArrayOutputStream sWritten = new ByteArrayOutputStream();
    private static boolean sOpen = false;

    /**
     * @return 1 when the device is present, 0 otherwise.
     */
    public static int exist() {
        return Boolean.getBoolean("pogopin.present") ? 1 : 0;
    }

    /**
     * @return a descriptor above 0, or -1 when the device is absent.
     */
    public static synchronized int openBeidou(String path) {
        if (exist() != 1)
            return -1;
        sOpen = true;
        sWritten.reset();
        return 1;
    }

    public static synchronized int closeBeidou() {
        if (!sOpen)
            return -1;
        sOpen = false;
        return 0;
    }

    /**
     * @return the number of bytes written, or -1 when the port is not open.
     */
    public static synchronized int writeDevice(byte[] data, int length) {
        if (!sOpen)
            return -1;
        sWritten.write(data, 0, length);
        String out = System.getProperty("pogopin.out");
        if (out != null && !out.isEmpty()) {
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.write(data, 0, length);
            } catch (IOException e) {
                return -1;
            }
        }
        return length;
    }

    /**
     * Bytes written since the last openBeidou.
     */
    public static synchronized byte[] getWritten() {
        return sWritten.toByteArray();
    }
}
