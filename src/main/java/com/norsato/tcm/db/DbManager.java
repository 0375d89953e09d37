/*
 * Creates and migrates the app's single SQLite database through Android's SQLiteOpenHelper,
 * including the weibo_info and weibo_bound_info tables that WeiboDaoImpl queries. onCreate builds
 * every table and index with IF NOT EXISTS. onUpgrade runs the numbered steps from getUpgrades for
 * each version above the stored one, then always calls onCreate to fill in whatever tables are
 * missing. A step repairs its own failure through modify by dropping the affected table. Any other
 * failure wipes every table so onCreate starts over empty. No database is opened until a caller
 * asks for one.
 */
package com.norsato.tcm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsato.tcm.domain.User;
import com.norsato.tcm.util.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DbManager extends SQLiteOpenHelper {
	private static final String TAG = "DbManager";
	/**
	 * Must be raised for any change to onCreate to reach installed databases, because onCreate
	 * runs on its own only for a new file. Keys in getUpgrades go up to 11, so a database stored
	 * at 8 runs steps 9, 10 and 11, in that order.
	 */
	private static final int DB_VERSION = 11;
	public static final String DB_NAME = "norsato.db";
	public static final String KEY = "id";
	/** 用于数据库的升级 */
	private Map<Integer, UpgradeDatabase> mapUpgrades;

	/**
	 * One migration step, keyed in getUpgrades by the version it brings the schema up to. Each
	 * step receives the same handle that onUpgrade got.
	 */
	protected interface UpgradeDatabase {
		void upgrade(SQLiteDatabase db);
	}

	/**
	 * Only records the name and version. The file is opened, and onCreate or onUpgrade run, on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	public DbManager(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.v(TAG, "onCreate");
		// CREATE TABLE IF NOT EXISTS leaves an existing table untouched, with no new columns added
		// to it. That is why columns added later also need an ALTER step in getUpgrades. It also
		// means onUpgrade can rerun this method over a schema that is partly present.
		db.execSQL("create table IF NOT EXISTS user_info"
				+ "(id  varchar(20) not null, "
				+ "name varchar(40),"
				+ "cipher  varchar , "
				+ "cipher_update_time varchar,"
				+ "sex char(1),"
				+ "birthday varchar(20),"
				+ "pwd blob ," 
				+ "tel VARCHAR(11),"
				+ "uid VARCHAR(100),"
				+ "type VARCHAR(20))"
		);
		// The autoincrement id grows with each insert, which lets WeiboDaoImpl.readToken take the
		// newest row with "id desc". Nothing here stops several rows from sharing one user_id and
		// type.
		db.execSQL("create table IF NOT EXISTS weibo_info"+"(id  integer 	primary key autoincrement ,"+"user_id 		varchar(20) not null,"+
				"type 		integer not null,"+"token 		varchar(256) not null,"+"secret 		varchar(256) not null,"+"foreign key(user_id) REFERENCES user_info(id) )");
		// WeiboDaoImpl.hasBound joins this table with weibo_info on both user_id and type. A
		// binding therefore counts only when both tables hold a row for the same pair.
		db.execSQL("create table IF NOT EXISTS weibo_bound_info"+"(id integer primary key autoincrement,"+"user_id varchar(20) not null,"+"type integer not null,"+"foreign key(user_id) REFERENCES user_info(id) )");
		// The table name "advertisment" is used verbatim by upgrade steps 6, 10 and 11. A rename
		// here would make their ALTERs fail, and modify would then drop the table.
		db.execSQL("create table IF NOT EXISTS advertisment (" +
				"  id                   VARCHAR(255)                 not null," +
				"  url                  text                 not null," +
				"  title                VARCHAR(255)," +
				"  description          text," +
				"  sort_index           BIGINT," +
				"  exists_marketing	  integer," +
				"  marketing_id	  	  varchar," +
				"  merchant_id          VARCHAR(50)," +
				"  type 	VARCHAR(50)," +
				"  type_id 			  VARCHAR(50)," +
				"  category_label 			  VARCHAR(50)," +
				"  primary key (id)" +
				"  );");
		db.execSQL("create table IF NOT EXISTS coupon_merchant (" +
				"  coupon_merchant_id   VARCHAR(40)                    not null," +
				"  merchant_type_id     VARCHAR(30)," +
				"  merchant_name        VARCHAR(30)," +
				"  merchant_logo        text," +
				"  sort_index           BIGINT," +
				"  primary key (coupon_merchant_id)" +
				"  );");
		db.execSQL("create table IF NOT EXISTS coupon (" +
				"coupon_id           	VARCHAR(40)   not null," +
				"coupon_merchant_id   VARCHAR(40)," +
				"coupon_name          VARCHAR(255)," +
				"description          VARCHAR(255)," +
				"is_all_store			VARCHAR(10)," +
				"period_date           VARCHAR(100)," +
				"other                VARCHAR(255)," +
				"small_img            text," +
				"big_img              text," +
				"price                FLOAT," +
				"sort_index           BIGINT," +
				"primary key (coupon_id)," +
				"foreign key (coupon_merchant_id)" +
				"      references coupon_merchant (coupon_merchant_id))");
		db.execSQL("CREATE TABLE IF NOT EXISTS coupon_merchant_type(" +
				"merchant_type_id  	VARCHAR(30)      not null, " +
				"use_rule             text," +
				"merchants_label      text," +
				"primary key (merchant_type_id)" +
				")"
		);
		db.execSQL("create table IF NOT EXISTS city (" +
				"city                 VARCHAR(40)                    not null," +
				"code                 VARCHAR(40)," +
				"label				VARCHAR(40)," +
				"sort_index           BIGINT," +
				"primary key (city)" +
				");");
		db.execSQL("create table IF NOT EXISTS tmp_merchant (" +
				"tmp_merchant_id      VARCHAR(40)                    not null," +
				"merchant_name        VARCHAR(30)," +
				"first_describe       VARCHAR(255)," +
				"second_describe      VARCHAR(255)," +
				"describe             TEXT," +
				"merchant_logo        TEXT," +
				"bound_status         SMALLINT," +
				"new_get              VARCHAR(100)," +
				"old_get              VARCHAR(100)," +
				"show_birthday        SMALLINT," +
				"sort_index           BIGINT," +
				"description          TEXT," +
				"prompt            	TEXT," +
				"merchant_type		varchar," +
				"primary key (tmp_merchant_id)" +
				");");
		db.execSQL("create table IF NOT EXISTS coupon_merchant_city (" +
				"city                 VARCHAR(40)                    not null," +
				"coupon_merchant_id   VARCHAR(40)                    not null," +
				"Primary Key(city,coupon_merchant_id)  ," +
				"foreign key (city)" +
				"      references city (city)," +
				"foreign key (coupon_merchant_id)" +
				"   references coupon_merchant (coupon_merchant_id));");
		db.execSQL("create table IF NOT EXISTS store (" +
				"store_id             VARCHAR(40)                    not null," +
				"merchant_id      	VARCHAR(40)," +
				"coupon_id      		VARCHAR(40)," +
				"store_name           VARCHAR(255)," +
				"short_name           VARCHAR(255)," +
				"phone                VARCHAR(20)," +
				"longitude            FLOAT," +
				"latitude             FLOAT," +
				"address              Text," +
				"city			VARCHAR(40)," +
				"city_sort_key		VARCHAR(20)," +
				"sort_index           BIGINT," +
				"primary key (store_id)" +
				");");
		// The key covers table_name together with the nullable city and user_id.
		db.execSQL("create table IF NOT EXISTS update_record (" +
				"table_name             VARCHAR(40)                    not null," +
				"last_update      timestamp," +
				"city varchar," +
				"user_id varchar," +
				"primary key (table_name,city,user_id)" +
				");");
		db.execSQL("create table IF NOT EXISTS my_card( " +
				"card_id varchar(40)   not null primary key," +
				"merchant_id varchar(40) not null, " +
				"merchant_name varchar(40) not null, " +
				"cipher varchar default null, " +
				"thumbnail text not null, " +
				"sort_index BIGINT default 0, " +
				"activate boolean default true, " +
				"user_id not null" +
				");");
		db.execSQL("create table IF NOT EXISTS message (" +
				"message_id varchar primary key ," +
				"content text," +
				"merchant_name text,"+
				"unread boolean default 0," +
				"user_id varchar,"+
				"create_time timestamp)");
		db.execSQL("create table IF NOT EXISTS coupon_code (" +
				"coupon_code_id varchar primary key ," +
				"coupon_id  varchar(40)," +
				"valid_date text,"+
				"create_time text)");
		// The indexes come after all the tables they refer to. Because onCreate runs at the end of
		// every upgrade, a table dropped and recreated there gets its indexes back as well.
		db.execSQL("create unique index  if not exists advertisement_PK on advertisment (id ASC)");
		db.execSQL("create unique index if not exists city_PK on city (city ASC)");
		db.execSQL("create unique index if not exists coupon_PK on coupon (coupon_id ASC)");
		db.execSQL("create  index if not exists coupon_merchant_coupons_FK on coupon (coupon_merchant_id ASC)");
		db.execSQL("create unique index if not exists coupon_merchant_PK on coupon_merchant (coupon_merchant_id ASC)");
		db.execSQL("create  index if not exists merchant_type_FK on coupon_merchant (merchant_type_id ASC)");
		db.execSQL("create unique index if not exists coupon_merchant_city_PK on coupon_merchant_city (city ASC,coupon_merchant_id ASC)");
		db.execSQL("create  index if not exists coupon_merchant_city_FK on coupon_merchant_city (city ASC)");
		db.execSQL("create  index if not exists coupon_merchant_city2_FK on coupon_merchant_city (coupon_merchant_id ASC)");
		db.execSQL("create unique index if not exists tmp_merchant_PK on tmp_merchant (tmp_merchant_id ASC)");
		db.execSQL("create  index if not exists merchant_stores_FK on store (merchant_id ASC)");
		db.execSQL("create  unique index if not exists store_PK on store (store_id ASC)");
		db.execSQL("create  unique index if not exists my_card_PK on my_card (card_id ASC)");
		db.execSQL("create  index if not exists my_card_merchant_FK on my_card (merchant_id ASC)");
		db.execSQL("create  index if not exists my_card_user_FK on my_card (user_id ASC)");
		db.execSQL("create  index if not exists message_PK on message (message_id ASC)");
		db.execSQL("create unique index if not exists update_record_PK on update_record (table_name ASC,city ASC,user_id ASC)");
		db.execSQL("create  index if not exists coupon_code_PK on coupon_code (coupon_code_id ASC)");
		db.execSQL("create  index if not exists coupon_code_FK on coupon_code (coupon_id ASC)");
	}

	/**
	 * 当发生onUpgrade时，表示有可能需要进行数据库更改，但是这个方法本身也有可能发生onCreate；
	 * <br>
	 * 因此不能进行无脑的增加，这样有可能发生插入失败。
	 */ 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		LogUtils.v(TAG, "onUpgrade");
		// Versions with no entry are passed over by containsKey. For example, oldV 4 and newV 11
		// run steps 5, 6, 7, 8, 9, 10 and 11, while step 3 does not run.
		for (int i = oldV + 1; i <= newV; i++) {
			try {
				if (getUpgrades().containsKey(i)) {
					getUpgrades().get(i).upgrade(db);
				}
			} catch (Exception e) {
				// upgrade failed: drop every table and let onCreate rebuild them
				Cursor csr = null;
				// Lists the name of every table recorded in sqlite_master so each one can be
				// dropped.
				csr = db.query("sqlite_master", Collections.singleton("name")
						.toArray(new String[1]), " type = 'table'", null, null,
						null, null);
				while (csr.moveToNext()) {
					String tabName = csr.getString(0);
					// android_metadata is kept; the platform stores the database locale there.
					// sqlite_sequence, made with the first autoincrement table, may not be dropped.
					if (!"android_metadata".equals(tabName) && !"sqlite_sequence".equals(tabName))
						db.execSQL("DROP TABLE " + tabName);
				}
				csr.close();
				// No later step runs after a failure. onCreate below then rebuilds the whole
				// schema empty, so all local rows are gone, including users and weibo tokens.
				break;
			}

		}
		// Runs whether or not any step ran or failed. It creates tables that are new in this
		// version and recreates any that a step or modify dropped, each with all its current
		// columns.
		onCreate(db);
	}

	/**
	 * For column additions that may already exist, e.g. when onCreate already made the table with
	 * that column, and for statements on a table an earlier step may have dropped. A failing
	 * statement drops the whole table with its rows; onCreate at the end of onUpgrade recreates it
	 * with all current columns. If the drop itself fails, the exception
	 * reaches onUpgrade's catch, which wipes every table.
	 */
	private void modify(SQLiteDatabase db, String sql, String table) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			LogUtils.e(TAG, "update table error:");
			LogUtils.e(TAG, e);
			LogUtils.d(TAG, "try to del the table");
			// IF EXISTS keeps a missing table from throwing a second time. Only SQLException is
			// caught here; any other exception goes on to onUpgrade's catch.
			db.execSQL("Drop table if exists " + table);
		}
	}

	/**
	 * Built once per DbManager instance and reused for later upgrades. Each WeiboDaoImpl creates
	 * its own DbManager, so each one has a separate map.
	 */
	protected Map<Integer, UpgradeDatabase> getUpgrades() {
		if (mapUpgrades == null) {
			mapUpgrades = new HashMap<Integer, UpgradeDatabase>();
			mapUpgrades.put(3, new UpgradeDatabase() {

				@Override
				public void upgrade(SQLiteDatabase db) {
					// A static flag that is set only when the stored version was below 3. Nothing
					// in this step resets it.
					User.before13 = true;
					// These four tables are not in onCreate, so once dropped they stay gone.
					db.execSQL("Drop table if exists merchant_info");
					db.execSQL("Drop table if exists IMAGE_CACHE_INFO");
					db.execSQL("Drop table if exists discount_info");
					db.execSQL("Drop table if exists merchant_discount_type_info");
					modify(
							db,
							"alter table user_info add column cipher varchar default null",
							"user_info");
				}
			});
			mapUpgrades.put(5, new UpgradeDatabase() {

				@Override
				public void upgrade(SQLiteDatabase db) {
					// These run after step 3 when both apply, and each ALTER is independent. One
					// failing drops tmp_merchant, and the ALTERs after it on that table then fail
					// and drop it again, which does no harm.
					modify(db, "alter table tmp_merchant add column prompt varchar","tmp_merchant");
					modify(db, "alter table tmp_merchant add column merchant_type integer ","tmp_merchant");
					modify(db, "alter table coupon add column coupon_code varchar","coupon");
					modify(db, "alter table coupon add column valid_date timestamp","coupon");
				}
			});
			mapUpgrades.put(6, new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					modify(db, "alter table advertisment add column exists_marketing integer","advertisment");
					modify(db, "alter table advertisment add column marketing_id varchar ","advertisment");
					// These tables are dropped outright rather than altered. onCreate recreates
					// tmp_merchant and store empty with their current columns at the end of the
					// upgrade.
					db.execSQL("drop table if exists tmp_merchant");
					db.execSQL("drop table if exists tmp_merchant_city");
					db.execSQL("drop table if exists store");
				}
			});
			mapUpgrades.put(7, new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					modify(db, "alter table my_card add column thumbnail text ","my_card");
					modify(db, "alter table my_card add column sort_index BIGINT default 0 ","my_card");
				}
			});
			mapUpgrades.put(8, new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					// Every saved card row is removed before the new my_card columns are added, so
					// the cards start again from an empty table.
					db.execSQL("delete from my_card");
					modify(db, "alter table my_card add column cipher varchar ","my_card");
					modify(db, "alter table my_card add column merchant_name varchar ","my_card");
					modify(db, "alter table user_info add column cipher_update_time varchar ","user_info");
				}
			});
			mapUpgrades.put(9, new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					// Same for city and store: cleared before their new columns are added. Store
					// is gone when step 6 ran in the same upgrade.
					db.execSQL("delete from city");
					modify(db, "delete from store", "store");
					// The city table is never dropped by an earlier step, so this ALTER normally
					// succeeds on the table that step 9 has just emptied.
					modify(db, "alter table city add column label varchar ","city");
					modify(db, "alter table store add column city varchar ","store");
					modify(db, "alter table store add column city_sort_key varchar ","store");
				}
			});
			mapUpgrades.put(10,new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					// These columns already appear in onCreate's user_info. modify only matters
					// here when an ALTER fails, and then the whole user_info table, with its rows,
					// is dropped and rebuilt.
					modify(db, "alter table user_info add column tel VARCHAR(11)", "user_info");
					modify(db, "alter table user_info add column uid VARCHAR(100)", "user_info");
					modify(db, "alter table user_info add column type VARCHAR(20)", "user_info");

					modify(db, "alter table advertisment add column type VARCHAR(50)","advertisment");
					modify(db, "alter table advertisment add column type_id VARCHAR(50)","advertisment");
					modify(db, "alter table advertisment add column merchant_id VARCHAR(50)","advertisment");

					modify(db, "alter table coupon add column description VARCHAR(255)","coupon");
					modify(db, "alter table coupon add column is_all_store VARCHAR(10)","coupon");

					// Example: starting from version 5, step 6 drops store, and this ALTER then
					// raises SQLException on the missing table. modify's DROP IF EXISTS does
					// nothing, and onCreate recreates store with coupon_id.
					modify(db, "alter table store add column coupon_id VARCHAR(40)","store");
				}
			});
			mapUpgrades.put(11,new UpgradeDatabase() {
				@Override
				public void upgrade(SQLiteDatabase db) {
					modify(db, "alter table advertisment add column category_label VARCHAR(50)","advertisment");
					// SQLite accepts ADD without the COLUMN keyword, so this has the same form as
					// the other ALTERs.
					modify(db, "alter table my_card add activate boolean default true","my_card");
				}
			});
		}
		return mapUpgrades;
	}
}
