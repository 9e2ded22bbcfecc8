/*
 * Checks QrDetector.findBoundary, which returns the four corners around the set bits of a ZXing
 * BitMatrix and throws NotFoundException when there is nothing to find. It also checks that the
 * constructor throws when the start window it is given does not fit.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

/** Job 14: the corners of the white rectangle around a code. */
public class QrDetectorTest {

    @Test
    public void findsTheFourCornersAroundABlackSquare() throws Exception {
        BitMatrix matrix = new BitMatrix(60, 60);
        // setRegion(20, 20, 20, 20) sets bits 20 to 39 on both axes, and the expected corners at
        // 21 and 38 sit one pixel inside that square.
        matrix.setRegion(20, 20, 20, 20);

        ResultPoint[] corners = new QrDetector(matrix).findBoundary();

        assertArrayEquals(new ResultPoint[]{new ResultPoint(21, 21), new ResultPoint(21, 38),
                new ResultPoint(38, 21), new ResultPoint(38, 38)}, corners);
    }

    @Test
    public void anEmptyMatrixOrAStartWindowOutsideItIsNotFound() {
        assertThrows(NotFoundException.class, () -> new QrDetector(new BitMatrix(60, 60)).findBoundary());
        // This constructor rejects the window it is given straight away, so the exception comes
        // from construction rather than from findBoundary.
        assertThrows(NotFoundException.class, () -> new QrDetector(new BitMatrix(60, 60), 10, 2, 30));
    }
}
