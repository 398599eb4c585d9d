/*
 * Formats a quantity with exactly two decimal digits, using es-PY separators and no grouping.
 */
package py.com.emprendimientoscieloazul.deliveryapp.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class QuantityFormatter {

    private static final Locale LOCALE_PY = new Locale("es", "PY");

    private QuantityFormatter() {}

    public static String format2(double qty) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(LOCALE_PY);
        // The "0.00" pattern forces two decimals and at least one integer digit, so 0.5 gives "0",
        // the separator and "50".
        DecimalFormat df = new DecimalFormat("0.00", symbols);
        df.setGroupingUsed(false);
        return df.format(qty);
    }
}
