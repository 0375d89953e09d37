/*
 * Stores coupon merchants in the SQLite table coupon_merchant and reads them back joined with
 * their city link rows and their discount type rows. Inserting a merchant writes its row and then
 * passes its type on to the type DAO. synchronise compares an incoming list for one city with what
 * getMerchantsByCity already holds for that city. For the merchants getToDelete picks, it removes
 * their link to the city, and it also removes the row and the cached logo when no other city
 * refers to them. The items that are new to the city then go to updateOrInsert. The one-argument
 * insert and synchronise are synchronized on the instance; the read methods are not.
 */
package com.norsato.tcm.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norsato.tcm.dao.ICouponMerchantCityDao;
import com.norsato.tcm.dao.ICouponMerchantDao;
import com.norsato.tcm.dao.ICouponMerchantTypeDao;
import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantCity;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponMerchantDaoImpl extends BaseDao implements ICouponMerchantDao {

    private static final String TAG = "CouponMerchantDaoImpl";

    /**
     * Used only in synchronise, to remove the cached logo file of a merchant whose row is dropped.
     */
    private IImageDao imageDao = new ImageDaoImpl();
    private ICouponMerchantCityDao merchantCityDao;
    private ICouponMerchantTypeDao typeDao;

    public CouponMerchantDaoImpl(Context context) {
        super(context);
        merchantCityDao = new CouponMerchantCityDaoImpl(context);
        typeDao = new CouponMerchantTypeDaoImpl(context);
        // table is set last, after the helper DAOs exist; every statement below that names table
        // relies on the constructor having run this.
        setTableName();
    }

    @Override
    protected synchronized void insert(Identifiable identifiable) {
        SQLiteDatabase db = null;
        try {
            db = mDbManager.getWritableDatabase();
            // The merchant row is written before its type. A merchant without a discount type
            // fails at getId inside the two-argument insert, so neither row is written and the
            // exception is only logged.
            insert(identifiable, db);
            // The cast assumes every item passed here is a CouponMerchant; anything else throws
            // ClassCastException, which is caught and logged.
            CouponMerchantType type = ((CouponMerchant) identifiable).getMerchantDiscountType();
            typeDao.updateOrInsert(type, "merchant_type_id");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db);
        }
    }

    @Override
    void setTableName() {
        table = "coupon_merchant";
    }

    @Override
    public synchronized void synchronise(List<Identifiable> newData, String city) {
        SQLiteDatabase db = null;
        try {
            db = mDbManager.getWritableDatabase();
            // The full incoming list is copied first because removeAll below changes the caller's
            // newData in place.
            List<Identifiable> newDataBackup = new ArrayList<Identifiable>(newData);
            // getMerchantsByCity returns null rather than an empty list when the city has no rows,
            // hence the substitution on the next line.
            List<CouponMerchant> merchantsByCity = getMerchantsByCity(city);
            List<Identifiable> oldData = new ArrayList<Identifiable>(merchantsByCity == null ? new ArrayList<CouponMerchant>() : merchantsByCity);

            // Matching uses equals on the domain objects: new {A,B,C} against stored {B,D} leaves
            // newData as {A,C}.
            newData.removeAll(oldData);// insert data

            // getToDelete receives the whole incoming list and the stored list; its keys are
            // compared below with coupon_merchant_id values.
            Map<String, Identifiable> toDelete = getToDelete(newDataBackup, oldData);
            if (toDelete != null && toDelete.size() > 0) {
                // Every merchant picked for deletion loses its link to this city only; links to
                // other cities stay, and a merchant that still has one keeps its row and logo file.
                Map<String, Identifiable> unlinked = new HashMap<String, Identifiable>(toDelete);
                db = mDbManager.getReadableDatabase();
                // Any merchant id that has a link row for a different city is taken out of
                // unlinked, so the row delete below spares it.
                Cursor c = db.rawQuery("select coupon_merchant_id from coupon_merchant_city where city<>?", new String[] { city });
                while (c.moveToNext()) {
                    unlinked.remove(c.getString(0));
                }
                closeDbAndCursors(db, c);
                delete(unlinked, table, "coupon_merchant_id");
                List<CouponMerchantCity> merchantCities = new ArrayList<CouponMerchantCity>();
                // Example: with M1 linked only to this city and M2 also linked elsewhere, unlinked
                // ends as {M1}, so only M1 loses its row and logo, while both M1 and M2 lose their
                // link to this city.
                for (Map.Entry<String, Identifiable> entry : toDelete.entrySet()) {
                    CouponMerchant merchant = (CouponMerchant) entry.getValue();
                    if (unlinked.containsKey(entry.getKey())) {
                        imageDao.delete(merchant.getMerchantLogo());
                    }
                    // Link rows to remove are identified only by city and merchant id.
                    CouponMerchantCity merchantCity = new CouponMerchantCity();
                    merchantCity.setCity(city);
                    merchantCity.setMerchantId(merchant.getCouponMerchantId());
                    merchantCities.add(merchantCity);
                }
                merchantCityDao.delete(merchantCities);
            }
            // Only items that did not match a stored merchant of this city reach updateOrInsert,
            // keyed on coupon_merchant_id.
            super.updateOrInsert(newData, "coupon_merchant_id", db);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db);
        }
    }

    @Override
    public List<CouponMerchant> getMerchantsByCity(String city) {

        // A null search adds no name filter.
        return getMerchantsByCity(city, null);
    }

    @Override
    protected void insert(Identifiable identifiable, SQLiteDatabase db) {
        CouponMerchant merchant = (CouponMerchant) identifiable;
        String sql = "insert into coupon_merchant (coupon_merchant_id,"
                + "merchant_type_id,merchant_name,merchant_logo"
                + ",sort_index) values(?,?,?,?,?)";

        // Values are bound as strings in the column order of the statement; sort_index is the long
        // turned into text, and the type id requires a non-null discount type.
        String[] insertData = new String[] { merchant.getCouponMerchantId(), merchant.getMerchantDiscountType().getId(),
                merchant.getMerchantName(), merchant.getMerchantLogo(), String.valueOf(merchant.getSortIndex()) };
        db.execSQL(sql, insertData);
    }

    @Override
    public List<CouponMerchant> getMerchantsByCity(String city, String search) {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<CouponMerchant> merchants = null;
        try {
            db = mDbManager.getReadableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from coupon_merchant m ,");
            sb.append("coupon_merchant_city c ,coupon_merchant_type t");
            sb.append(" where c.coupon_merchant_id=m.coupon_merchant_id");
            sb.append(" and m.merchant_type_id=t.merchant_type_id and c.city=? ");
            // The LIKE clause is added only when search is non-empty, and that is exactly when the
            // argument array below gets its second entry; the two must stay in step.
            sb.append(TextUtils.isEmpty(search) ? "" : "and m.merchant_name like ? ");
            // Highest sort_index comes first.
            sb.append("order by sort_index desc");

            // the search text is bound as a parameter, not concatenated into the SQL
            String[] args = TextUtils.isEmpty(search) ? new String[] { city } : new String[] { city, "%" + search + "%" };
            // For search "cafe" the bound value is "%cafe%", so it matches the text anywhere in
            // the name; % or _ typed by the user also act as LIKE wildcards.
            c = db.rawQuery(sb.toString(), args);
            // When nothing matches or the query throws, merchants stays null and null is returned,
            // not an empty list.
            if (c.moveToFirst()) {
                merchants = new ArrayList<CouponMerchant>();
                while (!c.isAfterLast()) {
                    CouponMerchant merchant = new CouponMerchant();
                    // select * over three tables returns coupon_merchant_id and merchant_type_id
                    // twice; whichever copy getColumnIndex picks holds the same value, because the
                    // join requires them equal.
                    merchant.setCouponMerchantId(c.getString(c.getColumnIndex("coupon_merchant_id")));
                    merchant.setMerchantName(c.getString(c.getColumnIndex("merchant_name")));
                    merchant.setMerchantLogo(c.getString(c.getColumnIndex("merchant_logo")));
                    merchant.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
                    CouponMerchantType type = new CouponMerchantType();
                    type.setId(c.getString(c.getColumnIndex("merchant_type_id")));
                    type.setMerchantsLabel(c.getString(c.getColumnIndex("merchants_label")));
                    type.setUseRule(c.getString(c.getColumnIndex("use_rule")));
                    merchant.setMerchantDiscountType(type);
                    merchants.add(merchant);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }
        return merchants;
    }

    @Override
    public CouponMerchant getMerchantsById(String couponmerchantId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        CouponMerchant merchant = null;
        try {
            db = mDbManager.getReadableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from coupon_merchant m ,");
            sb.append("coupon_merchant_city c ,coupon_merchant_type t");
            sb.append(" where c.coupon_merchant_id=m.coupon_merchant_id");
            sb.append(" and m.merchant_type_id=t.merchant_type_id and m.coupon_merchant_id=? ");
            sb.append("order by sort_index desc");

            // The join with coupon_merchant_city means a merchant with no city link is not found.
            // With several link rows, the loop builds a merchant for each row and the last one
            // built is returned.
            c = db.rawQuery(sb.toString(), new String[] { couponmerchantId });
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    merchant = new CouponMerchant();
                    merchant.setCouponMerchantId(c.getString(c.getColumnIndex("coupon_merchant_id")));
                    merchant.setMerchantName(c.getString(c.getColumnIndex("merchant_name")));
                    merchant.setMerchantLogo(c.getString(c.getColumnIndex("merchant_logo")));
                    merchant.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
                    CouponMerchantType type = new CouponMerchantType();
                    type.setId(c.getString(c.getColumnIndex("merchant_type_id")));
                    type.setMerchantsLabel(c.getString(c.getColumnIndex("merchants_label")));
                    type.setUseRule(c.getString(c.getColumnIndex("use_rule")));
                    merchant.setMerchantDiscountType(type);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }
        // null when no row matched or the query failed.
        return merchant;
    }
}
