/*
 * Stores every record of a rent-management app in one SQLite database and offers typed read and
 * write methods over it: rooms, leases, tenants, payments, deposit settlements, broker cost
 * events, room expenses, media and document files, reminders and a permanent yearly ledger. The
 * constructor opens the database, which runs onCreate or the stepwise onUpgrade, then moves old
 * blob attachments into files and lets PermanentLedgerStore restore ledger rows into an empty
 * database. A lease moves through addLease, then markPaid calls that each advance next_base_date
 * by one cycle, an optional reversePayment that steps back exactly one cycle, and
 * moveOutWithSettlement. After move-out its room can be archived and finally folded into
 * permanent_financial_ledger by permanentlyDeleteArchivedRoom. Money is held as integer cents,
 * meter readings and floor area in thousandths, and dates as ISO text matched by substr prefixes;
 * many writes call backupNow once their work commits.
 */
package com.elteren.rentmanager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DbHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper; a different name opens a separate, empty database
     * rather than renaming the existing one.
     */
    public static final String DB_NAME = "rent_manager.db";
    /**
     * SQLiteOpenHelper compares this with the stored version on open and passes the stored one to
     * onUpgrade, so every increase needs a new old<N block in onUpgrade and the same final schema
     * in onCreate.
     */
    public static final int DB_VERSION = 26;

    // Shared SELECT prefix joining a lease with its room and primary tenant.
    private static final String LEASE_SELECT = "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ";

    /**
     * The application context stays valid for the life of the process, unlike an activity context;
     * it is passed to AttachmentStore, EvidenceStore, LocalAutoBackup and PermanentLedgerStore.
     */
    private final Context appContext;

    /**
     * Construction does real work in a fixed order: connection settings, storage preparation,
     * opening the database (which creates or upgrades the schema), moving legacy attachments, and
     * the ledger restore. Whatever thread builds this helper runs all of it.
     */
    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context.getApplicationContext();
        // Set before the first getWritableDatabase call below, since the journal mode is applied
        // when the connection is opened.
        setWriteAheadLoggingEnabled(false);
        // Runs before the migration below, which writes attachment files through AttachmentStore.
        AppStorage.ensure(appContext);
        // Opening the writable database here runs onCreate or onUpgrade first, so
        // migrateLegacyAttachments always sees the current schema; on a fresh install the legacy
        // tables never exist and the migration returns at once.
        migrateLegacyAttachments(getWritableDatabase());
        // Runs last, after any migrated rows exist, and receives this helper rather than a raw
        // database handle.
        PermanentLedgerStore.restoreIfFresh(appContext, this);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int newVersion) {
        if (old < 2) {
            try {
                // Existing tenants get NULL here, which the lease selects turn into an empty
                // string with COALESCE.
                db.execSQL("ALTER TABLE tenants ADD COLUMN wechat_note TEXT");
            } catch (Exception ignored) {
            }
        }
        if (old < 3) {
            // INSERT OR IGNORE keeps any template already saved under the same key; only missing
            // keys get the default text, the same text onCreate writes.
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_early','你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。')");
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_due','你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。')");
            db.execSQL("INSERT OR IGNORE INTO settings(key,value) VALUES('rent_message_template_overdue','你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。')");
        }
        if (old < 4) {
            try {
                // Existing payments become ACTIVE through the column default, which matters
                // because every total later excludes rows whose status is not ACTIVE.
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
            // Holds the deposit refund and deduction rows written by moveOutWithSettlement; its
            // reference to leases has no cascade, so its rows must be deleted before their lease.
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
            // Only leases that already have a contract end get start_date copied in as contract
            // start, and rows that already have a contract start keep it.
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
            // The composite primary key allows one link per tenant per lease; removal is recorded
            // with active=0 and removed_at instead of deleting the row, so history stays visible
            // to listTenantsForLease.
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_tenants(lease_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,is_primary INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1,added_at TEXT NOT NULL,removed_at TEXT,PRIMARY KEY(lease_id,tenant_id),FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE,FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
            // Backfills one primary link per existing lease from leases.tenant_id; the link is
            // active only for ACTIVE leases, and a missing start_date becomes an empty added_at so
            // the NOT NULL column accepts it.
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
                // Existing leases default to 1, the same fallback LEASE_SELECT applies with
                // COALESCE, so property fees count as included unless a lease says otherwise.
                db.execSQL("ALTER TABLE leases ADD COLUMN rent_includes_property INTEGER NOT NULL DEFAULT 1");
            } catch (Exception ignored) {
            }
            // Blob-based contract images; on each start migrateLegacyAttachments copies any rows
            // here into files, fills lease_document_files and drops this table.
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
                // -1 means no meter reading recorded, not a zero reading. LEASE_SELECT coalesces
                // missing readings to -1 for the same reason.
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
            // Before component columns existed a payment carried only its total; rows whose five
            // components are all zero get the whole amount as rent, so totals that sum
            // rent_component_cents still include them.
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
            // Blob-based tenant documents, one per tenant and side; migrateLegacyAttachments moves
            // these into files and drops the table as well.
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
            // Backfills each payment's property cost as the lease's monthly fee times its cycle
            // length, with a cycle below 1 counted as 1: a 5000-cent fee on a 3-month cycle gives
            // 15000. A payment whose lease row is gone gets 0 through COALESCE.
            db.execSQL("UPDATE payments SET property_cost_cents=COALESCE((SELECT property_fee_cents*MAX(1,cycle_months) FROM leases WHERE leases.id=payments.lease_id),0) WHERE property_cost_cents=0");
        }
        if (old < 14) {
            // Media rows point at files through relative_path, which is unique; locked is set at
            // move-out or by lockLeaseMediaPhase and makes deleteLeaseMedia refuse the row.
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_media(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,phase TEXT NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,locked INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_media_lease_phase ON lease_media(lease_id,phase,created_at)");
        }
        if (old < 15) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tenant_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,tenant_id INTEGER NOT NULL,side TEXT NOT NULL,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,UNIQUE(tenant_id,side),FOREIGN KEY(tenant_id) REFERENCES tenants(id) ON DELETE CASCADE)");
            // Removes lease_evidence_state when present; nothing in this class reads that table.
            db.execSQL("DROP TABLE IF EXISTS lease_evidence_state");
        }
        if (old < 16) {
            // Listing media per room; the cascade removes rows along with their room, while files
            // on disk are removed only where code deletes them explicitly.
            db.execSQL("CREATE TABLE IF NOT EXISTS room_listing_media(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_room_listing_media_room_created ON room_listing_media(room_id,created_at,id)");
        }
        if (old < 17) {
            try {
                // Path of the media this entry replaces; NULL means none, and listRoomListingMedia
                // reports NULL as an empty string.
                db.execSQL("ALTER TABLE room_listing_media ADD COLUMN replaces_source_path TEXT");
            } catch (Exception ignored) {
            }
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_room_listing_media_replaces ON room_listing_media(room_id,replaces_source_path)");
        }
        if (old < 18) {
            // Sets every payment's due date to its period base date, so the two columns hold the
            // same value for rows that existed before this step.
            db.execSQL("UPDATE payments SET due_date=period_base_date WHERE due_date<>period_base_date");
        }
        if (old < 19) {
            // Broker fees become dated events so that a change can be posted as an adjustment, or
            // as a reversal plus repost, instead of overwriting one number; updateLease writes
            // such events.
            db.execSQL("CREATE TABLE IF NOT EXISTS lease_cost_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,event_date TEXT NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id),FOREIGN KEY(room_id) REFERENCES rooms(id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_cost_events_room_date ON lease_cost_events(room_id,event_date,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_lease_cost_events_lease_type ON lease_cost_events(lease_id,type,id)");
            // Copies each lease's nonzero stored broker fee into a BROKER event dated on its
            // contract start, or on start_date when there is none, with note MIGRATED; the NOT
            // EXISTS check keeps a lease that already has a BROKER event from getting a second
            // one.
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
            // event_key is unique so recordReminderHistory can insert with CONFLICT_IGNORE and
            // record each reminder event only once.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminder_history(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_no TEXT NOT NULL,tenant_name TEXT,event_type TEXT NOT NULL,"
                    + "reference_date TEXT,triggered_at TEXT NOT NULL,detail TEXT,event_key TEXT NOT NULL UNIQUE,read_at TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_triggered ON reminder_history(triggered_at DESC,id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_lease ON reminder_history(lease_id,triggered_at DESC)");
        }
        if (old < 22) {
            // One row per year and room_key, where room_key comes from durableRoomKey and outlives
            // the room row itself.
            db.execSQL("CREATE TABLE IF NOT EXISTS permanent_financial_ledger(year INTEGER NOT NULL,room_key TEXT NOT NULL,room_label TEXT NOT NULL DEFAULT '',rent_cents INTEGER NOT NULL DEFAULT 0,property_cents INTEGER NOT NULL DEFAULT 0,broker_cents INTEGER NOT NULL DEFAULT 0,maintenance_cents INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,PRIMARY KEY(year,room_key))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_permanent_financial_ledger_year ON permanent_financial_ledger(year)");
        }
        if (old < 23) {
            // Markers that hide a room's bill for one year; year 0 is written by
            // deleteAllBillViewsForRoom and matches every year in isBillViewDeleted.
            db.execSQL("CREATE TABLE IF NOT EXISTS deleted_bill_views(room_id INTEGER NOT NULL,year INTEGER NOT NULL,room_no TEXT NOT NULL DEFAULT '',address TEXT NOT NULL DEFAULT '',deleted_at TEXT NOT NULL,PRIMARY KEY(room_id,year))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_deleted_bill_views_year ON deleted_bill_views(year,deleted_at DESC)");
        }
        if (old < 24) {
            // Each statement binds the replacement text first and the text to match second, so a
            // template is rewritten only while it still holds that earlier default; a template the
            // user edited no longer matches and stays as it is.
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_early' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。", "您好，{姓名}，提醒一下：{房间}本期房租{金额}元，应收日为{应收日}，请按约定时间安排缴纳，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_due' AND value=?",
                    new Object[]{"你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。", "您好，{姓名}，今天是{房间}本期房租应收日，应收金额{金额}元，请及时缴纳，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_overdue' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。", "您好，{姓名}，{房间}本期房租{金额}元应于{应收日}缴纳，目前已逾期{逾期天数}天，请尽快处理，谢谢。"});
        }
        if (old < 25) {
            // Same pattern against another earlier default; both steps end at the wording onCreate
            // writes for new installs.
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_early' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。", "你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，记得按时交一下，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_due' AND value=?",
                    new Object[]{"你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。", "你好，今天是{房间}这期房租的应收日，本期 {金额} 元，麻烦今天转一下，谢谢。"});
            db.execSQL("UPDATE settings SET value=? WHERE key='rent_message_template_overdue' AND value=?",
                    new Object[]{"你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。", "你好，{房间}这期房租 {金额} 元，{应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦尽快转一下，已经转了就不用管这条，谢谢。"});
        }
        if (old < 26) {
            try {
                // The try block lets a database created at version 21, whose table already has
                // read_at, pass this step.
                db.execSQL("ALTER TABLE reminder_history ADD COLUMN read_at TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
            }
            // Marks all history that existed before this upgrade as read, stamped with its own
            // trigger time, so only reminders recorded afterwards count as unread.
            db.execSQL("UPDATE reminder_history SET read_at=triggered_at WHERE COALESCE(read_at,'')=''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_history_unread ON reminder_history(read_at,triggered_at DESC,id DESC)");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHECK(id=1) allows a single owner row; hasOwner, verifyPin and ownerName all read id 1,
        // and createOwner fails once that row exists.
        db.execSQL("CREATE TABLE owner_profile(id INTEGER PRIMARY KEY CHECK(id=1),name TEXT NOT NULL,phone TEXT,pin_salt TEXT NOT NULL,pin_hash TEXT NOT NULL,created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE rooms(id INTEGER PRIMARY KEY AUTOINCREMENT,room_no TEXT NOT NULL,address TEXT,status TEXT NOT NULL DEFAULT 'VACANT',lock_admin_password TEXT,temp_lock_password TEXT,temp_lock_note TEXT,temp_lock_expires_at TEXT,market_value_cents INTEGER NOT NULL DEFAULT 0,area_milli_sqm INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tenants(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,wechat TEXT,wechat_note TEXT,phone TEXT,gender TEXT,id_number TEXT,id_address TEXT,active INTEGER NOT NULL DEFAULT 1,created_at TEXT NOT NULL)");
        // Meter reading columns default to -1 for no reading; base_day keeps the day of month that
        // RentDateCalculator receives when advancing next_base_date, so short months do not shift
        // later periods.
        db.execSQL("CREATE TABLE leases(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,rent_cents INTEGER NOT NULL,deposit_cents INTEGER NOT NULL DEFAULT 0,property_fee_cents INTEGER NOT NULL DEFAULT 0,rent_includes_property INTEGER NOT NULL DEFAULT 1,pay_method TEXT,cycle_months INTEGER NOT NULL DEFAULT 1,next_base_date TEXT NOT NULL,base_day INTEGER NOT NULL,advance_days INTEGER NOT NULL DEFAULT 0,reminder_hour INTEGER NOT NULL DEFAULT 10,reminder_minute INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL DEFAULT 'ACTIVE',start_date TEXT NOT NULL,contract_start_date TEXT,contract_end_date TEXT,deposit_months INTEGER NOT NULL DEFAULT 0,water_price_cents INTEGER NOT NULL DEFAULT 0,electric_price_cents INTEGER NOT NULL DEFAULT 0,water_reading_milli INTEGER NOT NULL DEFAULT -1,electric_reading_milli INTEGER NOT NULL DEFAULT -1,broker_fee_cents INTEGER NOT NULL DEFAULT 0,property_unit_price_cents INTEGER NOT NULL DEFAULT 0,move_out_water_reading_milli INTEGER NOT NULL DEFAULT -1,move_out_electric_reading_milli INTEGER NOT NULL DEFAULT -1,end_date TEXT,FOREIGN KEY(room_id) REFERENCES rooms(id),FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
        db.execSQL("CREATE TABLE reminder_rules(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,days_before INTEGER NOT NULL,hour INTEGER NOT NULL,minute INTEGER NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        // read_at is an empty string rather than NULL while unread; queries also wrap it in
        // COALESCE so either form counts as unread.
        db.execSQL("CREATE TABLE reminder_history(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_no TEXT NOT NULL,tenant_name TEXT,event_type TEXT NOT NULL,reference_date TEXT,triggered_at TEXT NOT NULL,detail TEXT,event_key TEXT NOT NULL UNIQUE,read_at TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX idx_reminder_history_triggered ON reminder_history(triggered_at DESC,id DESC)");
        db.execSQL("CREATE INDEX idx_reminder_history_lease ON reminder_history(lease_id,triggered_at DESC)");
        db.execSQL("CREATE INDEX idx_reminder_history_unread ON reminder_history(read_at,triggered_at DESC,id DESC)");
        db.execSQL("CREATE TABLE permanent_financial_ledger(year INTEGER NOT NULL,room_key TEXT NOT NULL,room_label TEXT NOT NULL DEFAULT '',rent_cents INTEGER NOT NULL DEFAULT 0,property_cents INTEGER NOT NULL DEFAULT 0,broker_cents INTEGER NOT NULL DEFAULT 0,maintenance_cents INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,PRIMARY KEY(year,room_key))");
        db.execSQL("CREATE INDEX idx_permanent_financial_ledger_year ON permanent_financial_ledger(year)");
        db.execSQL("CREATE TABLE deleted_bill_views(room_id INTEGER NOT NULL,year INTEGER NOT NULL,room_no TEXT NOT NULL DEFAULT '',address TEXT NOT NULL DEFAULT '',deleted_at TEXT NOT NULL,PRIMARY KEY(room_id,year))");
        db.execSQL("CREATE INDEX idx_deleted_bill_views_year ON deleted_bill_views(year,deleted_at DESC)");
        // UNIQUE(lease_id,period_base_date) allows one payment row per billing period; markPaid
        // relies on it to detect an existing row and revive a REVERSED one instead of adding a
        // second.
        db.execSQL("CREATE TABLE payments(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,period_base_date TEXT NOT NULL,due_date TEXT NOT NULL,amount_cents INTEGER NOT NULL,paid_at TEXT NOT NULL,method TEXT,note TEXT,status TEXT NOT NULL DEFAULT 'ACTIVE',reversed_at TEXT,reversal_note TEXT,rent_component_cents INTEGER NOT NULL DEFAULT 0,property_component_cents INTEGER NOT NULL DEFAULT 0,water_component_cents INTEGER NOT NULL DEFAULT 0,electric_component_cents INTEGER NOT NULL DEFAULT 0,other_component_cents INTEGER NOT NULL DEFAULT 0,water_reading_milli INTEGER NOT NULL DEFAULT -1,electric_reading_milli INTEGER NOT NULL DEFAULT -1,previous_water_reading_milli INTEGER NOT NULL DEFAULT -1,previous_electric_reading_milli INTEGER NOT NULL DEFAULT -1,other_note TEXT,property_cost_cents INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id),UNIQUE(lease_id,period_base_date))");
        db.execSQL("CREATE TABLE settlement_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id))");
        db.execSQL("CREATE TABLE lease_cost_events(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,room_id INTEGER NOT NULL,type TEXT NOT NULL,amount_cents INTEGER NOT NULL,event_date TEXT NOT NULL,created_at TEXT NOT NULL,note TEXT,FOREIGN KEY(lease_id) REFERENCES leases(id),FOREIGN KEY(room_id) REFERENCES rooms(id))");
        db.execSQL("CREATE INDEX idx_lease_cost_events_room_date ON lease_cost_events(room_id,event_date,id)");
        db.execSQL("CREATE INDEX idx_lease_cost_events_lease_type ON lease_cost_events(lease_id,type,id)");
        // is_primary marks the main contact, which saveLeaseTenants and setPrimaryTenant keep in
        // step with leases.tenant_id.
        db.execSQL("CREATE TABLE lease_tenants(lease_id INTEGER NOT NULL,tenant_id INTEGER NOT NULL,is_primary INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1,added_at TEXT NOT NULL,removed_at TEXT,PRIMARY KEY(lease_id,tenant_id),FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE,FOREIGN KEY(tenant_id) REFERENCES tenants(id))");
        db.execSQL("CREATE TABLE lease_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE lease_media(id INTEGER PRIMARY KEY AUTOINCREMENT,lease_id INTEGER NOT NULL,phase TEXT NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,locked INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(lease_id) REFERENCES leases(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_lease_media_lease_phase ON lease_media(lease_id,phase,created_at)");
        db.execSQL("CREATE TABLE room_listing_media(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,media_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,mime_type TEXT NOT NULL,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,created_at TEXT NOT NULL,replaces_source_path TEXT,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_room_listing_media_room_created ON room_listing_media(room_id,created_at,id)");
        db.execSQL("CREATE INDEX idx_room_listing_media_replaces ON room_listing_media(room_id,replaces_source_path)");
        db.execSQL("CREATE TABLE tenant_document_files(id INTEGER PRIMARY KEY AUTOINCREMENT,tenant_id INTEGER NOT NULL,side TEXT NOT NULL,mime_type TEXT NOT NULL,relative_path TEXT NOT NULL UNIQUE,sha256 TEXT NOT NULL,size_bytes INTEGER NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,UNIQUE(tenant_id,side),FOREIGN KEY(tenant_id) REFERENCES tenants(id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE room_expenses(id INTEGER PRIMARY KEY AUTOINCREMENT,room_id INTEGER NOT NULL,amount_cents INTEGER NOT NULL,expense_date TEXT NOT NULL,category TEXT NOT NULL,note TEXT,created_at TEXT NOT NULL,FOREIGN KEY(room_id) REFERENCES rooms(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_room_expenses_room_date ON room_expenses(room_id,expense_date)");
        // Seeds default settings; a plain INSERT is enough because the table was just created.
        db.execSQL("INSERT INTO settings(key,value) VALUES('default_reminder_time','10:00')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_early','你好，{房间}这期房租 {金额} 元，{应收日} 到期，提前跟你说一声，到时候转一下就行，谢谢。')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_due','你好，今天是{房间}这期房租的应收日，本期 {金额} 元，方便的话今天转一下，谢谢。')");
        db.execSQL("INSERT INTO settings(key,value) VALUES('rent_message_template_overdue','你好，{房间}这期房租 {金额} 元原本是 {应收日} 应收，现在已经过了 {逾期天数} 天。还没转的话麻烦抽空转一下；如果已经转了，就忽略这条，谢谢。')");
    }

    /**
     * Looks the name up in sqlite_master; true when a table of that name exists.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Form data for one tenant. A tenantId of 0, or one not active on the lease, makes
     * saveLeaseTenants insert a new tenant row; the string fields start empty so unset ones are
     * stored as empty text.
     */
    public static final class TenantInput {
        public long tenantId;
        public String name = "";
        public String gender = "";
        public String idNumber = "";
        public String idAddress = "";
        public String wechat = "";
        public String wechatNote = "";
        public String phone = "";
    }

    /**
     * Moves images from the old blob tables into files: each row is written through
     * AttachmentStore, recorded in the file-backed table under the same id, and the old table is
     * dropped, all in one transaction. If anything fails the transaction rolls back, the files
     * written so far are deleted, and the old tables remain for the next start to try again. Rows
     * already present in the new tables are skipped, so a rerun does not duplicate them.
     */
    private void migrateLegacyAttachments(SQLiteDatabase database) {
        boolean oldLeaseDocuments = tableExists(database, "lease_documents");
        boolean oldTenantDocuments = tableExists(database, "tenant_documents");
        // Neither table exists on fresh installs or after a completed migration, so the usual cost
        // is two sqlite_master lookups.
        if (!oldLeaseDocuments && !oldTenantDocuments) return;
        boolean changed = false;
        // Paths written in this pass, kept so they can be removed when the transaction does not
        // commit.
        ArrayList<String> written = new ArrayList<>();
        boolean success = false;
        database.beginTransaction();
        try {
            if (oldLeaseDocuments) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT id,lease_id,sort_order,mime_type,image_blob,created_at FROM lease_documents ORDER BY id", null)) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        long leaseId = cursor.getLong(1);
                        int sort = cursor.getInt(2);
                        String storedMime = cursor.getString(3);
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM lease_document_files WHERE id=? LIMIT 1", new String[]{String.valueOf(id)})) {
                            // An id already in lease_document_files means this row was copied
                            // before; it is skipped, and the old table is still dropped below.
                            if (existing.moveToFirst()) continue;
                        }
                        AttachmentStore.Stored stored = AttachmentStore.writeLeaseDocument(
                                appContext, leaseId, cursor.getBlob(4), storedMime);
                        written.add(stored.relativePath);
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("lease_id", leaseId);
                        values.put("sort_order", sort);
                        // The new column is NOT NULL, so a missing type is stored as image/jpeg.
                        values.put("mime_type", storedMime == null ? "image/jpeg" : storedMime);
                        values.put("relative_path", stored.relativePath);
                        values.put("sha256", stored.sha256);
                        values.put("size_bytes", stored.sizeBytes);
                        values.put("created_at", cursor.getString(5));
                        // insertOrThrow turns a constraint conflict into an exception, which rolls
                        // back the whole migration instead of dropping the old table with a row
                        // lost.
                        database.insertOrThrow("lease_document_files", null, values);
                        changed = true;
                    }
                }
                // Dropped only after every row has a file-backed copy, inside the same
                // transaction.
                database.execSQL("DROP TABLE lease_documents");
            }
            if (oldTenantDocuments) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT id,tenant_id,side,mime_type,image_blob,updated_at FROM tenant_documents ORDER BY id", null)) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        long tenantId = cursor.getLong(1);
                        String side = cursor.getString(2);
                        String mime = cursor.getString(3);
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM tenant_document_files WHERE id=? OR (tenant_id=? AND side=?) LIMIT 1",
                                new String[]{String.valueOf(id), String.valueOf(tenantId), side})) {
                            if (existing.moveToFirst()) continue;
                        }
                        AttachmentStore.Stored stored = AttachmentStore.writeTenantDocument(
                                appContext, tenantId, side, cursor.getBlob(4), mime);
                        written.add(stored.relativePath);
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("tenant_id", tenantId);
                        values.put("side", side);
                        values.put("mime_type", mime == null ? "image/jpeg" : mime);
                        values.put("relative_path", stored.relativePath);
                        values.put("sha256", stored.sha256);
                        values.put("size_bytes", stored.sizeBytes);
                        values.put("updated_at", cursor.getString(5));
                        database.insertOrThrow("tenant_document_files", null, values);
                        changed = true;
                    }
                }
                database.execSQL("DROP TABLE tenant_documents");
            }
            database.setTransactionSuccessful();
            success = true;
        } catch (Exception exception) {
            Log.e("RentManagerDb", "legacy attachment migration failed", exception);
        } finally {
            database.endTransaction();
            // Runs after endTransaction; when nothing committed, the files listed in written have
            // no rows pointing at them and are removed.
            if (!success) for (String path : written) AttachmentStore.delete(appContext, path);
        }
        if (success && changed) {
            try {
                // VACUUM cannot run inside a transaction, so it comes after endTransaction; it
                // rebuilds the file to give back the space the dropped blobs held, and a failure
                // only logs a warning.
                database.execSQL("VACUUM");
            } catch (Exception exception) {
                Log.w("RentManagerDb", "vacuum after attachment migration failed", exception);
            }
        }
    }

    /**
     * Hands the application context to LocalAutoBackup; write methods call it once their own work
     * has finished.
     */
    private void backupNow() { LocalAutoBackup.save(appContext); }

    /**
     * True once the owner row with id 1, written by createOwner, exists.
     */
    public boolean hasOwner() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM owner_profile WHERE id=1", null)) {
            return c.moveToFirst();
        }
    }

    /** Returns the new owner's PIN, which is shown once: only its salted hash is kept. */
    public String createOwner(String name, String phone) {
        // Blank or null names are rejected before any PIN is generated.
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("姓名不能为空");
        // Draws a number from 0 to 999999 and zero-pads it to six digits, so 42 becomes 000042;
        // the plain PIN exists only in memory and in the return value.
        String rawPin = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        String salt = SecurityUtil.newSalt();
        ContentValues cv = new ContentValues();
        cv.put("id", 1); cv.put("name", name.trim()); cv.put("phone", phone == null ? "" : phone.trim());
        // The hash comes from SecurityUtil.hashPin with a fresh salt, and verifyPin recomputes it
        // later with the stored salt.
        cv.put("pin_salt", salt); cv.put("pin_hash", SecurityUtil.hashPin(rawPin, salt));
        cv.put("created_at", LocalDateTime.now().toString());
        // id 1 is the primary key, so a second call throws instead of replacing the existing owner
        // and PIN.
        getWritableDatabase().insertOrThrow("owner_profile", null, cv);
        backupNow();
        return rawPin;
    }

    /**
     * Returns false when no owner exists; otherwise hashes the given PIN with the stored salt and
     * compares the result with the stored hash through SecurityUtil.constantEquals.
     */
    public boolean verifyPin(String pin) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT pin_salt,pin_hash FROM owner_profile WHERE id=1", null)) {
            return c.moveToFirst() && SecurityUtil.constantEquals(
                    SecurityUtil.hashPin(pin, c.getString(0)), c.getString(1));
        }
    }

    /**
     * Falls back to a fixed default label when no owner has been created yet.
     */
    public String ownerName() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM owner_profile WHERE id=1", null)) {
            return c.moveToFirst() ? c.getString(0) : "房东";
        }
    }

    /**
     * def is returned only when the key has no row; a stored empty string comes back as it is.
     */
    public String getSetting(String key, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : def;
        }
    }
    /**
     * CONFLICT_REPLACE turns the insert into an upsert on the key column, so setting a key twice
     * keeps only the latest value.
     */
    public void setSetting(String key, String value) {
        ContentValues v = new ContentValues(); v.put("key", key); v.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        backupNow();
    }

    /**
     * Cover paths live in settings under one key per room, e.g. room 7 uses room_cover_7;
     * permanentlyDeleteArchivedRoom deletes that key and clearEditableManagedDocumentsKeepArchives
     * removes every key with this prefix.
     */
    private String roomCoverKey(long roomId) {
        return "room_cover_" + roomId;
    }

    /**
     * Ids of 0 or less return an empty string without a query; empty also means no cover is set.
     */
    public String roomCoverPath(long roomId) {
        if (roomId <= 0) return "";
        return getSetting(roomCoverKey(roomId), "");
    }

    /**
     * A null path is stored as empty text, which roomCoverPath treats the same as no cover.
     */
    public void setRoomCoverPath(long roomId, String relativePath) {
        if (roomId <= 0) return;
        setSetting(roomCoverKey(roomId), relativePath == null ? "" : relativePath.trim());
    }

    /**
     * Clears the cover only while it still points at the given path, so removing a media file that
     * is not the cover leaves the cover alone.
     */
    public void clearRoomCoverIfMatches(long roomId, String relativePath) {
        if (roomId <= 0 || relativePath == null || relativePath.isEmpty()) return;
        if (relativePath.equals(roomCoverPath(roomId))) setRoomCoverPath(roomId, "");
    }

    /**
     * Returns the lowest id among non-archived rooms with that trimmed number, or 0 when the
     * number is blank or nothing matches.
     */
    public long roomIdByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return 0;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM rooms WHERE room_no=? AND status<>'ARCHIVED' ORDER BY id LIMIT 1",
                new String[]{roomNo.trim()})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Creates or edits a room as VACANT in one transaction and returns its id. A new entry (roomId
     * 0 or less) reuses an existing row with the same number, preferring VACANT, then ARCHIVED,
     * then other statuses, lowest id first, and throws if the chosen row is RENTED. An edit fails
     * when another non-archived row already has the number. Negative market value or area is
     * rejected before the transaction opens.
     */
    public long saveVacantRoom(long roomId, String roomNo, String address,
                               long marketValueCents, long areaMilliSqm) {
        String normalizedRoomNo = roomNo == null ? "" : roomNo.trim();
        if (normalizedRoomNo.isEmpty()) throw new IllegalArgumentException("房间号必填");
        if (marketValueCents < 0 || areaMilliSqm < 0) throw new IllegalArgumentException("房间资料不能为负数");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (roomId <= 0) {
                try (Cursor c = db.rawQuery(
                        "SELECT id,status FROM rooms WHERE room_no=? "
                                + "ORDER BY CASE status WHEN 'VACANT' THEN 0 WHEN 'ARCHIVED' THEN 1 ELSE 2 END,id LIMIT 1",
                        new String[]{normalizedRoomNo})) {
                    if (c.moveToFirst()) {
                        roomId = c.getLong(0);
                        // A RENTED row is chosen only when no VACANT or ARCHIVED row has the
                        // number, because those sort first; a reused ARCHIVED row comes back as
                        // VACANT through the update below.
                        if ("RENTED".equals(c.getString(1)))
                            throw new IllegalArgumentException(
                                    "房间 " + normalizedRoomNo + " 当前已在租，不能重复使用");
                    }
                }
            } else {
                // The edited room itself is excluded by id, so keeping its own number is allowed;
                // archived rooms with the same number are ignored.
                try (Cursor c = db.rawQuery(
                        "SELECT id,status FROM rooms WHERE room_no=? AND id<>? AND status<>'ARCHIVED' ORDER BY id LIMIT 1",
                        new String[]{normalizedRoomNo, String.valueOf(roomId)})) {
                    if (c.moveToFirst()) {
                        boolean rented = "RENTED".equals(c.getString(1));
                        throw new IllegalArgumentException(rented
                                ? "房间 " + normalizedRoomNo + " 当前已在租，不能重复使用"
                                : "房间号 " + normalizedRoomNo + " 已存在");
                    }
                }
            }
            ContentValues values = new ContentValues();
            values.put("room_no", normalizedRoomNo);
            values.put("address", address == null ? "" : address.trim());
            values.put("market_value_cents", marketValueCents);
            values.put("area_milli_sqm", areaMilliSqm);
            values.put("status", "VACANT");
            // roomId is still 0 or less only when no existing row matched, so a new row is
            // inserted with its creation time.
            if (roomId <= 0) {
                values.put("created_at", LocalDateTime.now().toString());
                roomId = db.insertOrThrow("rooms", null, values);
            } else {
                // The status condition stops a RENTED room from being switched to VACANT; an id
                // that does not exist also updates no row and gets the same error, which rolls the
                // transaction back.
                int updated = db.update("rooms", values, "id=? AND status<>'RENTED'",
                        new String[]{String.valueOf(roomId)});
                if (updated != 1) throw new IllegalArgumentException("当前房源正在出租，不能保存为空置");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only when no exception escaped, since a throw inside the try skips it after
        // endTransaction.
        backupNow();
        return roomId;
    }

    /**
     * Looks only at the lowest-id row with the trimmed number: its id when it is VACANT or
     * ARCHIVED, 0 when no row has the number, and an exception for any other status. roomNo must
     * be non-null.
     */
    private long findReusableRoom(SQLiteDatabase db, String roomNo) {
        try (Cursor c = db.rawQuery(
                "SELECT id,status FROM rooms WHERE room_no=? ORDER BY id LIMIT 1",
                new String[]{roomNo.trim()})) {
            if (!c.moveToFirst()) return 0;
            long id = c.getLong(0);
            String status = c.getString(1);
            if ("VACANT".equals(status) || "ARCHIVED".equals(status)) return id;
            throw new IllegalArgumentException("房间 " + roomNo.trim() + " 当前已在租，不能重复新建");
        }
    }

    /**
     * Appends one row to lease_cost_events; a zero amount or a null date writes nothing, so an
     * adjustment of 0 leaves no row. Negative amounts are allowed and serve as reversals.
     */
    private void addLeaseCostEvent(SQLiteDatabase db, long leaseId, long roomId, String type,
                                   long amountCents, LocalDate date, String note) {
        if (amountCents == 0 || date == null) return;
        ContentValues v = new ContentValues();
        v.put("lease_id", leaseId); v.put("room_id", roomId); v.put("type", type);
        v.put("amount_cents", amountCents); v.put("event_date", date.toString());
        v.put("created_at", LocalDateTime.now().toString()); v.put("note", note == null ? "" : note);
        db.insertOrThrow("lease_cost_events", null, v);
    }

    /** Overload that passes zero for both extra numeric arguments of the full variant. */
    public long addLease(String roomNo, String address, String tenantName, String gender, String idNumber,
                         String tenantIdAddress, String wechat, String wechatNote, String phone,
                         long rentCents, long depositCents, int depositMonths, long propertyFeeCents,
                         boolean rentIncludesProperty, long waterPriceCents, long electricPriceCents,
                         long initialWaterMilli, long initialElectricMilli, String payMethod, int cycleMonths,
                         LocalDate nextBaseDate, LocalDate contractStartDate, LocalDate contractEndDate,
                         int advanceDays, int reminderHour, int reminderMinute, List<TenantInput> extraTenants) {
        return addLease(roomNo, address, 0L, tenantName, gender, idNumber, tenantIdAddress, wechat, wechatNote,
                phone, rentCents, depositCents, depositMonths, propertyFeeCents, rentIncludesProperty, 0L,
                waterPriceCents, electricPriceCents, initialWaterMilli, initialElectricMilli, payMethod,
                cycleMonths, nextBaseDate, contractStartDate, contractEndDate, advanceDays, reminderHour,
                reminderMinute, extraTenants);
    }

    /**
     * Null when no lease has the id; the inner joins also give null when the lease's room or
     * primary tenant row is missing. The select list matches LEASE_SELECT, whose column order map
     * reads by index.
     */
    public LeaseRecord getLease(long leaseId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.id=?",
                new String[]{String.valueOf(leaseId)})) {
            return cursor.moveToFirst() ? map(cursor) : null;
        }
    }

    /**
     * Counts only VACANT rooms, leaving RENTED and ARCHIVED ones out.
     */
    public int vacantRoomCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms WHERE status='VACANT'", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
    /**
     * Counts every room row, archived ones included.
     */
    public int roomCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Minimal room holder shared by listVacantRooms, getRoom and listArchivedRooms; their queries
     * coalesce address, so it is never null there.
     */
    public static final class VacantRoom {
        public long id;
        public String roomNo;
        public String address;
    }


    /**
     * Sorted by room_no as text, so 10 comes before 9.
     */
    public java.util.List<VacantRoom> listVacantRooms() {
        java.util.List<VacantRoom> rooms = new java.util.ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,room_no,COALESCE(address,'') FROM rooms WHERE status='VACANT' ORDER BY room_no", null)) {
            while (cursor.moveToNext()) {
                VacantRoom room = new VacantRoom();
                room.id = cursor.getLong(0);
                room.roomNo = cursor.getString(1);
                room.address = cursor.getString(2);
                rooms.add(room);
            }
        }
        return rooms;
    }

    /**
     * Looks at leases of any status across every room row with this number and takes the newest by
     * contract start or, without one, start_date, with ties going to the higher lease id; null for
     * a blank number or no match.
     */
    public LeaseRecord latestLeaseByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.room_no=? ORDER BY COALESCE(l.contract_start_date,l.start_date) DESC,l.id DESC LIMIT 1",
                new String[]{roomNo.trim()})) {
            return cursor.moveToFirst() ? map(cursor) : null;
        }
    }

    /**
     * Creates the room (or reuses one through findReusableRoom), a primary tenant, the lease, its
     * broker cost event and tenant links in one transaction, then backs up and returns the lease
     * id. Rent must be above 0; address, tenantName, wechat, wechatNote and phone are trimmed
     * without null checks, and nextBaseDate must be non-null. start_date is always today, the date
     * vacancyPeriods uses as the lease's start. A new tenant row is inserted each time, even for
     * someone already stored.
     */
    public long addLease(String roomNo, String address, long marketValueCents, String tenantName, String gender, String idNumber, String tenantIdAddress, String wechat, String wechatNote, String phone, long rentCents, long depositCents, int depositMonths, long propertyFeeCents, boolean rentIncludesProperty, long brokerFeeCents, long waterPriceCents, long electricPriceCents, long initialWaterMilli, long initialElectricMilli, String payMethod, int cycleMonths, LocalDate nextBaseDate, LocalDate contractStartDate, LocalDate contractEndDate, int advanceDays, int reminderHour, int reminderMinute, java.util.List<TenantInput> extraTenants) {
        // A new room stores a negative market value as 0. A reused room keeps its stored market
        // value when the passed value is negative, and its temporary lock fields are cleared.
        // base_day is the day of month of nextBaseDate, so 2024-03-15 stores 15. Extra tenants
        // that are null or have a blank name are skipped. Each stored tenant is linked through
        // lease_tenants with is_primary 0, and the main tenant has is_primary 1. The broker fee is
        // booked on the contract start, or on nextBaseDate when there is none, as updateLease reads it.
        if (rentCents <= 0) throw new IllegalArgumentException("月租必须大于0"); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); long leaseId; try {
            // The room and tenant are written before the lease because it needs their ids, and the
            // lease id is in turn needed by the cost event and lease_tenants rows.
            // findReusableRoom throws for a rented room, so the transaction is left uncommitted.
            long roomId=findReusableRoom(db,roomNo); if(roomId==0){ ContentValues r=new ContentValues(); r.put("room_no",roomNo.trim()); r.put("address",address.trim()); r.put("market_value_cents",Math.max(0,marketValueCents)); r.put("status","RENTED"); r.put("created_at",LocalDateTime.now().toString()); roomId=db.insertOrThrow("rooms",null,r);} else { ContentValues r=new ContentValues(); r.put("address",address.trim()); r.put("status","RENTED"); if(marketValueCents>=0) r.put("market_value_cents",marketValueCents); r.putNull("temp_lock_password"); r.putNull("temp_lock_note"); r.putNull("temp_lock_expires_at"); db.update("rooms",r,"id=?",new String[]{String.valueOf(roomId)});} ContentValues t=new ContentValues(); t.put("name",tenantName.trim()); t.put("gender",gender==null?"":gender.trim()); t.put("id_number",idNumber==null?"":idNumber.trim()); t.put("id_address",tenantIdAddress==null?"":tenantIdAddress.trim()); t.put("wechat",wechat.trim()); t.put("wechat_note",wechatNote.trim()); t.put("phone",phone.trim()); t.put("active",1); t.put("created_at",LocalDateTime.now().toString()); long tenantId=db.insertOrThrow("tenants",null,t); ContentValues l=new ContentValues(); l.put("room_id",roomId); l.put("tenant_id",tenantId); l.put("rent_cents",rentCents); l.put("deposit_cents",depositCents); l.put("deposit_months",depositMonths); l.put("property_fee_cents",propertyFeeCents); l.put("rent_includes_property",rentIncludesProperty?1:0); l.put("broker_fee_cents",brokerFeeCents); l.put("water_price_cents",waterPriceCents); l.put("electric_price_cents",electricPriceCents); l.put("water_reading_milli",initialWaterMilli); l.put("electric_reading_milli",initialElectricMilli); l.put("pay_method",payMethod); l.put("cycle_months",cycleMonths); l.put("next_base_date",nextBaseDate.toString()); l.put("base_day",nextBaseDate.getDayOfMonth()); l.put("advance_days",advanceDays); l.put("reminder_hour",reminderHour); l.put("reminder_minute",reminderMinute); l.put("status","ACTIVE"); l.put("start_date",LocalDate.now().toString()); l.put("contract_start_date",contractStartDate==null?null:contractStartDate.toString()); l.put("contract_end_date",contractEndDate==null?null:contractEndDate.toString()); leaseId=db.insertOrThrow("leases",null,l); addLeaseCostEvent(db,leaseId,roomId,"BROKER",brokerFeeCents,contractStartDate==null?nextBaseDate:contractStartDate,"BROKER_INITIAL"); ContentValues lt=new ContentValues(); lt.put("lease_id",leaseId); lt.put("tenant_id",tenantId); lt.put("is_primary",1); lt.put("active",1); lt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants",null,lt); if(extraTenants!=null){ for(TenantInput input:extraTenants){ if(input==null||input.name==null||input.name.trim().isEmpty()) continue; ContentValues rt=new ContentValues(); rt.put("name",input.name.trim()); rt.put("gender",input.gender==null?"":input.gender.trim()); rt.put("id_number",input.idNumber==null?"":input.idNumber.trim()); rt.put("id_address",input.idAddress==null?"":input.idAddress.trim()); rt.put("wechat",input.wechat==null?"":input.wechat.trim()); rt.put("wechat_note",input.wechatNote==null?"":input.wechatNote.trim()); rt.put("phone",input.phone==null?"":input.phone.trim()); rt.put("active",1); rt.put("created_at",LocalDateTime.now().toString()); long roommateId=db.insertOrThrow("tenants",null,rt); ContentValues rlt=new ContentValues(); rlt.put("lease_id",leaseId); rlt.put("tenant_id",roommateId); rlt.put("is_primary",0); rlt.put("active",1); rlt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants",null,rlt);} } db.setTransactionSuccessful(); } finally { db.endTransaction(); } backupNow(); return leaseId;
    }

    /**
     * Keeps the room's current market value, read through profitability, and the lease's current
     * broker fee, then calls the full variant; with the fee unchanged, a cost event appears only
     * if the booking date moves. profitability runs its full set of queries just to supply that
     * one value. A missing lease returns without writing.
     */
    public void updateLease(long leaseId,String roomNo,String address,String tenantName,String gender,String idNumber,String tenantIdAddress,String wechat,String wechatNote,String phone,long rentCents,long depositCents,int depositMonths,long propertyFeeCents,boolean rentIncludesProperty,long waterPriceCents,long electricPriceCents,long initialWaterMilli,long initialElectricMilli,String payMethod,int cycleMonths,LocalDate nextBaseDate,LocalDate contractStartDate,LocalDate contractEndDate,int advanceDays,int reminderHour,int reminderMinute) {
        LeaseRecord old=getLease(leaseId); if(old==null) return; updateLease(leaseId,roomNo,address,profitability(old.roomId).marketValueCents,tenantName,gender,idNumber,tenantIdAddress,wechat,wechatNote,phone,rentCents,depositCents,depositMonths,propertyFeeCents,rentIncludesProperty,old.brokerFeeCents,waterPriceCents,electricPriceCents,initialWaterMilli,initialElectricMilli,payMethod,cycleMonths,nextBaseDate,contractStartDate,contractEndDate,advanceDays,reminderHour,reminderMinute);
    }

    /**
     * Only ACTIVE leases can be edited, and rent must be above 0. The room and primary tenant rows
     * are updated in place, so a new room_no renames the room row itself. The booking date, old and
     * new, is the contract start, or nextBaseDate when the lease has none. For example, a fee going from
     * 1000 to 1500 yuan on the same date posts +500. The same change with a new date posts -1000
     * on the old date and +1500 on the new one, so the net is still +500.
     */
    public void updateLease(long leaseId,String roomNo,String address,long marketValueCents,String tenantName,String gender,String idNumber,String tenantIdAddress,String wechat,String wechatNote,String phone,long rentCents,long depositCents,int depositMonths,long propertyFeeCents,boolean rentIncludesProperty,long brokerFeeCents,long waterPriceCents,long electricPriceCents,long initialWaterMilli,long initialElectricMilli,String payMethod,int cycleMonths,LocalDate nextBaseDate,LocalDate contractStartDate,LocalDate contractEndDate,int advanceDays,int reminderHour,int reminderMinute) {
        // When the broker fee or its booking date changes, the cost ledger is adjusted or reversed and reposted
        LeaseRecord old=getLease(leaseId); if(old==null) return; if(!"ACTIVE".equals(old.status)) throw new IllegalStateException("历史租约已归档，只能查看，不能修改"); if(rentCents<=0) throw new IllegalArgumentException("月租必须大于0"); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{ ContentValues r=new ContentValues(); r.put("room_no",roomNo.trim()); r.put("address",address.trim()); r.put("market_value_cents",marketValueCents); db.update("rooms",r,"id=?",new String[]{String.valueOf(old.roomId)}); ContentValues t=new ContentValues(); t.put("name",tenantName.trim()); t.put("gender",gender==null?"":gender.trim()); t.put("id_number",idNumber==null?"":idNumber.trim()); t.put("id_address",tenantIdAddress==null?"":tenantIdAddress.trim()); t.put("wechat",wechat.trim()); t.put("wechat_note",wechatNote.trim()); t.put("phone",phone.trim()); db.update("tenants",t,"id=?",new String[]{String.valueOf(old.tenantId)}); ContentValues l=new ContentValues(); l.put("rent_cents",rentCents); l.put("deposit_cents",depositCents); l.put("deposit_months",depositMonths); l.put("property_fee_cents",propertyFeeCents); l.put("rent_includes_property",rentIncludesProperty?1:0); l.put("broker_fee_cents",brokerFeeCents); l.put("water_price_cents",waterPriceCents); l.put("electric_price_cents",electricPriceCents); l.put("water_reading_milli",initialWaterMilli); l.put("electric_reading_milli",initialElectricMilli); l.put("pay_method",payMethod); l.put("cycle_months",cycleMonths); l.put("next_base_date",nextBaseDate.toString()); l.put("base_day",nextBaseDate.getDayOfMonth()); l.put("advance_days",advanceDays); l.put("reminder_hour",reminderHour); l.put("reminder_minute",reminderMinute); l.put("contract_start_date",contractStartDate==null?null:contractStartDate.toString()); l.put("contract_end_date",contractEndDate==null?null:contractEndDate.toString()); db.update("leases",l,"id=?",new String[]{String.valueOf(leaseId)}); LocalDate oldDate=old.contractStartDate==null?old.nextBaseDate:old.contractStartDate; LocalDate newDate=contractStartDate==null?nextBaseDate:contractStartDate; if(old.brokerFeeCents!=brokerFeeCents||!oldDate.equals(newDate)){ if(oldDate.equals(newDate)) addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",brokerFeeCents-old.brokerFeeCents,newDate,"BROKER_ADJUST"); else { addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",-old.brokerFeeCents,oldDate,"BROKER_DATE_REVERSAL"); addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",brokerFeeCents,newDate,"BROKER_DATE_REPOST"); }} db.setTransactionSuccessful(); } finally { db.endTransaction(); } backupNow();
    }

    /**
     * Turns one row of the shared lease select into a LeaseRecord; every index must match that
     * select list, so a new column has to be appended to each copy of the select and read here at
     * the same position.
     */
    private LeaseRecord map(Cursor cursor) {
        LeaseRecord record = new LeaseRecord();
        record.leaseId = cursor.getLong(0);
        record.roomId = cursor.getLong(1);
        record.tenantId = cursor.getLong(2);
        record.roomNo = cursor.getString(3);
        record.address = cursor.getString(4);
        record.tenantName = cursor.getString(5);
        record.wechat = cursor.getString(6);
        record.wechatNote = cursor.getString(7);
        record.phone = cursor.getString(8);
        record.rentCents = cursor.getLong(9);
        record.depositCents = cursor.getLong(10);
        record.payMethod = cursor.getString(11);
        record.cycleMonths = cursor.getInt(12);
        // next_base_date is NOT NULL, so it is parsed directly; the three nullable dates below are
        // checked with isNull first, since LocalDate.parse throws on null.
        record.nextBaseDate = LocalDate.parse(cursor.getString(13));
        record.baseDay = cursor.getInt(14);
        record.advanceDays = cursor.getInt(15);
        record.reminderHour = cursor.getInt(16);
        record.reminderMinute = cursor.getInt(17);
        record.status = cursor.getString(18);
        record.contractStartDate = cursor.isNull(19) ? null : LocalDate.parse(cursor.getString(19));
        record.contractEndDate = cursor.isNull(20) ? null : LocalDate.parse(cursor.getString(20));
        // end_date is written by moveOutWithSettlement, so it becomes the record's move-out date.
        record.moveOutDate = cursor.isNull(21) ? null : LocalDate.parse(cursor.getString(21));
        record.gender = cursor.getString(22);
        record.idNumber = cursor.getString(23);
        record.depositMonths = cursor.getInt(24);
        record.propertyFeeCents = cursor.getLong(25);
        // Only 1 means included; the select already turns NULL into 1.
        record.rentIncludesProperty = cursor.getInt(26) == 1;
        record.waterPriceCents = cursor.getLong(27);
        record.electricPriceCents = cursor.getLong(28);
        // -1 here means no reading was recorded.
        record.waterReadingMilli = cursor.getLong(29);
        record.electricReadingMilli = cursor.getLong(30);
        record.brokerFeeCents = cursor.getLong(31);
        record.areaMilliSqm = cursor.getLong(32);
        record.propertyUnitPriceCents = cursor.getLong(33);
        record.moveOutWaterReadingMilli = cursor.getLong(34);
        record.moveOutElectricReadingMilli = cursor.getLong(35);
        record.tenantAddress = cursor.getString(36);
        return record;
    }

    /**
     * Active leases in rooms that are not archived, ordered by next base date so the next payment
     * due comes first, then by room number.
     */
    public java.util.List<LeaseRecord> listActiveLeases() {
        java.util.List<LeaseRecord> leases=new java.util.ArrayList<>(); try(Cursor cursor=getReadableDatabase().rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.status='ACTIVE' AND r.status<>'ARCHIVED' ORDER BY l.next_base_date,r.room_no",null)){while(cursor.moveToNext())leases.add(map(cursor));} return leases;
    }

    /**
     * Profitability figures for one room, filled by profitability. Fields ending in All cover the
     * whole history and fields with 12 a trailing year ending today; net figures are rent minus
     * property cost, broker fees and maintenance.
     */
    public static final class RoomProfitability {
        public long roomId;
        public long rentAllCents;
        public long propertyCollectedAllCents;
        public long waterAllCents;
        public long electricAllCents;
        public long otherAllCents;
        public long brokerFeeAllCents;
        public long maintenanceAllCents;
        public long netRentAllCents;
        public long marketValueCents;
        /**
         * NaN means no yield, because the room has no positive market value.
         */
        public double marketYieldPct = Double.NaN;
        public long rentalCash12Cents;
        public long propertyCostAllCents;
        public long propertyCost12Cents;
        public long brokerFee12Cents;
        public long maintenance12Cents;
        public long netRent12Cents;
        public int vacancyDays12;
        public int currentVacancyDays;
        public int totalVacancyDays;
        public long areaMilliSqm;
    }

    /**
     * One row of listRoomOverviews; currentLeaseId is 0 and currentTenant empty when the room has
     * no active lease, and vacantSince is set only for a room with past leases and an open
     * vacancy.
     */
    public static final class RoomOverview {
        public long roomId;
        public String roomNo;
        public String address;
        public String status;
        public long currentLeaseId;
        public String currentTenant;
        public LeaseRecord currentLease;
        public long totalRentPaid;
        public String lastPaidAt;
        public long yearRentPaid;
        public int leaseCount;
        public int currentVacancyDays;
        public LocalDate vacantSince;
        public RoomProfitability profitability;
    }

    /**
     * A gap between leases; days is end minus start in whole days, and current is true only for
     * the open gap that runs up to today.
     */
    public static final class VacancyPeriod {
        public LocalDate start;
        public LocalDate end;
        public long days;
        public boolean current;
    }

    /**
     * When several ACTIVE leases exist for the room the one with the highest id is returned; null
     * when there is none.
     */
    public LeaseRecord getActiveLeaseForRoom(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.room_id=? AND l.status='ACTIVE' ORDER BY l.id DESC LIMIT 1", new String[]{String.valueOf(roomId)})) {
            if (cursor.moveToFirst()) return map(cursor);
            return null;
        }
    }

    /**
     * Every lease of the room, any status, newest first by contract start or start_date, then by
     * id.
     */
    public List<LeaseRecord> listLeasesForRoom(long roomId) {
        List<LeaseRecord> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.room_id=? ORDER BY COALESCE(l.contract_start_date,l.start_date) DESC,l.id DESC", new String[]{String.valueOf(roomId)})) {
            while (cursor.moveToNext()) rows.add(map(cursor));
        }
        return rows;
    }

    /**
     * Builds one overview per non-archived room. For each room it runs the active-lease lookup, a
     * payment aggregate, a lease count, a full profitability computation and possibly
     * vacancyPeriods, so the number of queries grows with the number of rooms.
     */
    public List<RoomOverview> listRoomOverviews() {
        List<RoomOverview> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id,room_no,COALESCE(address,''),status FROM rooms WHERE status<>'ARCHIVED'", null)) {
            while (cursor.moveToNext()) {
                RoomOverview row = new RoomOverview();
                row.roomId = cursor.getLong(0);
                row.roomNo = cursor.getString(1);
                row.address = cursor.getString(2);
                row.status = cursor.getString(3);
                row.currentLease = getActiveLeaseForRoom(row.roomId);
                if (row.currentLease != null) {
                    row.currentLeaseId = row.currentLease.leaseId;
                    row.currentTenant = row.currentLease.tenantName;
                } else {
                    row.currentLeaseId = 0L;
                    row.currentTenant = "";
                }
                // The LEFT JOIN keeps rooms whose leases have no payments, giving zero sums, and
                // NULL status counts as ACTIVE. Totals use amount_cents, so water, electric and
                // other charges are included; the year column compares the first four characters
                // of paid_at with the current year, and MAX over ISO text picks the latest payment
                // time.
                try (Cursor payment = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN p.amount_cents ELSE 0 END),0),COALESCE(MAX(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN p.paid_at ELSE NULL END),''),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' AND substr(p.paid_at,1,4)=? THEN p.amount_cents ELSE 0 END),0) FROM leases l LEFT JOIN payments p ON p.lease_id=l.id WHERE l.room_id=?", new String[]{String.valueOf(Year.now().getValue()), String.valueOf(row.roomId)})) {
                    if (payment.moveToFirst()) {
                        row.totalRentPaid = payment.getLong(1);
                        row.lastPaidAt = payment.getString(2);
                        row.yearRentPaid = payment.getLong(3);
                    }
                }
                try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=?", new String[]{String.valueOf(row.roomId)})) {
                    if (count.moveToFirst()) row.leaseCount = count.getInt(0);
                }
                row.profitability = profitability(row.roomId);
                row.currentVacancyDays = row.profitability.currentVacancyDays;
                row.vacantSince = null;
                // Rooms never leased get no vacantSince, matching vacancyPeriods, which reports no
                // periods for a room without lease history.
                if (row.currentLease == null && row.leaseCount > 0) {
                    for (VacancyPeriod period : vacancyPeriods(row.roomId)) {
                        if (period.current) {
                            row.vacantSince = period.start;
                            break;
                        }
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns the room in any status, archived included, or null when the id is unknown.
     */
    public VacantRoom getRoom(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id,room_no,COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!cursor.moveToFirst()) return null;
            VacantRoom row = new VacantRoom();
            row.id = cursor.getLong(0);
            row.roomNo = cursor.getString(1);
            row.address = cursor.getString(2);
            return row;
        }
    }

    /**
     * An unknown id gives an empty string, not null.
     */
    public String roomNo(long roomId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT room_no FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * For a lease without a contract start this falls back to next_base_date, which markPaid moves
     * forward one cycle per payment.
     */
    private static LocalDate leaseCostStart(LeaseRecord lease) {
        if (lease == null) return null;
        return lease.contractStartDate != null ? lease.contractStartDate : lease.nextBaseDate;
    }

    /**
     * The earlier of move-out and contract end: a contract ending in December with a move-out in
     * August ends costs in August. Null when both are missing, which leaseCoversMonth treats as
     * open-ended.
     */
    private static LocalDate leaseCostEnd(LeaseRecord lease) {
        if (lease == null) return null;
        LocalDate end = lease.contractEndDate;
        if (lease.moveOutDate != null && (end == null || lease.moveOutDate.isBefore(end))) return lease.moveOutDate;
        return end;
    }

    /**
     * Works by month and includes both ends: a lease starting on the 20th covers that whole month,
     * and one with no end covers every month from its start on. A lease with no start date covers
     * nothing.
     */
    private static boolean leaseCoversMonth(LeaseRecord lease, YearMonth month) {
        if (lease == null || month == null) return false;
        LocalDate start = leaseCostStart(lease);
        if (start == null) return false;
        YearMonth startMonth = YearMonth.from(start);
        LocalDate end = leaseCostEnd(lease);
        YearMonth endMonth = end == null ? null : YearMonth.from(end);
        return !month.isBefore(startMonth) && (endMonth == null || !month.isAfter(endMonth));
    }

    /**
     * Sums the monthly property fee of every lease of the room that has rent_includes_property
     * set, a positive fee, and covers the month; overlapping leases both count. A lease with an
     * 8000-cent fee adds 8000 for each month it covers. addExact throws ArithmeticException on
     * overflow.
     */
    public long propertyCostForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        long total = 0;
        for (LeaseRecord lease : listLeasesForRoom(roomId)) {
            if (!lease.rentIncludesProperty || lease.propertyFeeCents <= 0 || !leaseCoversMonth(lease, month)) continue;
            total = Math.addExact(total, lease.propertyFeeCents);
        }
        return total;
    }

    /**
     * Cash view: groups by the month of paid_at, not of the billed period, and counts only the
     * rent component of ACTIVE payments.
     */
    public long rentTotalForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(COALESCE(p.rent_component_cents,0)),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,7)=? AND COALESCE(p.status,'ACTIVE')='ACTIVE'", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    /**
     * Includes negative reversal events, so a fee moved to another month nets to 0 in its old
     * month.
     */
    public long brokerCostForRoomMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND substr(event_date,1,7)=?", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    /**
     * Groups by the month of expense_date.
     */
    public long roomExpenseTotalForMonth(long roomId, YearMonth month) {
        if (roomId <= 0 || month == null) return 0;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor sum = db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses WHERE room_id=? AND substr(expense_date,1,7)=?", new String[]{String.valueOf(roomId), month.toString()})) {
            return sum.moveToFirst() ? sum.getLong(0) : 0;
        }
    }

    /**
     * Months after the current one return 0 without any query; earlier months add property cost,
     * broker events and room expenses.
     */
    public long netRentDeductionsForRoomMonth(long roomId, YearMonth month) {
        if (month == null || month.isAfter(YearMonth.now())) return 0;
        return propertyCostForRoomMonth(roomId, month) + brokerCostForRoomMonth(roomId, month) + roomExpenseTotalForMonth(roomId, month);
    }

    /**
     * For example 300000 rent with 8000 property, 0 broker and 2000 expenses gives 290000; a
     * future month gives 0 even if payments are dated in it.
     */
    public long netRentTotalForRoomMonth(long roomId, YearMonth month) {
        if (month == null || month.isAfter(YearMonth.now())) return 0;
        return rentTotalForRoomMonth(roomId, month) - netRentDeductionsForRoomMonth(roomId, month);
    }

    /**
     * Uses the lowest-id room with the number, archived rooms included; null for a blank number or
     * no room.
     */
    public RoomProfitability profitabilityByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id FROM rooms WHERE room_no=? ORDER BY id LIMIT 1", new String[]{roomNo.trim()})) {
            if (!cursor.moveToFirst()) return null;
            return profitability(cursor.getLong(0));
        }
    }

    /**
     * Fills RoomProfitability for one room. Trailing-year figures use payments, broker events and
     * expenses dated from one year ago through today, both ends included, while property cost is
     * summed over the twelve calendar months ending with this one. Lifetime figures sum every
     * active payment component, property cost from the earliest lease start month, and every
     * broker event and expense. Vacancy comes from vacancyPeriods, clipped to the trailing year
     * for vacancyDays12.
     */
    public RoomProfitability profitability(long roomId) {
        RoomProfitability row = new RoomProfitability();
        row.roomId = roomId;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor room = db.rawQuery("SELECT COALESCE(market_value_cents,0) FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            // Unknown room: only the id is filled in
            if (!room.moveToFirst()) return row;
            row.marketValueCents = room.getLong(0);
        }
        LocalDate today = LocalDate.now();
        LocalDate from = today.minusYears(1);
        // substr(paid_at,1,10) takes the date part of the stored LocalDateTime text, so both
        // bounds compare whole days.
        try (Cursor rent12 = db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,10)>=? AND substr(p.paid_at,1,10)<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (rent12.moveToFirst()) row.rentalCash12Cents = rent12.getLong(0);
        }
        // Eleven months back plus the current month makes twelve calendar months.
        YearMonth start = YearMonth.from(today).minusMonths(11);
        YearMonth end = YearMonth.from(today);
        for (YearMonth month = start; !month.isAfter(end); month = month.plusMonths(1)) {
            row.propertyCost12Cents = Math.addExact(row.propertyCost12Cents, propertyCostForRoomMonth(roomId, month));
        }
        try (Cursor broker12 = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND event_date>=? AND event_date<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (broker12.moveToFirst()) row.brokerFee12Cents = broker12.getLong(0);
        }
        try (Cursor maintenance12 = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=? AND expense_date>=? AND expense_date<=?", new String[]{String.valueOf(roomId), from.toString(), today.toString()})) {
            if (maintenance12.moveToFirst()) row.maintenance12Cents = maintenance12.getLong(0);
        }
        row.netRent12Cents = row.rentalCash12Cents - row.propertyCost12Cents - row.brokerFee12Cents - row.maintenance12Cents;

        try (Cursor components = db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.property_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.water_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.electric_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.other_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=?", new String[]{String.valueOf(roomId)})) {
            if (components.moveToFirst()) {
                row.rentAllCents = components.getLong(0);
                row.propertyCollectedAllCents = components.getLong(1);
                row.waterAllCents = components.getLong(2);
                row.electricAllCents = components.getLong(3);
                row.otherAllCents = components.getLong(4);
            }
        }
        // The earliest cost-start month among all of the room's leases; when none has a start
        // date, lifetime property cost stays 0.
        YearMonth allStart = null;
        for (LeaseRecord lease : listLeasesForRoom(roomId)) {
            LocalDate leaseStart = leaseCostStart(lease);
            if (leaseStart == null) continue;
            YearMonth month = YearMonth.from(leaseStart);
            if (allStart == null || month.isBefore(allStart)) allStart = month;
        }
        if (allStart != null) {
            YearMonth allEnd = YearMonth.from(today);
            for (YearMonth month = allStart; !month.isAfter(allEnd); month = month.plusMonths(1)) {
                row.propertyCostAllCents = Math.addExact(row.propertyCostAllCents, propertyCostForRoomMonth(roomId, month));
            }
        }
        try (Cursor brokerAll = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=?", new String[]{String.valueOf(roomId)})) {
            if (brokerAll.moveToFirst()) row.brokerFeeAllCents = brokerAll.getLong(0);
        }
        try (Cursor maintenanceAll = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=?", new String[]{String.valueOf(roomId)})) {
            if (maintenanceAll.moveToFirst()) row.maintenanceAllCents = maintenanceAll.getLong(0);
        }
        row.netRentAllCents = row.rentAllCents - row.propertyCostAllCents - row.brokerFeeAllCents - row.maintenanceAllCents;

        List<VacancyPeriod> vacancy = vacancyPeriods(roomId);
        long vacant12 = 0;
        for (VacancyPeriod period : vacancy) {
            // Each period is clipped to the window: one that started 400 days ago and ended 300
            // days ago contributes 65 or 66 days, depending on whether the past year had 365 or
            // 366 days.
            LocalDate vacStart = period.start.isBefore(from) ? from : period.start;
            LocalDate vacEnd = period.end.isAfter(today) ? today : period.end;
            if (vacEnd.isAfter(vacStart)) vacant12 += vacEnd.toEpochDay() - vacStart.toEpochDay();
            if (period.current) {
                // Only the open period sets this, so a room with an active lease keeps 0.
                row.currentVacancyDays = (int) Math.max(0, today.toEpochDay() - period.start.toEpochDay());
            }
        }
        // Clamped to the int range before the cast so a very large sum cannot wrap around.
        row.vacancyDays12 = (int) Math.min(Integer.MAX_VALUE, vacant12);
        long vacancyAll = 0;
        for (VacancyPeriod period : vacancy) vacancyAll += Math.max(0, period.days);
        row.totalVacancyDays = (int) Math.min(Integer.MAX_VALUE, vacancyAll);
        // For example a net of 1200000 cents on a market value of 40000000 cents gives 3.0.
        if (row.marketValueCents > 0) row.marketYieldPct = row.netRent12Cents * 100.0 / row.marketValueCents;
        return row;
    }

    /**
     * Totals for one calendar year of one room; netRentCents is rent minus property cost, broker
     * fees and maintenance, while collected property, water, electric and other amounts are
     * reported but not subtracted.
     */
    public static final class RoomYearSummary {
        public long brokerFeeCents, electricCents, maintenanceCents, netRentCents, otherCents;
        public long propertyCollectedCents, propertyCostCents, rentCents;
        public int vacancyDays;
        public long waterCents;
        public int year;
    }

    /**
     * One permanent_financial_ledger row, or the same shape built from live data by
     * durableLedgerSnapshot; roomKey comes from durableRoomKey.
     */
    public static final class DurableLedgerRow {
        public String roomKey = "";
        public String roomLabel = "";
        public int year;
        public long rentCents;
        public long propertyCents;
        public long brokerCents;
        public long maintenanceCents;

        public long expenseCents() {
            return propertyCents + brokerCents + maintenanceCents;
        }

        /**
         * For example rent 500000 with property 20000, broker 30000 and maintenance 10000 gives
         * expenses of 60000 and a net of 440000.
         */
        public long netCents() {
            return rentCents - expenseCents();
        }
    }

    /**
     * Gives one summary per calendar year, from the current year back to the earliest year in
     * which a lease of the room started or an expense was dated. Each year sums active payment
     * components by paid_at year, property cost month by month, broker events and expenses by
     * year, and vacancy days clipped to the year. A room with no leases or expenses yields only
     * the current year.
     */
    public List<RoomYearSummary> roomYearSummaries(long roomId) {
        List<RoomYearSummary> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        int first = LocalDate.now().getYear();
        // Years are compared as four-character text, which orders like numbers for four-digit
        // years; an unparsable value leaves the current year as the start.
        try (Cursor c = db.rawQuery("SELECT MIN(y) FROM (SELECT substr(COALESCE(contract_start_date,start_date),1,4) y FROM leases WHERE room_id=? UNION ALL SELECT substr(expense_date,1,4) y FROM room_expenses WHERE room_id=?)", new String[]{String.valueOf(roomId),String.valueOf(roomId)})) {
            if(c.moveToFirst() && !c.isNull(0)) try { first = Integer.parseInt(c.getString(0)); } catch(Exception ignored) {}
        }
        int currentYear = LocalDate.now().getYear();
        List<VacancyPeriod> vacancy = vacancyPeriods(roomId);
        for(int y=currentYear;y>=first;y--){
            String ys=String.valueOf(y); RoomYearSummary s=new RoomYearSummary(); s.year=y;
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.property_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.water_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.electric_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.other_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,4)=?",new String[]{String.valueOf(roomId),ys})){
                if(c.moveToFirst()){s.rentCents=c.getLong(0);s.propertyCollectedCents=c.getLong(1);s.waterCents=c.getLong(2);s.electricCents=c.getLong(3);s.otherCents=c.getLong(4);} }
            // Later months of the current year are left out, since propertyCostForRoomMonth would
            // count any month a lease covers.
            int lastMonth = y == currentYear ? YearMonth.now().getMonthValue() : 12;
            for(int m=1;m<=lastMonth;m++) s.propertyCostCents = Math.addExact(s.propertyCostCents, propertyCostForRoomMonth(roomId, YearMonth.of(y,m)));
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND substr(event_date,1,4)=?",new String[]{String.valueOf(roomId),ys})){if(c.moveToFirst())s.brokerFeeCents=c.getLong(0);} 
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=? AND substr(expense_date,1,4)=?",new String[]{String.valueOf(roomId),ys})){if(c.moveToFirst())s.maintenanceCents=c.getLong(0);} 
            LocalDate yearStart=LocalDate.of(y,1,1), yearEnd=yearStart.plusYears(1); long days=0;
            // Each year is the half-open span from its first day to the next year's first day, so
            // a period from the 20th of December to the 10th of January splits into 12 days for
            // the first year and 9 for the next.
            for(VacancyPeriod p:vacancy){LocalDate s0=p.start.isBefore(yearStart)?yearStart:p.start; LocalDate e0=p.end.isAfter(yearEnd)?yearEnd:p.end; if(e0.isAfter(s0)) days += e0.toEpochDay()-s0.toEpochDay();}
            s.vacancyDays=(int)Math.min(Integer.MAX_VALUE,days); s.netRentCents=s.rentCents-s.propertyCostCents-s.brokerFeeCents-s.maintenanceCents; out.add(s);
        }
        return out;
    }

    /**
     * Builds a key from address and room number that stays the same after the room row is deleted,
     * so ledger rows of a deleted room and of a later room with the same address and number share
     * one key. The joined text is trimmed as a whole and upper-cased before hashing, so letter
     * case does not change the key. An unknown id hashes the text "|".
     */
    private String durableRoomKey(long roomId) {
        SQLiteDatabase db=getReadableDatabase(); String room="",addr="";
        try(Cursor c=db.rawQuery("SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?",new String[]{String.valueOf(roomId)})) { if(c.moveToFirst()){room=c.getString(0);addr=c.getString(1);} }
        String raw=(addr+"|"+room).trim().toUpperCase(java.util.Locale.ROOT);
        try {
            MessageDigest md=MessageDigest.getInstance("SHA-256");
            byte[] h=md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb=new StringBuilder("ROOM-");
            // Twelve bytes become 24 uppercase hex characters after ROOM-; masking with 0xff keeps
            // negative bytes from printing as sign-extended values.
            for(int i=0;i<12;i++) sb.append(String.format(java.util.Locale.ROOT,"%02X",h[i]&0xff));
            return sb.toString();
        } catch(Exception e){ return "ROOM-"+roomId+"-"+Math.abs(raw.hashCode()); }
    }

    /**
     * A year above 0 filters to that year; 0 or less returns every row, newest year first, then by
     * label and key.
     */
    public List<DurableLedgerRow> permanentLedgerRows(int year) {
        List<DurableLedgerRow> out=new ArrayList<>(); String where=year>0?" WHERE year=?":"";
        try(Cursor c=getReadableDatabase().rawQuery("SELECT year,room_key,room_label,rent_cents,property_cents,broker_cents,maintenance_cents FROM permanent_financial_ledger"+where+" ORDER BY year DESC,room_label,room_key",year>0?new String[]{String.valueOf(year)}:null)){
            while(c.moveToNext()){DurableLedgerRow r=new DurableLedgerRow(); r.year=c.getInt(0); r.roomKey=c.getString(1); r.roomLabel=c.getString(2); r.rentCents=c.getLong(3); r.propertyCents=c.getLong(4); r.brokerCents=c.getLong(5); r.maintenanceCents=c.getLong(6); out.add(r);}
        } return out;
    }

    /**
     * Sums ledger rows only; a year of 0 or less means all years.
     */
    public long permanentRentTotal(int year){ String sql="SELECT COALESCE(SUM(rent_cents),0) FROM permanent_financial_ledger"+(year>0?" WHERE year=?":""); try(Cursor c=getReadableDatabase().rawQuery(sql,year>0?new String[]{String.valueOf(year)}:null)){return c.moveToFirst()?c.getLong(0):0L;} }
    /**
     * Expense is property plus broker plus maintenance, the same sum DurableLedgerRow.expenseCents
     * gives.
     */
    public long permanentExpenseTotal(int year){ String sql="SELECT COALESCE(SUM(property_cents+broker_cents+maintenance_cents),0) FROM permanent_financial_ledger"+(year>0?" WHERE year=?":""); try(Cursor c=getReadableDatabase().rawQuery(sql,year>0?new String[]{String.valueOf(year)}:null)){return c.moveToFirst()?c.getLong(0):0L;} }
    public long permanentNetTotal(int year){ return permanentRentTotal(year)-permanentExpenseTotal(year); }

    /**
     * Expenses for one calendar year, or for all time when year is 0 or less. Property cost is
     * summed month by month over every room, archived included; broker events and room expenses
     * are summed by date; expenses held in permanent_financial_ledger are added on top, since
     * their rooms' live rows are gone or they came from a restored snapshot.
     */
    public long expenseTotalForNaturalYear(int year){
        SQLiteDatabase db=getReadableDatabase();
        String ys=String.valueOf(year); long property=0L;
        if(year<=0){
            YearMonth first=null;
            // For all time the loop starts at the earliest month any lease started, by contract
            // start or start_date; with no leases there is no property cost.
            try(Cursor c=db.rawQuery("SELECT MIN(substr(COALESCE(contract_start_date,start_date),1,7)) FROM leases",null)){ if(c.moveToFirst() && !c.isNull(0)) try{first=YearMonth.parse(c.getString(0));}catch(Exception ignored){} }
            if(first!=null){
                YearMonth current=YearMonth.now();
                // The room list is queried again for each month, so the work is months times rooms
                // calls to propertyCostForRoomMonth.
                for(YearMonth m=first; !m.isAfter(current); m=m.plusMonths(1)) try(Cursor c=db.rawQuery("SELECT id FROM rooms",null)){ while(c.moveToNext()) property=Math.addExact(property,propertyCostForRoomMonth(c.getLong(0),m)); }
            }
        } else {
            // The current year stops at the current month; other years run through December.
            int maxMonth=year==LocalDate.now().getYear()?YearMonth.now().getMonthValue():12;
            for(int m=1;m<=maxMonth;m++){ YearMonth ym=YearMonth.of(year,m); try(Cursor c=db.rawQuery("SELECT id FROM rooms",null)){ while(c.moveToNext()) property=Math.addExact(property,propertyCostForRoomMonth(c.getLong(0),ym)); } }
        }
        long broker=0L; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER'"+(year>0?" AND substr(event_date,1,4)=?":""),year>0?new String[]{ys}:null)){ if(c.moveToFirst()) broker=c.getLong(0); }
        long maint=0L; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses"+(year>0?" WHERE substr(expense_date,1,4)=?":""),year>0?new String[]{ys}:null)){ if(c.moveToFirst()) maint=c.getLong(0); }
        return property+broker+maint+permanentExpenseTotal(year);
    }

    /**
     * Merges the stored ledger with every live room's yearly summaries, keyed by year and room
     * key. Stored rows are copied first, so adding live figures never changes the list
     * permanentLedgerRows returned, and a live room whose key matches a stored row adds to that
     * row. LinkedHashMap keeps stored rows first in their stored order, then new live rows.
     */
    public List<DurableLedgerRow> durableLedgerSnapshot(){
        Map<String,DurableLedgerRow> map=new LinkedHashMap<>();
        for(DurableLedgerRow stored:permanentLedgerRows(0)){ DurableLedgerRow copy=new DurableLedgerRow(); copy.year=stored.year;copy.roomKey=stored.roomKey;copy.roomLabel=stored.roomLabel;copy.rentCents=stored.rentCents;copy.propertyCents=stored.propertyCents;copy.brokerCents=stored.brokerCents;copy.maintenanceCents=stored.maintenanceCents;map.put(copy.year+"|"+copy.roomKey,copy);}
        SQLiteDatabase db=getReadableDatabase();
        try(Cursor rooms=db.rawQuery("SELECT id,COALESCE(room_no,''),COALESCE(address,'') FROM rooms",null)){
            while(rooms.moveToNext()){ long roomId=rooms.getLong(0); String roomNo=rooms.getString(1), addr=rooms.getString(2), key=durableRoomKey(roomId); String label=addr==null||addr.trim().isEmpty()?roomNo:addr+" · "+roomNo;
                // Only the four ledger figures are carried over; collected property, water,
                // electric, other and vacancy are dropped.
                for(RoomYearSummary s:roomYearSummaries(roomId)){ String mapKey=s.year+"|"+key; DurableLedgerRow row=map.get(mapKey); if(row==null){row=new DurableLedgerRow();row.year=s.year;row.roomKey=key;row.roomLabel=label;map.put(mapKey,row);} row.rentCents+=s.rentCents; row.propertyCents+=s.propertyCostCents; row.brokerCents+=s.brokerFeeCents; row.maintenanceCents+=s.maintenanceCents; }
            }
        }
        return new ArrayList<>(map.values());
    }
    // Restores the ledger only into a database that holds no financial records yet.
    public boolean restoreDurableLedgerIfFresh(List<DurableLedgerRow> rows){
        // Null or empty input writes nothing and returns false.
        if(rows==null||rows.isEmpty()) return false; SQLiteDatabase db=getWritableDatabase();
        // Any payment, cost event, room expense or ledger row counts as existing data, and then
        // nothing is restored, so a database already in use is never written over.
        long existingRows=0; try(Cursor c=db.rawQuery("SELECT (SELECT COUNT(*) FROM payments)+(SELECT COUNT(*) FROM lease_cost_events)+(SELECT COUNT(*) FROM room_expenses)+(SELECT COUNT(*) FROM permanent_financial_ledger)",null)){ if(c.moveToFirst()) existingRows=c.getLong(0); }
        if(existingRows>0) return false;
        // Replace on the year and key primary key means two input rows with the same pair leave
        // the later one.
        db.beginTransaction(); try{ for(DurableLedgerRow r:rows){ ContentValues v=new ContentValues(); v.put("year",r.year); v.put("room_key",r.roomKey); v.put("room_label",r.roomLabel==null?"":r.roomLabel); v.put("rent_cents",r.rentCents); v.put("property_cents",r.propertyCents); v.put("broker_cents",r.brokerCents); v.put("maintenance_cents",r.maintenanceCents); v.put("updated_at", LocalDateTime.now().toString()); db.insertWithOnConflict("permanent_financial_ledger", null, v, SQLiteDatabase.CONFLICT_REPLACE);} db.setTransactionSuccessful(); } finally{ db.endTransaction(); } return true;
    }
    /**
     * Rent components of active payments plus ledger rent for all years.
     */
    public long rentTotalAll() { long active=0; try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(rent_component_cents),0) FROM payments WHERE COALESCE(status,'ACTIVE')='ACTIVE'",null)){if(c.moveToFirst()) active=c.getLong(0);} return active+permanentRentTotal(0); }

    /**
     * A null month falls back to the all-time total, ledger included. A given month sums rent
     * components of active payments with paid_at in that month and not after today; ledger rent is
     * left out because the ledger holds only yearly totals.
     */
    public long rentTotalForMonth(YearMonth month) {
        if (month == null) return rentTotalAll();
        String monthKey = month.toString();
        String today = LocalDate.now().toString();
        String sql = "SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,7)=? AND substr(paid_at,1,10)<=? AND COALESCE(status,'ACTIVE')='ACTIVE'";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{monthKey, today})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /**
     * A year of 0 or less gives the all-time total; otherwise active rent components paid in that
     * year plus ledger rent for that year.
     */
    public long rentTotalForNaturalYear(int year){
        if(year<=0) return rentTotalAll();
        long total=0; try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,4)=? AND COALESCE(status,'ACTIVE')='ACTIVE'",new String[]{String.valueOf(year)})){if(c.moveToFirst())total=c.getLong(0);} return total+permanentRentTotal(year);
    }

    /**
     * Net for one month: rent for the month minus every room's property cost for it, and broker
     * events and room expenses dated in the month up to today. A null month returns the all-time
     * net.
     */
    public long netRentTotalForMonth(YearMonth month) {
        if (month == null) return netRentTotalForNaturalYear(0);
        SQLiteDatabase db = getReadableDatabase();
        long rent = rentTotalForMonth(month);
        long propertyCost = 0L;
        String key = month.toString();
        String today = LocalDate.now().toString();
        // Property cost has no today limit, so the current month's fee counts from the month's
        // first day.
        try (Cursor c = db.rawQuery("SELECT id FROM rooms", null)) { while (c.moveToNext()) propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(c.getLong(0), month)); }
        long broker = 0; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND substr(event_date,1,7)=? AND event_date<=?",new String[]{key,today})){if(c.moveToFirst())broker=c.getLong(0);}
        long roomExpenses = 0; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses WHERE substr(expense_date,1,7)=? AND expense_date<=?",new String[]{key,today})){if(c.moveToFirst())roomExpenses=c.getLong(0);}
        return rent - propertyCost - broker - roomExpenses;
    }

    /**
     * Current year up to today, active rent components only, without ledger rent.
     */
    public long rentTotalForCurrentYearToDate() { String year = String.valueOf(LocalDate.now().getYear()); String today = LocalDate.now().toString(); try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,4)=? AND substr(paid_at,1,10)<=? AND COALESCE(status,'ACTIVE')='ACTIVE'",new String[]{year,today})){return c.moveToFirst()?c.getLong(0):0L;} }
    /**
     * Delegates to the calendar-year net, which includes ledger figures and the whole current
     * month's property cost.
     */
    public long netRentTotalForCurrentYearToDate(){ return netRentTotalForNaturalYear(LocalDate.now().getYear()); }

    /**
     * A hidden-bill marker; year 0 means every year of the room is hidden.
     */
    public static final class DeletedBillView {
        public long roomId;
        public int year;
        public String roomNo = "";
        public String address = "";
        public String deletedAt = "";
    }

    public static final class RoomExpense {
        public long id;
        public long roomId;
        public long amountCents;
        public String expenseDate;
        public String category;
        public String note;
        public String createdAt;
    }

    /**
     * Net for one calendar year, or all time when naturalYear is 0 or less: rent including ledger
     * rent, minus property cost for every room and month, broker events, room expenses and ledger
     * expenses. The property loop mirrors expenseTotalForNaturalYear, so the two agree only while
     * they are changed together.
     */
    public long netRentTotalForNaturalYear(int naturalYear) {
        SQLiteDatabase db = getReadableDatabase();
        long rentTotal = naturalYear <= 0 ? rentTotalAll() : rentTotalForNaturalYear(naturalYear);
        String calendarYear = String.valueOf(naturalYear);
        long propertyCost = 0, brokerCost = 0, maintenanceCost = 0, permanentCost = 0;
        if (naturalYear <= 0) {
            YearMonth firstMonth = null;
            try (Cursor first = db.rawQuery("SELECT MIN(substr(COALESCE(contract_start_date,start_date),1,7)) FROM leases", null)) {
                if (first.moveToFirst() && !first.isNull(0)) {
                    try {
                        firstMonth = YearMonth.parse(first.getString(0));
                    } catch (Exception ignored) {
                        firstMonth = null;
                    }
                }
            }
            if (firstMonth != null) {
                // Runs from the earliest lease start month through the current month; with no
                // leases there is no property cost.
                for (YearMonth month = firstMonth, current = YearMonth.now(); !month.isAfter(current); month = month.plusMonths(1)) {
                    try (Cursor rooms = db.rawQuery("SELECT id FROM rooms", null)) {
                        while (rooms.moveToNext()) {
                            propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(rooms.getLong(0), month));
                        }
                    }
                }
            }
        } else {
            // The current year stops at the current month, other years at December.
            int lastMonth = naturalYear == Year.now().getValue() ? YearMonth.now().getMonthValue() : 12;
            for (int m = 1; m <= lastMonth; m++) {
                YearMonth month = YearMonth.of(naturalYear, m);
                try (Cursor rooms = db.rawQuery("SELECT id FROM rooms", null)) {
                    while (rooms.moveToNext()) {
                        propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(rooms.getLong(0), month));
                    }
                }
            }
        }

        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER'" + (naturalYear <= 0 ? "" : " AND substr(event_date,1,4)=?"), naturalYear <= 0 ? null : new String[]{calendarYear})) {
            if (c.moveToFirst()) brokerCost = c.getLong(0);
        }
        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses" + (naturalYear <= 0 ? "" : " WHERE substr(expense_date,1,4)=?"), naturalYear <= 0 ? null : new String[]{calendarYear})) {
            if (c.moveToFirst()) maintenanceCost = c.getLong(0);
        }
        permanentCost = permanentExpenseTotal(naturalYear);
        return rentTotal - propertyCost - brokerCost - maintenanceCost - permanentCost;
    }

    /**
     * Lists the years to show, newest first, from the current year back to the earliest year found
     * in payments, lease starts, expenses and the ledger. An earliest year before 2000 or after
     * the current year is ignored and only the current year is listed. When the earliest year is
     * three years back, four years are returned.
     */
    public List<Integer> dashboardNaturalYears() {
        int current = Year.now().getValue();
        int first = current;
        String sql = "SELECT MIN(y) FROM (" +
                "SELECT CAST(substr(paid_at,1,4) AS INTEGER) y FROM payments WHERE paid_at IS NOT NULL AND length(paid_at)>=4 " +
                "UNION ALL SELECT CAST(substr(COALESCE(contract_start_date,start_date),1,4) AS INTEGER) y FROM leases WHERE COALESCE(contract_start_date,start_date) IS NOT NULL " +
                "UNION ALL SELECT CAST(substr(expense_date,1,4) AS INTEGER) y FROM room_expenses WHERE expense_date IS NOT NULL AND length(expense_date)>=4 " +
                "UNION ALL SELECT year y FROM permanent_financial_ledger)";
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                int min = c.getInt(0);
                if (min >= 2000 && min <= current) first = min;
            }
        }
        List<Integer> years = new ArrayList<>();
        for (int y = current; y >= first; y--) years.add(y);
        return years;
    }

    /**
     * Sums closed and open vacancy days of every room, archived ones included.
     */
    public long totalVacancyDaysAllRooms() {
        long total = 0;
        try (Cursor rooms = getReadableDatabase().rawQuery("SELECT id FROM rooms", null)) {
            while (rooms.moveToNext()) {
                for (VacancyPeriod period : vacancyPeriods(rooms.getLong(0))) total += Math.max(0L, period.days);
            }
        }
        return total;
    }

    /**
     * Returns 0 for an id of 0 or less; addExact throws on overflow.
     */
    public long totalVacancyDays(long roomId) {
        if (roomId <= 0) return 0;
        long total = 0;
        for (VacancyPeriod period : vacancyPeriods(roomId)) total = Math.addExact(total, Math.max(0L, period.days));
        return total;
    }

    /**
     * Returns the open vacancy's length in days, or -1 when the id is invalid or the room has no
     * open vacancy, so callers can tell -1 apart from a real count.
     */
    public long currentVacancyDays(long roomId) {
        if (roomId <= 0) return -1;
        for (VacancyPeriod period : vacancyPeriods(roomId)) {
            if (period.current) return Math.max(0L, period.days);
        }
        return -1;
    }

    /**
     * Walks the room's leases by start_date. Each lease that is not ACTIVE and has an end date
     * opens a vacancy at that date, and the next lease's start closes it as a finished period.
     * After the last lease an open vacancy is reported as current up to today, but only when the
     * room is VACANT or ARCHIVED. A room without leases, or whose latest lease is ACTIVE, has no
     * open period.
     */
    public List<VacancyPeriod> vacancyPeriods(long roomId) {
        List<VacancyPeriod> periods = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        LocalDate vacancyStart = null;
        boolean hasHistory = false;
        // Ordered by start_date, which addLease sets to the day the record was created, not by
        // contract start.
        try (Cursor leases = db.rawQuery("SELECT start_date,end_date,status FROM leases WHERE room_id=? ORDER BY start_date,id", new String[]{String.valueOf(roomId)})) {
            while (leases.moveToNext()) {
                hasHistory = true;
                LocalDate start = LocalDate.parse(leases.getString(0));
                // A gap is recorded only when the next lease starts strictly after the vacancy
                // began: a lease that ended on day 10 followed by one starting on day 25 gives 15
                // days, while a same-day or earlier start gives none.
                if (vacancyStart != null && start.isAfter(vacancyStart)) {
                    VacancyPeriod p = new VacancyPeriod();
                    p.start = vacancyStart; p.end = start; p.days = start.toEpochDay() - vacancyStart.toEpochDay(); p.current = false;
                    periods.add(p);
                }
                // 租约结束日即为下一空置期的起始日；在租租约之后不计空置
                LocalDate end = leases.isNull(1) ? null : LocalDate.parse(leases.getString(1));
                // An ended lease without end_date leaves no vacancy start, so no gap is counted
                // after it.
                vacancyStart = "ACTIVE".equals(leases.getString(2)) ? null : end;
            }
        }
        if (hasHistory && vacancyStart != null) {
            String status;
            try (Cursor current = db.rawQuery("SELECT status FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
                status = current.moveToFirst() ? current.getString(0) : "";
            }
            // A RENTED room whose leases are all ended shows no open vacancy.
            if ("VACANT".equals(status) || "ARCHIVED".equals(status)) {
                LocalDate today = LocalDate.now();
                // A vacancy that began today would have 0 days and is not listed.
                if (today.isAfter(vacancyStart)) {
                    VacancyPeriod p = new VacancyPeriod();
                    p.start = vacancyStart; p.end = today; p.days = today.toEpochDay() - vacancyStart.toEpochDay(); p.current = true;
                    periods.add(p);
                }
            }
        }
        return periods;
    }

    /**
     * Newest expense date first, then newest id.
     */
    public List<RoomExpense> listRoomExpenses(long roomId) {
        List<RoomExpense> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,room_id,amount_cents,expense_date,category,COALESCE(note,''),created_at FROM room_expenses WHERE room_id=? ORDER BY expense_date DESC,id DESC", new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                RoomExpense e = new RoomExpense();
                e.id = c.getLong(0); e.roomId = c.getLong(1); e.amountCents = c.getLong(2);
                e.expenseDate = c.getString(3); e.category = c.getString(4); e.note = c.getString(5); e.createdAt = c.getString(6);
                rows.add(e);
            }
        }
        return rows;
    }

    /**
     * A date is locked when it falls, inclusively, inside any non-active lease. The span runs from
     * the contract or plain start through the move-out date (end_date, written at move-out) or,
     * failing that, the contract end. If both end columns are null, date(NULL) makes the comparison
     * null, so that lease never locks.
     */
    private boolean roomExpenseDateLocked(long roomId, LocalDate date) {
        // An id of 0 or less or a null date is never locked.
        if (roomId <= 0 || date == null) return false;
        String target = date.toString();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=? AND status<>'ACTIVE' AND date(?)>=date(COALESCE(contract_start_date,start_date)) AND date(?)<=date(COALESCE(end_date,contract_end_date))", new String[]{String.valueOf(roomId), target, target})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    /**
     * Validates before writing: amount above 0, a non-null date, and a date outside every ended
     * lease of the room, else IllegalStateException. A null category is stored under a fixed
     * default label and a null note as empty text.
     */
    public long addRoomExpense(long roomId, long amountCents, LocalDate date, String category, String note) {
        if (amountCents <= 0) throw new IllegalArgumentException("维护费用必须大于0");
        if (date == null) throw new IllegalArgumentException("费用日期不能为空");
        if (roomExpenseDateLocked(roomId, date)) throw new IllegalStateException("该日期属于已归档租约，历史支出只能查看，不能修改");
        ContentValues v = new ContentValues();
        v.put("room_id", roomId); v.put("amount_cents", amountCents); v.put("expense_date", date.toString());
        v.put("category", category == null ? "其他" : category.trim()); v.put("note", note == null ? "" : note.trim());
        v.put("created_at", LocalDateTime.now().toString());
        long id = getWritableDatabase().insertOrThrow("room_expenses", null, v);
        backupNow();
        return id;
    }

    /**
     * False when no expense has the id; throws when its date falls in an ended lease; true only
     * when exactly one row was deleted.
     */
    public boolean deleteRoomExpense(long expenseId) {
        SQLiteDatabase db = getWritableDatabase();
        long roomId; LocalDate date;
        try (Cursor c = db.rawQuery("SELECT room_id,expense_date FROM room_expenses WHERE id=?", new String[]{String.valueOf(expenseId)})) {
            if (!c.moveToFirst()) return false;
            // expense_date is NOT NULL and written from LocalDate.toString by addRoomExpense, so
            // it parses back.
            roomId = c.getLong(0); date = LocalDate.parse(c.getString(1));
        }
        if (roomExpenseDateLocked(roomId, date)) throw new IllegalStateException("该支出属于已归档租约，历史记录不能删除");
        int n = db.delete("room_expenses", "id=?", new String[]{String.valueOf(expenseId)});
        if (n > 0) backupNow();
        return n == 1;
    }

    /**
     * Negative values throw; an unknown room id updates nothing but still triggers a backup.
     */
    public void updateRoomAssets(long roomId, long marketValueCents) {
        if (marketValueCents < 0) throw new IllegalArgumentException("当前预估市值不能为负数");
        ContentValues v = new ContentValues();
        v.put("market_value_cents", marketValueCents);
        getWritableDatabase().update("rooms", v, "id=?", new String[]{String.valueOf(roomId)});
        backupNow();
    }

    /**
     * Area in thousandths of a square metre, so 45.5 m² is 45500; the lowest-id room with the
     * number is used, archived ones included.
     */
    public long roomAreaMilliByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return 0L;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(area_milli_sqm,0) FROM rooms WHERE room_no=? ORDER BY id LIMIT 1", new String[]{roomNo.trim()})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /**
     * Writes the room's area and the lease's property settings in one transaction; only ACTIVE
     * leases are accepted, and negative values throw before anything is written.
     */
    public void updateLeaseCostProfile(long roomId, long leaseId, long areaMilliSqm,
                                       long propertyUnitPriceCents, long propertyFeeCents,
                                       boolean includeProperty) {
        if (areaMilliSqm < 0 || propertyUnitPriceCents < 0 || propertyFeeCents < 0) {
            throw new IllegalArgumentException("面积和物业费不能为负数");
        }
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) {
            throw new IllegalStateException("历史租约已归档，只能查看，不能修改");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues room = new ContentValues();
            room.put("area_milli_sqm", areaMilliSqm);
            db.update("rooms", room, "id=?", new String[]{String.valueOf(roomId)});
            ContentValues leaseValues = new ContentValues();
            leaseValues.put("property_unit_price_cents", propertyUnitPriceCents);
            leaseValues.put("property_fee_cents", propertyFeeCents);
            leaseValues.put("rent_includes_property", includeProperty ? 1 : 0);
            db.update("leases", leaseValues, "id=?", new String[]{String.valueOf(leaseId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow();
    }

    public int archivedRoomCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms WHERE status='ARCHIVED'", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Uses the same holder as the vacant list, ordered by room number as text.
     */
    public List<VacantRoom> listArchivedRooms() {
        List<VacantRoom> rooms = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,room_no,COALESCE(address,'') FROM rooms WHERE status='ARCHIVED' ORDER BY room_no", null)) {
            while (c.moveToNext()) {
                VacantRoom room = new VacantRoom();
                room.id = c.getLong(0); room.roomNo = c.getString(1); room.address = c.getString(2);
                rooms.add(room);
            }
        }
        return rooms;
    }

    /**
     * Hides one year of a room's bill by storing a marker with the room's current number and
     * address, so the hidden list can still name the room later. Replace on (room_id, year)
     * refreshes deleted_at when the year was already hidden; an unknown room returns false.
     */
    public boolean deleteBillView(long roomId, int year) {
        String roomNo, address;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!c.moveToFirst()) return false;
            roomNo = c.getString(0); address = c.getString(1);
        }
        ContentValues values = new ContentValues();
        values.put("room_id", roomId); values.put("year", year); values.put("room_no", roomNo);
        values.put("address", address); values.put("deleted_at", LocalDateTime.now().toString());
        boolean ok = getWritableDatabase().insertWithOnConflict("deleted_bill_views", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
        if (ok) backupNow(); return ok;
    }

    /**
     * Replaces all of the room's per-year markers with a single year-0 marker, which
     * isBillViewDeleted matches for every year.
     */
    public boolean deleteAllBillViewsForRoom(long roomId) {
        String roomNo, address;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (!c.moveToFirst()) return false;
            roomNo = c.getString(0); address = c.getString(1);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete("deleted_bill_views", "room_id=?", new String[]{String.valueOf(roomId)});
        ContentValues values = new ContentValues();
        values.put("room_id", roomId); values.put("year", 0); values.put("room_no", roomNo);
        values.put("address", address); values.put("deleted_at", LocalDateTime.now().toString());
        boolean ok = db.insertWithOnConflict("deleted_bill_views", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
        if (ok) backupNow(); return ok;
    }

    /**
     * Removes only the marker for that exact year; a year-0 marker from deleteAllBillViewsForRoom
     * keeps the year hidden.
     */
    public boolean restoreBillView(long roomId, int year) {
        boolean ok = getWritableDatabase().delete("deleted_bill_views", "room_id=? AND year=?",
                new String[]{String.valueOf(roomId), String.valueOf(year)}) > 0;
        if (ok) backupNow();
        return ok;
    }

    /**
     * Removes every marker of the room, the year-0 one included.
     */
    public boolean restoreAllBillViewsForRoom(long roomId) {
        boolean ok = getWritableDatabase().delete("deleted_bill_views", "room_id=?", new String[]{String.valueOf(roomId)}) > 0;
        if (ok) backupNow();
        return ok;
    }

    /**
     * True when either that year or the whole room is hidden.
     */
    public boolean isBillViewDeleted(long roomId, int year) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM deleted_bill_views WHERE room_id=? AND (year=0 OR year=?)",
                new String[]{String.valueOf(roomId), String.valueOf(year)})) {
            return c.moveToFirst();
        }
    }

    public int deletedBillViewCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM deleted_bill_views", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Newest year first, so year-0 markers sort last.
     */
    public List<DeletedBillView> listDeletedBillViews() {
        List<DeletedBillView> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT room_id,year,room_no,address,deleted_at FROM deleted_bill_views ORDER BY year DESC,deleted_at DESC,room_no", null)) {
            while (c.moveToNext()) {
                DeletedBillView row = new DeletedBillView();
                row.roomId = c.getLong(0); row.year = c.getInt(1); row.roomNo = c.getString(2);
                row.address = c.getString(3); row.deletedAt = c.getString(4);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Archives any room that is not yet archived, RENTED ones included; false when it is already
     * archived or missing.
     */
    public boolean archiveRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("status", "ARCHIVED");
        boolean ok = db.update("rooms", v, "id=? AND status<>'ARCHIVED'", new String[]{String.valueOf(roomId)}) == 1;
        if (ok) backupNow();
        return ok;
    }

    /**
     * Restores to RENTED when any ACTIVE lease remains, else to VACANT; false unless the room was
     * ARCHIVED.
     */
    public boolean restoreArchivedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        boolean active;
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM leases WHERE room_id=? AND status='ACTIVE'", new String[]{String.valueOf(roomId)})) {
            active = c.moveToFirst() && c.getInt(0) > 0;
        }
        ContentValues v = new ContentValues();
        v.put("status", active ? "RENTED" : "VACANT");
        boolean ok = db.update("rooms", v, "id=? AND status='ARCHIVED'", new String[]{String.valueOf(roomId)}) == 1;
        if (ok) backupNow();
        return ok;
    }

    /**
     * Deletes an ARCHIVED room and everything recorded under it. Its yearly totals are first added
     * to permanent_financial_ledger under durableRoomKey so dashboard totals keep them; then each
     * lease's payments, settlements, cost events, reminder rules, documents, media and tenant
     * links go, followed by the leases, listing media, expenses, cover setting and the room.
     * Tenants left without any lease or link are deleted with their documents, and files are
     * removed only once the transaction has committed.
     */
    public boolean permanentlyDeleteArchivedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<String> attachmentPaths = new ArrayList<>(), evidencePaths = new ArrayList<>();
        ArrayList<Long> tenantIds = new ArrayList<>();
        String label, address;
        try (Cursor room = db.rawQuery("SELECT COALESCE(room_no,''),COALESCE(address,''),status FROM rooms WHERE id=?",
                new String[]{String.valueOf(roomId)})) {
            // Any status other than ARCHIVED returns false before anything changes.
            if (!room.moveToFirst() || !"ARCHIVED".equals(room.getString(2))) return false;
            label = room.getString(0); address = room.getString(1);
        }
        // Computed before the transaction opens, while the room's rows still exist.
        List<RoomYearSummary> yearly = roomYearSummaries(roomId); String key = durableRoomKey(roomId);
        // Same label form as durableLedgerSnapshot: address, middle dot, room number.
        if (!address.trim().isEmpty()) label = address + " · " + label;
        db.beginTransaction();
        try {
            // Fold the room's yearly totals into the permanent ledger before its records are removed.
            for (RoomYearSummary r : new ArrayList<>(yearly)) {
                // Years with no rent and no cost add nothing and create no ledger row.
                if (r.rentCents == 0 && r.propertyCostCents == 0 && r.brokerFeeCents == 0 && r.maintenanceCents == 0) continue;
                long rent = 0, property = 0, broker = 0, maintenance = 0; boolean exists = false;
                try (Cursor prev = db.rawQuery("SELECT rent_cents,property_cents,broker_cents,maintenance_cents FROM permanent_financial_ledger WHERE year=? AND room_key=?",
                        new String[]{String.valueOf(r.year), key})) {
                    if (prev.moveToFirst()) {
                        exists = true; rent = prev.getLong(0); property = prev.getLong(1);
                        broker = prev.getLong(2); maintenance = prev.getLong(3);
                    }
                }
                ContentValues v = new ContentValues();
                v.put("year", r.year); v.put("room_key", key); v.put("room_label", label);
                v.put("rent_cents", rent + r.rentCents); v.put("property_cents", property + r.propertyCostCents);
                v.put("broker_cents", broker + r.brokerFeeCents); v.put("maintenance_cents", maintenance + r.maintenanceCents);
                v.put("updated_at", LocalDateTime.now().toString());
                // Adds onto an existing row for the same year and key, e.g. 100000 stored rent
                // plus 50000 from this room gives 150000.
                if (exists) db.update("permanent_financial_ledger", v, "year=? AND room_key=?",
                        new String[]{String.valueOf(r.year), key});
                else db.insertOrThrow("permanent_financial_ledger", null, v);
            }
            ArrayList<Long> leases = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT id,tenant_id FROM leases WHERE room_id=?",
                    new String[]{String.valueOf(roomId)})) {
                // Collects each lease's own tenant_id as well as every lease_tenants link below,
                // skipping duplicates.
                while (c.moveToNext()) { leases.add(c.getLong(0)); long tid = c.getLong(1); if (!tenantIds.contains(tid)) tenantIds.add(tid); }
            }
            for (long leaseId : leases) {
                try (Cursor c = db.rawQuery("SELECT relative_path FROM lease_document_files WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) { while (c.moveToNext()) attachmentPaths.add(c.getString(0)); }
                try (Cursor c = db.rawQuery("SELECT relative_path FROM lease_media WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) { while (c.moveToNext()) evidencePaths.add(c.getString(0)); }
                try (Cursor c = db.rawQuery("SELECT tenant_id FROM lease_tenants WHERE lease_id=?",
                        new String[]{String.valueOf(leaseId)})) {
                    while (c.moveToNext()) { long tid = c.getLong(0); if (!tenantIds.contains(tid)) tenantIds.add(tid); }
                }
                // payments, settlement_events and lease_cost_events reference leases without a
                // cascade while foreign keys are enforced, so they must go before the lease rows;
                // the tables with cascades are cleared explicitly too.
                db.delete("payments", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("settlement_events", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_cost_events", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("reminder_rules", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_document_files", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_media", "lease_id=?", new String[]{String.valueOf(leaseId)});
                db.delete("lease_tenants", "lease_id=?", new String[]{String.valueOf(leaseId)});
            }
            db.delete("leases", "room_id=?", new String[]{String.valueOf(roomId)});
            try (Cursor c = db.rawQuery("SELECT relative_path FROM room_listing_media WHERE room_id=?",
                    new String[]{String.valueOf(roomId)})) { while (c.moveToNext()) evidencePaths.add(c.getString(0)); }
            db.delete("room_listing_media", "room_id=?", new String[]{String.valueOf(roomId)});
            db.delete("room_expenses", "room_id=?", new String[]{String.valueOf(roomId)});
            db.delete("settings", "key=?", new String[]{"room_cover_" + roomId});
            // Anything other than one deleted room throws, so the whole transaction rolls back.
            if (db.delete("rooms", "id=?", new String[]{String.valueOf(roomId)}) != 1)
                throw new IllegalStateException("房源删除失败");
            for (long tenantId : tenantIds) {
                long remaining = 0;
                // Counts what still points at the tenant once this room's rows are gone; a tenant
                // also linked to another room's lease is kept.
                try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM leases WHERE tenant_id=?)+(SELECT COUNT(*) FROM lease_tenants WHERE tenant_id=?)",
                        new String[]{String.valueOf(tenantId), String.valueOf(tenantId)})) {
                    if (c.moveToFirst()) remaining = c.getLong(0);
                }
                if (remaining != 0) continue;
                try (Cursor c = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=?",
                        new String[]{String.valueOf(tenantId)})) { while (c.moveToNext()) attachmentPaths.add(c.getString(0)); }
                db.delete("tenant_document_files", "tenant_id=?", new String[]{String.valueOf(tenantId)});
                db.delete("tenants", "id=?", new String[]{String.valueOf(tenantId)});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Reached only after a commit, since an exception skips these lines, so a rolled-back
        // delete never loses its files.
        for (String path : attachmentPaths) AttachmentStore.delete(appContext, path);
        for (String path : evidencePaths) EvidenceStore.delete(appContext, path);
        backupNow();
        return true;
    }

    /**
     * Deletes a room only when it is not RENTED and has no leases, listing media or expenses. The
     * early returns inside the try still run endTransaction without success, so nothing is written
     * and no backup is made.
     */
    public boolean deleteUnusedRoom(long roomId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean deleted;
        try {
            try (Cursor c = db.rawQuery("SELECT status,(SELECT COUNT(*) FROM leases WHERE room_id=rooms.id),(SELECT COUNT(*) FROM room_listing_media WHERE room_id=rooms.id),(SELECT COUNT(*) FROM room_expenses WHERE room_id=rooms.id) FROM rooms WHERE id=?",
                    new String[]{String.valueOf(roomId)})) {
                if (!c.moveToFirst()) return false;
                if ("RENTED".equals(c.getString(0)) || c.getInt(1) > 0 || c.getInt(2) > 0 || c.getInt(3) > 0) return false;
            }
            deleted = db.delete("rooms", "id=?", new String[]{String.valueOf(roomId)}) == 1;
            if (deleted) db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (deleted) backupNow();
        return deleted;
    }

    /**
     * Readings default to -1, the same no-reading marker the tables use.
     */
    public static final class PaymentRow {
        public long id;
        public long leaseId;
        public long amountCents;
        public String roomNo;
        public String tenantName;
        public String dueDate;
        public String paidAt;
        public String method;
        public String status;
        public String reversedAt;
        public String reversalNote;
        public String periodBaseDate;
        public long rentComponentCents;
        public long propertyComponentCents;
        public long waterComponentCents;
        public long electricComponentCents;
        public long otherComponentCents;
        public String otherNote;
        public long propertyCostCents;
        public long waterReadingMilli = -1;
        public long electricReadingMilli = -1;
    }

    /**
     * A limit below 1 becomes 1 and is appended to the SQL as an integer; rows come newest due
     * date first. tenantName is the lease's current primary tenant, which may have changed since
     * the payment was made.
     */
    public List<PaymentRow> listPaymentsForRoom(long roomId, int limit) {
        List<PaymentRow> out = new ArrayList<>();
        String sql = "SELECT p.id,p.lease_id,p.amount_cents,r.room_no,t.name,p.due_date,p.paid_at,COALESCE(p.method,'')," +
                "COALESCE(p.status,'ACTIVE'),COALESCE(p.reversed_at,''),COALESCE(p.reversal_note,''),p.period_base_date," +
                "COALESCE(p.rent_component_cents,0),COALESCE(p.property_component_cents,0),COALESCE(p.water_component_cents,0)," +
                "COALESCE(p.electric_component_cents,0),COALESCE(p.other_component_cents,0),COALESCE(p.water_reading_milli,-1),COALESCE(p.electric_reading_milli,-1),COALESCE(p.other_note,'') FROM payments p JOIN leases l ON l.id=p.lease_id " +
                "JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.id=? ORDER BY p.due_date DESC,p.id DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                PaymentRow row = new PaymentRow();
                row.id = c.getLong(0); row.leaseId = c.getLong(1); row.amountCents = c.getLong(2);
                row.roomNo = c.getString(3); row.tenantName = c.getString(4); row.dueDate = c.getString(5);
                row.paidAt = c.getString(6); row.method = c.getString(7); row.status = c.getString(8);
                row.reversedAt = c.getString(9); row.reversalNote = c.getString(10); row.periodBaseDate = c.getString(11);
                row.rentComponentCents = c.getLong(12); row.propertyComponentCents = c.getLong(13); row.waterComponentCents = c.getLong(14); row.electricComponentCents = c.getLong(15); row.otherComponentCents = c.getLong(16); row.waterReadingMilli = c.getLong(17); row.electricReadingMilli = c.getLong(18); row.otherNote = c.getString(19);
                out.add(row);
            }
        }
        return out;
    }

    public static final class SettlementRow {
        public long id, leaseId, amountCents;
        public String type, createdAt, note, roomNo, tenantName;
    }

    /**
     * Same limit handling as the payment list; newest settlement first.
     */
    public List<SettlementRow> listSettlementsForRoom(long roomId, int limit) {
        List<SettlementRow> out = new ArrayList<>();
        String sql = "SELECT e.id,e.lease_id,e.type,e.amount_cents,e.created_at,COALESCE(e.note,''),r.room_no,t.name FROM settlement_events e JOIN leases l ON l.id=e.lease_id " +
                "JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.id=? ORDER BY e.created_at DESC,e.id DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(roomId)})) {
            while (c.moveToNext()) {
                SettlementRow row = new SettlementRow();
                row.id = c.getLong(0); row.leaseId = c.getLong(1); row.type = c.getString(2);
                row.amountCents = c.getLong(3); row.createdAt = c.getString(4); row.note = c.getString(5);
                row.roomNo = c.getString(6); row.tenantName = c.getString(7);
                out.add(row);
            }
        }
        return out;
    }

    /**
     * primary and active come from the lease_tenants link, not from the tenant row.
     */
    public static final class TenantRow {
        public long id, leaseId; public String name, gender, idNumber, idAddress, wechat, wechatNote, phone; public boolean primary, active;
    }

    /**
     * Ids of 0 or less return without writing; a null address is stored as empty text. The backup
     * runs even when no row matched.
     */
    public void updateTenantIdentityAddress(long tenantId, String address) {
        if (tenantId <= 0) return;
        ContentValues v = new ContentValues(); v.put("id_address", address == null ? "" : address.trim());
        getWritableDatabase().update("tenants", v, "id=?", new String[]{String.valueOf(tenantId)}); backupNow();
    }

    /**
     * Primary first, then in the order added; inactive links are included only when asked for.
     */
    public List<TenantRow> listTenantsForLease(long leaseId, boolean includeInactive) {
        List<TenantRow> out = new ArrayList<>();
        String sql = "SELECT t.id,lt.lease_id,lt.is_primary,lt.active,t.name,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(t.id_address,''),COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,'') " +
                "FROM lease_tenants lt JOIN tenants t ON t.id=lt.tenant_id WHERE lt.lease_id=?" + (includeInactive ? "" : " AND lt.active=1") + " ORDER BY lt.is_primary DESC,lt.added_at,t.id";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(leaseId)})) {
            while (c.moveToNext()) {
                TenantRow r = new TenantRow(); r.id=c.getLong(0);r.leaseId=c.getLong(1);r.primary=c.getInt(2)==1;r.active=c.getInt(3)==1;r.name=c.getString(4);r.gender=c.getString(5);r.idNumber=c.getString(6);r.idAddress=c.getString(7);r.wechat=c.getString(8);r.wechatNote=c.getString(9);r.phone=c.getString(10); out.add(r);
            }
        }
        return out;
    }

    /**
     * Makes the lease's active tenants match inputs in one transaction. An input whose tenantId is
     * active on this lease updates that tenant; any other input inserts a new tenant and link.
     * Active tenants missing from inputs are deactivated with a removal time, and the input at
     * primaryIndex becomes primary and the lease's tenant_id. With active {5,6}, inputs [5, new]
     * and primaryIndex 1: 5 is updated, the new tenant gets an id such as 9, 6 is removed, and 9
     * becomes primary.
     */
    public void saveLeaseTenants(long leaseId, List<TenantInput> inputs, int primaryIndex) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) throw new IllegalArgumentException("只能编辑当前租约的入住人员");
        if (inputs == null || inputs.isEmpty()) throw new IllegalArgumentException("至少保留一个入住租户");
        // Checked before the transaction opens, so a bad index writes nothing.
        if (primaryIndex < 0 || primaryIndex >= inputs.size()) throw new IllegalArgumentException("请选择主联系人");
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            Set<Long> existing = new HashSet<>(); List<Long> submitted = new ArrayList<>();
            // Only active links count, so an input carrying the id of a tenant removed earlier
            // creates a fresh tenant row rather than reviving the old one.
            try (Cursor c = db.rawQuery("SELECT tenant_id FROM lease_tenants WHERE lease_id=? AND active=1", new String[]{String.valueOf(leaseId)})) { while(c.moveToNext()) existing.add(c.getLong(0)); }
            for (TenantInput in : inputs) {
                // A blank name throws inside the transaction, rolling back any inputs already
                // written.
                if (in == null || in.name == null || in.name.trim().isEmpty()) throw new IllegalArgumentException("租户姓名不能为空");
                ContentValues tv=new ContentValues(); tv.put("name", in.name.trim()); tv.put("gender", in.gender == null ? "" : in.gender.trim()); tv.put("id_number", in.idNumber == null ? "" : in.idNumber.trim()); tv.put("id_address", in.idAddress == null ? "" : in.idAddress.trim()); tv.put("wechat", in.wechat == null ? "" : in.wechat.trim()); tv.put("wechat_note", in.wechatNote == null ? "" : in.wechatNote.trim()); tv.put("phone", in.phone == null ? "" : in.phone.trim()); tv.put("active", 1);
                long tid = in.tenantId;
                // Sets active and clears removed_at on the link, values an active link already
                // holds.
                if (tid > 0 && existing.contains(tid)) { db.update("tenants", tv, "id=?", new String[]{String.valueOf(tid)}); ContentValues lt=new ContentValues(); lt.put("active",1); lt.putNull("removed_at"); db.update("lease_tenants", lt, "lease_id=? AND tenant_id=?", new String[]{String.valueOf(leaseId),String.valueOf(tid)}); }
                else { tv.put("created_at", LocalDateTime.now().toString()); tid = db.insertOrThrow("tenants", null, tv); ContentValues lt=new ContentValues(); lt.put("lease_id",leaseId); lt.put("tenant_id",tid); lt.put("is_primary",0); lt.put("active",1); lt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants", null, lt); }
                submitted.add(tid);
            }
            // Deactivates both the link and the tenant row, so the tenant counts as inactive
            // everywhere.
            String now=LocalDateTime.now().toString(); for(long old:existing){ if(submitted.contains(old)) continue; ContentValues lt=new ContentValues(); lt.put("active",0); lt.put("is_primary",0); lt.put("removed_at",now); db.update("lease_tenants",lt,"lease_id=? AND tenant_id=?",new String[]{String.valueOf(leaseId),String.valueOf(old)}); ContentValues t=new ContentValues(); t.put("active",0); db.update("tenants",t,"id=?",new String[]{String.valueOf(old)}); }
            // Clears the flag on every link of the lease, inactive ones included, so exactly one
            // primary remains after the next step.
            ContentValues reset=new ContentValues(); reset.put("is_primary",0); db.update("lease_tenants",reset,"lease_id=?",new String[]{String.valueOf(leaseId)});
            // submitted keeps input order, so primaryIndex picks the id written for that input.
            long primaryId=submitted.get(primaryIndex); ContentValues primary=new ContentValues(); primary.put("is_primary",1); primary.put("active",1); primary.putNull("removed_at"); db.update("lease_tenants",primary,"lease_id=? AND tenant_id=?",new String[]{String.valueOf(leaseId),String.valueOf(primaryId)});
            ContentValues leaseValues=new ContentValues(); leaseValues.put("tenant_id",primaryId); db.update("leases",leaseValues,"id=?",new String[]{String.valueOf(leaseId)}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); } backupNow();
    }

    /**
     * Adds a non-primary tenant to an ACTIVE lease; emergencyContact is stored in the phone column
     * and id_address stays unset. name must be non-null.
     */
    public long addTenantToLease(long leaseId, String name, String gender, String idNumber, String wechat, String wechatNote, String emergencyContact) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) throw new IllegalArgumentException("只能给当前租约添加租户");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long tenantId;
        try {
            ContentValues tenant = new ContentValues();
            tenant.put("name", name.trim()); tenant.put("gender", gender == null ? "" : gender.trim());
            tenant.put("id_number", idNumber == null ? "" : idNumber.trim()); tenant.put("wechat", wechat == null ? "" : wechat.trim());
            tenant.put("wechat_note", wechatNote == null ? "" : wechatNote.trim()); tenant.put("phone", emergencyContact == null ? "" : emergencyContact.trim());
            tenant.put("active", 1); tenant.put("created_at", LocalDateTime.now().toString());
            tenantId = db.insertOrThrow("tenants", null, tenant);
            ContentValues rel = new ContentValues();
            rel.put("lease_id", leaseId); rel.put("tenant_id", tenantId); rel.put("is_primary", 0);
            rel.put("active", 1); rel.put("added_at", LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants", null, rel);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow(); return tenantId;
    }

    /**
     * Same column mapping as addTenantToLease, with the emergency contact in phone; name must be
     * non-null, and no lease status is checked.
     */
    public void updateTenant(long tenantId, String name, String gender, String idNumber, String wechat, String wechatNote, String emergencyContact) {
        ContentValues values = new ContentValues();
        values.put("name", name.trim()); values.put("gender", gender == null ? "" : gender.trim());
        values.put("id_number", idNumber == null ? "" : idNumber.trim()); values.put("wechat", wechat == null ? "" : wechat.trim());
        values.put("wechat_note", wechatNote == null ? "" : wechatNote.trim()); values.put("phone", emergencyContact == null ? "" : emergencyContact.trim());
        getWritableDatabase().update("tenants", values, "id=?", new String[]{String.valueOf(tenantId)});
        backupNow();
    }

    /**
     * Fails unless the tenant has an active link to the lease; the return inside the try skips
     * setTransactionSuccessful, so nothing changes and no backup runs. On success both the flag
     * and leases.tenant_id move to this tenant.
     */
    public boolean setPrimaryTenant(long leaseId, long tenantId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT 1 FROM lease_tenants WHERE lease_id=? AND tenant_id=? AND active=1", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)})) {
                if (!c.moveToFirst()) return false;
            }
            ContentValues clear = new ContentValues(); clear.put("is_primary", 0);
            db.update("lease_tenants", clear, "lease_id=?", new String[]{String.valueOf(leaseId)});
            ContentValues set = new ContentValues(); set.put("is_primary", 1);
            db.update("lease_tenants", set, "lease_id=? AND tenant_id=?", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)});
            ContentValues lease = new ContentValues(); lease.put("tenant_id", tenantId);
            db.update("leases", lease, "id=?", new String[]{String.valueOf(leaseId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow(); return true;
    }

    /**
     * The lease's primary tenant cannot be removed this way, and an unknown lease returns false.
     * Only an active link is changed, so repeating the call returns false; the tenant row is set
     * inactive as well.
     */
    public boolean removeTenantFromLease(long leaseId, long tenantId) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || lease.tenantId == tenantId) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean ok = false;
        try {
            ContentValues rel = new ContentValues(); rel.put("active", 0); rel.put("removed_at", LocalDateTime.now().toString());
            if (db.update("lease_tenants", rel, "lease_id=? AND tenant_id=? AND active=1", new String[]{String.valueOf(leaseId), String.valueOf(tenantId)}) == 1) {
                ContentValues tenant = new ContentValues(); tenant.put("active", 0);
                db.update("tenants", tenant, "id=?", new String[]{String.valueOf(tenantId)});
                db.setTransactionSuccessful(); ok = true;
            }
        } finally { db.endTransaction(); }
        if (ok) backupNow(); return ok;
    }

    /**
     * Checks the stored text only, without decrypting it.
     */
    public boolean hasRoomLockPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(lock_admin_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() && !c.getString(0).isEmpty();
        }
    }

    /**
     * Decrypts through SecurityUtil; an unknown room returns empty text without calling it.
     */
    public String getRoomLockPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(lock_admin_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() ? SecurityUtil.decryptSecret(c.getString(0)) : "";
        }
    }

    /**
     * A null password is stored as the encryption of empty text.
     */
    public void setRoomLockPassword(long roomId, String password) {
        ContentValues vals = new ContentValues(); vals.put("lock_admin_password", SecurityUtil.encryptSecret(password == null ? "" : password.trim()));
        getWritableDatabase().update("rooms", vals, "id=?", new String[]{String.valueOf(roomId)});
        backupNow();
    }

    public boolean hasRoomTemporaryPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() && !c.getString(0).isEmpty();
        }
    }

    public String getRoomTemporaryPassword(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_password,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            return c.moveToFirst() ? SecurityUtil.decryptSecret(c.getString(0)) : "";
        }
    }

    /**
     * Returns note and expiry in that order, both empty when unset or when the room is unknown.
     */
    public String[] getRoomTemporaryPasswordMeta(long roomId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(temp_lock_note,''),COALESCE(temp_lock_expires_at,'') FROM rooms WHERE id=?", new String[]{String.valueOf(roomId)})) {
            if (c.moveToFirst()) return new String[]{c.getString(0), c.getString(1)};
            return new String[]{"", ""};
        }
    }

    /**
     * A blank password clears password, note and expiry together. Otherwise the password is
     * encrypted, a blank expiry is stored as NULL, and any other expiry text is stored as given
     * without a format check.
     */
    public void setRoomTemporaryPassword(long roomId, String password, String note, String expiresDate) {
        ContentValues vals = new ContentValues();
        String value = password == null ? "" : password.trim();
        if (value.isEmpty()) {
            vals.putNull("temp_lock_password");
            vals.putNull("temp_lock_note");
            vals.putNull("temp_lock_expires_at");
        } else {
            vals.put("temp_lock_password", SecurityUtil.encryptSecret(value));
            vals.put("temp_lock_note", note == null ? "" : note.trim());
            if (expiresDate == null || expiresDate.trim().isEmpty()) vals.putNull("temp_lock_expires_at");
            else vals.put("temp_lock_expires_at", expiresDate.trim());
        }
        getWritableDatabase().update("rooms", vals, "id=?", new String[]{String.valueOf(roomId)});
        backupNow();
    }

    /**
     * Prices usage between two readings held in thousandths of a unit, at unitPrice cents per
     * whole unit; a current reading below the previous one throws.
     */
    private static long usageCharge(long previous, long current, long unitPrice) {
        // 任一表数为负或单价不为正时不计费；金额按千分之一单位四舍五入。
        if (current < 0 || previous < 0 || unitPrice <= 0) return 0;
        if (current < previous) throw new IllegalArgumentException("本次表数不能小于上次表数");
        long usage = current - previous; // milli-unit
        // For example previous 1000000 and current 1012500 are 12.5 units; at 350 cents that is
        // 4375000 plus 500, divided by 1000, giving 4375 cents. Adding 500 before dividing rounds
        // halves up, and the exact helpers throw on overflow.
        return Math.floorDiv(Math.addExact(Math.multiplyExact(usage, unitPrice), 500), 1000);
    }

    /**
     * Pays with no meter readings (-1) and no extra charge.
     */
    public boolean markPaid(long leaseId, LocalDate baseDate, String method) {
        return markPaid(leaseId, baseDate, method, -1, -1, 0, "");
    }

    /**
     * Records a payment for the lease's current period and moves next_base_date on by one cycle,
     * in one transaction. baseDate must equal the stored next_base_date, so only the next due
     * period can be paid; that mismatch, a missing or ended lease, a negative extra or a lease
     * with no next rent due returns false. Readings below the lease's last ones throw. The lease
     * update requires next_base_date to still be baseDate, so two overlapping calls cannot both
     * advance it.
     */
    public boolean markPaid(long leaseId, LocalDate baseDate, String method, long waterMilli, long electricMilli, long extraCents, String extraNote) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status) || baseDate == null || !lease.nextBaseDate.equals(baseDate) || extraCents < 0 || !lease.hasNextRentDue()) return false;
        if (waterMilli >= 0 && lease.waterReadingMilli >= 0 && waterMilli < lease.waterReadingMilli) throw new IllegalArgumentException("本次水表数不能小于上次表数");
        if (electricMilli >= 0 && lease.electricReadingMilli >= 0 && electricMilli < lease.electricReadingMilli) throw new IllegalArgumentException("本次电表数不能小于上次表数");

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean changed = false;
        try {
            // A cycle below 1 counts as 1; 250000 rent on a 3-month cycle gives 750000, and with
            // 4375 of water the total is 754375.
            long cyclesRent = Math.multiplyExact(lease.rentCents, Math.max(1, lease.cycleMonths));
            // When the lease has an area or a property unit price, no water or electric charge is
            // computed and the readings are not written back to the lease, while the payment row
            // still stores the readings given.
            boolean skipMeterCharges = lease.areaMilliSqm > 0 || lease.propertyUnitPriceCents > 0;
            long waterCharge = skipMeterCharges ? 0 : usageCharge(lease.waterReadingMilli, waterMilli, lease.waterPriceCents);
            long electricCharge = skipMeterCharges ? 0 : usageCharge(lease.electricReadingMilli, electricMilli, lease.electricPriceCents);
            // 物业费只记入 property_cost_cents，不计入本次收款总额。
            long propertyAmount = lease.rentIncludesProperty ? Math.multiplyExact(lease.propertyFeeCents, Math.max(1, lease.cycleMonths)) : 0L;
            long total = Math.addExact(cyclesRent, Math.addExact(Math.addExact(waterCharge, electricCharge), extraCents));

            ContentValues pay = new ContentValues();
            // period_base_date is the period being paid, the value the UNIQUE constraint keys on;
            // due_date comes from LeaseRecord.dueDate.
            pay.put("lease_id", leaseId); pay.put("period_base_date", lease.nextBaseDate.toString()); pay.put("due_date", lease.dueDate().toString());
            pay.put("amount_cents", total); pay.put("paid_at", LocalDateTime.now().toString());
            // A null or blank method falls back to the lease's own payment method.
            pay.put("method", method == null || method.trim().isEmpty() ? lease.payMethod : method); pay.put("note", "");
            pay.put("status", "ACTIVE"); pay.putNull("reversed_at"); pay.putNull("reversal_note");
            pay.put("rent_component_cents", cyclesRent); pay.put("property_component_cents", 0L);
            pay.put("water_component_cents", waterCharge); pay.put("electric_component_cents", electricCharge);
            pay.put("other_component_cents", extraCents); pay.put("property_cost_cents", propertyAmount);
            pay.put("water_reading_milli", waterMilli); pay.put("electric_reading_milli", electricMilli);
            pay.put("previous_water_reading_milli", lease.waterReadingMilli); pay.put("previous_electric_reading_milli", lease.electricReadingMilli);
            pay.put("other_note", extraNote == null ? "" : extraNote.trim());
            // With CONFLICT_IGNORE an existing row for this period yields -1 instead of an
            // exception.
            long rowId = db.insertWithOnConflict("payments", null, pay, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId < 0) {
                int revived = db.update("payments", pay,
                        "lease_id=? AND period_base_date=? AND status='REVERSED'",
                        new String[]{String.valueOf(leaseId), lease.nextBaseDate.toString()});
                // Only a REVERSED row is reused, overwritten with the new values; an ACTIVE
                // payment already there returns false from inside the try, which rolls back and
                // skips the backup.
                if (revived != 1) return false;
            }

            ContentValues lv = new ContentValues();
            // RentDateCalculator.nextBaseDate receives the current period, cycle length and stored
            // base day; reversePayment recomputes the same value to confirm it is undoing the
            // latest payment.
            lv.put("next_base_date", RentDateCalculator.nextBaseDate(lease.nextBaseDate, lease.cycleMonths, lease.baseDay).toString());
            if (!skipMeterCharges && waterMilli >= 0) lv.put("water_reading_milli", waterMilli);
            if (!skipMeterCharges && electricMilli >= 0) lv.put("electric_reading_milli", electricMilli);
            // 乐观并发：只有数据库中的 next_base_date 仍是本次读取到的周期，才允许把租约推进。
            int updated = db.update("leases", lv, "id=? AND next_base_date=?", new String[]{String.valueOf(leaseId), baseDate.toString()});
            // When no lease row matched, setTransactionSuccessful is skipped and the payment
            // written above rolls back too.
            if (updated == 1) { db.setTransactionSuccessful(); changed = true; }
        } finally { db.endTransaction(); }
        if (changed) backupNow();
        return changed;
    }

    /**
     * 退租结算以租约 ID 为事务边界，原子写入押金退款/扣除事件、租约结束状态、房间状态和锁定媒体。
     */
    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark) {
        // Uses today as the move-out date.
        return moveOutWithSettlement(leaseId, noDeduction, refundCents, deductCents, remark, LocalDate.now());
    }

    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark, LocalDate moveOutDate) {
        // Passes -1 for both move-out readings, meaning none taken.
        return moveOutWithSettlement(leaseId, noDeduction, refundCents, deductCents, remark, moveOutDate, -1, -1);
    }

    /**
     * Ends an ACTIVE lease with its deposit settled, in one transaction. The move-out date must be
     * no later than today and not before the contract start, readings may not go below the lease's
     * last ones, and refund plus deduction must equal the deposit: a 300000 deposit accepts 250000
     * refund and 50000 deduction but not 300000 and 10000. Only positive parts get settlement
     * rows, so a zero deposit writes none.
     */
    public boolean moveOutWithSettlement(long leaseId, boolean noDeduction, long refundCents, long deductCents, String remark, LocalDate moveOutDate, long moveOutWaterMilli, long moveOutElectricMilli) {
        LeaseRecord lease = getLease(leaseId);
        if (lease == null || !"ACTIVE".equals(lease.status)) return false;
        if (refundCents < 0 || deductCents < 0 || moveOutDate == null) return false;
        if (moveOutWaterMilli >= 0 && (lease.waterReadingMilli >= 0 && moveOutWaterMilli < lease.waterReadingMilli)) throw new IllegalArgumentException("退租水表不能小于入住底表");
        if (moveOutElectricMilli >= 0 && (lease.electricReadingMilli >= 0 && moveOutElectricMilli < lease.electricReadingMilli)) throw new IllegalArgumentException("退租电表不能小于入住底表");
        if (moveOutDate.isAfter(LocalDate.now())) return false; // 退租日不能晚于今天，也不能早于合同开始日。
        if (lease.contractStartDate != null && moveOutDate.isBefore(lease.contractStartDate)) return false;
        // 押金账户：已收 = 退款 + 扣除。退租时不得超额退款，也必须把全部押金对账到该租约。
        if (refundCents + deductCents != lease.depositCents) return false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean ok = false;
        try {
            // One timestamp shared by the settlement rows and the tenant removals, so they line
            // up.
            String now = java.time.LocalDateTime.now().toString();
            if (refundCents > 0) {
                ContentValues refund = new ContentValues();
                refund.put("lease_id", leaseId);
                refund.put("type", "DEPOSIT_REFUND");
                refund.put("amount_cents", refundCents);
                refund.put("created_at", now);
                refund.put("note", remark == null ? "" : remark.trim());
                db.insertOrThrow("settlement_events", null, refund);
            }
            if (deductCents > 0) {
                ContentValues deduct = new ContentValues();
                deduct.put("lease_id", leaseId);
                deduct.put("type", "DEPOSIT_DEDUCTION");
                deduct.put("amount_cents", deductCents);
                deduct.put("created_at", now);
                deduct.put("note", remark == null ? "" : remark.trim());
                db.insertOrThrow("settlement_events", null, deduct);
            }
            ContentValues end = new ContentValues();
            end.put("status", "ENDED");
            end.put("end_date", moveOutDate.toString());
            if (moveOutWaterMilli >= 0) end.put("move_out_water_reading_milli", moveOutWaterMilli);
            if (moveOutElectricMilli >= 0) end.put("move_out_electric_reading_milli", moveOutElectricMilli);
            // Requires status ACTIVE, so an overlapping second call changes no row and its
            // settlement rows roll back with it.
            int changed = db.update("leases", end, "id=? AND status='ACTIVE'", new String[]{String.valueOf(leaseId)});
            if (changed == 1) {
                ContentValues lock = new ContentValues();
                lock.put("locked", 1);
                // Locks media of every phase for the lease, after which deleteLeaseMedia refuses
                // them.
                db.update("lease_media", lock, "lease_id=?", new String[]{String.valueOf(leaseId)});
                ContentValues room = new ContentValues();
                room.put("status", "VACANT");
                // The room becomes VACANT, which vacancyPeriods needs in order to report the new
                // open vacancy.
                db.update("rooms", room, "id=?", new String[]{String.valueOf(lease.roomId)});
                ContentValues rel = new ContentValues(); rel.put("active", 0); rel.put("removed_at", now);
                db.update("lease_tenants", rel, "lease_id=? AND active=1", new String[]{String.valueOf(leaseId)});
                ContentValues tenantValues = new ContentValues(); tenantValues.put("active", 0);
                // Marks inactive every tenant ever linked to the lease, including ones removed
                // earlier.
                db.update("tenants", tenantValues, "id IN (SELECT tenant_id FROM lease_tenants WHERE lease_id=?)", new String[]{String.valueOf(leaseId)});
                db.setTransactionSuccessful();
                ok = true;
            }
        } finally {
            db.endTransaction();
        }
        if (ok) backupNow();
        return ok;
    }

    /** 冲正保留原账单，不制造负金额；后续允许按租约表数和正式规则重新收款。 */
    public boolean reversePayment(long paymentId, String reason) {
        // Undoes only the latest payment of an active lease: the lease's next_base_date must be
        // exactly one cycle after the payment's period. With a one-month cycle, paying month M
        // moves the lease to M+1 and M can be reversed; after M+1 is paid too, the lease sits at
        // M+2 and reversing M returns false. The payment becomes REVERSED, and the lease returns
        // to that period and to the readings stored on the payment.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long leaseId; LocalDate previousBase; String paymentStatus; String leaseStatus; LocalDate currentBase; int cycleMonths; int baseDay;
            long prevWater; long prevElectric;
            try (Cursor c = db.rawQuery("SELECT p.lease_id,p.period_base_date,p.status,l.status,l.next_base_date,l.cycle_months,l.base_day,COALESCE(p.previous_water_reading_milli,-1),COALESCE(p.previous_electric_reading_milli,-1) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE p.id=?", new String[]{String.valueOf(paymentId)})) {
                // An unknown payment returns false; every early return inside the try rolls back
                // and skips the backup.
                if (!c.moveToFirst()) return false;
                leaseId=c.getLong(0); previousBase=LocalDate.parse(c.getString(1)); paymentStatus=c.getString(2); leaseStatus=c.getString(3);
                currentBase=LocalDate.parse(c.getString(4)); cycleMonths=c.getInt(5); baseDay=c.getInt(6); prevWater=c.getLong(7); prevElectric=c.getLong(8);
            }
            // A payment already reversed, or one belonging to an ended lease, cannot be reversed.
            if (!"ACTIVE".equals(paymentStatus) || !"ACTIVE".equals(leaseStatus)) return false;
            LocalDate expectedAdvancedBase = RentDateCalculator.nextBaseDate(previousBase, cycleMonths, baseDay);
            if (!currentBase.equals(expectedAdvancedBase)) return false;

            ContentValues pv = new ContentValues();
            pv.put("status", "REVERSED"); pv.put("reversed_at", LocalDateTime.now().toString()); pv.put("reversal_note", reason == null ? "" : reason.trim());
            // The status condition makes an overlapping second reversal update nothing and return
            // false.
            if (db.update("payments", pv, "id=? AND status='ACTIVE'", new String[]{String.valueOf(paymentId)}) != 1) return false;

            ContentValues lv = new ContentValues(); lv.put("next_base_date", previousBase.toString());
            // Restores the readings the lease had before the payment, -1 when none had been stored
            // then.
            lv.put("water_reading_milli", prevWater);
            lv.put("electric_reading_milli", prevElectric);
            // Moves next_base_date back only if it still holds the advanced value checked above.
            if (db.update("leases", lv, "id=? AND next_base_date=?", new String[]{String.valueOf(leaseId), expectedAdvancedBase.toString()}) != 1) return false;
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        backupNow();
        return true;
    }

    /**
     * imageBlob is filled by reading the stored file, not from a database column.
     */
    public static final class LeaseDocument {
        public long id;
        public long leaseId;
        public int sortOrder;
        public String mimeType;
        public String createdAt;
        public byte[] imageBlob;
    }

    public static final class RoomMedia {
        public long id;
        public long roomId;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String sha256;
        public long sizeBytes;
        public String createdAt;
        public String replacesSourcePath;
        /**
         * Always false as built by listRoomListingMedia.
         */
        public boolean inherited;
    }
    public static final class LeaseMedia {
        public long id;
        public long leaseId;
        public String phase;
        public String mediaType;
        public String mimeType;
        public String relativePath;
        public String sha256;
        public long sizeBytes;
        public String createdAt;
        public boolean locked;
    }

    public static final class TenantDocument {
        public long id;
        public long tenantId;
        public String side;
        public String mimeType;
        public String updatedAt;
        public byte[] imageBlob;
    }

    /**
     * Appends a contract image after the lease's existing ones: sort_order is the current maximum
     * plus 1, so the first image gets 1. The file is written before its row, and any failure is
     * rethrown as IllegalStateException. Null or empty bytes are rejected first.
     */
    public long addLeaseDocument(long leaseId, byte[] imageBytes, String mimeType) {
        if (imageBytes == null || imageBytes.length == 0) throw new IllegalArgumentException("empty contract image");
        SQLiteDatabase db = getWritableDatabase();
        int next = 1;
        try (Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(sort_order),0)+1 FROM lease_document_files WHERE lease_id=?", new String[]{String.valueOf(leaseId)})) { if (cursor.moveToFirst()) next = cursor.getInt(0); }
        try {
            AttachmentStore.Stored stored = AttachmentStore.writeLeaseDocument(appContext, leaseId, imageBytes, mimeType);
            ContentValues values = new ContentValues();
            values.put("lease_id", leaseId);
            values.put("sort_order", next);
            values.put("mime_type", mimeType == null ? "image/jpeg" : mimeType);
            values.put("relative_path", stored.relativePath);
            values.put("sha256", stored.sha256);
            values.put("size_bytes", stored.sizeBytes);
            values.put("created_at", LocalDateTime.now().toString());
            long id = db.insertOrThrow("lease_document_files", null, values);
            backupNow();
            return id;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads each file into memory; a document whose file cannot be read is skipped silently, so
     * the list can be shorter than leaseDocumentCount.
     */
    public List<LeaseDocument> listLeaseDocuments(long leaseId) {
        List<LeaseDocument> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,lease_id,sort_order,mime_type,relative_path,created_at FROM lease_document_files WHERE lease_id=? ORDER BY sort_order,id", new String[]{String.valueOf(leaseId)})) {
            while (cursor.moveToNext()) {
                try {
                    LeaseDocument item = new LeaseDocument();
                    item.id = cursor.getLong(0);
                    item.leaseId = cursor.getLong(1);
                    item.sortOrder = cursor.getInt(2);
                    item.mimeType = cursor.getString(3);
                    item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4));
                    item.createdAt = cursor.getString(5);
                    list.add(item);
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }

    public int leaseDocumentCount(long leaseId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_document_files WHERE lease_id=?", new String[]{String.valueOf(leaseId)})) {
            if (cursor.moveToFirst()) return cursor.getInt(0);
        }
        return 0;
    }

    /**
     * Missing documents and documents of ended leases are refused; the file is deleted only after
     * its row is gone.
     */
    public boolean deleteLeaseDocument(long documentId) {
        SQLiteDatabase db = getWritableDatabase();
        long leaseId = -1L; String path = null;
        try (Cursor cursor = db.rawQuery("SELECT lease_id,relative_path FROM lease_document_files WHERE id=?", new String[]{String.valueOf(documentId)})) {
            if (cursor.moveToFirst()) { leaseId = cursor.getLong(0); path = cursor.getString(1); }
        }
        if (leaseId <= 0 || isLeaseArchived(leaseId)) return false;
        boolean ok = db.delete("lease_document_files", "id=?", new String[]{String.valueOf(documentId)}) == 1;
        if (ok) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return ok;
    }

    /**
     * Anything other than the two named phases, null included, becomes MOVE_IN, so stored and
     * queried phases take one of three values.
     */
    private String normalizeLeaseMediaPhase(String phase) {
        if ("MOVE_OUT".equals(phase)) return "MOVE_OUT";
        if ("ROOM_SNAPSHOT".equals(phase)) return "ROOM_SNAPSHOT";
        return "MOVE_IN";
    }

    /**
     * Records metadata for a file the caller has already stored; relative_path is unique, so the
     * same path twice throws. Ended leases are refused, an unknown media type becomes IMAGE, a
     * null MIME type becomes a generic binary one, and negative sizes become 0.
     */
    public long addLeaseMedia(long leaseId, String phase, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes) {
        if (leaseId <= 0) throw new IllegalArgumentException("租约不存在");
        if (isLeaseArchived(leaseId)) throw new IllegalStateException("退租归档已锁定，不能再添加影像");
        String safePhase = normalizeLeaseMediaPhase(phase);
        ContentValues values = new ContentValues();
        values.put("lease_id", leaseId);
        values.put("phase", safePhase);
        values.put("media_type", "VIDEO".equals(mediaType) ? "VIDEO" : "IMAGE");
        values.put("relative_path", relativePath);
        values.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        values.put("sha256", sha256 == null ? "" : sha256);
        values.put("size_bytes", Math.max(0, sizeBytes));
        values.put("created_at", LocalDateTime.now().toString());
        values.put("locked", 0);
        long id = getWritableDatabase().insertOrThrow("lease_media", null, values);
        backupNow();
        return id;
    }


    public long addRoomListingMedia(long roomId, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes) {
        // Same as the full variant with no replaced path.
        return addRoomListingMedia(roomId, mediaType, relativePath, mimeType, sha256, sizeBytes, null);
    }

    /**
     * Unlike lease media there is no lock or archive check; a blank replaced path is stored as
     * NULL.
     */
    public long addRoomListingMedia(long roomId, String mediaType, String relativePath, String mimeType, String sha256, long sizeBytes, String replacesSourcePath) {
        if (roomId <= 0) throw new IllegalArgumentException("room invalid");
        ContentValues values = new ContentValues();
        values.put("room_id", roomId);
        values.put("media_type", "VIDEO".equals(mediaType) ? "VIDEO" : "IMAGE");
        values.put("relative_path", relativePath);
        values.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        values.put("sha256", sha256 == null ? "" : sha256);
        values.put("size_bytes", Math.max(0, sizeBytes));
        values.put("created_at", LocalDateTime.now().toString());
        if (replacesSourcePath == null || replacesSourcePath.trim().isEmpty()) values.putNull("replaces_source_path"); else values.put("replaces_source_path", replacesSourcePath);
        long id = getWritableDatabase().insertOrThrow("room_listing_media", null, values);
        backupNow();
        return id;
    }

    /**
     * Oldest first; a missing replaced path comes back as empty text.
     */
    public List<RoomMedia> listRoomListingMedia(long roomId) {
        List<RoomMedia> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,room_id,media_type,relative_path,mime_type,sha256,size_bytes,created_at,COALESCE(replaces_source_path,'') FROM room_listing_media WHERE room_id=? ORDER BY created_at,id", new String[]{String.valueOf(roomId)})) {
            while (cursor.moveToNext()) {
                RoomMedia item = new RoomMedia();
                item.id = cursor.getLong(0); item.roomId = cursor.getLong(1); item.mediaType = cursor.getString(2); item.relativePath = cursor.getString(3); item.mimeType = cursor.getString(4); item.sha256 = cursor.getString(5); item.sizeBytes = cursor.getLong(6); item.createdAt = cursor.getString(7); item.replacesSourcePath = cursor.getString(8); item.inherited = false; list.add(item);
            }
        }
        return list;
    }

    /**
     * Deletes the row and returns its path so the caller can remove the file, or null when nothing
     * was deleted. The room cover setting is left as it is.
     */
    public String deleteRoomListingMedia(long mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM room_listing_media WHERE id=?", new String[]{String.valueOf(mediaId)})) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        }
        if (path == null) return null;
        if (db.delete("room_listing_media", "id=?", new String[]{String.valueOf(mediaId)}) == 1) { backupNow(); return path; }
        return null;
    }

    /**
     * Counts references in both media tables, so a file shared by a lease and a listing entry is
     * kept until neither points at it; null or empty paths return false.
     */
    public boolean mediaPathStillReferenced(String path) {
        if (path == null || path.isEmpty()) return false;
        try (android.database.Cursor cursor = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM lease_media WHERE relative_path=?)+(SELECT COUNT(*) FROM room_listing_media WHERE relative_path=?)", new String[]{path,path})) { return cursor.moveToFirst() && cursor.getLong(0)>0; }
    }

    /**
     * Returns the same list as listRoomListingMedia.
     */
    public List<RoomMedia> effectiveRoomListingMedia(long roomId) {
        return listRoomListingMedia(roomId);
    }

    /**
     * A missing lease reads as not archived, so callers check the id themselves as well.
     */
    public boolean isLeaseArchived(long leaseId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT status FROM leases WHERE id=?", new String[]{String.valueOf(leaseId)})) {
            return cursor.moveToFirst() && !"ACTIVE".equals(cursor.getString(0));
        }
    }

    // Locked unless the tenant belongs to at least one active lease.
    private boolean tenantDocumentsLocked(long tenantId) {
        // Links are counted whether or not they are still active, so a tenant removed from a lease
        // that is still ACTIVE can still have documents changed.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE lt.tenant_id=? AND l.status='ACTIVE'", new String[]{String.valueOf(tenantId)})) { return !(c.moveToFirst() && c.getInt(0) != 0); }
    }

    /**
     * Unknown phases read as MOVE_IN; oldest first.
     */
    public List<LeaseMedia> listLeaseMedia(long leaseId, String phase) {
        List<LeaseMedia> list = new ArrayList<>();
        String safePhase = normalizeLeaseMediaPhase(phase);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,lease_id,phase,media_type,relative_path,mime_type,sha256,size_bytes,created_at,locked FROM lease_media WHERE lease_id=? AND phase=? ORDER BY created_at,id", new String[]{String.valueOf(leaseId), safePhase})) {
            while (cursor.moveToNext()) {
                LeaseMedia item = new LeaseMedia();
                item.id = cursor.getLong(0);
                item.leaseId = cursor.getLong(1);
                item.phase = cursor.getString(2);
                item.mediaType = cursor.getString(3);
                item.relativePath = cursor.getString(4);
                item.mimeType = cursor.getString(5);
                item.sha256 = cursor.getString(6);
                item.sizeBytes = cursor.getLong(7);
                item.createdAt = cursor.getString(8);
                item.locked = cursor.getInt(9) != 0;
                list.add(item);
            }
        }
        return list;
    }

    public int leaseMediaCount(long leaseId, String phase) {
        String safePhase = normalizeLeaseMediaPhase(phase);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lease_media WHERE lease_id=? AND phase=?", new String[]{String.valueOf(leaseId), safePhase})) {
            if (cursor.moveToFirst()) return cursor.getInt(0);
        }
        return 0;
    }

    /**
     * Locks only rows still unlocked and returns how many changed; the backup runs only when some
     * did.
     */
    public int lockLeaseMediaPhase(long leaseId, String phase) {
        if (leaseId <= 0) return 0;
        String safePhase = normalizeLeaseMediaPhase(phase);
        ContentValues values = new ContentValues();
        values.put("locked", 1);
        int rows = getWritableDatabase().update("lease_media", values, "lease_id=? AND phase=? AND locked=0", new String[]{String.valueOf(leaseId), safePhase});
        if (rows > 0) backupNow();
        return rows;
    }

    /**
     * Returns the path of a deleted, unlocked media row on an ACTIVE lease so the caller can
     * remove the file, else null.
     */
    public String deleteLeaseMedia(long mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        long leaseId = -1L;
        boolean locked = false;
        try (Cursor cursor = db.rawQuery("SELECT lease_id,relative_path,locked FROM lease_media WHERE id=?", new String[]{String.valueOf(mediaId)})) {
            if (cursor.moveToFirst()) {
                leaseId = cursor.getLong(0);
                path = cursor.getString(1);
                locked = cursor.getInt(2) != 0;
            }
        }
        if (path == null || locked || leaseId <= 0 || isLeaseArchived(leaseId)) return null;
        int rows = db.delete("lease_media", "id=?", new String[]{String.valueOf(mediaId)});
        if (rows == 1) {
            backupNow();
            return path;
        }
        return null;
    }

    /**
     * Keeps one document per tenant and side key. The new file is written first, then the row is
     * replaced, and only then is the old file deleted when its path differs; REPLACE removes the
     * old row, so the document gets a new id. Refused when the tenant has no active lease.
     */
    public void setTenantDocument(long tenantId, String side, byte[] imageBytes, String mimeType) {
        if (tenantId <= 0) throw new IllegalArgumentException("tenant missing");
        if (tenantDocumentsLocked(tenantId)) throw new IllegalStateException("退租归档已锁定，不能再修改租户资料");
        if (side == null || side.trim().isEmpty()) throw new IllegalArgumentException("document key missing");
        if (imageBytes == null || imageBytes.length == 0) throw new IllegalArgumentException("empty image");
        SQLiteDatabase db = getWritableDatabase();
        String oldPath = null;
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) oldPath = cursor.getString(0);
        }
        try {
            AttachmentStore.Stored stored = AttachmentStore.writeTenantDocument(appContext, tenantId, side, imageBytes, mimeType);
            ContentValues values = new ContentValues();
            values.put("tenant_id", tenantId);
            values.put("side", side);
            values.put("mime_type", mimeType == null ? "image/jpeg" : mimeType);
            values.put("relative_path", stored.relativePath);
            values.put("sha256", stored.sha256);
            values.put("size_bytes", stored.sizeBytes);
            values.put("updated_at", LocalDateTime.now().toString());
            db.insertWithOnConflict("tenant_document_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (oldPath != null && !oldPath.equals(stored.relativePath)) AttachmentStore.delete(appContext, oldPath);
            backupNow();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addTenantDocument(long tenantId, byte[] imageBytes, String mimeType) {
        // A key made from the current time and a random UUID makes every call add a new document
        // instead of replacing one.
        String key = "DOC_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        setTenantDocument(tenantId, key, imageBytes, mimeType);
    }

    /**
     * Unreadable files are skipped; oldest update first.
     */
    public List<TenantDocument> listTenantDocuments(long tenantId) {
        List<TenantDocument> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,tenant_id,side,mime_type,relative_path,updated_at FROM tenant_document_files WHERE tenant_id=? ORDER BY updated_at,id", new String[]{String.valueOf(tenantId)})) {
            while (cursor.moveToNext()) {
                try {
                    TenantDocument item = new TenantDocument();
                    item.id = cursor.getLong(0); item.tenantId = cursor.getLong(1); item.side = cursor.getString(2); item.mimeType = cursor.getString(3); item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4)); item.updatedAt = cursor.getString(5); list.add(item);
                } catch (Exception ignored) {}
            }
        }
        return list;
    }

    /**
     * Unknown ids and tenants without an active lease return false; the file goes only after the
     * row.
     */
    public boolean deleteTenantDocumentById(long documentId) {
        SQLiteDatabase db = getWritableDatabase();
        long tenantId = -1L; String path = null;
        try (Cursor cursor = db.rawQuery("SELECT tenant_id,relative_path FROM tenant_document_files WHERE id=?", new String[]{String.valueOf(documentId)})) {
            if (cursor.moveToFirst()) { tenantId = cursor.getLong(0); path = cursor.getString(1); }
        }
        if (tenantId <= 0 || tenantDocumentsLocked(tenantId)) return false;
        boolean ok = db.delete("tenant_document_files", "id=?", new String[]{String.valueOf(documentId)}) > 0;
        if (ok) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return ok;
    }

    /**
     * Null when there is no row or its file cannot be read.
     */
    public TenantDocument getTenantDocument(long tenantId, String side) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,tenant_id,side,mime_type,relative_path,updated_at FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) {
                try {
                    TenantDocument item = new TenantDocument();
                    item.id = cursor.getLong(0); item.tenantId = cursor.getLong(1); item.side = cursor.getString(2); item.mimeType = cursor.getString(3); item.imageBlob = AttachmentStore.read(appContext, cursor.getString(4)); item.updatedAt = cursor.getString(5);
                    return item;
                } catch (Exception ignored) { return null; }
            }
        }
        return null;
    }

    /**
     * Locked tenants return false before the document is even looked up.
     */
    public boolean deleteTenantDocument(long tenantId, String side) {
        if (tenantDocumentsLocked(tenantId)) return false;
        SQLiteDatabase db = getWritableDatabase();
        String path = null;
        try (Cursor cursor = db.rawQuery("SELECT relative_path FROM tenant_document_files WHERE tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side})) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        }
        boolean deleted = db.delete("tenant_document_files", "tenant_id=? AND side=?", new String[]{String.valueOf(tenantId), side}) > 0;
        if (deleted) { if (path != null) AttachmentStore.delete(appContext, path); backupNow(); }
        return deleted;
    }

    /**
     * 清空在租合同的附件、租客证件与合同媒体，以及房源展示媒体和封面设置，保留合同记录本身。
     * 同时删除对应文件。返回清除的文件数。
     */
    public int clearEditableManagedDocumentsKeepArchives() {
        // Paths are collected before the transaction and files removed after it. Ended leases keep
        // their documents and media. Tenant documents are cleared for anyone ever linked to an
        // ACTIVE lease, removed members included, and listing media and covers for every room. The
        // return value is the number of paths found, not a count of files confirmed deleted.
        SQLiteDatabase db = getWritableDatabase();
        List<String> attachmentPaths = new ArrayList<>();
        List<String> evidencePaths = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT d.relative_path FROM lease_document_files d JOIN leases l ON l.id=d.lease_id WHERE l.status='ACTIVE'", null)) {
            while (c.moveToNext()) attachmentPaths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT d.relative_path FROM tenant_document_files d WHERE d.tenant_id IN (SELECT lt.tenant_id FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE l.status='ACTIVE')", null)) {
            while (c.moveToNext()) attachmentPaths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT m.relative_path FROM lease_media m JOIN leases l ON l.id=m.lease_id WHERE l.status='ACTIVE'", null)) {
            while (c.moveToNext()) evidencePaths.add(c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT relative_path FROM room_listing_media", null)) {
            while (c.moveToNext()) evidencePaths.add(c.getString(0));
        }
        int deleted = attachmentPaths.size() + evidencePaths.size();
        db.beginTransaction();
        try {
            db.delete("lease_document_files",
                "lease_id IN (SELECT id FROM leases WHERE status='ACTIVE')",
                null);
            db.delete("tenant_document_files",
                "tenant_id IN (SELECT lt.tenant_id FROM lease_tenants lt JOIN leases l ON l.id=lt.lease_id WHERE l.status='ACTIVE')",
                null);
            db.delete("lease_media", "lease_id IN (SELECT id FROM leases WHERE status='ACTIVE')", null);
            db.delete("room_listing_media", null, null);
            db.delete("settings", "key LIKE ?", new String[]{"room_cover_%"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (String p : attachmentPaths) AttachmentStore.delete(appContext, p);
        for (String p : evidencePaths) EvidenceStore.delete(appContext, p);
        backupNow();
        return deleted;
    }

    /**
     * New rules start enabled; with foreign keys on, an unknown lease id makes insertOrThrow
     * throw.
     */
    public long addReminderRule(long leaseId, int daysBefore, int hour, int minute) {
        ContentValues cv = new ContentValues();
        cv.put("lease_id", leaseId);
        cv.put("days_before", daysBefore);
        cv.put("hour", hour);
        cv.put("minute", minute);
        cv.put("enabled", 1);
        long id = getWritableDatabase().insertOrThrow("reminder_rules", null, cv);
        backupNow();
        return id;
    }

    /**
     * The backup runs even when no rule had the id.
     */
    public void deleteReminderRule(long id) {
        getWritableDatabase().delete("reminder_rules", "id=?", new String[]{String.valueOf(id)});
        backupNow();
    }

    /**
     * True only when exactly one rule changed.
     */
    public boolean updateReminderRule(long id, int daysBefore, int hour, int minute) {
        ContentValues cv = new ContentValues();
        cv.put("days_before", daysBefore);
        cv.put("hour", hour);
        cv.put("minute", minute);
        boolean changed = getWritableDatabase().update("reminder_rules", cv, "id=?", new String[]{String.valueOf(id)}) == 1;
        if (changed) backupNow();
        return changed;
    }

    /**
     * Only enabled rules, furthest-ahead reminders first, then by time of day.
     */
    public List<ReminderRule> reminderRules(long leaseId) {
        List<ReminderRule> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,lease_id,days_before,hour,minute FROM reminder_rules WHERE lease_id=? AND enabled=1 ORDER BY days_before DESC,hour,minute",
            new String[]{String.valueOf(leaseId)})) {
            while (c.moveToNext()) {
                ReminderRule rr = new ReminderRule();
                rr.id = c.getLong(0);
                rr.leaseId = c.getLong(1);
                rr.daysBefore = c.getInt(2);
                rr.hour = c.getInt(3);
                rr.minute = c.getInt(4);
                out.add(rr);
            }
        }
        return out;
    }

    /**
     * Records a reminder once per event key: the UNIQUE key with CONFLICT_IGNORE makes a repeat
     * call insert nothing and return false. Room number and tenant name are copied in now, so
     * later renames leave history unchanged; an unknown lease is stored with an empty room number.
     * The time is cut to whole seconds.
     */
    public boolean recordReminderHistory(long leaseId, String eventType, String referenceDate, String detail, String eventKey) {
        if (leaseId <= 0 || eventType == null || eventType.trim().isEmpty() || eventKey == null || eventKey.trim().isEmpty()) return false;
        String roomNo = "";
        String tenantName = "";
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT r.room_no,COALESCE(t.name,'') FROM leases l JOIN rooms r ON r.id=l.room_id LEFT JOIN tenants t ON t.id=l.tenant_id WHERE l.id=?",
            new String[]{String.valueOf(leaseId)})) {
            if (c.moveToFirst()) {
                roomNo = c.getString(0);
                tenantName = c.getString(1);
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("lease_id", leaseId);
        cv.put("room_no", roomNo == null ? "" : roomNo);
        cv.put("tenant_name", tenantName == null ? "" : tenantName);
        cv.put("event_type", eventType.trim());
        cv.put("reference_date", referenceDate == null ? "" : referenceDate);
        cv.put("triggered_at", LocalDateTime.now().withNano(0).toString());
        cv.put("detail", detail == null ? "" : detail);
        cv.put("event_key", eventKey.trim());
        cv.put("read_at", "");
        boolean inserted = getWritableDatabase().insertWithOnConflict("reminder_history", null, cv, SQLiteDatabase.CONFLICT_IGNORE) > 0;
        if (inserted) backupNow();
        return inserted;
    }

    /**
     * limit is clamped to 1..2000, so 0 gives 1 and 5000 gives 2000; unread entries come first,
     * each group newest first.
     */
    public List<ReminderHistory> listReminderHistory(int limit) {
        List<ReminderHistory> out = new ArrayList<>();
        int safeLimit = Math.max(1, Math.min(2000, limit));
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,lease_id,room_no,COALESCE(tenant_name,''),event_type,COALESCE(reference_date,''),triggered_at,COALESCE(detail,''),COALESCE(read_at,'') FROM reminder_history ORDER BY CASE WHEN COALESCE(read_at,'')='' THEN 0 ELSE 1 END,triggered_at DESC,id DESC LIMIT " + safeLimit,
            null)) {
            while (c.moveToNext()) {
                ReminderHistory h = new ReminderHistory();
                h.id = c.getLong(0);
                h.leaseId = c.getLong(1);
                h.roomNo = c.getString(2);
                h.tenantName = c.getString(3);
                h.eventType = c.getString(4);
                h.referenceDate = c.getString(5);
                h.triggeredAt = c.getString(6);
                h.detail = c.getString(7);
                h.readAt = c.getString(8);
                out.add(h);
            }
        }
        return out;
    }

    public int reminderHistoryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reminder_history", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Empty and NULL read_at both count as unread, as in ReminderHistory.unread.
     */
    public int unreadReminderHistoryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reminder_history WHERE COALESCE(read_at,'')=''", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Only an unread row is stamped, so a second call keeps the first read time and returns false.
     */
    public boolean markReminderHistoryRead(long id) {
        ContentValues cv = new ContentValues();
        cv.put("read_at", LocalDateTime.now().withNano(0).toString());
        boolean changed = getWritableDatabase().update("reminder_history", cv, "id=? AND COALESCE(read_at,'')=''", new String[]{String.valueOf(id)}) > 0;
        if (changed) backupNow();
        return changed;
    }

    /**
     * Returns how many rows were marked; the backup runs only when at least one was.
     */
    public int markAllReminderHistoryRead() {
        ContentValues cv = new ContentValues();
        cv.put("read_at", LocalDateTime.now().withNano(0).toString());
        int changed = getWritableDatabase().update("reminder_history", cv, "COALESCE(read_at,'')=''", null);
        if (changed > 0) backupNow();
        return changed;
    }

    public boolean deleteReminderHistory(long id) {
        boolean deleted = getWritableDatabase().delete("reminder_history", "id=?", new String[]{String.valueOf(id)}) > 0;
        if (deleted) backupNow();
        return deleted;
    }

    /**
     * All payments in any status, newest payment time first; a limit below 1 becomes 1.
     */
    public List<PaymentRow> listPayments(int limit) {
        List<PaymentRow> out = new ArrayList<>();
        String sql = "SELECT p.id,p.lease_id,p.amount_cents,r.room_no,t.name,p.due_date,p.paid_at,COALESCE(p.method,''),COALESCE(p.status,'ACTIVE'),COALESCE(p.reversed_at,''),COALESCE(p.reversal_note,''),p.period_base_date,COALESCE(p.rent_component_cents,0),COALESCE(p.property_component_cents,0),COALESCE(p.water_component_cents,0),COALESCE(p.electric_component_cents,0),COALESCE(p.other_component_cents,0),COALESCE(p.water_reading_milli,-1),COALESCE(p.electric_reading_milli,-1),COALESCE(p.other_note,'') FROM payments p JOIN leases l ON l.id=p.lease_id JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ORDER BY p.paid_at DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                PaymentRow row = new PaymentRow();
                row.id = c.getLong(0);
                row.leaseId = c.getLong(1);
                row.amountCents = c.getLong(2);
                row.roomNo = c.getString(3);
                row.tenantName = c.getString(4);
                row.dueDate = c.getString(5);
                row.paidAt = c.getString(6);
                row.method = c.getString(7);
                row.status = c.getString(8);
                row.reversedAt = c.getString(9);
                row.reversalNote = c.getString(10);
                row.periodBaseDate = c.getString(11);
                row.rentComponentCents = c.getLong(12);
                row.propertyComponentCents = c.getLong(13);
                row.waterComponentCents = c.getLong(14);
                row.electricComponentCents = c.getLong(15);
                row.otherComponentCents = c.getLong(16);
                row.waterReadingMilli = c.getLong(17);
                row.electricReadingMilli = c.getLong(18);
                row.otherNote = c.getString(19);
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Newest settlement first across all rooms; a limit below 1 becomes 1.
     */
    public List<SettlementRow> listSettlements(int limit) {
        List<SettlementRow> out = new ArrayList<>();
        String sql = "SELECT e.id,e.lease_id,e.type,e.amount_cents,e.created_at,COALESCE(e.note,''),r.room_no,t.name FROM settlement_events e JOIN leases l ON l.id=e.lease_id JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id ORDER BY e.created_at DESC,e.id DESC LIMIT " + Math.max(1, limit);
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                SettlementRow row = new SettlementRow();
                row.id = c.getLong(0);
                row.leaseId = c.getLong(1);
                row.type = c.getString(2);
                row.amountCents = c.getLong(3);
                row.createdAt = c.getString(4);
                row.note = c.getString(5);
                row.roomNo = c.getString(6);
                row.tenantName = c.getString(7);
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Sums amount_cents, so water, electric and other charges count alongside rent; month must be
     * non-null.
     */
    public long paidTotal(YearMonth month) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,7)=? AND COALESCE(status,'ACTIVE')='ACTIVE'", new String[]{month.toString()})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Full year total (active payments only). */
    public long paidTotalYear(int year) {
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,4)=? AND COALESCE(status,'ACTIVE')='ACTIVE'",
            new String[]{String.valueOf(year)})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** All-time collected total (active only). */
    public long paidTotalAll() {
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE COALESCE(status,'ACTIVE')='ACTIVE'",
            null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Collected total since the same date N years ago; N <= 0 means all time. */
    public long paidTotalSinceYears(int years) {
        if (years <= 0) return paidTotalAll();
        String since = java.time.LocalDate.now().minusYears(years).toString();
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount_cents),0) FROM payments WHERE substr(paid_at,1,10)>=? AND COALESCE(status,'ACTIVE')='ACTIVE'",
            new String[]{since})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public static final class ReminderRule {
        public long id;
        public long leaseId;
        public int daysBefore;
        public int hour;
        public int minute;
    }

    /**
     * One stored reminder event; readAt is empty until the entry is marked read.
     */
    public static final class ReminderHistory {
        public long id;
        public long leaseId;
        public String roomNo;
        public String tenantName;
        public String eventType;
        public String referenceDate;
        public String triggeredAt;
        public String detail;
        public String readAt;

        /**
         * Null or empty both count as unread.
         */
        public boolean unread() { return readAt == null || readAt.isEmpty(); }
    }

}
