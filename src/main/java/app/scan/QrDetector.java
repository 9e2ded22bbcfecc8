/*
 * Finds the four corner points of a dark region in a binarized image. A constructor fixes a small
 * square start window that must lie inside the image. findBoundary grows that window one side at a
 * time (right, bottom, left, top) with hasBlackRun until a full pass moves no side. It then
 * searches each corner of the grown rectangle along diagonal cuts with findBlackPoint and hands
 * the four hits to orderCorners. Every failure, including a side reaching the image edge, surfaces
 * as NotFoundException.
 */
package app.scan;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class QrDetector {

   public final BitMatrix matrix;

   public final int width;

   public final int height;

   /**
    * Bounds of the start window in pixels; findBoundary works on local copies, so these final
    * fields keep the start window and the search can be rerun.
    */
   public final int left;

   public final int right;

   public final int top;

   public final int bottom;

   public QrDetector(BitMatrix matrix) throws NotFoundException {
      // Uses a window of size 10 at the image centre, e.g. a 100x80 matrix gives x=50, y=40, so
      // left=45, right=55, top=35, bottom=45.
      this(matrix, 10, matrix.getWidth() / 2, matrix.getHeight() / 2);
   }

   public QrDetector(BitMatrix matrix, int initSize, int x, int y) throws NotFoundException {
      this.matrix = matrix;
      this.height = matrix.getHeight();
      this.width = matrix.getWidth();
      // Integer division drops an odd remainder, and the window spans right-left+1 pixels, e.g. 11
      // for initSize 10.
      int halfSize = initSize / 2;
      this.left = x - halfSize;
      this.right = x + halfSize;
      this.top = y - halfSize;
      this.bottom = y + halfSize;
      // right and bottom must be strictly below width and height because findBoundary reads them
      // as pixel indices.
      if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
         throw NotFoundException.getNotFoundInstance();
      }
   }

   /**
    * Each *Init flag records whether that side has met black yet. Until then the side keeps
    * stepping through white lines; afterwards it stops at the first all-white line.
    */
   public ResultPoint[] findBoundary() throws NotFoundException {
       int left = this.left;
       int right = this.right;
       int top = this.top;
       int bottom = this.bottom;
       boolean outOfBounds = false;
       boolean expanded = true;
       boolean rightInit = false;
       boolean bottomInit = false;
       boolean leftInit = false;
       boolean topInit = false;
      boolean atLeastOneBlackPointFoundOnBorder = false;

      // Push each side outward until it no longer touches a black pixel.
      while(expanded) {
         // The outer loop repeats until a pass moves no side, so on a normal exit all four border
         // lines of the final rectangle are white.
         expanded = false;

         boolean rightBlackPointFoundOnBorder = true;
         while ((rightBlackPointFoundOnBorder || !rightInit) && right < this.width) {
            // Tests the column x=right over top..bottom. Before rightInit the side moves right
            // regardless; after it, the side moves only while the column holds black.
            rightBlackPointFoundOnBorder = this.hasBlackRun(top, bottom, right, false);
            if (rightBlackPointFoundOnBorder) {
               ++right;
               expanded = rightInit = true;
            } else if (!rightInit) {
               ++right;
            }
         }

         // Any side reaching the image edge ends the search, and the check after the loop then
         // throws.
         if (right >= this.width) {
            outOfBounds = true;
            break;
         }

         boolean bottomBlackPointFoundOnBorder = true;
         while ((bottomBlackPointFoundOnBorder || !bottomInit) && bottom < this.height) {
            // Tests the row y=bottom across left..right, already using the widened right bound.
            bottomBlackPointFoundOnBorder = this.hasBlackRun(left, right, bottom, true);
            if (bottomBlackPointFoundOnBorder) {
               ++bottom;
               expanded = bottomInit = true;
            } else if (!bottomInit) {
               ++bottom;
            }
         }

         if (bottom >= this.height) {
            outOfBounds = true;
            break;
         }

         boolean leftBlackPointFoundOnBorder = true;
         while ((leftBlackPointFoundOnBorder || !leftInit) && left >= 0) {
            // Tests the column x=left over top..bottom, including rows the bottom step just added.
            leftBlackPointFoundOnBorder = this.hasBlackRun(top, bottom, left, false);
            if (leftBlackPointFoundOnBorder) {
               --left;
               expanded = leftInit = true;
            } else if (!leftInit) {
               --left;
            }
         }

         if (left < 0) {
            outOfBounds = true;
            break;
         }

         boolean topBlackPointFoundOnBorder = true;
         while ((topBlackPointFoundOnBorder || !topInit) && top >= 0) {
            // Tests the row y=top across the final left..right of this pass.
            topBlackPointFoundOnBorder = this.hasBlackRun(left, right, top, true);
            if (topBlackPointFoundOnBorder) {
               --top;
               expanded = topInit = true;
            } else if (!topInit) {
               --top;
            }
         }

         if (top < 0) {
            outOfBounds = true;
            break;
         }

         if (expanded) {
            atLeastOneBlackPointFoundOnBorder = true;
         }
      }

      // Reached only when every side stopped on a white line inside the image.
      if (!outOfBounds && atLeastOneBlackPointFoundOnBorder) {
          // delta caps the diagonal cuts tried at each corner; i runs from 1 to delta-1.
          int delta = right - left;
          ResultPoint pointG = null;

          // Bottom-left corner. Each cut runs from (left, bottom-i) to (left+i, bottom) and moves
          // inward as i grows; the first black pixel on the nearest cut wins. For i=1 the rounded
          // length is 1, so only (left, bottom-1) is tested.
          for(int i = 1; i < delta; ++i) {
              ResultPoint point = this.findBlackPoint(left, bottom - i, left + i, bottom);
              if (point != null) {
                  pointG = point;
                  break;
              }
          }

          if (pointG == null) {
              throw NotFoundException.getNotFoundInstance();
          } else {
              ResultPoint pointH = null;
              for(int i = 1; i < delta; ++i) {
                  // Top-left corner, cuts from (left, top+i) to (left+i, top).
                  ResultPoint point = this.findBlackPoint(left, top + i, left + i, top);
                  if (point != null) {
                      pointH = point;
                      break;
                  }
              }

              if (pointH == null) {
                  throw NotFoundException.getNotFoundInstance();
              } else {
                  ResultPoint pointI = null;
                  for(int i = 1; i < delta; ++i) {
                      // Top-right corner, cuts from (right, top+i) to (right-i, top).
                      ResultPoint point = this.findBlackPoint(right, top + i, right - i, top);
                      if (point != null) {
                          pointI = point;
                          break;
                      }
                  }
                  if (pointI == null) {
                      throw NotFoundException.getNotFoundInstance();
                  } else {
                      ResultPoint pointJ = null;
                      for(int i = 1; i < delta; ++i) {
                          // Bottom-right corner, cuts from (right, bottom-i) to (right-i, bottom).
                          ResultPoint point = this.findBlackPoint(right, bottom - i, right - i, bottom);
                          if (point != null) {
                              pointJ = point;
                              break;
                          }
                      }
                      if (pointJ == null) {
                          throw NotFoundException.getNotFoundInstance();
                      } else {
                          // Passed as bottom-right, bottom-left, top-right, top-left, so the
                          // result lists them as top-left, bottom-left, top-right, bottom-right.
                          return this.orderCorners(pointJ, pointG, pointI, pointH);
                      }
                  }
              }
          }
      } else {
         throw NotFoundException.getNotFoundInstance();
      }
   }

   /**
    * Returns D, B, C, A, each shifted by one pixel in x and in y. The sign pattern of the shifts
    * depends on whether A lies left of the image's horizontal middle.
    */
   public final ResultPoint[] orderCorners(ResultPoint pointA, ResultPoint pointB, ResultPoint pointC, ResultPoint pointD) {
       float ax = pointA.getX();
       float ay = pointA.getY();
       float bx = pointB.getX();
       float by = pointB.getY();
       float cx = pointC.getX();
       float cy = pointC.getY();
       float dx = pointD.getX();
       float dy = pointD.getY();
      if (ax < this.width / 2.0F) {
         return new ResultPoint[]{new ResultPoint(dx - 1.0F, dy + 1.0F), new ResultPoint(bx + 1.0F, by + 1.0F), new ResultPoint(cx - 1.0F, cy - 1.0F), new ResultPoint(ax + 1.0F, ay - 1.0F)};
      } else {
         return new ResultPoint[]{new ResultPoint(dx + 1.0F, dy + 1.0F), new ResultPoint(bx + 1.0F, by - 1.0F), new ResultPoint(cx - 1.0F, cy + 1.0F), new ResultPoint(ax - 1.0F, ay - 1.0F)};
      }
   }

   /**
    * Returns true at the first set pixel in start..end inclusive. With vertical true it walks x
    * along row y=constPos; with false it walks y along column x=constPos.
    */
   public final boolean hasBlackRun(int start, int end, int constPos, boolean vertical) {
      if (vertical) {
         for(int i = start; i <= end; ++i) {
            if (this.matrix.get(i, constPos)) {
               return true;
            }
         }
      } else {
         for(int i = start; i <= end; ++i) {
            if (this.matrix.get(constPos, i)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Takes dist evenly spaced, rounded samples from (x1,y1) toward (x2,y2) and returns the first
    * black one. The endpoint itself is never sampled, and a rounded length of 0 yields no samples
    * and null.
    */
   public final ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {
       int dist = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
       float xStep = (x2 - x1) / (float)dist;
       float yStep = (y2 - y1) / (float)dist;
      for(int i = 0; i < dist; ++i) {
           // E.g. from (0,3) to (3,0): dist=round(4.24)=4 with steps 0.75 and -0.75, which samples
           // (0,3), (1,2), (2,2), (2,1).
           int currentX = MathUtils.round((float)i * xStep + x1);
           int currentY = MathUtils.round((float)i * yStep + y1);
         if (this.matrix.get(currentX, currentY)) {
            return new ResultPoint((float)currentX, (float)currentY);
         }
      }

      return null;
   }
}
