package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Tabla local que guarda pedidos pendientes o enviados.
 * El payload completo del API se guarda como JSON.
 */
@Entity(tableName = "orders")
public class OrderEntity {

    /**
     * Values stored in the status column. updateStatus accepts any string, so these constants are
     * the only source of consistency.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_SENT = "SENT";

    /**
     * Leave id at 0 when inserting. The insert query then maps it to NULL so SQLite assigns the
     * next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "sent_at")
    public Long sentAt;

    @ColumnInfo(name = "status")
    public String status; // PENDING | SENT

    @ColumnInfo(name = "total")
    public double total;

    @ColumnInfo(name = "payment")
    public String payment;

    @ColumnInfo(name = "payload_json")
    public String payloadJson;

    @ColumnInfo(name = "response_code")
    public Integer responseCode;

    @ColumnInfo(name = "last_error")
    public String lastError;
}
