package com.elteren.rentmanager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens rent_manager.db without write-ahead logging and with foreign keys enforced. Upgrades run
 * as cumulative, re-runnable "old < N" steps up to DB_VERSION.
 */
public final class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "rent_manager.db";
    /**
     * Raising this needs a matching "old < N" block in onUpgrade. Without one, existing installs
     * get the new version number but none of the schema change.
     */
    public static final int DB_VERSION = 26;

    // Shared SELECT prefix joining a lease with its room and primary tenant.
    private static final String LS = "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ";

    /**
     * Holds the application context, so the helper outliving an activity does not keep that
     * activity alive.
     */
    private final Context appContext;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context.getApplicationContext();
        // Must come before the first getWritableDatabase call. The journal mode is applied when
        // the connection opens.
        setWriteAheadLoggingEnabled(false);
        AppStorage.ensure(appContext);
        // Opening the writable database here runs onConfigure and any pending onUpgrade first. The
        // attachment migration therefore always sees the current schema, and AppStorage.ensure has
        // already run.
        migrateLegacyAttachments(getWritableDatabase());
        // Runs only after the schema is current and attachments are migrated, so the restore
        // writes into the final table layout.
        PermanentLedgerStore.restoreIfFresh(appContext, this);
    }

    /**
     * SQLite leaves foreign keys off on each new connection. Without this, the ON DELETE CASCADE
     * clauses on lease_tenants, lease_documents, lease_media and the other child tables would do
     * nothing. This runs before onUpgrade, so migration statements are also checked against these
     * constraints.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Every block whose threshold is above the stored version runs, in ascending order. A database
     * at version 9 runs steps 10 through 26. Added columns are wrapped in try/catch so a column
     * that already exists does not abort the rest of the upgrade. Tables and indexes use IF NOT
     * EXISTS for the same reason.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int v) {
        if (old < 2) {
            try {
                db.execSQL("ALTER TABLE tenants ADD COLUMN wechat_note TEXT");
            } catch (Exception ignored) {
            }
        }
        if (old < 3) {
            // INSERT OR IGNORE leaves any template the user already saved under this key
            // untouched.
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_early','你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。')");
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_due','你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。')");
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_overdue','你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。')");
        }
        if (old < 4) {
            try {
                // The NOT NULL default marks every payment that existed before this step as
                // ACTIVE.
                db.execSQL("ALTER TABLE payments ADD COLUMN status TEXT NOT NULL DEFAULT 'ACTIVE'");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN reversed_at TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN reversal_note TEXT");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS settlement_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id))");
        }
        if (old < 5) {
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN contract_end_date TEXT");
            } catch (Exception ignored) {
            }
        }
        if (old < 6) {
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN contract_start_date TEXT");
            } catch (Exception ignored) {
            }
            // Backfills only leases that already have a contract end date, and never overwrites a
            // start date that is already set.
            db.execSQL("UPDATE leases SET contract_start_date=start_date WHERE contract_end_date IS NOT NULL AND contract_start_date IS NULL");
        }
        if (old < 7) {
            try {
                db.execSQL("ALTER TABLE tenants ADD COLUMN gender TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE tenants ADD COLUMN id_number TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN lock_admin_password TEXT");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_tenants(lease_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,is_primary INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1,added_at TEXT NOT NULL,removed_at TEXT,PRIMARY KEY(lease_id,tenant_id),FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE,FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
            // Copies each lease's single tenant in as the primary tenant. The tenant is active
            // only when the lease status is ACTIVE. A null start_date becomes an empty added_at,
            // which satisfies NOT NULL. OR IGNORE skips pairs already present under the (lease_id,
            // tenant_id) key.
            db.execSQL("INSERT OR IGNORE INTO lease_tenants(lease_id,tenant_id,is_primary,active,added_at) SELECT id,tenant_id,1,CASE WHEN status='ACTIVE' THEN 1 ELSE 0 END,COALESCE(start_date,'') FROM leases");
        }
        if (old < 8) {
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN deposit_months INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
        }
        if (old < 9) {
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN property_fee_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN rent_includes_property INTEGER NOT NULL DEFAULT 1");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_documents(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,mime_type TEXT NOT NULL DEFAULT 'image/jpeg',image_blob BLOB NOT NULL,created_at TEXT NOT NULL,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        }
        if (old < 10) {
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN temp_lock_password TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN temp_lock_note TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN temp_lock_expires_at TEXT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN water_price_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN electric_price_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                // -1 means no meter reading recorded, not a zero reading. LS coalesces missing
                // readings to -1 for the same reason.
                db.execSQL("ALTER TABLE leases ADD COLUMN water_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN electric_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN rent_component_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN property_component_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN water_component_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN electric_component_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN other_component_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN water_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN electric_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN previous_water_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN previous_electric_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN other_note TEXT");
            } catch (Exception ignored) {
            }
            // Must run after all five component columns exist. A payment with no split is treated
            // as pure rent. For example, amount_cents 150000 with every component 0 gets
            // rent_component_cents 150000. Rows that already carry any component are left alone.
            db.execSQL("UPDATE payments SET rent_component_cents=amount_cents WHERE rent_component_cents=0 AND property_component_cents=0 AND water_component_cents=0 AND electric_component_cents=0 AND other_component_cents=0");
        }
        if (old < 11) {
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN market_value_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN broker_fee_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS room_expenses(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,amount_cents INTEGER NOT NULL,expense_date TEXT NOT NULL,category TEXT NOT NULL,note TEXT,created_at TEXT NOT NULL,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_room_expenses_room_date ON room_expenses(room_id,expense_date)");
        }
        if (old < 12) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tenant_documents(id INTEGER PRIMARY KEY AUTOINCREMENT,tenant_id INTEGER NOT NULL,side TEXT NOT NULL,mime_type TEXT NOT NULL DEFAULT 'image/jpeg',image_blob BLOB NOT NULL,updated_at TEXT NOT NULL,UNIQUE(tenant_id,side),FOREIGN KEY(tenant_id) REFERENCES tenants(id) ON DELETE CASCADE)");
        }
        if (old < 13) {
            try {
                db.execSQL("ALTER TABLE rooms ADD COLUMN area_milli_sqm INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN property_unit_price_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN move_out_water_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE leases ADD COLUMN move_out_electric_reading_milli INTEGER NOT NULL DEFAULT -1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("ALTER TABLE payments ADD COLUMN property_cost_cents INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            // Property cost per payment is the lease fee times the cycle length, with a cycle
            // below 1 counted as 1. For example, fee 5000 with cycle_months 3 gives 15000, and
            // cycle_months 0 gives 5000. Payments whose lease row is missing get 0. Nonzero values
            // are kept.
            db.execSQL("UPDATE payments SET property_cost_cents=COALESCE((SELECT property_fee_cents*MAX(1,cycle_months) FROM leases WHERE leases.id=payments.lease_id),0) WHERE property_cost_cents=0");
        }
        if (old < 14) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_media(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,phase TEXT NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,locked INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_media_lease_phase ON lease_media(lease_id,phase,created_at)");
        }
        if (old < 15) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tenant_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,tenant_id INTEGER NOT NULL,side TEXT NOT NULL,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,UNIQUE(tenant_id,side),FOREIGN KEY(tenant_id) REFERENCES tenants(id) ON DELETE CASCADE)");
            db.execSQL("DROP TABLE IF EXISTS lease_evidence_state");
        }
        if (old < 16) {
            db.execSQL("CREATE TABLE IF NOT EXISTS room_listing_media(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_room_listing_media_room_created ON room_listing_media(room_id,created_at,id)");
        }
        if (old < 17) {
            try {
                db.execSQL("ALTER TABLE room_listing_media ADD COLUMN replaces_source_path TEXT");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_room_listing_media_replaces ON room_listing_media(room_id,replaces_source_path)");
        }
        if (old < 18) {
            // Brings due_date back into line with period_base_date on every payment where the two
            // differ.
            db.execSQL("UPDATE payments SET due_date=period_base_date WHERE due_date<>period_base_date");
        }
        if (old < 19) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_cost_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,event_date TEXT NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id),FOREIGN KEY(room_id) REFERENCES rooms(id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_cost_events_room_date ON lease_cost_events(room_id,event_date,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_cost_events_lease_type ON lease_cost_events(lease_id,type,id)");
            // Moves each nonzero broker fee into a BROKER cost event dated at the contract start,
            // or the lease start if there is none. The NOT EXISTS guard keeps a re-run from adding
            // a second event for the same lease.
            db.execSQL("INSERT INTO lease_cost_events(lease_id,room_id,type,amount_cents,event_date,created_at,note) "
                    + "SELECT l.id,l.room_id,'BROKER',l.broker_fee_cents,COALESCE(l.contract_start_date,l.start_date),datetime('now'),'MIGRATED' FROM leases l "
                    + "WHERE COALESCE(l.broker_fee_cents,0)<>0 AND NOT EXISTS(SELECT 1 FROM lease_cost_events e WHERE e.lease_id=l.id AND e.type='BROKER')");
        }
        if (old < 20) {
            try {
                db.execSQL("ALTER TABLE tenants ADD COLUMN id_address TEXT");
            } catch (Exception ignored) {
            }
        }
        if (old < 21) {
            // event_key is UNIQUE, so inserting the same reminder event twice fails instead of
            // creating a duplicate row.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminder_history(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_no TEXT NOT NULL,tenant_name TEXT,event_type TEXT NOT NULL,"
                    + "reference_date TEXT,triggered_at TEXT NOT NULL,detail TEXT,event_key TEXT NOT NULL UNIQUE,read_at TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_triggered ON reminder_history(triggered_at DESC,id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_lease ON reminder_history(lease_id,triggered_at DESC)");
        }
        if (old < 22) {
            db.execSQL("CREATE TABLE IF NOT EXISTS permanent_financial_ledger(year INTEGER NOT NULL,room_key TEXT NOT NULL,room_label TEXT NOT NULL DEFAULT '',rent_cents INTEGER NOT NULL DEFAULT 0,property_cents INTEGER NOT NULL DEFAULT 0,broker_cents INTEGER NOT NULL DEFAULT 0,maintenance_cents INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,PRIMARY KEY(year,room_key))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_permanent_financial_ledger_year ON permanent_financial_ledger(year)");
        }
        if (old < 23) {
            db.execSQL("CREATE TABLE IF NOT EXISTS deleted_bill_views(room_id INTEGER NOT NULL,year INTEGER NOT NULL,room_no TEXT NOT NULL DEFAULT '',address TEXT NOT NULL DEFAULT '',deleted_at TEXT NOT NULL,PRIMARY KEY(room_id,year))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_deleted_bill_views_year ON deleted_bill_views(year,deleted_at DESC)");
        }
        if (old < 24) {
            // The first bound value is the new text and the second is the previous default. A
            // template is replaced only when its stored value still equals that default exactly,
            // so user edits survive.
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_early' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。", "您好，{姓名}，提醒一下：{房间}本期房租{金额}元，应收日为{应收日}，请按约定时间安排缴纳，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_due' AND value=?",
                    new Object[]{"你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。", "您好，{姓名}，今天是{房间}本期房租应收日，应收金额{金额}元，请及时缴纳，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_overdue' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。", "您好，{姓名}，{房间}本期房租{金额}元应于{应收日}缴纳，目前已逾期{逾期天数}天，请尽快处理，谢谢。"});
        }
        if (old < 25) {
            // Same exact-match rule as step 24. Templates matching neither default are not
            // touched.
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_early' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。", "你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，记得按时交一下，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_due' AND value=?",
                    new Object[]{"你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。", "你好，今天是{房间}这期房租的应收日，本期 {金额} 元，麻烦今天转一下，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_overdue' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。", "你好，{房间}这期房租 {金额} 元，{应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦尽快转一下，已经转了就不用管这条，谢谢。"});
        }
        if (old < 26) {
            try {
                // A reminder_history table created by step 21 here already has read_at. On that
                // table the ALTER fails and is ignored.
                db.execSQL("ALTER TABLE reminder_history ADD COLUMN read_at TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
            }
            // Marks every reminder that existed before this version as read at its trigger time.
            // Only reminders written after the upgrade start out with an empty read_at.
            db.execSQL("UPDATE reminder_history SET read_at=triggered_at WHERE COALESCE(read_at,'')=''");
            // Ordered by read_at first, so lookups filtered on read_at can return newest-first
            // through this index.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_unread ON reminder_history(read_at,triggered_at DESC,id DESC)");
        }
    }

}
