package app.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Collections;

import org.junit.Test;

import app.imaging.HybridBinarizer;

/** Scanning a Data Matrix code: an image made here is decoded by the app's own binarizer and reader. */
public class DataMatrixReaderTest {

    /** The code drawn 4 pixels a module on a white page with a quiet zone around it. */
    private static BinaryBitmap image(String text) {
        int scale = 4, border = 16;
        BitMatrix code = text == null ? new BitMatrix(12, 12)
                : new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        int w = code.getWidth() * scale + 2 * border, h = code.getHeight() * scale + 2 * border;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = (x - border) / scale, cy = (y - border) / scale;
                boolean black = x >= border && y >= border && cx < code.getWidth() && cy < code.getHeight()
                        && code.get(cx, cy);
                pixels[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void decodesCodeToItsText() throws Exception {
        assertEquals("ORDER-4711", new DataMatrixReader().decode(image("ORDER-4711")).getText());
        assertEquals("PALLET 12/B", new DataMatrixReader().decode(image("PALLET 12/B"),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageReportsNothingFound() throws Exception {
        new DataMatrixReader().decode(image(null));
    }
}
