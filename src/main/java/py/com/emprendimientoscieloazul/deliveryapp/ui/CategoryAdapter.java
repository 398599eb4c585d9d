/*
 * Feeds the category list into a RecyclerView. One position is tracked as selected, and each bind
 * styles its chip from that position. A tap moves the selection, redraws the strip and hands the
 * tapped Category to the listener. The list is used as passed in, so callers that change it must
 * notify the adapter themselves.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.model.Category;

/**
 * The category strip on Home. The selected chip is drawn green; a tap selects it and tells the
 * listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {

    public interface OnCategoryClickListener { void onCategoryClick(Category category); }

    private final List<Category> items;
    private final OnCategoryClickListener listener;
    /**
     * Starts at 0, so the first category shows as selected before any tap.
     */
    private int selectedPos = 0;

    public CategoryAdapter(List<Category> items, OnCategoryClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setSelectedPos(int position) {
        selectedPos = position;
        // Redrawing every row is what takes the highlight off the chip that was selected before.
        notifyDataSetChanged();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView name;

        VH(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvCategoryName);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Category c = items.get(position);
        boolean selected = position == selectedPos;
        // A null name shows as an empty chip.
        holder.name.setText(c.name == null ? "" : c.name);
        holder.name.setBackgroundResource(selected ? R.drawable.bg_category_chip : R.drawable.bg_category_pill_gray);
        holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.white : R.color.category_chip_text));
        holder.itemView.setOnClickListener(v -> {
            // The adapter position is read at tap time instead of the captured bind position,
            // which can be stale after the list changes.
            setSelectedPos(holder.getBindingAdapterPosition());
            // The listener receives the Category captured when the row was bound.
            if (listener != null) listener.onCategoryClick(c);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }
}
