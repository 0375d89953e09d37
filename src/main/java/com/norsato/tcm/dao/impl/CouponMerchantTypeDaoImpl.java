/*
 * Keeps the coupon_merchant_type table, which holds an id, a label and a use rule for each
 * merchant discount type. It reads types back either by type id or through a join from a merchant
 * id. synchronise loads every stored type, splits them from the incoming list with removeAll,
 * deletes the rows getToDelete picks by merchant_type_id, and passes only the incoming types not
 * yet stored to updateOrInsert. Both lookups share getTypeByCursor, which builds a type from the
 * first row only.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.ICouponMerchantTypeDao;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CouponMerchantTypeDaoImpl extends BaseDao implements ICouponMerchantTypeDao {
    private static final String TAG = "MerchantDiscountTypeDaoImpl";

    public CouponMerchantTypeDaoImpl(Context context) {
        super(context);
        setTableName();
    }

    @Override
    void setTableName() {
        table = "coupon_merchant_type";
    }

    @Override
    public void synchronise(List<Identifiable> newData) {
        SQLiteDatabase db = null;
        try {
            db = mDbManager.getWritableDatabase();
            // Copied because removeAll on the next lines changes the caller's list in place.
            List<Identifiable> newDataBackup = new ArrayList<Identifiable>(newData);
            List<CouponMerchantType> all = getAll(db);
            List<Identifiable> oldData = new ArrayList<Identifiable>(all == null ? new ArrayList<CouponMerchantType>() : all);

            newData.removeAll(oldData);// insert data
            // Example: new {T1,T2} against stored {T2,T3} leaves newData as {T1} and oldData as
            // {T3}.
            oldData.removeAll(newDataBackup);// delete or update

            // getToDelete gets the untouched incoming list and the stored types that are absent
            // from it.
            Map<String, Identifiable> toDelete = getToDelete(newDataBackup, oldData);
            delete(toDelete, table, "merchant_type_id");
            super.updateOrInsert(newData, "merchant_type_id");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db);
        }
    }

    /**
     * The db argument is replaced at once by a fresh readable handle, which is closed in finally.
     * Returns null when the table is empty or the query fails.
     */
    private List<CouponMerchantType> getAll(SQLiteDatabase db) {
        List<CouponMerchantType> types = null;
        Cursor c = null;
        try {
            db = mDbManager.getReadableDatabase();
            String[] columns = new String[] { "merchant_type_id", "merchants_label",
                    "use_rule" };
            // Null selection and grouping arguments return every row with the three listed
            // columns.
            c = db.query(table, columns, null, null, null, null, null);
            if (c.moveToFirst()) {
                types = new ArrayList<CouponMerchantType>();
                while (!c.isAfterLast()) {
                    CouponMerchantType type = new CouponMerchantType();
                    type.setId(c.getString(c.getColumnIndex("merchant_type_id")));
                    type.setMerchantsLabel(c.getString(c.getColumnIndex("merchants_label")));
                    type.setUseRule(c.getString(c.getColumnIndex("use_rule")));
                    types.add(type);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }
        return types;
    }

    @Override
    protected void insert(Identifiable identifiable, SQLiteDatabase db) {
        CouponMerchantType type = (CouponMerchantType) identifiable;
        ContentValues values = new ContentValues();
        values.put("merchant_type_id", type.getId());
        values.put("use_rule", type.getUseRule());
        values.put("merchants_label", type.getMerchantsLabel());
        // SQLiteDatabase.insert reports a failed insert, such as a duplicate key, by returning -1
        // rather than throwing; the result is not checked here.
        db.insert(table, null, values);
    }

    @Override
    public CouponMerchantType getTypeById(String id) {
        SQLiteDatabase db = null;
        Cursor c = null;
        CouponMerchantType type = null;
        try {
            db = mDbManager.getReadableDatabase();
            // Null columns select all columns of the table.
            c = db.query(table, null, "merchant_type_id=?", new String[] { id }, null, null, null);
            type = getTypeByCursor(c);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }
        return type;
    }

    private CouponMerchantType getTypeByCursor(Cursor c) {
        CouponMerchantType type = null;
        // Only the first row is read; any further rows are ignored, and an empty cursor yields
        // null.
        if (c.moveToFirst()) {
            type = new CouponMerchantType();
            type.setMerchantsLabel(c.getString(c.getColumnIndex("merchants_label")));
            type.setUseRule(c.getString(c.getColumnIndex("use_rule")));
            type.setId(c.getString(c.getColumnIndex("merchant_type_id")));
        }
        return type;
    }

    @Override
    public CouponMerchantType getTypeByMerchantId(String merchantId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        CouponMerchantType type = null;
        try {
            db = mDbManager.getReadableDatabase();
            // merchant_type_id appears in both tables of the join, but the join condition makes
            // both copies equal, so getTypeByCursor reads the same id either way.
            String sql = "select * from " + table + " t,coupon_merchant m where m.merchant_type_id=t.merchant_type_id and m."
                    + "coupon_merchant_id=?";
            c = db.rawQuery(sql, new String[] { merchantId });
            type = getTypeByCursor(c);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }
        return type;
    }

}
