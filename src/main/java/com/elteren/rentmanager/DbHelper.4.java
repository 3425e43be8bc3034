package com.elteren.rentmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * SQLite access for rooms, tenants and leases. Every write method runs in one transaction and
 * calls backupNow() only after that transaction has ended without an exception.
 */
public final class DbHelper extends SQLiteOpenHelper {
    public LeaseRecord getLease(long leaseId) {
        // The column order of this SELECT must match the indices read in map(). The same list is
        // used by latestLeaseByRoomNo and listActiveLeases, so a change here needs the same change
        // in all three. COALESCE gives -1 for a missing meter reading, 1 for
        // rent_includes_property, and 0 for missing money and area values.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.id=?",
                new String[]{String.valueOf(leaseId)})) {
            // Returns null when no lease has this id.
            return cursor.moveToFirst() ? map(cursor) : null;
        }
    }

    public int vacantRoomCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms WHERE status='VACANT'", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
    public int roomCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rooms", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static final class VacantRoom {
        public long id;
        public String roomNo;
        public String address;
    }

    public static final class TenantInput {
        public long tenantId = 0;
        public String name = "";
        public String gender = "";
        public String idNumber = "";
        public String idAddress = "";
        public String wechat = "";
        public String wechatNote = "";
        public String phone = "";
    }


    /**
     * Only rooms with status 'VACANT' are listed, sorted by room_no. A missing address becomes an
     * empty string.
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
     * A null or blank room number returns null without a query. The match uses the trimmed number.
     */
    public LeaseRecord latestLeaseByRoomNo(String roomNo) {
        if (roomNo == null || roomNo.trim().isEmpty()) return null;
        // Leases of any status can match. The newest is chosen by contract start date, or by
        // start_date when there is no contract start. The higher lease id wins a tie.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE r.room_no=? ORDER BY COALESCE(l.contract_start_date,l.start_date) DESC,l.id DESC LIMIT 1",
                new String[]{roomNo.trim()})) {
            return cursor.moveToFirst() ? map(cursor) : null;
        }
    }

    /**
     * Reuses an existing room when findReusableRoom gives a nonzero id, and otherwise inserts one.
     * The tenant row is always new. roomNo, address, tenantName, wechat, wechatNote, phone and
     * nextBaseDate must be non-null. gender, idNumber and tenantIdAddress may be null and are
     * stored as "". Rent must be above 0. If any insert throws, the transaction rolls back and no
     * backup runs.
     */
    public long addLease(String roomNo, String address, long marketValueCents, String tenantName, String gender, String idNumber, String tenantIdAddress, String wechat, String wechatNote, String phone, long rentCents, long depositCents, int depositMonths, long propertyFeeCents, boolean rentIncludesProperty, long brokerFeeCents, long waterPriceCents, long electricPriceCents, long initialWaterMilli, long initialElectricMilli, String payMethod, int cycleMonths, LocalDate nextBaseDate, LocalDate contractStartDate, LocalDate contractEndDate, int advanceDays, int reminderHour, int reminderMinute, java.util.List<TenantInput> extraTenants) {
        // A new room stores a negative market value as 0. A reused room keeps its stored market
        // value when the passed value is negative, and its temporary lock fields are cleared.
        // base_day is the day of month of nextBaseDate, so 2024-03-15 stores 15. Extra tenants
        // that are null or have a blank name are skipped. Each stored tenant is linked through
        // lease_tenants with is_primary 0, and the main tenant has is_primary 1.
        if (rentCents <= 0) throw new IllegalArgumentException("月租必须大于0"); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); long leaseId; try {
            long roomId=findReusableRoom(db,roomNo); if(roomId==0){ ContentValues r=new ContentValues(); r.put("room_no",roomNo.trim()); r.put("address",address.trim()); r.put("market_value_cents",Math.max(0,marketValueCents)); r.put("status","RENTED"); r.put("created_at",LocalDateTime.now().toString()); roomId=db.insertOrThrow("rooms",null,r);} else { ContentValues r=new ContentValues(); r.put("address",address.trim()); r.put("status","RENTED"); if(marketValueCents>=0) r.put("market_value_cents",marketValueCents); r.putNull("temp_lock_password"); r.putNull("temp_lock_note"); r.putNull("temp_lock_expires_at"); db.update("rooms",r,"id=?",new String[]{String.valueOf(roomId)});} ContentValues t=new ContentValues(); t.put("name",tenantName.trim()); t.put("gender",gender==null?"":gender.trim()); t.put("id_number",idNumber==null?"":idNumber.trim()); t.put("id_address",tenantIdAddress==null?"":tenantIdAddress.trim()); t.put("wechat",wechat.trim()); t.put("wechat_note",wechatNote.trim()); t.put("phone",phone.trim()); t.put("active",1); t.put("created_at",LocalDateTime.now().toString()); long tenantId=db.insertOrThrow("tenants",null,t); ContentValues l=new ContentValues(); l.put("room_id",roomId); l.put("tenant_id",tenantId); l.put("rent_cents",rentCents); l.put("deposit_cents",depositCents); l.put("deposit_months",depositMonths); l.put("property_fee_cents",propertyFeeCents); l.put("rent_includes_property",rentIncludesProperty?1:0); l.put("broker_fee_cents",brokerFeeCents); l.put("water_price_cents",waterPriceCents); l.put("electric_price_cents",electricPriceCents); l.put("water_reading_milli",initialWaterMilli); l.put("electric_reading_milli",initialElectricMilli); l.put("pay_method",payMethod); l.put("cycle_months",cycleMonths); l.put("next_base_date",nextBaseDate.toString()); l.put("base_day",nextBaseDate.getDayOfMonth()); l.put("advance_days",advanceDays); l.put("reminder_hour",reminderHour); l.put("reminder_minute",reminderMinute); l.put("status","ACTIVE"); l.put("start_date",LocalDate.now().toString()); l.put("contract_start_date",contractStartDate==null?null:contractStartDate.toString()); l.put("contract_end_date",contractEndDate==null?null:contractEndDate.toString()); leaseId=db.insertOrThrow("leases",null,l); addLeaseCostEvent(db,leaseId,roomId,"BROKER",brokerFeeCents,contractStartDate,"BROKER_INITIAL"); ContentValues lt=new ContentValues(); lt.put("lease_id",leaseId); lt.put("tenant_id",tenantId); lt.put("is_primary",1); lt.put("active",1); lt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants",null,lt); if(extraTenants!=null){ for(TenantInput input:extraTenants){ if(input==null||input.name==null||input.name.trim().isEmpty()) continue; ContentValues rt=new ContentValues(); rt.put("name",input.name.trim()); rt.put("gender",input.gender==null?"":input.gender.trim()); rt.put("id_number",input.idNumber==null?"":input.idNumber.trim()); rt.put("id_address",input.idAddress==null?"":input.idAddress.trim()); rt.put("wechat",input.wechat==null?"":input.wechat.trim()); rt.put("wechat_note",input.wechatNote==null?"":input.wechatNote.trim()); rt.put("phone",input.phone==null?"":input.phone.trim()); rt.put("active",1); rt.put("created_at",LocalDateTime.now().toString()); long roommateId=db.insertOrThrow("tenants",null,rt); ContentValues rlt=new ContentValues(); rlt.put("lease_id",leaseId); rlt.put("tenant_id",roommateId); rlt.put("is_primary",0); rlt.put("active",1); rlt.put("added_at",LocalDateTime.now().toString()); db.insertOrThrow("lease_tenants",null,rlt);} } db.setTransactionSuccessful(); } finally { db.endTransaction(); } backupNow(); return leaseId;
    }

    /**
     * Keeps the room's current market value from profitability() and the lease's stored broker
     * fee. A broker ledger entry is therefore written only when the contract start date changes.
     * Nothing happens if the lease does not exist.
     */
    public void updateLease(long leaseId,String roomNo,String address,String tenantName,String gender,String idNumber,String tenantIdAddress,String wechat,String wechatNote,String phone,long rentCents,long depositCents,int depositMonths,long propertyFeeCents,boolean rentIncludesProperty,long waterPriceCents,long electricPriceCents,long initialWaterMilli,long initialElectricMilli,String payMethod,int cycleMonths,LocalDate nextBaseDate,LocalDate contractStartDate,LocalDate contractEndDate,int advanceDays,int reminderHour,int reminderMinute) {
        LeaseRecord old=getLease(leaseId); if(old==null) return; updateLease(leaseId,roomNo,address,profitability(old.roomId).marketValueCents,tenantName,gender,idNumber,tenantIdAddress,wechat,wechatNote,phone,rentCents,depositCents,depositMonths,propertyFeeCents,rentIncludesProperty,old.brokerFeeCents,waterPriceCents,electricPriceCents,initialWaterMilli,initialElectricMilli,payMethod,cycleMonths,nextBaseDate,contractStartDate,contractEndDate,advanceDays,reminderHour,reminderMinute);
    }

    /**
     * Only ACTIVE leases can be edited, and rent must be above 0. The room and primary tenant rows
     * are updated in place, so a new room_no renames the room row itself. The old booking date is
     * the contract start, or nextBaseDate when the lease has none. For example, a fee going from
     * 1000 to 1500 yuan on the same date posts +500. The same change with a new date posts -1000
     * on the old date and +1500 on the new one, so the net is still +500.
     */
    public void updateLease(long leaseId,String roomNo,String address,long marketValueCents,String tenantName,String gender,String idNumber,String tenantIdAddress,String wechat,String wechatNote,String phone,long rentCents,long depositCents,int depositMonths,long propertyFeeCents,boolean rentIncludesProperty,long brokerFeeCents,long waterPriceCents,long electricPriceCents,long initialWaterMilli,long initialElectricMilli,String payMethod,int cycleMonths,LocalDate nextBaseDate,LocalDate contractStartDate,LocalDate contractEndDate,int advanceDays,int reminderHour,int reminderMinute) {
        // When the broker fee or its booking date changes, the cost ledger is adjusted or reversed and reposted
        LeaseRecord old=getLease(leaseId); if(old==null) return; if(!"ACTIVE".equals(old.status)) throw new IllegalStateException("历史租约已归档，只能查看，不能修改"); if(rentCents<=0) throw new IllegalArgumentException("月租必须大于0"); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{ ContentValues r=new ContentValues(); r.put("room_no",roomNo.trim()); r.put("address",address.trim()); r.put("market_value_cents",marketValueCents); db.update("rooms",r,"id=?",new String[]{String.valueOf(old.roomId)}); ContentValues t=new ContentValues(); t.put("name",tenantName.trim()); t.put("gender",gender==null?"":gender.trim()); t.put("id_number",idNumber==null?"":idNumber.trim()); t.put("id_address",tenantIdAddress==null?"":tenantIdAddress.trim()); t.put("wechat",wechat.trim()); t.put("wechat_note",wechatNote.trim()); t.put("phone",phone.trim()); db.update("tenants",t,"id=?",new String[]{String.valueOf(old.tenantId)}); ContentValues l=new ContentValues(); l.put("rent_cents",rentCents); l.put("deposit_cents",depositCents); l.put("deposit_months",depositMonths); l.put("property_fee_cents",propertyFeeCents); l.put("rent_includes_property",rentIncludesProperty?1:0); l.put("broker_fee_cents",brokerFeeCents); l.put("water_price_cents",waterPriceCents); l.put("electric_price_cents",electricPriceCents); l.put("water_reading_milli",initialWaterMilli); l.put("electric_reading_milli",initialElectricMilli); l.put("pay_method",payMethod); l.put("cycle_months",cycleMonths); l.put("next_base_date",nextBaseDate.toString()); l.put("base_day",nextBaseDate.getDayOfMonth()); l.put("advance_days",advanceDays); l.put("reminder_hour",reminderHour); l.put("reminder_minute",reminderMinute); l.put("contract_start_date",contractStartDate==null?null:contractStartDate.toString()); l.put("contract_end_date",contractEndDate==null?null:contractEndDate.toString()); db.update("leases",l,"id=?",new String[]{String.valueOf(leaseId)}); LocalDate oldDate=old.contractStartDate==null?old.nextBaseDate:old.contractStartDate; if(old.brokerFeeCents!=brokerFeeCents||!oldDate.equals(contractStartDate)){ if(oldDate.equals(contractStartDate)) addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",brokerFeeCents-old.brokerFeeCents,contractStartDate,"BROKER_ADJUST"); else { addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",-old.brokerFeeCents,oldDate,"BROKER_DATE_REVERSAL"); addLeaseCostEvent(db,leaseId,old.roomId,"BROKER",brokerFeeCents,contractStartDate,"BROKER_DATE_REPOST"); }} db.setTransactionSuccessful(); } finally { db.endTransaction(); } backupNow();
    }

    /**
     * Reads columns by position in the order of the shared SELECT. next_base_date must hold an ISO
     * date, because LocalDate.parse has no null branch here. Contract and move-out dates stay null
     * when unset.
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
        record.nextBaseDate = LocalDate.parse(cursor.getString(13));
        record.baseDay = cursor.getInt(14);
        record.advanceDays = cursor.getInt(15);
        record.reminderHour = cursor.getInt(16);
        record.reminderMinute = cursor.getInt(17);
        record.status = cursor.getString(18);
        record.contractStartDate = cursor.isNull(19) ? null : LocalDate.parse(cursor.getString(19));
        record.contractEndDate = cursor.isNull(20) ? null : LocalDate.parse(cursor.getString(20));
        record.moveOutDate = cursor.isNull(21) ? null : LocalDate.parse(cursor.getString(21));
        record.gender = cursor.getString(22);
        record.idNumber = cursor.getString(23);
        record.depositMonths = cursor.getInt(24);
        record.propertyFeeCents = cursor.getLong(25);
        // Only exactly 1 counts as true. NULL already became 1 in the query.
        record.rentIncludesProperty = cursor.getInt(26) == 1;
        record.waterPriceCents = cursor.getLong(27);
        record.electricPriceCents = cursor.getLong(28);
        // -1 means no reading has been recorded. The query substitutes -1 for NULL.
        record.waterReadingMilli = cursor.getLong(29);
        record.electricReadingMilli = cursor.getLong(30);
        record.brokerFeeCents = cursor.getLong(31);
        record.areaMilliSqm = cursor.getLong(32);
        record.propertyUnitPriceCents = cursor.getLong(33);
        // -1 means no move-out reading has been recorded.
        record.moveOutWaterReadingMilli = cursor.getLong(34);
        record.moveOutElectricReadingMilli = cursor.getLong(35);
        record.tenantAddress = cursor.getString(36);
        return record;
    }

    /**
     * Lists ACTIVE leases whose room is not ARCHIVED, sorted by next due date and then room
     * number. The dates are written with LocalDate.toString as yyyy-MM-dd, so sorting them as text
     * gives date order.
     */
    public java.util.List<LeaseRecord> listActiveLeases() {
        java.util.List<LeaseRecord> leases=new java.util.ArrayList<>(); try(Cursor cursor=getReadableDatabase().rawQuery("SELECT l.id,r.id,t.id,r.room_no,COALESCE(r.address,''),t.name,COALESCE(t.wechat,''),COALESCE(t.wechat_note,''),COALESCE(t.phone,''),l.rent_cents,l.deposit_cents,COALESCE(l.pay_method,''),l.cycle_months,l.next_base_date,l.base_day,l.advance_days,l.reminder_hour,l.reminder_minute,l.status,l.contract_start_date,l.contract_end_date,l.end_date,COALESCE(t.gender,''),COALESCE(t.id_number,''),COALESCE(l.deposit_months,0),COALESCE(l.property_fee_cents,0),COALESCE(l.rent_includes_property,1),COALESCE(l.water_price_cents,0),COALESCE(l.electric_price_cents,0),COALESCE(l.water_reading_milli,-1),COALESCE(l.electric_reading_milli,-1),COALESCE(l.broker_fee_cents,0),COALESCE(r.area_milli_sqm,0),COALESCE(l.property_unit_price_cents,0),COALESCE(l.move_out_water_reading_milli,-1),COALESCE(l.move_out_electric_reading_milli,-1),COALESCE(t.id_address,'') FROM leases l JOIN rooms r ON r.id=l.room_id JOIN tenants t ON t.id=l.tenant_id WHERE l.status='ACTIVE' AND r.status<>'ARCHIVED' ORDER BY l.next_base_date,r.room_no",null)){while(cursor.moveToNext())leases.add(map(cursor));} return leases;
    }

}
