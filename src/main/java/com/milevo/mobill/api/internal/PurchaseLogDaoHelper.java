/*
 * Stores purchase logs in a local SQLite table, so a paid purchase survives until the IAP server
 * has verified it. AbstractInAppPurchase writes rows through the factory at each step. The query
 * methods rebuild PurchaseLog objects from the rows. Status is stored as the enum name.
 */
package com.milevo.mobill.api.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase logs in the app's SQLite database, one row per paymentSeq. Each call opens the
 * database and closes it again.
 */
public class PurchaseLogDaoHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so schema
     * changes need a higher version.
     */
    private static final String DATABASE_NAME = "mobill_iap.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "purchase_log";

    /**
     * Package-private; other code gets instances through PurchaseLogDaoHelperFactory.
     */
    PurchaseLogDaoHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // payment_seq is the primary key, so the table holds at most one row per payment.
        db.execSQL("CREATE TABLE " + TABLE + " (payment_seq TEXT PRIMARY KEY, market_item_id TEXT, user_id TEXT,"
                + " user_channel TEXT, receipt TEXT, signature TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(PurchaseLog log) {
        ContentValues values = new ContentValues();
        values.put("payment_seq", log.getPaymentSeq());
        values.put("market_item_id", log.getMarketItemId());
        values.put("user_id", log.getUserSession().getUserId());
        values.put("user_channel", log.getUserSession().getUserChannel());
        values.put("receipt", log.getReceipt());
        values.put("signature", log.getSignature());
        values.put("status", log.getStatus().name());
        try {
            // CONFLICT_REPLACE turns a second insert with the same paymentSeq into an overwrite,
            // so saving a purchase again after a retry still leaves one row.
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            // Closing after each call means every operation opens the database again.
            close();
        }
    }

    public void updateStatus(String paymentSeq, PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        try {
            // Changes nothing when no row has that paymentSeq.
            getWritableDatabase().update(TABLE, values, "payment_seq = ?", new String[]{paymentSeq});
        } finally {
            close();
        }
    }

    public void delete(String paymentSeq) {
        try {
            getWritableDatabase().delete(TABLE, "payment_seq = ?", new String[]{paymentSeq});
        } finally {
            close();
        }
    }

    public List<PurchaseLog> getAllByMarketItemId(String marketItemId) {
        return query("market_item_id = ?", marketItemId);
    }

    public List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession) {
        // Filters on user id only; the channel column is not compared.
        return query("status = ? AND user_id = ?", status.name(), userSession.getUserId());
    }

    private List<PurchaseLog> query(String selection, String... selectionArgs) {
        List<PurchaseLog> logs = new ArrayList<PurchaseLog>();
        // Rows are ordered by rowid, so earlier inserts come first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // valueOf throws for a stored status that is not a PurchaseStatus name.
                logs.add(new PurchaseLog(cursor.getString(cursor.getColumnIndexOrThrow("payment_seq")),
                        cursor.getString(cursor.getColumnIndexOrThrow("market_item_id")),
                        new UserSession(cursor.getString(cursor.getColumnIndexOrThrow("user_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("user_channel"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("receipt")),
                        cursor.getString(cursor.getColumnIndexOrThrow("signature")),
                        PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status")))));
            }
        } finally {
            // The cursor and then the database are closed even when reading a row throws.
            cursor.close();
            close();
        }
        return logs;
    }
}
