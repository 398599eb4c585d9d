/*
 * Shows stored customers in a list dialog and hands the tapped one back to the parent fragment
 * manager as a fragment result. onCreateDialog builds an empty list, queues loadCustomers on a
 * single background thread, and returns the dialog. The query result moves to the main thread,
 * where the entity list and the adapter labels are refilled together. A tap reads the entity at
 * the same position, copies its fields into a Bundle under the EXTRA_ keys, posts it under
 * RESULT_KEY and closes the dialog.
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
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CustomerEntity;

public class CustomerPickerDialogFragment extends DialogFragment {
    /**
     * Key a listener must register on the parent fragment manager to receive the chosen customer;
     * the EXTRA_ keys below name the Bundle entries.
     */
    public static final String RESULT_KEY = "customer_picker_result";
    public static final String EXTRA_CODIGO = "extra_codigo";
    public static final String EXTRA_NOMBRE = "extra_nombre";
    public static final String EXTRA_APELLIDO = "extra_apellido";
    public static final String EXTRA_TELEFONO = "extra_telefono";
    public static final String EXTRA_DIRECCION = "extra_direccion";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_RUC = "extra_ruc";
    public static final String EXTRA_OBSERVACION = "extra_observacion";
    public static final String EXTRA_LATITUD = "extra_latitud";
    public static final String EXTRA_LONGITUD = "extra_longitud";

    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Entities in the same order as the adapter labels, so one list position indexes both; written
     * only on the main thread.
     */
    private final List<CustomerEntity> customers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores any position the entity list does not cover.
            if (position < 0 || position >= customers.size()) return;
            CustomerEntity customer = customers.get(position);
            Bundle result = new Bundle();
            // Codigo is put only when set, so a receiver must check containsKey(EXTRA_CODIGO)
            // rather than take getInt's default of zero as a real code.
            if (customer.codigo != null) {
                result.putInt(EXTRA_CODIGO, customer.codigo);
            }
            result.putString(EXTRA_NOMBRE, customer.nombre);
            result.putString(EXTRA_APELLIDO, customer.apellido);
            result.putString(EXTRA_TELEFONO, customer.telefono);
            result.putString(EXTRA_DIRECCION, customer.direccion);
            result.putString(EXTRA_EMAIL, customer.email);
            result.putString(EXTRA_RUC, customer.ruc);
            result.putString(EXTRA_OBSERVACION, customer.observacion);
            // Coordinates are passed on as the entity's strings, unparsed.
            result.putString(EXTRA_LATITUD, customer.latitud);
            result.putString(EXTRA_LONGITUD, customer.longitud);
            getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
            dismiss();
        });

        // Starts the query before the dialog exists; the list stays empty until the rows arrive.
        loadCustomers();

        return new AlertDialog.Builder(requireContext())
                .setTitle("Clientes registrados")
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

    private void loadCustomers() {
        // The context is taken here, while the dialog is still attached.
        Context context = requireContext().getApplicationContext();
        dbExecutor.execute(() -> {
            // Runs the query off the main thread; the adapter is only touched inside
            // runOnUiThread. A dialog closed meanwhile has no activity, and the rows are dropped.
            List<CustomerEntity> data = AppDatabase.getInstance(context).customerDao().getAll();
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                // Both lists are cleared and refilled in one main-thread step, which keeps them
                // the same length and order for the click handler.
                customers.clear();
                adapter.clear();
                if (data != null) {
                    customers.addAll(data);
                    for (CustomerEntity customer : data) {
                        adapter.add(formatLabel(customer));
                    }
                }
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Builds the row label from name, surname and phone: nombre "Ana", apellido null and telefono
     * "555" give "Ana" after the trim, then "Ana - 555". With no name the phone alone is shown,
     * and with neither the label is empty.
     */
    private static String formatLabel(CustomerEntity customer) {
        if (customer == null) return "";
        String base = ((customer.nombre == null ? "" : customer.nombre) + " "
                + (customer.apellido == null ? "" : customer.apellido)).trim();
        if (!TextUtils.isEmpty(customer.telefono) && !TextUtils.isEmpty(base)) {
            return base + " - " + customer.telefono;
        }
        if (!TextUtils.isEmpty(base)) {
            return base;
        }
        return customer.telefono == null ? "" : customer.telefono;
    }
}
