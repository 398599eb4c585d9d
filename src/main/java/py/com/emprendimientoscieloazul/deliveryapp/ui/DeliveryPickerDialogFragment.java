/*
 * Lists stored deliveries in a dialog and returns the tapped one to the parent fragment manager as
 * a fragment result under RESULT_KEY. onCreateDialog builds an empty list, queues loadDeliveries
 * on a single background thread and returns the dialog. The rows move to the main thread, where
 * the entity list and the adapter labels are refilled together. A tap copies the entity at that
 * position into a Bundle under the EXTRA_ keys and closes the dialog.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.DeliveryEntity;

public class DeliveryPickerDialogFragment extends DialogFragment {
    public static final String RESULT_KEY = "delivery_picker_result";
    /**
     * These key strings match the customer picker's extras; each picker posts under its own
     * RESULT_KEY, so a listener can tell them apart.
     */
    public static final String EXTRA_CODIGO = "extra_codigo";
    public static final String EXTRA_NOMBRE = "extra_nombre";
    public static final String EXTRA_TELEFONO = "extra_telefono";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_OBSERVACION = "extra_observacion";

    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Same order as the adapter labels, so a position indexes both; changed only on the main
     * thread.
     */
    private final List<DeliveryEntity> deliveries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions outside the entity list are ignored.
            if (position < 0 || position >= deliveries.size()) return;
            DeliveryEntity delivery = deliveries.get(position);
            Bundle result = new Bundle();
            // A null codigo leaves the key out, so a receiver should check containsKey before
            // getInt, which would return zero.
            if (delivery.codigo != null) {
                result.putInt(EXTRA_CODIGO, delivery.codigo);
            }
            result.putString(EXTRA_NOMBRE, delivery.nombre);
            result.putString(EXTRA_TELEFONO, delivery.telefono);
            result.putString(EXTRA_EMAIL, delivery.email);
            result.putString(EXTRA_OBSERVACION, delivery.observacion);
            getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
            dismiss();
        });

        // Rows arrive after the dialog is shown; until then the list is empty.
        loadDeliveries();

        return new AlertDialog.Builder(requireContext())
                .setTitle("Deliveries registrados")
                .setView(listView)
                .setNegativeButton("Cerrar", (dialog, which) -> dismiss())
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A query still running finishes first; the thread then ends.
        dbExecutor.shutdown();
    }

    private void loadDeliveries() {
        // The context is taken here, while the dialog is still attached.
        Context context = requireContext().getApplicationContext();
        dbExecutor.execute(() -> {
            // A dialog closed meanwhile has no activity, and the rows are dropped.
            List<DeliveryEntity> data = AppDatabase.getInstance(context).deliveryDao().getAll();
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                // Clearing and refilling both lists in one main-thread step keeps positions
                // aligned for the click handler.
                deliveries.clear();
                adapter.clear();
                if (data != null) {
                    deliveries.addAll(data);
                    for (DeliveryEntity delivery : data) {
                        adapter.add(formatLabel(delivery));
                    }
                }
                // Redraws once after the refill, also when data is null and the list is left
                // empty.
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Only nombre serves as the name and it is trimmed: nombre " Luis " with telefono "555" gives
     * "Luis - 555". A blank name falls back to the phone, and with neither the label is empty.
     */
    private static String formatLabel(DeliveryEntity delivery) {
        if (delivery == null) return "";
        String name = delivery.nombre == null ? "" : delivery.nombre.trim();
        if (!TextUtils.isEmpty(delivery.telefono) && !TextUtils.isEmpty(name)) {
            return name + " - " + delivery.telefono;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return delivery.telefono == null ? "" : delivery.telefono;
    }
}
