/*
 * Binds each CartItem from CartManager to a row showing the name, rounded unit price, subtotal and
 * quantity, plus a tag for fraccionable products. Rows are looked up by position in the live
 * CartManager list. The plus, minus and remove buttons change that list directly, rebind every row
 * with notifyDataSetChanged, and then call OnCartChangedListener so the owning screen can refresh
 * its totals.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.model.CartItem;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;
import py.com.emprendimientoscieloazul.deliveryapp.util.CurrencyFormatter;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.VH> {

    /**
     * Fired after each cart change made by a row button.
     */
    public interface OnCartChangedListener {
        void onCartChanged();
    }

    private final CartManager cartManager;
    private final OnCartChangedListener listener;

    public CartAdapter(CartManager cartManager, OnCartChangedListener listener) {
        this.cartManager = cartManager;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The list is re-read on every bind, so position indexes CartManager's current order.
        List<CartItem> items = cartManager.getItems();
        CartItem ci = items.get(position);
        Product p = ci.product;

        holder.tvName.setText(p == null || p.name == null ? "" : p.name);
        double price = p == null || p.price == null ? 0.0 : p.price;
        // The unit price is rounded to whole units before the subtotal is computed. For example, a
        // price of 12500.4 at quantity 1.5 shows 12500, and the subtotal is round(12500 * 1.5) =
        // 18750.
        long unitPrice = Math.round(price);
        holder.tvPrice.setText(CurrencyFormatter.formatGs(unitPrice));
        long subtotal = Math.round(unitPrice * ci.quantity);
        holder.tvSubtotal.setText(CurrencyFormatter.formatGs(subtotal));

        // A null product or a null flag counts as not fraccionable.
        int fraccionable = p != null && p.prop_fraccionable != null ? p.prop_fraccionable : 0;
        // A fraccionable item whose quantity ends in a half shows it ("0.5", "1.5"). Every other
        // quantity is shown rounded to a whole number.
        if (fraccionable == 1 && Math.abs(ci.quantity % 1 - 0.5d) < 0.0001d) {
            holder.tvQty.setText(String.valueOf(Math.round(ci.quantity * 2) / 2d));
        } else {
            // The cast drops the decimal part of the rounded value, so 2.0 prints as "2".
            holder.tvQty.setText(String.valueOf((int) Math.round(ci.quantity)));
        }
        if (holder.ivFraccionableTag != null) {
            holder.ivFraccionableTag.setVisibility(fraccionable == 1 ? View.VISIBLE : View.GONE);
        }

        // A row with no product gets -1, and every button handler below ignores clicks on it.
        final int productId = p == null ? -1 : p.id;


        // Each handler captures productId rather than the position, so it acts on the right
        // product even after the list shifts.
        holder.btnMinus.setOnClickListener(v -> {
            if (productId >= 0) {
                cartManager.decrement(productId);
                notifyDataSetChanged();
                if (listener != null) listener.onCartChanged();
            }
        });

        holder.btnPlus.setOnClickListener(v -> {
            if (productId >= 0) {
                cartManager.increment(productId);
                notifyDataSetChanged();
                if (listener != null) listener.onCartChanged();
            }
        });

        holder.btnRemove.setOnClickListener(v -> {
            if (productId >= 0) {
                cartManager.removeProduct(productId);
                notifyDataSetChanged();
                if (listener != null) listener.onCartChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the size from CartManager on every call, so the count matches the list that
        // onBindViewHolder indexes.
        return cartManager.getItems().size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout. ivFraccionableTag is null-checked
     * in onBindViewHolder before use.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvPrice, tvSubtotal, tvQty;
        ImageView ivFraccionableTag;
        ImageButton btnMinus, btnPlus, btnRemove;

        VH(@NonNull View v) {
            super(v);
            tvName = v.findViewById(R.id.tvCartProductName);
            tvPrice = v.findViewById(R.id.tvCartProductPrice);
            tvSubtotal = v.findViewById(R.id.tvCartItemSubtotal);
            tvQty = v.findViewById(R.id.tvCartQty);
            ivFraccionableTag = v.findViewById(R.id.ivCartFraccionableTag);
            btnMinus = v.findViewById(R.id.btnCartMinus);
            btnPlus = v.findViewById(R.id.btnCartPlus);
            btnRemove = v.findViewById(R.id.btnCartRemove);
        }
    }
}
