/*
 * Chooses a product-list drawable from a category name by matching keywords against a normalized,
 * lowercased copy of the name. The checks run in a fixed order and the first match wins. Null,
 * blank or unmatched names get the placeholder.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.Locale;

import py.com.emprendimientoscieloazul.deliveryapp.R;

/**
 * Mapea el nombre de la categoría al drawable correspondiente para la imagen de lista de productos.
 * Imágenes: papas_fritas, alcoholicas, gaseosas, gaseosas_en_lata_y_agua, jugos, jugos_varios,
 * hambusguesas_y_lomitos, pizza_especial, pizza_de_8_porciones, pizza_12_porciones, lomipizza.
 */
public final class CategoryImageHelper {

    private CategoryImageHelper() {}

    @DrawableRes
    public static int getProductImageResId(@Nullable String categoryName) {
        String c = normalize(categoryName);

        // Null and all-whitespace names normalize to nothing, so they get the placeholder.
        if (c.isEmpty()) return R.drawable.ic_placeholder;

        // Papas fritas
        if (c.contains("papa") || c.contains("papas")) {
            return R.drawable.papas_fritas;
        }
        if (c.contains("alcohol")) {
            return R.drawable.alcoholicas;
        }
        if (c.contains("gaseosa") || c.contains("gaseosas")) {
            // Within gaseosas, any mention of lata or agua picks the can-and-water image.
            // "Gaseosas en lata" goes there, while plain "Gaseosas" gets the general image.
            if (c.contains("lata") || c.contains("agua")) return R.drawable.gaseosas_en_lata_y_agua;
            return R.drawable.gaseosas;
        }
        if (c.contains("jugo") || c.contains("jugos")) {
            if (c.contains("vario") || c.contains("varios")) return R.drawable.jugos_varios;
            return R.drawable.jugos;
        }

        // LomiPizza
        if (c.contains("lomipizza")) {
            return R.drawable.lomipizza;
        }
        // Hamburguesas, Lomitos
        if (c.contains("hamb") || c.contains("lomito") || c.contains("lomitos") || c.contains("hamburg")) {
            return R.drawable.hambusguesas_y_lomitos;
        }
        // Pizza
        if (c.contains("pizza")) {
            if (c.contains("12")) return R.drawable.pizza_12_porciones;
            if (c.contains("8")) return R.drawable.pizza_de_8_porciones;
            return R.drawable.pizza_especial;
        }

        return R.drawable.ic_placeholder;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // For example, "  Gaseosas   EN Lata " becomes "gaseosas en lata". Locale.ROOT keeps the
        // lowercasing the same whatever the device language.
        return s.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }
}
