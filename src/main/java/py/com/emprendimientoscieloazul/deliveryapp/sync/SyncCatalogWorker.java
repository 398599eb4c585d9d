/*
 * Downloads categories, products and payment methods for the stored company code, then replaces
 * the local Room copies of all three in one transaction. doWork makes the three blocking API calls
 * in order and maps each non-null item to its local entity. It then clears and refills the tables.
 * Any failed call, missing body or thrown exception returns Result.retry, so WorkManager schedules
 * the job again.
 */
package py.com.emprendimientoscieloazul.deliveryapp.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CategoryEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.ProductEntity;
import py.com.emprendimientoscieloazul.deliveryapp.model.Category;
import py.com.emprendimientoscieloazul.deliveryapp.model.FormaPago;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;

import retrofit2.Response;

/**
 * WorkManager job que sincroniza el catálogo desde la API y lo guarda en Room.
 */
public class SyncCatalogWorker extends Worker {

    private static final String TAG = "SyncCatalogWorker";
    /**
     * This is the same preferences file and company-code key that the cart screen reads for its
     * order payload.
     */
    private static final String PREFS_NAME = "auth";
    private static final String KEY_CODIGO_EMPRESA = "codigo_empresa";

    public SyncCatalogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // The company code defaults to 1 when none has been stored yet.
        int empresa = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_CODIGO_EMPRESA, 1);
        // The branch is fixed at 1 for both catalog requests, while payment methods are fetched by
        // company only.
        int sucursal = 1;
        try {
            // execute() blocks the thread, which is allowed because WorkManager runs doWork in the
            // background. The calls run one after another, so an early failure skips the later
            // ones.
            Response<List<Category>> catResp = RetrofitClient.getApi()
                    .getCategories(empresa, sucursal)
                    .execute();
            // A non-2xx status or a missing body returns retry before any table is touched, so the
            // previous local catalog stays as it was.
            if (!catResp.isSuccessful() || catResp.body() == null) {
                return Result.retry();
            }

            Response<List<Product>> prodResp = RetrofitClient.getApi()
                    .getProducts(empresa, sucursal, null)
                    .execute();
            if (!prodResp.isSuccessful() || prodResp.body() == null) {
                return Result.retry();
            }

            Response<List<FormaPago>> fpResp = RetrofitClient.getApi()
                    .getFormasPago(empresa)
                    .execute();
            if (!fpResp.isSuccessful() || fpResp.body() == null) {
                return Result.retry();
            }

            // Null entries in the list are skipped, and each remaining Category is copied field by
            // field into a new entity.
            List<CategoryEntity> catEntities = new ArrayList<>();
            for (Category c : catResp.body()) {
                if (c == null) continue;
                CategoryEntity ce = new CategoryEntity();
                ce.id = c.id;
                ce.name = c.name;
                ce.color = c.color;
                ce.visible = c.visible;
                ce.imageUrl = c.imageUrl;
                catEntities.add(ce);
            }

            List<ProductEntity> prodEntities = new ArrayList<>();
            for (Product p : prodResp.body()) {
                if (p == null) continue;
                ProductEntity pe = new ProductEntity();
                pe.id = p.id;
                pe.name = p.name;
                pe.description = p.description;
                pe.price = p.price;
                pe.imageUrl = p.imageUrl;
                pe.categoryId = p.categoryId;
                pe.active = p.active;
                pe.prop_fraccionable = p.prop_fraccionable;
                pe.prop_cantidad_minima = p.prop_cantidad_minima;
                prodEntities.add(pe);
            }

            // The local entity has the same simple name as the imported API model FormaPago, so
            // its type is written fully qualified.
            List<py.com.emprendimientoscieloazul.deliveryapp.data.local.FormaPago> fpEntities = new ArrayList<>();
            for (FormaPago fp : fpResp.body()) {
                if (fp == null) continue;
                py.com.emprendimientoscieloazul.deliveryapp.data.local.FormaPago fpe =
                        new py.com.emprendimientoscieloazul.deliveryapp.data.local.FormaPago();
                fpe.codigo = fp.codigo;
                fpe.tipo = fp.tipo;
                fpe.codigo_empresa = fp.codigo_empresa;
                fpe.props_require_referencia = fp.props_require_referencia;
                fpe.props_predeterminado = fp.props_predeterminado;
                fpEntities.add(fpe);
            }

            AppDatabase db = AppDatabase.getInstance(ctx);
            // Running the deletes and inserts inside one Room transaction makes them commit
            // together. If any step throws, nothing is committed and the catch below returns
            // retry.
            db.runInTransaction(() -> {
                // Clearing first drops rows that are missing from the new response, which upsert
                // alone would keep.
                db.categoryDao().clearAll();
                db.productDao().clearAll();
                db.formaPagoDao().clearAll();
                db.categoryDao().upsertAll(catEntities);
                db.productDao().upsertAll(prodEntities);
                db.formaPagoDao().upsertAll(fpEntities);
            });

            return Result.success();

        } catch (Exception e) {
            // Network errors from execute() and mapping errors both end up here, and both are
            // retried rather than failed.
            Log.e(TAG, "Sync failed", e);
            return Result.retry();
        }
    }
}
