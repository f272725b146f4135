/*
 * Stores the app's local SQLite data: account credentials keyed by protocol, a single last token,
 * a config table holding the transaction PIN, a list of product codes and customers keyed by phone
 * number. Each method opens its own database handle through the helper, runs its queries or
 * writes, and closes the handle before returning, so callers never hold a connection between
 * calls. Save methods look for an existing row first and insert only when none matches, so saving
 * the same phone number or code again leaves one row. Readers return fallback values ("-", null,
 * an empty list or the default PIN) when no row matches.
 */
package com.galvarix.mkpay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "MKPay.db";

    public DBHelper(Context context)
    {
        // Schema version 1; raising this number makes Android run onUpgrade on existing databases.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // protocol is the primary key, so at most one account row exists per protocol value.
        db.execSQL(
            "create table account " +
                "(protocol int primary key,username text,password text,serverid text)"
        );
        // last_token has no key of its own; saveToken is what keeps it to a single row.
        db.execSQL("create table last_token(token text)");
        // config holds name/value pairs without a unique constraint; getTrxPIN reads the first
        // trx_pin row it finds.
        db.execSQL("create table config(cfg_name text, cfg_value text)");
        db.execSQL("create table kodeproduk(kode text)");
        db.execSQL("create table customer(nohp text primary key,nama text,alamat text)");
    }

    /**
     * Drops every table and recreates the schema, so any version change discards accounts, token,
     * PIN, product codes and customers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS account");
        db.execSQL("DROP TABLE IF EXISTS last_token");
        db.execSQL("DROP TABLE IF EXISTS config");
        db.execSQL("drop table if exists kodeproduk");
        db.execSQL("drop table if exists customer");
        onCreate(db);
    }

    public void saveCustomer(String nohp,String nama,String alamat){
        SQLiteDatabase dbr = this.getReadableDatabase();
        SQLiteDatabase dbw = this.getWritableDatabase();
        Cursor cur = dbr.query(
            "customer",
            new String[]{"nohp"},
            "nohp=?",
            new String[]{nohp},
            null,
            null,
            null);
        // Inserts only when no row has this phone number; an existing customer keeps its old name
        // and address instead of being updated.
        if(!cur.moveToFirst()){
            ContentValues cv = new ContentValues();
            cv.put("nohp",nohp);
            cv.put("nama",nama);
            cv.put("alamat",alamat);
            dbr.insert("customer",null,cv);
            System.out.println("MKPAY: saveCustomer("+nohp+","+nama+","+alamat+")");
        }
        dbr.close();
        dbw.close();
    }

    /**
     * Collects every stored phone number in query order, or returns an empty list when the table
     * is empty.
     */
    public ArrayList<String> getCustomerPhone(){
        ArrayList<String> out = new ArrayList<String>();
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor cur = dbr.rawQuery("select nohp from customer",null);
        if(cur.moveToFirst()){
            while(!cur.isAfterLast()){
                String name = cur.getString(cur.getColumnIndex("nohp"));
                out.add(name);
                cur.moveToNext();
            }
        }
        dbr.close();
        return out;
    }

    /**
     * Returns the name stored for the phone number, or "-" when no row matches; getCustomerAddress
     * follows the same pattern for alamat.
     */
    public String getCustomerName(String nohp){
        String out = "-";
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor cur = dbr.query(
                "customer",
                new String[]{"nama"},
                "nohp=?",
                new String[]{nohp},
            null,
            null,
            null
        );
        if(cur.moveToFirst())out=cur.getString(0);
        dbr.close();
        return out;
    }

    public String getCustomerAddress(String nohp){
        String out = "-";
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor cur = dbr.query(
            "customer",
            new String[]{"alamat"},
            "nohp=?",
            new String[]{nohp},
            null,
            null,
            null
        );
        if(cur.moveToFirst())out=cur.getString(0);
        dbr.close();
        return out;
    }

    /**
     * Adds each code from the array that is not yet stored, with one lookup per code; a code
     * repeated within the array is inserted once, because the earlier insert is visible to the
     * later lookup.
     */
    public void saveKodeProduk(String[] kodeproduk){
        SQLiteDatabase dbr = this.getReadableDatabase();
        SQLiteDatabase dbw = this.getWritableDatabase();
        for(String kp:kodeproduk){
            Cursor cur = dbr.query(
                    "kodeproduk",
                    new String[]{"kode"},
                    "kode=?",
                    new String[]{kp},
                    null,
                    null,
                    null);
            if(!cur.moveToFirst()){
                System.out.println("MKPAY: saveKodeProduk("+kp+")");
                ContentValues cv = new ContentValues();
                cv.put("kode", kp);
                dbr.insert("kodeproduk",null,cv);
            }
        }
        dbr.close();
        dbw.close();
    }

    public ArrayList<String> getKodeProduk(){
        ArrayList<String> out = new ArrayList<String>();
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor cur = dbr.rawQuery("select kode from kodeproduk",null);
        if(cur.moveToFirst()){
            while(!cur.isAfterLast()){
                String name = cur.getString(cur.getColumnIndex("kode"));
                System.out.println("MKPAY: getKodeProduk("+name+")");
                out.add(name);
                cur.moveToNext();
            }
        }
        dbr.close();
        return out;
    }

    /**
     * Returns the stored trx_pin value; when no row exists yet it writes the default "1234" into
     * config and returns that, which also creates the row setTrxPIN needs.
     */
    public String getTrxPIN(){
        String out = "1234";
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor res = dbr.rawQuery("select cfg_value from config where cfg_name='trx_pin'",null);
        if(res.moveToFirst()){
            out = res.getString(0);
        } else {
            this.getWritableDatabase().execSQL("insert into config(cfg_name,cfg_value) values('trx_pin','"+out+"')");
        }
        dbr.close();
        return out;
    }

    public void setTrxPIN(String pin){
        SQLiteDatabase dbw = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cfg_value",pin);
        // Updates only an existing trx_pin row; if getTrxPIN has never run, there is no row and
        // the new PIN is not stored.
        dbw.update("config",cv,"cfg_name='trx_pin'",null);
        dbw.close();
    }

    /**
     * Keeps last_token at one row: when any row exists, the update with no where clause overwrites
     * every row's token, otherwise the first row is inserted.
     */
    public void saveToken(String token){
        SQLiteDatabase dbr = this.getReadableDatabase();
        SQLiteDatabase dbw = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("token", token);
        Cursor res = dbr.rawQuery("select token from last_token",null );
        if(res.moveToFirst()){
            dbw.update("last_token", cv, null, null);
        }else{
            dbw.insert("last_token",null,cv);
        }
        dbr.close();
        dbw.close();
    }

    /**
     * Returns the token of the first row, or null before saveToken has ever been called.
     */
    public String getToken(){
        String out = null;
        SQLiteDatabase dbr = this.getReadableDatabase();
        Cursor rs = dbr.rawQuery("select token from last_token",null );
        if(rs.moveToFirst()){
            out=rs.getString(0);
        }
        dbr.close();
        return out;
    }

    /**
     * Because protocol is the primary key, SQLite rejects a second insert with the same protocol;
     * insert reports that only through its return value, and this method returns true either way.
     */
    public boolean insertAccount (int protocol, String username,  String password,  String serverid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("protocol", protocol);
        contentValues.put("username", username);
        contentValues.put("password", password);
        contentValues.put("serverid", serverid);
        db.insert("account", null, contentValues);
        db.close();
        return true;
    }

    public void delAccount(int protocol)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("account","protocol=?", new String[]{Integer.toString(protocol)});
        db.close();
    }

    public String[] getAccount(int protocol)
    {
        String[] out = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select protocol,username,password,serverid from " +"account where protocol="+protocol, null );
        if(res.moveToFirst()){
            // The result is {username, password, serverid}, leaving out the protocol column at
            // index 0; out stays null when no account has this protocol.
            out = new String[]{res.getString(1),res.getString(2),res.getString(3)};
            db.close();
        } else {
            db.close();
        }
        return(out);
    }
}
