package com.elteren.rentmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DbHelper extends SQLiteOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECK limits this table to a single row with id 1, so inserting a second profile
        // under any other id fails.
        db.execSQL("CREATE TABLE owner_profile(id INTEGER PRIMARY KEY CHECK(id=1),name TEXT NOT NULL,phone TEXT,pin_salt TEXT NOT NULL,pin_hash TEXT NOT NULL,created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        // Money columns across the schema are whole cents in INTEGER, so 1500.00 is stored as
        // 150000 and sums never meet floating-point rounding.
        db.execSQL("CREATE TABLE rooms(id INTEGER PRIMARY KEY AUTOINCREMENT,room_no TEXT NOT NULL,address TEXT,status TEXT NOT NULL DEFAULT 'VACANT',lock_admin_password TEXT,temp_lock_password TEXT,temp_lock_note TEXT,temp_lock_expires_at TEXT,market_value_cents INTEGER NOT NULL DEFAULT 0,area_milli_sqm INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tenants(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,wechat TEXT,wechat_note TEXT,phone TEXT,gender TEXT,id_number TEXT,id_address TEXT,active INTEGER NOT NULL DEFAULT 1,created_at TEXT NOT NULL)");
        // Reading columns default to -1 rather than 0, so "no reading recorded" stays distinct
        // from a real zero reading. Leases have no ON DELETE CASCADE from rooms or tenants. With
        // foreign keys enforced, a referenced room or tenant cannot be deleted.
        db.execSQL("CREATE TABLE leases(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,rent_cents INTEGER NOT NULL,deposit_cents INTEGER NOT NULL DEFAULT 0,property_fee_cents INTEGER NOT NULL DEFAULT 0,rent_includes_property INTEGER NOT NULL DEFAULT 1,pay_method TEXT,cycle_months INTEGER NOT NULL DEFAULT 1,next_base_date TEXT NOT NULL,base_day INTEGER NOT NULL,advance_days INTEGER NOT NULL DEFAULT 0,reminder_hour INTEGER NOT NULL DEFAULT 10,reminder_minute INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL DEFAULT 'ACTIVE',start_date TEXT NOT NULL,contract_start_date TEXT,contract_end_date TEXT,deposit_months INTEGER NOT NULL DEFAULT 0,water_price_cents INTEGER NOT NULL DEFAULT 0,electric_price_cents INTEGER NOT NULL DEFAULT 0,water_reading_milli INTEGER NOT NULL DEFAULT -1,electric_reading_milli INTEGER NOT NULL DEFAULT -1,broker_fee_cents INTEGER NOT NULL DEFAULT 0,property_unit_price_cents INTEGER NOT NULL DEFAULT 0,move_out_water_reading_milli INTEGER NOT NULL DEFAULT -1,move_out_electric_reading_milli INTEGER NOT NULL DEFAULT -1,end_date TEXT,FOREIGN KEY(room_id) REFERENCES rooms(id),FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
        db.execSQL("CREATE TABLE reminder_rules(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,days_before INTEGER NOT NULL,hour INTEGER NOT NULL,minute INTEGER NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        // The UNIQUE event_key makes SQLite reject a second row for the same event, so repeated
        // reminder runs cannot log one event twice.
        db.execSQL("CREATE TABLE reminder_history(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_no TEXT NOT NULL,tenant_name TEXT,event_type TEXT NOT NULL,reference_date TEXT,triggered_at TEXT NOT NULL,detail TEXT,event_key TEXT NOT NULL UNIQUE,read_at TEXT NOT NULL DEFAULT '')");
        // Both sort columns are descending, so newest-first listings can read the index in order,
        // with id breaking ties within one timestamp.
        db.execSQL("CREATE INDEX idx_reminder_history_triggered ON reminder_history(triggered_at DESC,id DESC)");
        db.execSQL("CREATE INDEX idx_reminder_history_lease ON reminder_history(lease_id,triggered_at DESC)");
        db.execSQL("CREATE INDEX idx_reminder_history_unread ON reminder_history(read_at,triggered_at DESC,id DESC)");
        // This table has no foreign key to rooms and is keyed by a text room_key, so its rows
        // outlive the rooms they describe. There is one row per year and room.
        db.execSQL("CREATE TABLE permanent_financial_ledger(year INTEGER NOT NULL,room_key TEXT NOT NULL,room_label TEXT NOT NULL DEFAULT '',rent_cents INTEGER NOT NULL DEFAULT 0,property_cents INTEGER NOT NULL DEFAULT 0,broker_cents INTEGER NOT NULL DEFAULT 0,maintenance_cents INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,PRIMARY KEY(year,room_key))");
        db.execSQL("CREATE INDEX idx_permanent_financial_ledger_year ON permanent_financial_ledger(year)");
        // Keyed per room and year with no foreign key, so a marker here stays after its room row
        // is gone.
        db.execSQL("CREATE TABLE deleted_bill_views(room_id INTEGER NOT NULL,year INTEGER NOT NULL,room_no TEXT NOT NULL DEFAULT '',address TEXT NOT NULL DEFAULT '',deleted_at TEXT NOT NULL,PRIMARY KEY(room_id,year))");
        db.execSQL("CREATE INDEX idx_deleted_bill_views_year ON deleted_bill_views(year,deleted_at DESC)");
        // The UNIQUE pair allows one row per lease and period whatever its status, so a reversed
        // payment still holds its period's slot. Unlike the media tables, payments do not cascade
        // from leases.
        db.execSQL("CREATE TABLE payments(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,period_base_date TEXT NOT NULL,due_date TEXT NOT NULL,amount_cents INTEGER NOT NULL,paid_at TEXT NOT NULL,method TEXT,note TEXT,status TEXT NOT NULL DEFAULT 'ACTIVE',reversed_at TEXT,reversal_note TEXT,rent_component_cents INTEGER NOT NULL DEFAULT 0,property_component_cents INTEGER NOT NULL DEFAULT 0,water_component_cents INTEGER NOT NULL DEFAULT 0,electric_component_cents INTEGER NOT NULL DEFAULT 0,other_component_cents INTEGER NOT NULL DEFAULT 0,water_reading_milli INTEGER NOT NULL DEFAULT -1,electric_reading_milli INTEGER NOT NULL DEFAULT -1,previous_water_reading_milli INTEGER NOT NULL DEFAULT -1,previous_electric_reading_milli INTEGER NOT NULL DEFAULT -1,other_note TEXT,property_cost_cents INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id),UNIQUE(lease_id,period_base_date))");
        db.execSQL("CREATE TABLE settlement_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id))");
        db.execSQL("CREATE TABLE lease_cost_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,event_date TEXT NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id),FOREIGN KEY(room_id) REFERENCES rooms(id))");
        db.execSQL("CREATE INDEX idx_lease_cost_events_room_date ON lease_cost_events(room_id,event_date,id)");
        db.execSQL("CREATE INDEX idx_lease_cost_events_lease_type ON lease_cost_events(lease_id,type,id)");
        db.execSQL("CREATE TABLE lease_tenants(lease_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,is_primary INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1,added_at TEXT NOT NULL,removed_at TEXT,PRIMARY KEY(lease_id,tenant_id),FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE,FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
        db.execSQL("CREATE TABLE lease_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE lease_media(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,phase TEXT NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,locked INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_lease_media_lease_phase ON lease_media(lease_id,phase,created_at)");
        db.execSQL("CREATE TABLE room_listing_media(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,replaces_source_path TEXT,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_room_listing_media_room_created ON room_listing_media(room_id,created_at,id)");
        db.execSQL("CREATE INDEX idx_room_listing_media_replaces ON room_listing_media(room_id,replaces_source_path)");
        // Each tenant keeps at most one file per side. Storing a new one means updating or
        // deleting the existing row first.
        db.execSQL("CREATE TABLE tenant_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,tenant_id INTEGER NOT NULL,side TEXT NOT NULL,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,UNIQUE(tenant_id,side),FOREIGN KEY(tenant_id) REFERENCES tenants(id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE room_expenses(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,amount_cents INTEGER NOT NULL,expense_date TEXT NOT NULL,category TEXT NOT NULL,note TEXT,created_at TEXT NOT NULL,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_room_expenses_room_date ON room_expenses(room_id,expense_date)");
        // These settings rows are written only in onCreate, which SQLiteOpenHelper runs once when
        // the database file is first created.
        db.execSQL("INSERT INTO settings(key,value) VALUES('default_reminder_time','10:00')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_early','你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_due','你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_overdue','你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。')");
    }

    /**
     * Matches only type 'table', so an index or view with the same name reports false.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            // The name is bound as a parameter, and any returned row means the table exists.
            return cursor.moveToFirst();
        }
    }

}
