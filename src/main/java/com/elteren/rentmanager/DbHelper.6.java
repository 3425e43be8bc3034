package com.elteren.rentmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DbHelper extends SQLiteOpenHelper {

    public static final class RoomYearSummary { public int year; public long rentCents; public long propertyCostCents; public long waterCents; public long electricCents; public long otherCents; public long brokerFeeCents; public long maintenanceCents; public int vacancyDays; public long propertyCollectedCents; public long netRentCents; }

    public static final class VacancyPeriod { public LocalDate start; public LocalDate end; public long days; public boolean current; }

    public static final class DurableLedgerRow { public int year; public String roomKey = ""; public String roomLabel = ""; public long rentCents; public long propertyCents; public long brokerCents; public long maintenanceCents; public long expenseCents(){return propertyCents+brokerCents+maintenanceCents;} public long netCents(){return rentCents-expenseCents();} }

    public List<RoomYearSummary> roomYearSummaries(long roomId) {
        List<RoomYearSummary> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        int first = LocalDate.now().getYear();
        // The first year is the earliest lease start or expense year for this room. It stays the
        // current year when there are none or when the prefix is not a number.
        try (Cursor c = db.rawQuery("SELECT MIN(y) FROM (SELECT substr(COALESCE(contract_start_date,start_date),1,4) y FROM leases WHERE room_id=? UNION ALL SELECT substr(expense_date,1,4) y FROM room_expenses WHERE room_id=?)", new String[]{String.valueOf(roomId),String.valueOf(roomId)})) {
            if(c.moveToFirst() && !c.isNull(0)) try { first = Integer.parseInt(c.getString(0)); } catch(Exception ignored) {}
        }
        int currentYear = LocalDate.now().getYear();
        List<VacancyPeriod> vacancy = vacancyPeriods(roomId);
        // Years run from the current year down, so the list is newest first. A room with no
        // history still gets one row.
        for(int y=currentYear;y>=first;y--){
            String ys=String.valueOf(y); RoomYearSummary s=new RoomYearSummary(); s.year=y;
            // Only ACTIVE payments count, and a null status is treated as ACTIVE. Years match on
            // the first four characters of paid_at.
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.rent_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.property_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.water_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.electric_component_cents,0) ELSE 0 END),0),COALESCE(SUM(CASE WHEN COALESCE(p.status,'ACTIVE')='ACTIVE' THEN COALESCE(p.other_component_cents,0) ELSE 0 END),0) FROM payments p JOIN leases l ON l.id=p.lease_id WHERE l.room_id=? AND substr(p.paid_at,1,4)=?",new String[]{String.valueOf(roomId),ys})){
                if(c.moveToFirst()){s.rentCents=c.getLong(0);s.propertyCollectedCents=c.getLong(1);s.waterCents=c.getLong(2);s.electricCents=c.getLong(3);s.otherCents=c.getLong(4);} }
            // In the current year, months after this one are not charged a property cost.
            int lastMonth = y == currentYear ? YearMonth.now().getMonthValue() : 12;
            // addExact throws ArithmeticException on overflow instead of wrapping to a wrong
            // total.
            for(int m=1;m<=lastMonth;m++) s.propertyCostCents = Math.addExact(s.propertyCostCents, propertyCostForRoomMonth(roomId, YearMonth.of(y,m)));
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND room_id=? AND substr(event_date,1,4)=?",new String[]{String.valueOf(roomId),ys})){if(c.moveToFirst())s.brokerFeeCents=c.getLong(0);} 
            try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses WHERE room_id=? AND substr(expense_date,1,4)=?",new String[]{String.valueOf(roomId),ys})){if(c.moveToFirst())s.maintenanceCents=c.getLong(0);} 
            LocalDate yearStart=LocalDate.of(y,1,1), yearEnd=yearStart.plusYears(1); long days=0;
            // Each period is clipped to [Jan 1, next Jan 1), with the end exclusive. A period from
            // Dec 20 to Jan 10 adds 12 days to the first year and 9 to the next.
            for(VacancyPeriod p:vacancy){LocalDate s0=p.start.isBefore(yearStart)?yearStart:p.start; LocalDate e0=p.end.isAfter(yearEnd)?yearEnd:p.end; if(e0.isAfter(s0)) days += e0.toEpochDay()-s0.toEpochDay();}
            // Net rent subtracts property cost, broker fees and maintenance from rent only. The
            // collected property, water, electric and other components do not enter it.
            s.vacancyDays=(int)Math.min(Integer.MAX_VALUE,days); s.netRentCents=s.rentCents-s.propertyCostCents-s.brokerFeeCents-s.maintenanceCents; out.add(s);
        }
        return out;
    }

    private String durableRoomKey(long roomId) {
        SQLiteDatabase db=getReadableDatabase(); String room="",addr="";
        try(Cursor c=db.rawQuery("SELECT COALESCE(room_no,''),COALESCE(address,'') FROM rooms WHERE id=?",new String[]{String.valueOf(roomId)})) { if(c.moveToFirst()){room=c.getString(0);addr=c.getString(1);} }
        // The key comes from address and room number, not the row id. Rooms with the same
        // normalized address and number share a key.
        String raw=(addr+"|"+room).trim().toUpperCase(java.util.Locale.ROOT);
        try {
            MessageDigest md=MessageDigest.getInstance("SHA-256");
            byte[] h=md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb=new StringBuilder("ROOM-");
            // The key is the first 12 digest bytes as 24 uppercase hex characters after "ROOM-".
            for(int i=0;i<12;i++) sb.append(String.format(java.util.Locale.ROOT,"%02X",h[i]&0xff));
            return sb.toString();
        } catch(Exception e){ return "ROOM-"+roomId+"-"+Math.abs(raw.hashCode()); }
    }

    public List<DurableLedgerRow> permanentLedgerRows(int year) {
        // A year of 0 or less selects every year.
        List<DurableLedgerRow> out=new ArrayList<>(); String where=year>0?" WHERE year=?":"";
        try(Cursor c=getReadableDatabase().rawQuery("SELECT year,room_key,room_label,rent_cents,property_cents,broker_cents,maintenance_cents FROM permanent_financial_ledger"+where+" ORDER BY year DESC,room_label,room_key",year>0?new String[]{String.valueOf(year)}:null)){
            while(c.moveToNext()){DurableLedgerRow r=new DurableLedgerRow(); r.year=c.getInt(0); r.roomKey=c.getString(1); r.roomLabel=c.getString(2); r.rentCents=c.getLong(3); r.propertyCents=c.getLong(4); r.brokerCents=c.getLong(5); r.maintenanceCents=c.getLong(6); out.add(r);}
        } return out;
    }

    public long permanentRentTotal(int year){ String sql="SELECT COALESCE(SUM(rent_cents),0) FROM permanent_financial_ledger"+(year>0?" WHERE year=?":""); try(Cursor c=getReadableDatabase().rawQuery(sql,year>0?new String[]{String.valueOf(year)}:null)){return c.moveToFirst()?c.getLong(0):0L;} }
    public long permanentExpenseTotal(int year){ String sql="SELECT COALESCE(SUM(property_cents+broker_cents+maintenance_cents),0) FROM permanent_financial_ledger"+(year>0?" WHERE year=?":""); try(Cursor c=getReadableDatabase().rawQuery(sql,year>0?new String[]{String.valueOf(year)}:null)){return c.moveToFirst()?c.getLong(0):0L;} }
    public long permanentNetTotal(int year){ return permanentRentTotal(year)-permanentExpenseTotal(year); }

    /**
     * A year of 0 or less means all time. Property cost then runs month by month from the earliest
     * lease month to the current month, over every room.
     */
    public long expenseTotalForNaturalYear(int year){
        SQLiteDatabase db=getReadableDatabase();
        String ys=String.valueOf(year); long property=0L;
        if(year<=0){
            YearMonth first=null;
            try(Cursor c=db.rawQuery("SELECT MIN(substr(COALESCE(contract_start_date,start_date),1,7)) FROM leases",null)){ if(c.moveToFirst() && !c.isNull(0)) try{first=YearMonth.parse(c.getString(0));}catch(Exception ignored){} }
            if(first!=null){
                YearMonth current=YearMonth.now();
                for(YearMonth m=first; !m.isAfter(current); m=m.plusMonths(1)) try(Cursor c=db.rawQuery("SELECT id FROM rooms",null)){ while(c.moveToNext()) property=Math.addExact(property,propertyCostForRoomMonth(c.getLong(0),m)); }
            }
        } else {
            int maxMonth=year==LocalDate.now().getYear()?YearMonth.now().getMonthValue():12;
            for(int m=1;m<=maxMonth;m++){ YearMonth ym=YearMonth.of(year,m); try(Cursor c=db.rawQuery("SELECT id FROM rooms",null)){ while(c.moveToNext()) property=Math.addExact(property,propertyCostForRoomMonth(c.getLong(0),ym)); } }
        }
        long broker=0L; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER'"+(year>0?" AND substr(event_date,1,4)=?":""),year>0?new String[]{ys}:null)){ if(c.moveToFirst()) broker=c.getLong(0); }
        long maint=0L; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM room_expenses"+(year>0?" WHERE substr(expense_date,1,4)=?":""),year>0?new String[]{ys}:null)){ if(c.moveToFirst()) maint=c.getLong(0); }
        // Stored ledger expenses for the same year filter are added on top of the live figures.
        return property+broker+maint+permanentExpenseTotal(year);
    }

    /**
     * Stored ledger rows and live per-room summaries are merged by "year|roomKey". Live amounts
     * are added onto a stored row's amounts, and the stored label is kept.
     */
    public List<DurableLedgerRow> durableLedgerSnapshot(){
        Map<String,DurableLedgerRow> map=new LinkedHashMap<>();
        // Copies are made so the merge does not change the rows returned by permanentLedgerRows.
        for(DurableLedgerRow p:permanentLedgerRows(0)){ DurableLedgerRow c=new DurableLedgerRow(); c.year=p.year;c.roomKey=p.roomKey;c.roomLabel=p.roomLabel;c.rentCents=p.rentCents;c.propertyCents=p.propertyCents;c.brokerCents=p.brokerCents;c.maintenanceCents=p.maintenanceCents;map.put(c.year+"|"+c.roomKey,c);}
        SQLiteDatabase db=getReadableDatabase();
        try(Cursor rooms=db.rawQuery("SELECT id,COALESCE(room_no,''),COALESCE(address,'') FROM rooms",null)){
            while(rooms.moveToNext()){ long roomId=rooms.getLong(0); String roomNo=rooms.getString(1), addr=rooms.getString(2), key=durableRoomKey(roomId); String label=addr==null||addr.trim().isEmpty()?roomNo:addr+" · "+roomNo;
                for(RoomYearSummary s:roomYearSummaries(roomId)){ String mk=s.year+"|"+key; DurableLedgerRow row=map.get(mk); if(row==null){row=new DurableLedgerRow();row.year=s.year;row.roomKey=key;row.roomLabel=label;map.put(mk,row);} row.rentCents+=s.rentCents; row.propertyCents+=s.propertyCostCents; row.brokerCents+=s.brokerFeeCents; row.maintenanceCents+=s.maintenanceCents; }
            }
        }
        // Stored rows come first in their query order, then newly created rows in room order.
        return new ArrayList<>(map.values());
    }
    // Restores the ledger only into a database that holds no financial records yet.
    public boolean restoreDurableLedgerIfFresh(List<DurableLedgerRow> rows){
        if(rows==null||rows.isEmpty()) return false; SQLiteDatabase db=getWritableDatabase();
        // The four table counts are summed, so a single row in any of them blocks the restore.
        long runtime=0; try(Cursor c=db.rawQuery("SELECT (SELECT COUNT(*) FROM payments)+(SELECT COUNT(*) FROM lease_cost_events)+(SELECT COUNT(*) FROM room_expenses)+(SELECT COUNT(*) FROM permanent_financial_ledger)",null)){ if(c.moveToFirst()) runtime=c.getLong(0); }
        if(runtime>0) return false;
        // All inserts share one transaction, so a failure leaves nothing written. A row that hits
        // a uniqueness conflict replaces the existing one instead of aborting.
        db.beginTransaction(); try{ for(DurableLedgerRow r:rows){ ContentValues v=new ContentValues(); v.put("year",r.year); v.put("room_key",r.roomKey); v.put("room_label",r.roomLabel==null?"":r.roomLabel); v.put("rent_cents",r.rentCents); v.put("property_cents",r.propertyCents); v.put("broker_cents",r.brokerCents); v.put("maintenance_cents",r.maintenanceCents); v.put("updated_at", LocalDateTime.now().toString()); db.insertWithOnConflict("permanent_financial_ledger", null, v, SQLiteDatabase.CONFLICT_REPLACE);} db.setTransactionSuccessful(); } finally{ db.endTransaction(); } return true;
    }
    /**
     * This sums all ACTIVE payments plus every stored ledger rent.
     */
    public long rentTotalAll() { long active=0; try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(rent_component_cents),0) FROM payments WHERE COALESCE(status,'ACTIVE')='ACTIVE'",null)){if(c.moveToFirst()) active=c.getLong(0);} return active+permanentRentTotal(0); }

    public long rentTotalForMonth(YearMonth month) {
        if (month == null) return rentTotalAll();
        String monthKey = month.toString();
        String today = LocalDate.now().toString();
        // paid_at is compared as an ISO date string, so payments dated after today are left out.
        // Stored ledger rent is not included here.
        String sql = "SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,7)=? AND substr(paid_at,1,10)<=? AND COALESCE(status,'ACTIVE')='ACTIVE'";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{monthKey, today})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    public long rentTotalForNaturalYear(int year){
        if(year<=0) return rentTotalAll();
        // Stored ledger rent for the same year is added to the live payments.
        long total=0; try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,4)=? AND COALESCE(status,'ACTIVE')='ACTIVE'",new String[]{String.valueOf(year)})){if(c.moveToFirst())total=c.getLong(0);} return total+permanentRentTotal(year);
    }

    public long netRentTotalForMonth(YearMonth month) {
        // A null month means the all-time net figure.
        if (month == null) return netRentTotalForNaturalYear(0);
        SQLiteDatabase db = getReadableDatabase();
        long rent = rentTotalForMonth(month);
        long propertyCost = 0L;
        String key = month.toString();
        String today = LocalDate.now().toString();
        // Property cost is charged for every room, whether or not it was let that month.
        try (Cursor c = db.rawQuery("SELECT id FROM rooms", null)) { while (c.moveToNext()) propertyCost = Math.addExact(propertyCost, propertyCostForRoomMonth(c.getLong(0), month)); }
        long broker = 0; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM lease_cost_events WHERE type='BROKER' AND substr(event_date,1,7)=? AND event_date<=?",new String[]{key,today})){if(c.moveToFirst())broker=c.getLong(0);}
        long room = 0; try(Cursor c=db.rawQuery("SELECT COALESCE(SUM(COALESCE(amount_cents,0)),0) FROM room_expenses WHERE substr(expense_date,1,7)=? AND expense_date<=?",new String[]{key,today})){if(c.moveToFirst())room=c.getLong(0);}
        return rent - propertyCost - broker - room;
    }

    /**
     * Only payments up to today count, unlike rentTotalForNaturalYear, and no stored ledger rent
     * is added.
     */
    public long rentTotalForCurrentYearToDate() { String year = String.valueOf(LocalDate.now().getYear()); String today = LocalDate.now().toString(); try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(COALESCE(rent_component_cents,0)),0) FROM payments WHERE substr(paid_at,1,4)=? AND substr(paid_at,1,10)<=? AND COALESCE(status,'ACTIVE')='ACTIVE'",new String[]{year,today})){return c.moveToFirst()?c.getLong(0):0L;} }
    public long netRentTotalForCurrentYearToDate(){ return netRentTotalForNaturalYear(LocalDate.now().getYear()); }

}
