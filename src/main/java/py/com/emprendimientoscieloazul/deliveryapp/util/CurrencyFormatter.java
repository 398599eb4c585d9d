/*
 * Turns guaraní amounts into whole-number strings with es-PY thousands grouping and a " Gs."
 * suffix. The Double and double overloads pass their value on to the long version, rounding it
 * first, and a null Double becomes "-".
 */
package py.com.emprendimientoscieloazul.deliveryapp.util;

import java.text.NumberFormat;
import java.util.Locale;

public final class CurrencyFormatter {

    private static final Locale LOCALE_PY = new Locale("es", "PY");

    private CurrencyFormatter() {}

    /** Formatea guaraníes sin decimales con separador de miles y sufijo " Gs.". */
    public static String formatGs(double amount) {
        // Math.round rounds half up, e.g. 1500.5 becomes 1501.
        long rounded = Math.round(amount);
        return formatGs(rounded);
    }

    public static String formatGs(Double amount) {
        if (amount == null) return "-";
        return formatGs(amount.doubleValue());
    }

    public static String formatGs(long amountGs) {
        NumberFormat nf = NumberFormat.getIntegerInstance(LOCALE_PY);
        nf.setGroupingUsed(true);
        return nf.format(amountGs) + " Gs.";
    }
}
