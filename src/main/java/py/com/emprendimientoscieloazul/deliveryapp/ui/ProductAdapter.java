package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;
import py.com.emprendimientoscieloazul.deliveryapp.util.CurrencyFormatter;

/**
 * Product cards with image, name, category, price and a tag for fractional products.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.VH> {

    public interface CategoryNameResolver { String resolveCategoryName(int categoryId); }
    public interface OnProductClickListener { void onProductClick(Product product); }

    private final List<Product> items;
    private final OnProductClickListener listener;
    private final CategoryNameResolver categoryNameResolver;

    public ProductAdapter(List<Product> items, OnProductClickListener listener, CategoryNameResolver categoryNameResolver) {
        this.items = items;
        this.listener = listener;
        this.categoryNameResolver = categoryNameResolver;
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView category;
        TextView price;
        ImageView fraccionableTag;
        TextView rating;
        ImageView favorite;

        VH(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivProduct);
            name = itemView.findViewById(R.id.tvProductName);
            // The view with id tvProductPrice holds the category name; the price goes in
            // tvProductPriceBottom.
            category = itemView.findViewById(R.id.tvProductPrice); // el campo de categoría en el layout
            price = itemView.findViewById(R.id.tvProductPriceBottom);
            fraccionableTag = itemView.findViewById(R.id.ivProductFraccionableTag);
            rating = itemView.findViewById(R.id.tvProductRating);
            favorite = itemView.findViewById(R.id.ivFavorite);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Product p = items.get(position);
        holder.name.setText(p.name == null ? "" : p.name);

        if (holder.fraccionableTag != null) {
            // A null flag counts as 0; only exactly 1 shows the tag.
            int fraccionable = (p.prop_fraccionable == null) ? 0 : p.prop_fraccionable;
            holder.fraccionableTag.setVisibility(fraccionable == 1 ? View.VISIBLE : View.GONE);
        }

        if (holder.image != null) {
            // The image comes from the category name through CategoryImageHelper, not from a
            // product URL, and a null name is passed through when there is no resolver.
            String categoryName = categoryNameResolver == null ? null : categoryNameResolver.resolveCategoryName(p.categoryId);
            int resId = CategoryImageHelper.getProductImageResId(categoryName);
            
            // Loading through Glide rather than setting the resource keeps a recycled image view
            // from showing a stale load; the placeholder covers failed loads.
            Glide.with(holder.image)
                .load(resId)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .centerCrop()
                .into(holder.image);
        }

        // Mostrar categoría en campo existente (tvProductPrice funciona como categoría)
        if (holder.category != null) {
            String categoryName = categoryNameResolver == null ? null : categoryNameResolver.resolveCategoryName(p.categoryId);
            holder.category.setText(categoryName != null ? categoryName : "");
        }

        if (holder.price != null) {
            // A missing price shows "-" instead of a formatted amount.
            if (p.price == null) {
                holder.price.setText("-");
            } else {
                holder.price.setText(CurrencyFormatter.formatGs(p.price));
            }
        }

        // Ocultar rating y mostrar favorite
        if (holder.rating != null) {
            holder.rating.setVisibility(View.GONE);
        }
        if (holder.favorite != null) {
            holder.favorite.setVisibility(View.VISIBLE);
        }

        // The lambda captures this bind's product, and the listener is set again on every bind so
        // a recycled holder reports the right one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProductClick(p);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }
}
