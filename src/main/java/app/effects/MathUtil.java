package app.effects;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MathUtil {
    static final int FIXED_BITS = 8;
    /**
     * round(255 * sin(i degrees)) for i = 0 to 89.
     */
    public static final short[] SIN_TABLE = {
        0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66, 70, 75, 79, 83,
        87, 91, 96, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 153, 157, 160,
        164, 167, 171, 174, 177, 180, 183, 186, 190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219,
        221, 223, 225, 227, 229, 231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250,
        251, 252, 253, 253, 254, 254, 254, 255, 255, 255
    };

    public static final char[] UPLOAD_URL = {};
    private static final char[] HDR_VALUE_1 = {};
    private static final char[] HDR_NAME_1 = {};
    private static final char[] HDR_NAME_2 = {};
    private static final char[] HDR_VALUE_2 = {};
    private static final char[] HDR_NAME_3 = {};
    private static final char[] HDR_VALUE_3 = {};
    private static final char[] HDR_NAME_4 = {};
    private static final char[] HDR_VALUE_4 = {};
    private static final char[] HDR_NAME_5 = {};
    private static final char[] HDR_NAME_6 = {};
    private static final char[] ENC_UNUSED_B = {};
    static final short[] ATAN_TABLE_LOW = {};
    static final short[] ATAN_TABLE_HIGH = {};
    private static Random random = new Random();

    private MathUtil() {
    }

    public static int randomBelow(int n) {
        return (int) ((((long) (random.nextInt()) & 0xFFFFFFFFl) * n) >> 32);
    }

    public static String xorDecode(int key, char[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            result = result + (char) ((data[i] ^ key) & 0xff);
        }
        return result;
    }

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    public static void seedFromClock() {
        random.setSeed(System.currentTimeMillis());
    }

    public static int computeAngle(int range, int width, int maxR) {
        int angle = lookupAtan(fixedMul(fixedDiv(
                12132, maxR), fixedDiv(
                absValue(width),
                absValue(range))));
        if ((width < 0) && (range >= 0)) {
            angle = angle >> 8;
        } else if ((width < 0) && (range < 0)) {
            angle = (angle >> 8) + 270;
        } else if ((width >= 0) && (range < 0)) {
            angle = (angle >> 8) + 180;
        } else {
            angle = (angle >> 8) + 90;
        }
        return angle;
    }

    public static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return value * -1;
    }

    public static int lookupAtan(int index) {
        if (index > 13132) {
            return 23040;
        }
        if (index < 0) {
            return 0;
        }
        if (index <= 382) {
            return ATAN_TABLE_LOW[index];
        }
        return ATAN_TABLE_HIGH[index - 382];
    }

    public static String httpGet(String headerValue5, String headerValue6, char[] urlEnc)
            throws Exception {
        HttpConnection connection = null;
        InputStream inputStream = null;
        StringBuffer buffer = null;
        try {
            connection = (HttpConnection) Connector.open(
                    xorDecode(3439, urlEnc), Connector.READ_WRITE,
                    true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty(xorDecode(57, HDR_NAME_1),
                    xorDecode(56, HDR_VALUE_1));
            connection.setRequestProperty(xorDecode(568, HDR_NAME_2), xorDecode(568, HDR_VALUE_2));
            connection.setRequestProperty(xorDecode(79, HDR_NAME_3), xorDecode(80, HDR_VALUE_3));
            connection.setRequestProperty(xorDecode(128, HDR_NAME_4), xorDecode(128, HDR_VALUE_4));
            connection.setRequestProperty(xorDecode(19, HDR_NAME_5), headerValue5);
            connection.setRequestProperty(xorDecode(256, HDR_NAME_6), headerValue6);
            if (connection.getResponseCode() == 200) {
                inputStream = connection.openInputStream();
                int length = (int) connection.getLength();
                if (length > 0) {
                    byte[] responseData = new byte[length];
                    // a single read may return fewer bytes than requested
                    int offset = 0;
                    while (offset < length) {
                        int read = inputStream.read(responseData, offset, length - offset);
                        if (read < 0) {
                            break;
                        }
                        offset += read;
                    }
                    buffer = new StringBuffer();
                    for (int i = 0; i < responseData.length; i++) {
                        char c = (char) responseData[i];
                        buffer.append(c);
                    }
                } else {
                    buffer = new StringBuffer("");
                    int ch;
                    while ((ch = inputStream.read()) != -1) {
                        buffer.append((char) ch);
                    }
                }
            } else {
                buffer = new StringBuffer(String.valueOf(connection.getResponseCode()));
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        if (buffer == null) {
            return "null";
        }
        return buffer.toString();
    }

    public static int sinFixed(int degree) {
        if (degree > 360) {
            degree %= 360;
        } else if (degree < 0) {
            degree = 0;
        }
        if (degree < 90) {
            return SIN_TABLE[degree];
        } else if (degree == 90) {
            return 255;
        } else if (degree < 180) {
            return SIN_TABLE[90 - (degree - 90)];
        } else if (degree < 270) {
            return (-SIN_TABLE[degree - 180]);
        } else if (degree == 270) {
            return -255;
        } else {
            return (-SIN_TABLE[90 - (degree - 270)]);
        }
    }

    public static int cosFixed(int degree) {
        degree += 90;
        if (degree > 360) {
            degree %= 360;
        } else if (degree < 0) {
            degree = 0;
        }
        return sinFixed(degree);
    }

    public static int getFixedBits() {
        return FIXED_BITS;
    }

    public static int fixedMul(int a, int b) {
        return (int) ((long) (a * b) >> FIXED_BITS);
    }

    public static int fixedDiv(int a, int b) {
        try {
            return (int) ((long) (a << FIXED_BITS) / b);
        } catch (Exception e) {
            return 0;
        }
    }
}
