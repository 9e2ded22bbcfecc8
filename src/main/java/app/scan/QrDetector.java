package app.scan;

import app.barcode.BarcodePoint;
import app.barcode.DetectionException;
import app.charset.BitMatrix;

public final class QrDetector {

   public final BitMatrix matrix;

   public final int width;

   public final int height;

   public final int left;

   public final int right;

   public final int top;

   public final int bottom;

   public QrDetector(BitMatrix matrix) throws DetectionException {
      this(matrix, 10, matrix.getWidth() / 2, matrix.getHeight() / 2);
   }

   public QrDetector(BitMatrix matrix, int initSize, int x, int y) throws DetectionException {
      this.matrix = matrix;
      this.height = matrix.getHeight();
      this.width = matrix.getWidth();
      int halfSize = initSize / 2;
      this.left = x - halfSize;
      this.right = x + halfSize;
      this.top = y - halfSize;
      this.bottom = y + halfSize;
      if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
         throw DetectionException.getInstance();
      }
   }

   public BarcodePoint[] findBoundary() throws DetectionException {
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
         expanded = false;

         boolean rightBlackPointFoundOnBorder = true;
         while ((rightBlackPointFoundOnBorder || !rightInit) && right < this.width) {
            rightBlackPointFoundOnBorder = this.hasBlackRun(top, bottom, right, false);
            if (rightBlackPointFoundOnBorder) {
               ++right;
               expanded = rightInit = true;
            } else if (!rightInit) {
               ++right;
            }
         }

         if (right >= this.width) {
            outOfBounds = true;
            break;
         }

         boolean bottomBlackPointFoundOnBorder = true;
         while ((bottomBlackPointFoundOnBorder || !bottomInit) && bottom < this.height) {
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

      if (!outOfBounds && atLeastOneBlackPointFoundOnBorder) {
          int delta = right - left;
          BarcodePoint pointG = null;

          for(int i = 1; i < delta; ++i) {
              BarcodePoint point = this.findBlackPoint(left, bottom - i, left + i, bottom);
              if (point != null) {
                  pointG = point;
                  break;
              }
          }

          if (pointG == null) {
              throw DetectionException.getInstance();
          } else {
              BarcodePoint pointH = null;
              for(int i = 1; i < delta; ++i) {
                  BarcodePoint point = this.findBlackPoint(left, top + i, left + i, top);
                  if (point != null) {
                      pointH = point;
                      break;
                  }
              }

              if (pointH == null) {
                  throw DetectionException.getInstance();
              } else {
                  BarcodePoint pointI = null;
                  for(int i = 1; i < delta; ++i) {
                      BarcodePoint point = this.findBlackPoint(right, top + i, right - i, top);
                      if (point != null) {
                          pointI = point;
                          break;
                      }
                  }
                  if (pointI == null) {
                      throw DetectionException.getInstance();
                  } else {
                      BarcodePoint pointJ = null;
                      for(int i = 1; i < delta; ++i) {
                          BarcodePoint point = this.findBlackPoint(right, bottom - i, right - i, bottom);
                          if (point != null) {
                              pointJ = point;
                              break;
                          }
                      }
                      if (pointJ == null) {
                          throw DetectionException.getInstance();
                      } else {
                          return this.orderCorners(pointJ, pointG, pointI, pointH);
                      }
                  }
              }
          }
      } else {
         throw DetectionException.getInstance();
      }
   }

   public final BarcodePoint[] orderCorners(BarcodePoint pointA, BarcodePoint pointB, BarcodePoint pointC, BarcodePoint pointD) {
       float ax = pointA.getX();
       float ay = pointA.getY();
       float bx = pointB.getX();
       float by = pointB.getY();
       float cx = pointC.getX();
       float cy = pointC.getY();
       float dx = pointD.getX();
       float dy = pointD.getY();
      if (ax < this.width / 2.0F) {
         return new BarcodePoint[]{new BarcodePoint(dx - 1.0F, dy + 1.0F), new BarcodePoint(bx + 1.0F, by + 1.0F), new BarcodePoint(cx - 1.0F, cy - 1.0F), new BarcodePoint(ax + 1.0F, ay - 1.0F)};
      } else {
         return new BarcodePoint[]{new BarcodePoint(dx + 1.0F, dy + 1.0F), new BarcodePoint(bx + 1.0F, by - 1.0F), new BarcodePoint(cx - 1.0F, cy + 1.0F), new BarcodePoint(ax - 1.0F, ay - 1.0F)};
      }
   }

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

   public final BarcodePoint findBlackPoint(float x1, float y1, float x2, float y2) {
       int dist = GeometryUtils.round(GeometryUtils.distance(x1, y1, x2, y2));
       float xStep = (x2 - x1) / (float)dist;
       float yStep = (y2 - y1) / (float)dist;
      for(int i = 0; i < dist; ++i) {
           int currentX = GeometryUtils.round((float)i * xStep + x1);
           int currentY = GeometryUtils.round((float)i * yStep + y1);
         if (this.matrix.get(currentX, currentY)) {
            return new BarcodePoint((float)currentX, (float)currentY);
         }
      }

      return null;
   }
}
