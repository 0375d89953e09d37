/*
 * Manages the city table, which is keyed by the city name column. getCities returns stored cities
 * in descending sort_index order. getCitiesWithLabel builds two groups for an expandable list: the
 * cities labelled "hot", then all cities. synchronise writes only the incoming cities that differ
 * from the stored ones, deletes cities no longer present, and removes each deleted city's
 * coupon-merchant city entries through couponCityDao.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.R;
import com.norsato.tcm.dao.ICityDao;
import com.norsato.tcm.dao.ICouponMerchantCityDao;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityDaoImpl extends BaseDao implements ICityDao {
	private static final String TAG = "CityDaoImpl";
	private ICouponMerchantCityDao couponCityDao;

	public CityDaoImpl(Context context) {
		super(context);
		couponCityDao = new CouponMerchantCityDaoImpl(context);
		// BaseDao's SQL uses table, so it must be set before any query.
		setTableName();
	}

	@Override
	public List<City> getCities() {
		SQLiteDatabase db = null;
		List<City> cities = null;
		Cursor c = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query(table, null, null, null, null, null,
					"sort_index desc");
			// An empty table gives null rather than an empty list.
			if (c.moveToFirst()) {
				cities = new ArrayList<City>();

				while (!c.isAfterLast()) {
					City city = new City();
					city.setCode(c.getString(c.getColumnIndex("code")));
					city.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
					// The name comes from the "city" column, which insert filled with
					// ContextUtils.convertCity applied to the name.
					city.setName(c.getString(c.getColumnIndex("city")));
					cities.add(city);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return cities;
	}
	@Override
	public ExpandableObject<City> getCitiesWithLabel(Context context) {
		ExpandableObject<City> expandableObject = null;
		SQLiteDatabase db = null;
		Cursor hotCursor = null;
		Cursor otherCursor = null;
		List<String> groupData = new ArrayList<String>();
		List<List<City>> childData = new ArrayList<List<City>>();
		try {
			db = mDbManager.getReadableDatabase();
			// The second query below has no label filter, so a hot city appears in both groups.
			hotCursor = db.rawQuery("select city from city where label =? order by sort_index desc;", new String[]{"hot"});
			if(hotCursor.moveToFirst()){
				groupData.add(context.getString(R.string.hot_city));
				List<City> children = new ArrayList<City>();
				while(!hotCursor.isAfterLast()){
					children.add(new City(hotCursor.getString(hotCursor.getColumnIndex("city"))));
					hotCursor.moveToNext();
				}
				childData.add(children);
			}
			otherCursor = db.rawQuery("select city from city order by sort_index desc;", null);
			if(otherCursor.moveToFirst()){
				groupData.add(context.getString(R.string.other_city));
				List<City> children = new ArrayList<City>();
				while(!otherCursor.isAfterLast()){
					children.add(new City(otherCursor.getString(otherCursor.getColumnIndex("city"))));
					otherCursor.moveToNext();
				}
				childData.add(children);
			}
			// Returns null when neither query found a row.
			if(groupData.size()>0&&childData.size()>0){
				expandableObject = new ExpandableObject<City>(groupData, childData);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			closeDbAndCursors(db, hotCursor, otherCursor);
		}
		return expandableObject;
	}
	@Override
	public void synchronise(List<Identifiable> newData) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			List<Identifiable> newDataBackup = new ArrayList<Identifiable>(
					newData);
			List<City> oldData = getCities();
			oldData = oldData == null ? new ArrayList<City>() : oldData;
			List<Identifiable> oldDataCopy = new ArrayList<Identifiable>(
					oldData);
			// Drops incoming entries that are equal, by City.equals, to a stored city, so only new
			// or changed cities are deleted and re-inserted by key "city".
			newData.removeAll(oldData);
			updateOrInsert(newData, "city");
			Map<String, Identifiable> toDelete = getToDelete(newDataBackup,
					oldDataCopy); // 获得需要删除的数据集合
			// BaseDao's map delete skips a null or empty map itself; the check below only guards
			// the coupon-city loop.
			delete(toDelete, table, "city");
			
			if (toDelete!=null && toDelete.size() > 0) {
				for (Identifiable deleted : toDelete.values()) {//需要同时删除对应的优惠券城市
					String city = deleted.getIdentifier();
					// Identifiers here are city names, matching the key used for the table delete
					// above.
					couponCityDao.deleteByCity(city);
				}
			}

		} catch (SQLException e) {
			LogUtils.e(TAG, e);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}

	}

	@Override
	void setTableName() {
		table = "city";
	}

	@Override
	protected void insert(Identifiable identifiable, SQLiteDatabase db) {
		City city = (City) identifiable;
		ContentValues values = new ContentValues();
		values.put("code", city.getCode());
		values.put("sort_index", city.getSortIndex());
		// Stored in converted form, and this converted value is what the "city" key matches in
		// later deletes.
		values.put("city", ContextUtils.convertCity(city.getName()));
		values.put("label", city.getLabel());
		db.insert(table, null, values);
	}

}
