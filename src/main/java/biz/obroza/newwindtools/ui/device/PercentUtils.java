/*
 * Converts a value out of 4000 into a percentage: 1000 gives 25.0, and 4000 gives 100.0.
 */
package biz.obroza.newwindtools.ui.device;

import java.text.DecimalFormat;

public class PercentUtils {

      static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

      public static float toPercent(int value) {
            return (float) value / (float) 4000 * 100;
      }

}
