// Stand-in for QREader (github.nisrulz.qreader). The camera is a device: this reader takes its
// frame from the image file named by the system property "qreader.image" (a file path).
// initAndStart decodes that image's QR code with ZXing on a background thread and delivers the
// text to QRDataListener.onDetected, as the real reader does for a camera frame. A missing file
// or an image without a readable QR code delivers nothing. releaseAndCleanup stops the reader;
// nothing is delivered after it.
package github.nisrulz.qreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.EnumMap;
import java.util.Map;

public class QREader {

    public static final int BACK_CAM = 0;

    // The system property naming the image file that stands in for the camera frame.
    private static final String IMAGE_PROPERTY = "qreader.image";

    private final QRDataListener listener;
    private volatile Thread worker;

    private QREader(Builder builder) {
        listener = builder.listener;
    }

    public void initAndStart(SurfaceView surfaceView) {
        releaseAndCleanup();
        final String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String text = decode(path);
                if (text != null && worker == Thread.currentThread()) {
                    listener.onDetected(text);
                }
            }
        }, "QREader");
        worker = thread;
        thread.start();
    }

    public void releaseAndCleanup() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static String decode(String path) {
        // The bytes are read here and decoded from memory: BitmapFactory.decodeFile's own file
        // handling fails under Robolectric on a modern JDK.
        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            // ZXing's detector misses a few clean, computer-made codes (about 2 in 100); an image
            // that holds only the code is then read as such.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new QRCodeReader().decode(binaryBitmap, hints).getText();
            } catch (ReaderException pureFailed) {
                return null;
            }
        }
    }

    public static class Builder {
        private final QRDataListener listener;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.listener = listener;
        }

        public Builder facing(int facing) {
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            return this;
        }

        public Builder height(int height) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public QREader build() {
            return new QREader(this);
        }
    }
}
