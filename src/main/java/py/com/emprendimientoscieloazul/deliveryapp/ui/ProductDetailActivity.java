package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;
import py.com.emprendimientoscieloazul.deliveryapp.util.CurrencyFormatter;
import py.com.emprendimientoscieloazul.deliveryapp.util.QuantityFormatter;

/**
 * Shows one product from intent extras and lets the user pick a quantity before adding it to the
 * cart.
 */
public class ProductDetailActivity extends AppCompatActivity {

    public static final String EXTRA_PRODUCT_ID = "extra_product_id";
    public static final String EXTRA_PRODUCT_NAME = "extra_product_name";
    public static final String EXTRA_PRODUCT_PRICE = "extra_product_price";
    public static final String EXTRA_PRODUCT_CATEGORY_ID = "extra_product_category_id";
    public static final String EXTRA_PRODUCT_CATEGORY_NAME = "extra_product_category_name";
    public static final String EXTRA_PRODUCT_IMAGE_URL = "extra_product_image_url";
    public static final String EXTRA_PRODUCT_FRACCIONABLE = "extra_product_fraccionable";

    /**
     * Starts at 1; fractional products step by 0.5, others by 1.
     */
    private double qty = 1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Detalle del Producto");
        }

        ImageView ivImage = findViewById(R.id.ivDetailImage);
        TextView tvName = findViewById(R.id.tvDetailName);
        TextView tvPrice = findViewById(R.id.tvDetailPrice);
        TextView tvQty = findViewById(R.id.tvDetailQty);
        TextView tvFraccionableTag = findViewById(R.id.tvFraccionableTag);
        Button btnMinus = findViewById(R.id.btnDetailMinus);
        Button btnPlus = findViewById(R.id.btnDetailPlus);
        Button btnAdd = findViewById(R.id.btnAddToCart);

        // Recibir extras
        int productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0);
        String name = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
        // A missing price extra becomes 0.0, and a missing product id or category becomes 0.
        double price = getIntent().getDoubleExtra(EXTRA_PRODUCT_PRICE, 0.0);
        int categoryId = getIntent().getIntExtra(EXTRA_PRODUCT_CATEGORY_ID, 0);
        String categoryName = getIntent().getStringExtra(EXTRA_PRODUCT_CATEGORY_NAME);
        String imageUrl = getIntent().getStringExtra(EXTRA_PRODUCT_IMAGE_URL);
        int fraccionable = getIntent().getIntExtra(EXTRA_PRODUCT_FRACCIONABLE, 0);

        if (ivImage != null) {
            // Without an image URL a bundled category image is used and Glide is not involved.
            if (imageUrl == null || imageUrl.trim().isEmpty()) {
                int resId = CategoryImageHelper.getProductImageResId(categoryName);
                ivImage.setImageResource(resId);
            } else {
                Glide.with(ivImage)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .circleCrop()
                    .into(ivImage);
            }
        }

        // The product is rebuilt only from the extras, so the cart gets just these fields.
        Product p = new Product();
        p.id = productId;
        p.name = name;
        p.price = price;
        p.categoryId = categoryId;
        p.prop_fraccionable = fraccionable;

        tvName.setText(name == null ? "" : name);
        tvPrice.setText(CurrencyFormatter.formatGs(price));
        // Fractional products show two-decimal formatting; others show a rounded whole number.
        tvQty.setText(
            fraccionable == 1
                ? QuantityFormatter.format2(qty)
                : String.valueOf((int) Math.round(qty))
        );

        if (tvFraccionableTag != null) {
            tvFraccionableTag.setVisibility(fraccionable == 1 ? View.VISIBLE : View.GONE);
            tvFraccionableTag.setOnClickListener(v -> {
                // The tag jumps the quantity to 0.5, but only for fractional products.
                if (fraccionable != 1) return;
                qty = 0.5;
                tvQty.setText(QuantityFormatter.format2(qty));
            });
        }

        btnMinus.setOnClickListener(v -> {
            if (fraccionable == 1) {
                // The floor is 0.5 for fractional products and 1 for others; at the floor a tap
                // does nothing. From 1.5 the next tap gives 1.0, then 0.5.
                if (qty > 0.5) {
                    qty = Math.max(0.5, qty - 0.5);
                    tvQty.setText(QuantityFormatter.format2(qty));
                }
            } else {
                if (qty > 1) {
                    qty = qty - 1;
                    tvQty.setText(String.valueOf((int) Math.round(qty)));
                }
            }
        });

        btnPlus.setOnClickListener(v -> {
            if (fraccionable == 1) {
                // There is no upper limit on the quantity.
                qty = qty + 0.5;
                tvQty.setText(QuantityFormatter.format2(qty));
            } else {
                qty = qty + 1;
                tvQty.setText(String.valueOf((int) Math.round(qty)));
            }
        });

        btnAdd.setOnClickListener(v -> {
            // Adds the current quantity and closes the screen, so each visit adds at most once.
            CartManager.getInstance().addProduct(p, qty);
            Toast.makeText(this, "Agregado al carrito", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow acts like the back button, returning to the previous screen
            // instead of starting a new parent activity.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
