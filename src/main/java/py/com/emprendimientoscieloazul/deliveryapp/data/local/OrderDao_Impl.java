/*
 * Implements OrderDao on a Room database for the orders table: insert writes a whole OrderEntity
 * and returns its row id, updateStatus rewrites the send-tracking columns of one row, getAll reads
 * every row newest first, and getCount returns the row count. Both writes run inside a transaction
 * on the shared __db. The update reuses one SharedSQLiteStatement that must be acquired before
 * binding and released afterwards. Every method first asserts it is not running inside a
 * suspending transaction.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderDao_Impl implements OrderDao {
  private final RoomDatabase __db;

  // Binds the nine OrderEntity fields to the INSERT placeholders in column order.
  private final EntityInsertionAdapter<OrderEntity> __insertionAdapterOfOrderEntity;

  // Compiled once and reused across updateStatus calls; each use is bracketed by acquire and
  // release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  public OrderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderEntity = new EntityInsertionAdapter<OrderEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. For example, id
        // 0 inserts a fresh row, while id 5 matching an existing row replaces that row through OR
        // REPLACE.
        return "INSERT OR REPLACE INTO `orders` (`id`,`created_at`,`sent_at`,`status`,`total`,`payment`,`payload_json`,`response_code`,`last_error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, OrderEntity value) {
        // Bind indexes 1 to 9 must follow the column list above; reordering either one shifts
        // values into the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.createdAt);
        // Boxed and String fields that are null are bound as SQL NULL. Primitive fields such as
        // id, createdAt and total are bound directly.
        if (value.sentAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.sentAt);
        }
        if (value.status == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.status);
        }
        stmt.bindDouble(5, value.total);
        if (value.payment == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.payment);
        }
        if (value.payloadJson == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.payloadJson);
        }
        if (value.responseCode == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.responseCode);
        }
        if (value.lastError == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.lastError);
        }
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders run status, sent_at, response_code, last_error, id, and this order matches
        // bind indexes 1 to 5 in updateStatus.
        final String _query = "UPDATE orders SET status = ?, sent_at = ?, response_code = ?, last_error = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final OrderEntity order) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the written row, which is the new id when nullif produced NULL.
      final long _result = __insertionAdapterOfOrderEntity.insertAndReturnId(order);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful was not reached because the insert threw, endTransaction rolls
      // the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void updateStatus(final long id, final String status, final Long sentAt,
      final Integer responseCode, final String lastError) {
    __db.assertNotSuspendingTransaction();
    // The acquired statement is shared and must be returned through release in the outer finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    // A null argument is written as NULL rather than leaving the column unchanged, so passing null
    // for sentAt or lastError clears the stored value.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    if (sentAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, sentAt);
    }
    _argIndex = 3;
    if (responseCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, responseCode);
    }
    _argIndex = 4;
    if (lastError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastError);
    }
    _argIndex = 5;
    // The id goes last, at index 5, to match the WHERE clause.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // An id with no matching row updates nothing, and the affected-row count is ignored.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Runs even when the transaction throws, so the shared statement is always handed back.
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public List<OrderEntity> getAll() {
    final String _sql = "SELECT * FROM orders ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so the column order of SELECT *
      // does not matter. A missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
      final int _cursorIndexOfPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "payment");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfResponseCode = CursorUtil.getColumnIndexOrThrow(_cursor, "response_code");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      // The list is pre-sized to the number of rows in the cursor.
      final List<OrderEntity> _result = new ArrayList<OrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderEntity _item;
        _item = new OrderEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        // Nullable columns are checked with isNull first, so a stored NULL comes back as null
        // instead of a number.
        if (_cursor.isNull(_cursorIndexOfSentAt)) {
          _item.sentAt = null;
        } else {
          _item.sentAt = _cursor.getLong(_cursorIndexOfSentAt);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        // total is read as a primitive double with no NULL check.
        _item.total = _cursor.getDouble(_cursorIndexOfTotal);
        if (_cursor.isNull(_cursorIndexOfPayment)) {
          _item.payment = null;
        } else {
          _item.payment = _cursor.getString(_cursorIndexOfPayment);
        }
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _item.payloadJson = null;
        } else {
          _item.payloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        if (_cursor.isNull(_cursorIndexOfResponseCode)) {
          _item.responseCode = null;
        } else {
          _item.responseCode = _cursor.getInt(_cursorIndexOfResponseCode);
        }
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _item.lastError = null;
        } else {
          _item.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM orders";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row. The 0 branch only covers a cursor that unexpectedly has
      // no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps to a primitive, a boxed number or a
  // String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
