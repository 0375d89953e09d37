/*
 * Reads and writes the store table, where a row carries a merchant_id, a coupon_id or both.
 * Lookups return flat lists ordered by sort_index desc, or an ExpandableObject of city names and
 * matching store lists, with the given city first and the rest in city_sort_key order. Each
 * synchronise reads the stored rows for one merchant or coupon. It sends incoming stores that
 * equal no stored one to updateOrInsert on store_id, then hands the full incoming and stored lists
 * to getToDelete and passes its result to delete. Read methods return null, not an empty result,
 * when nothing matches or a query fails.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.IStoreDao;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Location;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoreDaoImpl extends BaseDao implements IStoreDao {

    private static final String TAG = "StoreDaoImpl";

    /**
     * setTableName must run here, since the query methods and deleteByMerchant read table instead
     * of naming the store table.
     */
    public StoreDaoImpl(Context context) {
        super(context);
        setTableName();
    }

    /**
     * Returns the merchant's store rows, highest sort_index first, or null when there are none or
     * the query fails. Each store is linked to the passed merchant object. Location gets
     * longitude, latitude and address in that order. A null merchant throws inside the try and
     * also yields null.
     */
    @Override
    public List<Store> getStoresByMerchant(TmpMerchant merchant) {
        SQLiteDatabase db = null;
        List<Store> stores = null;
        Cursor c = null;
        try {
            db = mDbManager.getReadableDatabase();
            // 查询该商家的门店
            c = db.query(table, null, "merchant_id=?",
                    new String[] { merchant.getId() }, null, null,
                    "sort_index desc");
            if (c.moveToFirst()) {
                stores = new ArrayList<Store>();
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    store.setId(c.getString(c.getColumnIndex("store_id")));
                    store.setName(c.getString(c.getColumnIndex("store_name")));
                    store.setShortName(c.getString(c
                            .getColumnIndex("short_name")));
                    store.setMerchant(merchant);
                    Location location = new Location(c.getDouble(c
                            .getColumnIndex("longitude")), c.getDouble(c
                            .getColumnIndex("latitude")), c.getString(c
                            .getColumnIndex("address")));
                    store.setLocation(location);
                    store.setPhone(c.getString(c.getColumnIndex("phone")));
                    store.setCity(c.getString(c.getColumnIndex("city")));
                    store.setCitySortKey(c.getString(c
                            .getColumnIndex("city_sort_key")));
                    store.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
                    stores.add(store);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }

        return stores;
    }

    /**
     * Groups the merchant's stores by city for an expandable list. Example: city A with store a1,
     * plus B with b1 and b2 and C with c1, gives groups [A, B, C] and children [[a1], [b1, b2],
     * [c1]]. If A has no stores, the first group is simply B. Returns null when the merchant has
     * no stores or a query fails.
     */
    @Override
    public ExpandableObject<Store> getStoresByMerchantId(String merchantId,String city) {
        SQLiteDatabase db = null;
        Cursor curCursor = null,otherCursor = null;
        ExpandableObject<Store> data = null;
        // The empty string marks that no other-city group has started yet.
        String curCity = "";
        String tempCity;
        List<Store> storeList = null;
        List<String> groupData = new ArrayList<String>();
        List<List<Store>> childData = new ArrayList<List<Store>>();
        try {
            db = mDbManager.getReadableDatabase();
            // 先获取现在定位城市的门店
            curCursor = db
                    .rawQuery(
                            "select * from store where city = ? and merchant_id = ? order by sort_index desc;",
                            new String[] { city, merchantId });
            // The group label is the passed city, not the value read from the rows.
            if (curCursor.moveToFirst()) {
                groupData.add(city);
                storeList = new ArrayList<Store>();
            
                while (!curCursor.isAfterLast()) {
                    Store store = new Store();
                    store.setId(curCursor.getString(curCursor
                            .getColumnIndex("store_id")));
                    store.setName(curCursor.getString(curCursor
                            .getColumnIndex("store_name")));
                    store.setShortName(curCursor.getString(curCursor
                            .getColumnIndex("short_name")));
                    Location location = new Location(curCursor.getDouble(curCursor
                            .getColumnIndex("longitude")), curCursor.getDouble(curCursor
                            .getColumnIndex("latitude")), curCursor.getString(curCursor
                            .getColumnIndex("address")));
                    store.setLocation(location);
                    store.setPhone(curCursor.getString(curCursor.getColumnIndex("phone")));
                    tempCity = curCursor.getString(curCursor.getColumnIndex("city"));
                    store.setCity(tempCity);
                    store.setCitySortKey(curCursor.getString(curCursor
                            .getColumnIndex("city_sort_key")));
                    store.setSortIndex(curCursor.getLong(curCursor.getColumnIndex("sort_index")));
                    storeList.add(store);
                    curCursor.moveToNext();
                }
                childData.add(storeList);
            }
            
            // 查询当前商家的其他城市的门店,并排序
            otherCursor = db
                    .rawQuery(
                            "select * from store where city <> ? and merchant_id = ? order by city_sort_key,sort_index desc;",
                            new String[] { city, merchantId });
            // SQL <> excludes rows whose city is NULL, so tempCity is never null here. Grouping
            // assumes one city's rows arrive together, which ordering by city_sort_key gives when
            // each city has its own key.
            if (otherCursor.moveToFirst()) {
                // A fresh list, since the current-city list is already in childData.
                storeList = new ArrayList<Store>();
                while (!otherCursor.isAfterLast()) {
                    Store store = new Store();
                    store.setId(otherCursor.getString(otherCursor
                            .getColumnIndex("store_id")));
                    store.setName(otherCursor.getString(otherCursor
                            .getColumnIndex("store_name")));
                    store.setShortName(otherCursor.getString(otherCursor
                            .getColumnIndex("short_name")));
                    Location location = new Location(otherCursor.getDouble(otherCursor
                            .getColumnIndex("longitude")), otherCursor.getDouble(otherCursor
                            .getColumnIndex("latitude")), otherCursor.getString(otherCursor
                            .getColumnIndex("address")));
                    store.setLocation(location);
                    store.setPhone(otherCursor.getString(otherCursor
                            .getColumnIndex("phone")));
                    tempCity = otherCursor.getString(otherCursor
                            .getColumnIndex("city"));
                    store.setCity(tempCity);
                    store.setCitySortKey(otherCursor.getString(otherCursor
                            .getColumnIndex("city_sort_key")));
                    store.setSortIndex(otherCursor.getLong(otherCursor
                            .getColumnIndex("sort_index")));
                    // The first other-city row opens its group without flushing, because storeList
                    // is still empty.
                    if ("".equals(curCity)) {
                        curCity = tempCity;
                        groupData.add(curCity);
                    }
                    // 遇到新城市的店
                    if (!tempCity.equals(curCity)) {
                        curCity = tempCity;
                        groupData.add(curCity);
                        childData.add(storeList);
                        storeList = new ArrayList<Store>();
                    }
                    storeList.add(store);
                    otherCursor.moveToNext();
                }
                // Flushes the last city's list, which the loop never adds.
                childData.add(storeList);
            }
            // Both lists stay empty only when neither query found a store; data then stays null.
            if (groupData.size() > 0 && childData.size() > 0) {
                data = new ExpandableObject<Store>(groupData, childData);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            // Both cursors and the db are closed even when a query throws.
            closeDbAndCursors(db, curCursor, otherCursor);
        }

        return data;
    }

    /**
     * Same reading as getStoresByMerchant but filtered on coupon_id; these stores get no merchant
     * set. Returns null when no row matches or the query fails.
     */
    @Override
    public List<Store> getStoresByCouponId(String couponId) {
        SQLiteDatabase db = null;
        List<Store> stores = null;
        Cursor c = null;
        try {
            db = mDbManager.getReadableDatabase();
            // 查询该优惠卷的门店
            c = db.query(table, null, "coupon_id=?",
                    new String[] { couponId }, null, null, "sort_index desc");
            if (c.moveToFirst()) {
                stores = new ArrayList<Store>();
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    store.setId(c.getString(c.getColumnIndex("store_id")));
                    store.setName(c.getString(c.getColumnIndex("store_name")));
                    store.setShortName(c.getString(c
                            .getColumnIndex("short_name")));
                    Location location = new Location(c.getDouble(c
                            .getColumnIndex("longitude")), c.getDouble(c
                            .getColumnIndex("latitude")), c.getString(c
                            .getColumnIndex("address")));
                    store.setLocation(location);
                    store.setPhone(c.getString(c.getColumnIndex("phone")));
                    store.setCity(c.getString(c.getColumnIndex("city")));
                    store.setCitySortKey(c.getString(c
                            .getColumnIndex("city_sort_key")));
                    store.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
                    stores.add(store);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, c);
        }

        return stores;
    }

    /**
     * 获取可使用优惠卷的门店列表，按城市分组排序，当前城市在前
     */
    @Override
    public ExpandableObject<Store> getStoresByCouponId(String couponId,String city) {
        // Uses the same two-query grouping as getStoresByMerchantId, with coupon_id in place of
        // merchant_id; stores here get no merchant set.
        SQLiteDatabase db = null;
        Cursor curCursor = null,otherCursor = null;
        String curCity = "";
        String tempCity;
        ExpandableObject<Store> data = null;
        List<Store> storeList = null;
        List<String> groupData = new ArrayList<String>();
        List<List<Store>> childData = new ArrayList<List<Store>>();
        try {
            db = mDbManager.getReadableDatabase();
            // 先获取现在定位城市的门店
            curCursor = db
                    .rawQuery(
                            "select * from store where city = ? and coupon_id = ? order by sort_index desc;",
                            new String[] { city, couponId });
            // Rows in the given city form the first group, labelled with the passed city.
            if (curCursor.moveToFirst()) {
                groupData.add(city);
                storeList = new ArrayList<Store>();
            
                while (!curCursor.isAfterLast()) {
                    Store store = new Store();
                    store.setId(curCursor.getString(curCursor
                            .getColumnIndex("store_id")));
                    store.setName(curCursor.getString(curCursor
                            .getColumnIndex("store_name")));
                    store.setShortName(curCursor.getString(curCursor
                            .getColumnIndex("short_name")));
                    Location location = new Location(curCursor.getDouble(curCursor
                            .getColumnIndex("longitude")), curCursor.getDouble(curCursor
                            .getColumnIndex("latitude")), curCursor.getString(curCursor
                            .getColumnIndex("address")));
                    store.setLocation(location);
                    store.setPhone(curCursor.getString(curCursor.getColumnIndex("phone")));
                    tempCity = curCursor.getString(curCursor.getColumnIndex("city"));
                    store.setCity(tempCity);
                    store.setCitySortKey(curCursor.getString(curCursor
                            .getColumnIndex("city_sort_key")));
                    store.setSortIndex(curCursor.getLong(curCursor.getColumnIndex("sort_index")));
                    storeList.add(store);
                    curCursor.moveToNext();
                }
                childData.add(storeList);
            }
            // 查询当前优惠卷的其他城市的门店,并排序
            otherCursor = db
                        .rawQuery(
                                "select * from store where city <> ? and coupon_id = ? order by city_sort_key,sort_index desc;",
                                new String[] { city, couponId });
                // Ordering by city_sort_key then sort_index desc brings each city's stores
                // together so they form one group; NULL city rows are excluded by <>.
                if (otherCursor.moveToFirst()) {
                    storeList = new ArrayList<Store>();
                    while (!otherCursor.isAfterLast()) {
                        Store store = new Store();
                        store.setId(otherCursor.getString(otherCursor
                                .getColumnIndex("store_id")));
                        store.setName(otherCursor.getString(otherCursor
                                .getColumnIndex("store_name")));
                        store.setShortName(otherCursor.getString(otherCursor
                                .getColumnIndex("short_name")));
                        Location location = new Location(otherCursor.getDouble(otherCursor
                                .getColumnIndex("longitude")), otherCursor.getDouble(otherCursor
                                .getColumnIndex("latitude")), otherCursor.getString(otherCursor
                                .getColumnIndex("address")));
                        store.setLocation(location);
                        store.setPhone(otherCursor.getString(otherCursor
                                .getColumnIndex("phone")));
                        tempCity = otherCursor.getString(otherCursor
                                .getColumnIndex("city"));
                        store.setCity(tempCity);
                        store.setCitySortKey(otherCursor.getString(otherCursor
                                .getColumnIndex("city_sort_key")));
                        store.setSortIndex(otherCursor.getLong(otherCursor
                                .getColumnIndex("sort_index")));
                        // curCity is empty only before the first other-city row, which opens a
                        // group without closing one.
                        if ("".equals(curCity)) {
                            curCity = tempCity;
                            groupData.add(curCity);
                        }
                        // 遇到新城市的店
                        if (!tempCity.equals(curCity)) {
                            curCity = tempCity;
                            groupData.add(curCity);
                            childData.add(storeList);
                            storeList = new ArrayList<Store>();
                        }
                        storeList.add(store);
                        otherCursor.moveToNext();
                    }
                    // Adds the last open group.
                    childData.add(storeList);
                }
                // Null when neither query returned a row.
                if (groupData.size() > 0 && childData.size() > 0) {
                    data = new ExpandableObject<Store>(groupData, childData);
                }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db, curCursor,otherCursor);
        }
        return data;
    }

    /**
     * Read by the queries and by deleteByMerchant; insert names the store table directly.
     */
    @Override
    void setTableName() {
        table = "store";
    }

    // 删除新数据中没有的数据（按商家），和更新已存在的旧数据，新增以前没有的数据
    @Override
    public void synchronise(List<Store> newData, TmpMerchant merchant) {
        // A null newData is treated as an empty list. Example: stored s1 and s2, incoming s2 and
        // s3 with s2 unchanged, sends only [s3] to updateOrInsert, while getToDelete sees the full
        // incoming and stored lists. The db opened here is not passed to these calls; exceptions
        // are logged and not rethrown.
        SQLiteDatabase db = null;
        try {
            db = mDbManager.getWritableDatabase();
            // Null both when the merchant has no stores and when the read fails, so a failed read
            // makes every incoming store look new.
            List<Store> oldData = getStoresByMerchant(merchant);

            List<Identifiable> stores = null;
            if (newData != null) {
                stores = new ArrayList<Identifiable>(newData);
            } else {
                stores = new ArrayList<Identifiable>();
            }
            // Copy of the full incoming list, kept because removeAll trims stores.
            List<Identifiable> tmpNewData = new ArrayList<Identifiable>(stores);
            List<Identifiable> oldStore = null;
            if (oldData != null) {
                oldStore = new ArrayList<Identifiable>(oldData);
            } else {
                oldStore = new ArrayList<Identifiable>();
            }

            // 新数据中旧数据没有的就是需要插入或更新的数据
            stores.removeAll(oldStore);
            // Only incoming stores with no equal stored store reach this call; unchanged ones are
            // skipped.
            updateOrInsert(stores, "store_id");
            Map<String, Identifiable> removeList = getToDelete(tmpNewData,
                    oldStore);
            // The map from getToDelete is removed from the store table by store_id.
            delete(removeList, "store", "store_id");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db);
        }
    }

    // 删除新数据中没有的数据（按优惠卷），和更新已存在的旧数据，新增以前没有的数据
    @Override
    public void synchronise(List<Store> newData, String couponId) {
        // Same reconciliation as the merchant version, with stored rows read by coupon_id; a null
        // newData is treated as empty, and errors are logged and not rethrown.
        SQLiteDatabase db = null;
        try {
            db = mDbManager.getWritableDatabase();
            // Null when the coupon has no stores or the read fails; both become an empty old list.
            List<Store> oldData = getStoresByCouponId(couponId);

            List<Identifiable> stores = null;
            if (newData != null) {
                stores = new ArrayList<Identifiable>(newData);
            } else {
                stores = new ArrayList<Identifiable>();
            }
            List<Identifiable> tmpNewData = new ArrayList<Identifiable>(stores);
            List<Identifiable> oldStore = null;
            if (oldData != null) {
                oldStore = new ArrayList<Identifiable>(oldData);
            } else {
                oldStore = new ArrayList<Identifiable>();
            }

            // 新数据中旧数据没有的就是需要插入或更新的数据
            stores.removeAll(oldStore);
            // Receives only incoming stores that equal no stored store for this coupon.
            updateOrInsert(stores, "store_id");
            Map<String, Identifiable> removeList = getToDelete(tmpNewData,
                    oldStore);
            delete(removeList, "store", "store_id");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        } finally {
            closeDbAndCursors(db);
        }
    }

    /**
     * Without a location, the latitude, longitude and address columns are left out of the row.
     * coupon_id and merchant_id are written only when set, so a row may link to a merchant, a
     * coupon or both.
     */
    @Override
    protected void insert(Identifiable element, SQLiteDatabase db) {
        Store store = (Store) element;
        ContentValues values = new ContentValues();
        values.put("store_id", store.getId());
        Location location = store.getLocation();
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("address", location.getName());
        }
        values.put("phone", store.getPhone());
        values.put("store_name", store.getName());
        values.put("short_name", store.getShortName());
        values.put("sort_index", store.getSortIndex());
        values.put("city", store.getCity());
        values.put("city_sort_key", store.getCitySortKey());
        if (store.getCouponId() != null) {
            values.put("coupon_id", store.getCouponId());
        }
        if (store.getMerchant() != null) {
            values.put("merchant_id", store.getMerchant().getId());
        }
        db.insert("store", null, values);
    }

    // 需要外部传入数据库，由调用者关闭
    @Override
    public void deleteByMerchant(TmpMerchant merchant, SQLiteDatabase db) {
        // Removes every row with the merchant's id, whatever its coupon_id. Failures are logged
        // and swallowed, so the caller cannot tell whether the delete ran.
        try {
            db.delete(table, "merchant_id=?",
                    new String[] { merchant.getId() });
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

}
