/*
 * Keeps a local SQLite store of one user, the device tied to that user, per-device settings,
 * per-user detail values and communication-method options, and copies rows between these tables
 * and the static GlobalVars state. onCreate builds seven tables and seeds two CommMethod rows, and
 * onUpgrade from version 1 adds two Users columns and the BBDD table. Many methods key on the user
 * already held in GlobalVars, so ReturnUser, MostraNom or MigraShared must set that user before
 * the Details, Users-update and token methods reach the right row. The Comprova methods read the
 * Settings row for an (imei, id_config) pair, insert a default row when none exists and push the
 * parsed fields into GlobalVars. MigraShared moves values from SharedPreferences into these tables
 * once and then clears the preferences.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.StringTokenizer;

/**
 * Apart from onCreate and onUpgrade, every method takes the SQLiteDatabase as an argument, so the
 * caller decides whether it is readable or writable and when it is closed.
 */
public class UsersSQLiteHelper extends SQLiteOpenHelper {
	
	   SharedPreferences sharedpreferences; 

       /**
        * insertUser deletes every row before it inserts, so this table normally holds the single
        * current user; MostraNom relies on that by reading just the first row.
        */
       String sqlCreate = "CREATE TABLE Users ( user TEXT, password TEXT)";
       /**
        * ReturnDevice reads SELECT * by column position, so this column order is part of its
        * contract: index 0 is imei, 3 is userDev (skipped), 11 is missdn and 12 is comType.
        * currentImei sits at index 13 and is never read back there. Inserting or reordering a
        * column would shift every index after it.
        */
       String sqlCreateDev = "create table Devices (imei text primary key, deviceName text,deviceTypeid integer,userDev text,lastPosAltitude integer, lastPosGpsFix integer, lastPosGpsTime text, lastPosHeading integer, lastPosLatitude float, lastPosLongitude float, lastPosSpeed float, missdn text,comType integer ,currentImei BOOLEAN, FOREIGN KEY (userDev) REFERENCES Users  (user) )";
       String sqlCreateConfig = "CREATE TABLE TipusConfig (id_config integer primary key, descripcio text)";
       /**
        * The table has no primary or unique key. insertSettingIfMissing and the Comprova methods
        * look for an existing (imei, id_config) row before inserting, and that check is what keeps
        * one row per pair.
        */
       String sqlCreateSettings = "CREATE TABLE Settings (imei text,id_config integer,status_config boolean,info_config text,FOREIGN KEY (imei) REFERENCES Devices(imei),FOREIGN KEY (id_config) REFERENCES TipusConfig(id_config))";
       /**
        * Rows are found by the user column alone, with no unique key. UpdateDeviceTokenDetail and
        * ReturnDeviceToken are the methods that insert a row here; the other Details writers only
        * update a row that already exists.
        */
       String sqlCreateDetails = "CREATE TABLE Details (user text, currentDevice_DInLabel text,currentDevice_DOutLabel text,version integer,currentEmail text,deviceToken text,currentDevice_MSISDN text,FOREIGN KEY (user) REFERENCES Users (user))";
       /**
        * Every option column has a default, so a row inserted with just comType starts with
        * notAskAgain 0 and the other four options at 1. onCreate's seed rows spell out these same
        * values.
        */
       String sqlCreateCommMethod = "CREATE TABLE CommMethod (comType INTEGER PRIMARY KEY, notAskAgain INTEGER DEFAULT 0, positionRequest INTEGER DEFAULT 1, digitalOutputs INTEGER DEFAULT 1, emergencyTrack INTEGER DEFAULT 1, otherConfigs INTEGER DEFAULT 1 )";

       /**
        * Holds a single integer column. insertOlder adds a row with 1, and ComprovaOlder and
        * UpdateOlder name the column at run time.
        */
       String sqlOlderV = "CREATE TABLE OlderV (Older integer)";

       /**
        * Only onUpgrade runs this and the next statement, and only when it moves up from database
        * version 1.
        */
       String SQLUpdateV2 = "ALTER TABLE Users ADD COLUMN AnswerPass INT";
       String SQLUpdateV3 = "ALTER TABLE Users ADD COLUMN  SavePass INT";

	   /**
	    * IF NOT EXISTS lets this statement run again without failing when BBDD is already there.
	    */
	   String sqlVersionBBDD = "CREATE TABLE IF NOT EXISTS BBDD (Older integer)";

	   /**
	    * SQLiteOpenHelper compares version with the version stored in the database file and then
	    * calls onCreate for a new file or onUpgrade for an older one.
	    */
	   public UsersSQLiteHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) 
       {
          super(context, name, factory, version);
       }

       @Override
       public void onCreate(SQLiteDatabase db) 
       {

               //Execute the query
               db.execSQL(sqlCreate);
               // Runs after Users because its userDev foreign key names Users(user).
               db.execSQL(sqlCreateDev);
               db.execSQL(sqlCreateConfig);
               // Created after Devices and TipusConfig, the two tables its foreign keys name.
               db.execSQL(sqlCreateSettings);
               db.execSQL(sqlCreateDetails);
               db.execSQL(sqlCreateCommMethod);
               db.execSQL(sqlOlderV);
               // Seeds one row for comType 2 and one for comType 3. ReturnCommMethodOpts and both
               // update methods can only find or change these rows, so any other comType reads as
               // a default CommMethod and updates to it change nothing.
               db.execSQL("INSERT INTO CommMethod (comType, notAskAgain, positionRequest, digitalOutputs, emergencyTrack, otherConfigs) VALUES (2, 0, 1, 1, 1, 1)");
               db.execSQL("INSERT INTO CommMethod (comType, notAskAgain, positionRequest, digitalOutputs, emergencyTrack, otherConfigs) VALUES (3, 0, 1, 1, 1, 1)");

       }

       @Override
       public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) 
       {
    	   // A jump from 1 straight to any higher version still applies the changes. Upgrades that
    	   // start at 2 or later run nothing here.
    	   if(versionAnterior == 1 && versionNueva >= 2) {

    		   // A failing statement, such as ADD COLUMN for a column that already exists, stops
    		   // the block silently, so the statements after it do not run.
    		   try{
    		    db.execSQL(SQLUpdateV2);
    		    db.execSQL(SQLUpdateV3);
    		    db.execSQL(sqlVersionBBDD);
    		   }catch(Exception e){
    			   
    		   }
    	   }
           //NOTE: By increasing the version number, this method is executed
       }

       
 
       /**
        * Loads the stored credentials for name into GlobalVars. The password argument plays no
        * part in the query. If no row matches, GlobalVars is left unchanged.
        */
       public void ReturnUser(SQLiteDatabase db,String name,String password)
       {
           //Generamos la select en funcion de los datos
           String[] args = new String[] {name};
           Cursor c=db.rawQuery("SELECT user,password from Users where user=?", args);

           //Lo primero, nos aseguramos de que exista al menos un registro
           if (c.moveToFirst()) {
               //Recorremos el cursor hasta que no haya más registros
               do {
                   // When several rows match, each pass overwrites the previous one, so the last
                   // row's user and password are what remain in GlobalVars.
                   String user = c.getString(0);
                   String pass = c.getString(1);
                GlobalVars.setUserDB(user);
                   GlobalVars.setPasswordDB(pass);
               } while(c.moveToNext());
               }
       }
       

     /**
      * Returns the stored deviceToken of the user held in GlobalVars, or "" when that user has no
      * Details row. In that case it also inserts a row for name with deviceToken 0, so a later
      * call finds a row.
      */
     public String ReturnDeviceToken(SQLiteDatabase db,String name)
     {
         String stDe="";
         // The lookup uses GlobalVars.getUserDB(), while the insert below uses the name argument.
         // The two must be the same user for the inserted row to be found next time.
         Cursor c=db.rawQuery("Select deviceToken from Details where user = ?", new String[] {GlobalVars.getUserDB()});

         if (c.moveToFirst()) {
             //Recorremos el cursor hasta que no haya más registros
             do {
                 String user = c.getString(0);
                 stDe =user;

             } while(c.moveToNext());
         }else{
             db.execSQL("INSERT INTO Details (deviceToken,user) VALUES (0 ,? )", new Object[] {name});
         }

         return stDe;
     }



       /**
        * Sets a new password on the row of the user held in GlobalVars. A null db makes it do
        * nothing.
        */
       public void UpdateUsers(SQLiteDatabase db,String pass){

    	   if(db != null){
    		   db.execSQL("UPDATE Users SET  password = ? WHERE user= ?", new Object[] {pass, GlobalVars.getUserDB()});
    	   }
       }

    
        
        /**
         * Replaces the whole Users table with one row. ansPass is concatenated into the statement
         * as a number, while the name and password are bound as arguments.
         */
        public void insertUser(SQLiteDatabase db,String nombre,String password,int ansPass){

             if(db != null){
                    // Clearing first keeps the table at a single row, as MostraNom and the
                    // GlobalVars-keyed updates expect.
                    db.execSQL("DELETE from Users");
                    db.execSQL("INSERT INTO Users (user, password,AnswerPass) VALUES (?, ?,"+ansPass+")", new Object[] {nombre, password});
             }
        }
         
        /**
         * Empties Users. Methods that key on GlobalVars.getUserDB() then match nothing until
         * insertUser runs again.
         */
        public void NetejaUsers(SQLiteDatabase db){

            if(db != null){
                   db.execSQL("DELETE from Users");
            }
       }
       
        /**
         * Returns the user of the first Users row, or "" when the table is empty. On a hit it also
         * stores that user and password in GlobalVars.
         */
        public String MostraNom(SQLiteDatabase db){
        	 String nom ="";
        	 Cursor c2 = db.rawQuery("SELECT user,password  FROM Users" , null);
        	    
             if (c2.moveToFirst())
             {
           	 nom = c2.getString(0);
                 GlobalVars.setUserDB(nom);
           	 GlobalVars.setPasswordDB(c2.getString(1));
         }
             return nom;
        }

        /**
         * Builds a Device from the Devices row of user name, stores it and its imei in GlobalVars
         * and returns it. With no row, the Device carries empty strings, zeros and msisdn "str",
         * and GlobalVars gets an empty imei.
         */
        public Device ReturnDevice(SQLiteDatabase db,String name){
        	 String imei ="";
        	 String devName = "";
        	 String[] args = new String[] {name};
             int devTypeid = 0;

        	 
        	 int lAltitude = 0;
        	 int lGpsFix =0;
        	 String lPosGpsTime="";
        	 int lPosHeading =0;
        	 float latDB = 0;
        	 float lonDB = 0;
        	 float lSpeedDB = 0;
        	 String msisdn = "str";
             int comType = 0;
        	 Device dev =new Device();	
             try{
             // If several rows match, the do-while loop below keeps overwriting the locals, so the
             // last row supplies the values.
             Cursor c2 = db.rawQuery("SELECT * from Devices where userDev =?",args);

             if (c2.moveToFirst())
             {
                 imei = "";

                 devName = "";

                 devTypeid = 0;

                 lAltitude = 0;
                 lGpsFix =0;
                 lPosGpsTime="";
                 lPosHeading =0;
                 latDB = 0;
                 lonDB = 0;
                 lSpeedDB = 0;
            do {

           	 // Indexes follow the column order of sqlCreateDev; index 3 is userDev, which is
           	 // already known, so it is skipped.
           	 imei = c2.getString(0);
                    devName = c2.getString(1);

                    devTypeid = c2.getInt(2);

                    lAltitude = c2.getInt(4);
                    lGpsFix =c2.getInt(5);
                    lPosGpsTime= c2.getString(6);
                    lPosHeading =c2.getInt(7);
                    latDB = c2.getFloat(8);
                    lonDB = c2.getFloat(9);
                    lSpeedDB = c2.getFloat(10);
                    // The loop has no reset for msisdn and comType, so they keep their initial
                    // "str" and 0 only when there is no row at all.
                    msisdn = c2.getString(11);
                    comType = c2.getInt(12);

            }while(c2.moveToNext());
             }
              // Runs whether or not a row was found, so a Device is always filled, either from the
              // row or from the initial defaults.
              dev.setImei(imei);
          	  dev.setDeviceName(devName);
                dev.setDeviceTypeId(devTypeid);
          	  dev.setLastPosAltitude(lAltitude);
          	  dev.setLastPosGpsFix(lGpsFix);
          	  dev.setLastPosGpsTime(lPosGpsTime);
          	  dev.setLastPosHeading(lPosHeading);
             // Latitude, longitude and speed are set in their own try, so an exception from any of
             // these setters keeps the fields set before it and still lets msisdn and comType be
             // set.
             try{
          	  dev.setLastPosLatitude(latDB);
          	  dev.setLastPosLongitude(lonDB);
          	  dev.setLastPosSpeed(lSpeedDB);
             }catch (Exception e){

             }
             dev.setMsisdn(msisdn);
            dev.setcomType(comType);
             }catch (Exception e){
              // On failure keep whatever was read so far, without msisdn and comType
              dev.setImei(imei);
          	  dev.setDeviceName(devName);
                dev.setDeviceTypeId(devTypeid);
          	  dev.setLastPosAltitude(lAltitude);
          	  dev.setLastPosGpsFix(lGpsFix);
          	  dev.setLastPosGpsTime(lPosGpsTime);
          	  dev.setLastPosHeading(lPosHeading);
             try{
          	  dev.setLastPosLatitude(latDB);
          	  dev.setLastPosLongitude(lonDB);
          	  dev.setLastPosSpeed(lSpeedDB);
             }catch (Exception e1){

             }
             }
            
            // GlobalVars ends up with the same Device object this method returns, along with its
            // imei.
            GlobalVars.setdev(dev);
            GlobalVars.setImei(imei);
  
              return dev;
        }
        /**
         * Sets one Devices column, named by table, for the given imei. The column name is
         * concatenated into the statement, and only the value and the imei are bound.
         */
        public void UpdateDevice(SQLiteDatabase db,String ex,String table,String imei){

            db.execSQL("UPDATE Devices set "+table+" = ? where imei = ?", new Object[] {ex, imei});

        }
        /**
         * Stores ex as the deviceToken of the user held in GlobalVars. An existing row is updated
         * only when its token differs from ex; otherwise a new row is inserted with empty label
         * columns.
         */
        public void UpdateDeviceTokenDetail(SQLiteDatabase db,String ex){
        Cursor c= db.rawQuery("Select deviceToken from Details where user = ?",new String[] {GlobalVars.getUserDB()});
            if (c.moveToFirst()){
                do {
                    String id = c.getString(0);
                    // Comparing first skips the write when the token is unchanged. For each
                    // matching row whose token differs, the same UPDATE runs and rewrites every
                    // row of the user.
                    if(!id.equals(ex)){
                    db.execSQL("UPDATE Details set deviceToken = ? where user = ?", new Object[] {ex, GlobalVars.getUserDB()});
                    }
                }while(c.moveToNext());
            }else{

            // The empty DIn and DOut labels give SelectLabels "" instead of null for a row created
            // here. MigraShared also relies on this insert to create the Details row that its
            // later ComprovaDetail calls update.
            db.execSQL("INSERT INTO Details (currentDevice_DInLabel,currentDevice_DOutLabel,deviceToken,user) VALUES ('','',? ,? )", new Object[] {ex, GlobalVars.getUserDB()});
        }
    }

        /**
         * Makes imei the one current device and ties it to nombre. It clears the old rows, marks
         * every other device as not current and inserts the new row with currentImei 'true'.
         */
        public void insertDevice(SQLiteDatabase db,String nombre,String imei,String devName,int devTypeId,int lAltitude,int lGpsFix,String lPosGpsTime,int lPosHeading,float latDB,float lonDB,float lSpeedDB,String msisdn,int comType){
        	
            if(db != null){
                   // Clearing rows by user or by imei keeps one device per user. It also frees the
                   // imei primary key, so the INSERT below does not hit an existing row.
                   db.execSQL("DELETE from Devices where userDev = ? OR imei = ?", new Object[] {nombre, imei});
                   // IS NOT also matches rows whose imei is null, so every remaining row of any
                   // user is marked not current.
                   db.execSQL("Update Devices set currentImei = 'false' where imei is not ?", new Object[] {imei});
                   // The numeric values are concatenated as quoted text, and SQLite's column
                   // affinity stores them as integers or reals. The strings are bound as
                   // arguments.
                   db.execSQL("INSERT INTO Devices (imei,deviceName,deviceTypeid,userDev,lastPosAltitude,lastPosGpsFix,lastPosGpsTime,lastPosHeading,lastPosLatitude,lastPosLongitude,lastPosSpeed,missdn,currentImei,comType ) VALUES (?,?,'"+devTypeId+"',?,'"+lAltitude+"', '"+lGpsFix+"', ?, '"+lPosHeading+"', '"+latDB+"', '"+lonDB+"', '"+lSpeedDB+"', ?, 'true','"+comType+"')", new Object[] {imei, devName, nombre, lPosGpsTime, msisdn});
            }

       }
        /**
         * A lighter version of insertDevice that writes only imei and userDev. Every other column,
         * currentImei included, is left null until something else fills it.
         */
        public void insertDevice2(SQLiteDatabase db,String nombre,String imei){
            if(db != null){
                db.delete("Devices","userDev =?",new String[]{nombre});
                db.execSQL("INSERT INTO Devices (imei,userDev) VALUES (?,?)", new Object[] {imei, nombre});
            }

        }
        /**
         * Fills TipusConfig with ids 1 to 13 and their descriptions. id_config is the primary key,
         * so a second call fails on the first insert.
         */
        public void OmplirConfig(SQLiteDatabase db){
        	 
        	 db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (1, ' Alarma ')");
        	 
             db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (2, ' Sortida Digital ')");

             db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (3, ' Mov no autoritzat ')");

             db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (4, ' Velocitat')");

             db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (5, ' Bateria baixa ')");

             db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (6, ' Extra Sabotage ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (7, ' Inhibition ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (8, ' Security Zone ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (9, ' Emergency Track ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (10, ' See zone map ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (11, ' Des no autoritzat ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (12, ' Bat int baixa ')");

               db.execSQL("INSERT INTO TipusConfig (id_config, descripcio) VALUES (13, ' Sabotage Bat ')");


        }

        /** Adds the device's row for this setting when it has none, so that the update after it finds one. */
        private void insertSettingIfMissing(SQLiteDatabase db, String imei, int id) {
            db.execSQL("INSERT INTO Settings (imei, id_config) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM Settings WHERE id_config = ? AND imei = ?)", new Object[] {imei, id, id, imei});
        }

        /**
         * Writes the value string into the Settings column named by camp for (imei, id). The
         * helper call first makes sure a row exists, so the UPDATE always has a row to change.
         */
        public void UpdateSettings(SQLiteDatabase db,String string,String camp,String imei,int id){

            insertSettingIfMissing(db, imei, id);
            String[] p = new String[] {string, imei};
            // The column name and id are concatenated into the statement; string and imei are
            // bound in that order, matching the two placeholders.
            db.execSQL("UPDATE Settings set  "+camp+" = ? where  id_config = "+id+" and imei = ?",p);

        }
    /**
     * Works like UpdateSettings, but also writes t into info_config in the same statement. The
     * three bound values fill the placeholders in order: string, t, imei.
     */
    public void UpdateSettingsVel(SQLiteDatabase db,String string,String camp,String t,String imei,int id){

        insertSettingIfMissing(db, imei, id);
        String[] p = new String[] {string, t, imei};
        db.execSQL("UPDATE Settings set  "+camp+" = ? , info_config = ? where  id_config = "+id+" and imei = ?",p);

    }
    /**
     * Writes only info_config for (imei, id), after making sure the row exists.
     */
    public void UpdateSettingsExtra(SQLiteDatabase db,String string,String imei,int id){

        insertSettingIfMissing(db, imei, id);
        db.execSQL("UPDATE Settings set  info_config = ? where  id_config = "+id+" and imei = ?", new Object[] {string, imei});

    }

    /**
     * Returns the value of column camp from the Settings row for (imei, id). A missing row is
     * first inserted with status_config 'true', or 'false' for ids 2 and 10, and then read back.
     */
    public String ComprovaSettings(SQLiteDatabase db,String camp,String imei,int id){
        String str="";
        db.execSQL("DELETE from TipusConfig");
        Cursor c= db.rawQuery("Select "+ camp+" from Settings where imei = ? and id_config = '"+ id+"'",new String[] {imei});
        // When several rows match, the last one's value is returned.
        if (c.moveToFirst()){
            do {
                 str = c.getString(0);
            } while(c.moveToNext());
        }
        else{
            // Example: id 4 with no row inserts status 'true', so a camp of status_config returns
            // "true". id 10 inserts 'false' and returns "false". A camp of info_config returns
            // null in both cases, because the insert leaves it empty.
            if(id!=2 && id!=10){
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config) VALUES (?, '"+ id +"', 'true' )", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select "+ camp+" from Settings where imei = ? and id_config = '"+ id+"'",new String[] {imei});
            if (c1.moveToFirst()){
                do {
                    str = c1.getString(0);
                    }while(c1.moveToNext());
                }
            }else{
                db.execSQL("INSERT INTO Settings (imei, id_config, status_config) VALUES (?, '"+ id +"', 'false' )", new Object[] {imei});
                Cursor c1 = db.rawQuery("Select "+ camp+" from Settings where imei = ? and id_config = '"+ id+"'",new String[] {imei});
                if (c1.moveToFirst()){
                    do {
                        str = c1.getString(0);
                    }while(c1.moveToNext());
                }

            }
        }

        return str;
    }
    /**
     * Reads status_config for (imei, id) and splits info_config on "/" into four GlobalVars
     * values: CheckBD, TowOld, sensiBD and TowBD, in that order. A missing info_config is replaced
     * by '1/300/4/4' while the status is kept, and a missing row is inserted as status 'true' with
     * that same string.
     */
    public String ComprovaSettingsBat(SQLiteDatabase db,int id,String imei){


        String str = "";


            Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c.moveToFirst()) {
                do {
                    str = c.getString(0);
                    String camp=c.getString(1);
                    if(camp != null){
                    // info_config needs at least four slash-separated tokens. With fewer,
                    // nextToken throws NoSuchElementException. StringTokenizer also skips empty
                    // tokens, so "1//4/4" counts as three.
                    StringTokenizer t = new StringTokenizer(camp,"/");
                    GlobalVars.setCheckBD(t.nextToken());



                    GlobalVars.setTowOld(t.nextToken());

                    GlobalVars.setsensiBD(t.nextToken());
                    GlobalVars.setTowBD(t.nextToken());
                    }else{
                        // The row is deleted and inserted again instead of updated. The insert
                        // uses id_config 3, while the read that follows uses the id argument, so
                        // the two match only when id is 3.
                        db.execSQL("DELETE from Settings where id_config = '3' AND imei = ?", new Object[] {imei});
                        db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '3', ? , '1/300/4/4')", new Object[] {imei, str});
                        // The new cursor replaces c, and the outer do-while then continues on this
                        // re-read cursor.
                        c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
                        if (c.moveToFirst()) {
                            do {
                            str = c.getString(0);
                            String camp2=c.getString(1);
                            StringTokenizer t2 = new StringTokenizer(camp2,"/");
                            GlobalVars.setCheckBD(t2.nextToken());
                            GlobalVars.setTowOld(t2.nextToken());
                            GlobalVars.setsensiBD(t2.nextToken());
                            GlobalVars.setTowBD(t2.nextToken());

                            }while (c.moveToNext());

                        }

                    }

                } while (c.moveToNext());
            }

        else {
            // Example: no row for the device gives status 'true' and info '1/300/4/4'. The method
            // returns "true" and sets CheckBD "1", TowOld "300", sensiBD "4" and TowBD "4".
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '3', 'true' , '1/300/4/4')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);
                    StringTokenizer t = new StringTokenizer(camp,"/");
                    GlobalVars.setCheckBD(t.nextToken());
                    GlobalVars.setTowOld(t.nextToken());
                    GlobalVars.setsensiBD(t.nextToken());
                    GlobalVars.setTowBD(t.nextToken());
                } while (c1.moveToNext());
            }
        }
        return str;
    }

    /**
     * Same pattern as ComprovaSettingsBat, with three tokens going to sensiInhiBD, sensiInhi2BD
     * and CheckInhiBD. The fallback info is '25/5/0', written under id_config 7.
     */
    public String ComprovaSettingsInhi(SQLiteDatabase db,int id,String imei){


        String str = "";


        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                String camp=c.getString(1);
                if(camp != null){
                    StringTokenizer t = new StringTokenizer(camp,"/");

                    // info_config needs at least three slash-separated tokens, or nextToken
                    // throws.
                    GlobalVars.setsensiInhiBD(t.nextToken());
                    GlobalVars.setsensiInhi2BD(t.nextToken());
                    GlobalVars.setCheckInhiBD(t.nextToken());
                }else{
                    // As in ComprovaSettingsBat, the re-inserted row keeps the old status, uses
                    // the fixed id_config 7 and is read back by the id argument.
                    db.execSQL("DELETE from Settings where id_config = '7' AND imei = ?", new Object[] {imei});
                    db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '7', ? , '25/5/0')", new Object[] {imei, str});
                    c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
                    if (c.moveToFirst()) {
                        do {
                            str = c.getString(0);
                            String camp2=c.getString(1);
                            StringTokenizer t2 = new StringTokenizer(camp2,"/");
                            GlobalVars.setsensiInhiBD(t2.nextToken());
                            GlobalVars.setsensiInhi2BD(t2.nextToken());
                            GlobalVars.setCheckInhiBD(t2.nextToken());
                        }while (c.moveToNext());

                    }

                }

            } while (c.moveToNext());
        }

        else {
            // Example: a new device gives status 'true'. The method returns "true" and sets
            // sensiInhiBD "25", sensiInhi2BD "5" and CheckInhiBD "0".
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '7', 'true' , '25/5/0')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);
                    StringTokenizer t = new StringTokenizer(camp,"/");
                    GlobalVars.setsensiInhiBD(t.nextToken());
                    GlobalVars.setsensiInhi2BD(t.nextToken());
                    GlobalVars.setCheckInhiBD(t.nextToken());
                } while (c1.moveToNext());
            }
        }
        return str;
    }

    /**
     * Reads status_config for (imei, id) and parses info_config into the mode, lon, lat and rad
     * GlobalVars values. A null info_config is replaced with '3/0.0/0.0/200' while the status is
     * kept, and a missing row is inserted with status 'false' and that same string.
     */
    public String ComprovaSettingsSecZone(SQLiteDatabase db,int id,String imei){


        String str = "";


        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                String camp=c.getString(1);
                if(camp != null){
                    StringTokenizer t = new StringTokenizer(camp,"/");
                    // "///" gives StringTokenizer no tokens at all, so this case is caught first
                    // and sets all four values to "".
                    if(camp.equals("///")){
                        GlobalVars.setModeSecZoneBD("");
                        GlobalVars.setLonSecZoneBD("");
                        GlobalVars.setLatSecZoneBD("");
                        GlobalVars.setRadSecZoneBD("");

                    }else {
                        // StringTokenizer skips empty fields, so "/1.0/2.0/50" yields three
                        // tokens. The mode then becomes "", lon "1.0", lat "2.0" and rad "50".
                        if (t.countTokens() == 3) {
                            GlobalVars.setModeSecZoneBD("");
                            GlobalVars.setLonSecZoneBD(t.nextToken());
                            GlobalVars.setLatSecZoneBD(t.nextToken());
                            GlobalVars.setRadSecZoneBD(t.nextToken());
                        } else {
                            // With four tokens, e.g. "3/0.0/0.0/200", the mode is "3", lon "0.0",
                            // lat "0.0" and rad "200".
                            GlobalVars.setModeSecZoneBD(t.nextToken());
                            // The mode is read back through the getter named getModeSecZoneDB. A
                            // mode of "0" blanks the other three values without reading their
                            // tokens.
                            if (GlobalVars.getModeSecZoneDB().equals("0")) {
                                GlobalVars.setLonSecZoneBD("");
                                GlobalVars.setLatSecZoneBD("");
                                GlobalVars.setRadSecZoneBD("");

                            } else {
                                GlobalVars.setLonSecZoneBD(t.nextToken());
                                GlobalVars.setLatSecZoneBD(t.nextToken());
                                GlobalVars.setRadSecZoneBD(t.nextToken());
                            }
                        }
                    }
                }else{
                    // Deletes and re-inserts the row under the fixed id_config 8, keeping the old
                    // status. It is read back by the id argument and split as four tokens without
                    // the mode checks above.
                    db.execSQL("DELETE from Settings where id_config = '8' AND imei = ?", new Object[] {imei});
                    db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '8', ? , '3/0.0/0.0/200')", new Object[] {imei, str});
                    c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
                    if (c.moveToFirst()) {
                        do {
                            str = c.getString(0);
                            String camp2=c.getString(1);
                            StringTokenizer t2 = new StringTokenizer(camp2,"/");
                            GlobalVars.setModeSecZoneBD(t2.nextToken());
                            GlobalVars.setLonSecZoneBD(t2.nextToken());
                            GlobalVars.setLatSecZoneBD(t2.nextToken());
                            GlobalVars.setRadSecZoneBD(t2.nextToken());
                        }while (c.moveToNext());

                    }

                }

            } while (c.moveToNext());
        }

        else {
            // A device with no row starts with this setting off: the method returns "false" and
            // sets mode "3", lon "0.0", lat "0.0" and rad "200".
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '8', 'false' , '3/0.0/0.0/200')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);
                    StringTokenizer t = new StringTokenizer(camp,"/");
                    GlobalVars.setModeSecZoneBD(t.nextToken());
                    GlobalVars.setLonSecZoneBD(t.nextToken());
                    GlobalVars.setLatSecZoneBD(t.nextToken());
                    GlobalVars.setRadSecZoneBD(t.nextToken());
                } while (c1.moveToNext());
            }
        }
        return str;
    }

    /**
     * Reads status_config for (imei, id) and copies info_config whole into
     * GlobalVars.setIntEmeState. A null info_config is replaced with '60' while the status is
     * kept, and a missing row is inserted with status 'false' and '60'.
     */
    public String ComprovaSettingsEmeState(SQLiteDatabase db,int id,String imei){


        String str = "";


        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                String camp=c.getString(1);
                if(camp != null){

                    // info_config is passed on untouched, with no splitting.
                    GlobalVars.setIntEmeState(camp);

                }else{
                    // Re-inserts under the fixed id_config 9 and reads back by the id argument, as
                    // the other fallbacks do.
                    db.execSQL("DELETE from Settings where id_config = '9' AND imei = ?", new Object[] {imei});
                    db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '9', ? , '60')", new Object[] {imei, str});
                    c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
                    if (c.moveToFirst()) {
                        do {
                            str = c.getString(0);
                            String camp2=c.getString(1);
                            GlobalVars.setIntEmeState(camp2);

                        }while (c.moveToNext());

                    }

                }

            } while (c.moveToNext());
        }

        else {
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '9', 'false' , '60')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);

                    GlobalVars.setIntEmeState(camp);
                } while (c1.moveToNext());
            }
        }
        return str;
    }
    /**
     * Returns status_config for (imei, id) and sets the kmh value in GlobalVars. An existing row
     * gives the first "/" token of info_config; a new row, inserted under id_config 4 with status
     * 'true', gives '133'.
     */
    public String ComprovaSettingsVel(SQLiteDatabase db,int id,String imei){
        String str="";
        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                String camp=c.getString(1);
                // A null info_config makes the StringTokenizer constructor throw
                // NullPointerException; this method has no fallback for that case.
                StringTokenizer t = new StringTokenizer(camp,"/");
                GlobalVars.setkmh(t.nextToken());
            } while (c.moveToNext());
        }
        else {
            // Example: no row gives status "true" as the return value and "133" as kmh.
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '4', 'true' , '133')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);
                    GlobalVars.setkmh(camp);
                } while (c1.moveToNext());
            }

        }
        return str;
    }
    /**
     * Returns status_config for (imei, id). For an existing row, info_config goes whole into
     * GlobalVars.setEdtMax. A missing row is inserted under id_config 5 with status 'true' and
     * info '10.5', and that read leaves EdtMax unchanged.
     */
    public String ComprovaSettingsLow(SQLiteDatabase db,int id,String imei){
        String str="";
        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                String camp=c.getString(1);
                GlobalVars.setEdtMax(camp);

            } while (c.moveToNext());
        }
        else {
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '5', 'true' , '10.5')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    String camp=c1.getString(1);
                } while (c1.moveToNext());
            }
        }
        return str;
    }
    /**
     * Returns only status_config for (imei, id). A missing row is inserted under id_config 13 with
     * status 'true' and a single-space info_config, so the method returns "true".
     */
    public String ComprovaSettingSabo(SQLiteDatabase db,int id,String imei){
        String str="";
        Cursor c = db.rawQuery("Select status_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);

            } while (c.moveToNext());
        }
        else {
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '13', 'true' , ' ')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);

                } while (c1.moveToNext());
            }
        }
        return str;
    }
    /**
     * Same as ComprovaSettingSabo, but a missing row is inserted under id_config 12.
     */
    public String ComprovaSettingBatInt(SQLiteDatabase db,int id,String imei){
        String str="";
        Cursor c = db.rawQuery("Select status_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);

            } while (c.moveToNext());
        }
        else {
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '12', 'true' , ' ')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);

                } while (c1.moveToNext());
            }
        }
        return str;
    }
    /**
     * Returns status_config for (imei, id) and copies info_config into
     * GlobalVars.setSensibilitatDes. A missing row is inserted under id_config 11 with status
     * 'true' and '200'.
     */
    public String ComprovaSettingDesNo(SQLiteDatabase db,int id,String imei){
        String str="";
        Cursor c = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
        if (c.moveToFirst()) {
            do {
                str = c.getString(0);
                GlobalVars.setSensibilitatDes(c.getString(1));
            } while (c.moveToNext());
        }
        else {
            db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '11', 'true' , '200')", new Object[] {imei});
            Cursor c1 = db.rawQuery("Select status_config,info_config from Settings where imei = ? and id_config = '" + id + "'", new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    str = c1.getString(0);
                    GlobalVars.setSensibilitatDes(c1.getString(1));
                } while (c1.moveToNext());
            }
        }
        return str;
    }
    /**
     * Splits info_config for (imei, id) into five GlobalVars flags: batsabotage, lowinternalbat,
     * contact, simMani and motionStatus, in that order. It returns nothing and never reads
     * status_config.
     */
    public void ComprovaSettingsExtra(SQLiteDatabase db,int id,String imei){

        Cursor c= db.rawQuery("Select info_config from Settings where imei = ? and id_config = '"+ id+"'",new String[] {imei});

        if (c.moveToFirst()) {
            do {

                    String str = c.getString(0);

                    // The value needs five slash-separated tokens, e.g.
                    // "true/false/true/true/false", as insertSettingsExtra writes it. With fewer,
                    // nextToken throws.
                    StringTokenizer t = new StringTokenizer(str,"/");
                    GlobalVars.setbatsabotage(t.nextToken());
                    GlobalVars.setlowinternalbat(t.nextToken());
                    GlobalVars.setcontact(t.nextToken());
                    GlobalVars.setsimMani(t.nextToken());
                    GlobalVars.setmotionStatus(t.nextToken());

            }while (c.moveToNext());
        }
        else {
            // The default row is written under id_config 6 with no status_config, and it sets the
            // first four flags to "true" and motionStatus to "false".
            db.execSQL("INSERT INTO Settings (imei, id_config,info_config) VALUES (?, '6', 'true/true/true/true/false')", new Object[] {imei});
            Cursor c1= db.rawQuery("Select info_config from Settings where imei = ? and id_config = '"+ id+"'",new String[] {imei});
            if (c1.moveToFirst()) {
                do {
                    String str = c1.getString(0);
                        StringTokenizer t = new StringTokenizer(str,"/");
                        GlobalVars.setbatsabotage(t.nextToken());
                        GlobalVars.setlowinternalbat(t.nextToken());
                        GlobalVars.setcontact(t.nextToken());
                        GlobalVars.setsimMani(t.nextToken());
                        GlobalVars.setmotionStatus(t.nextToken());
                }while (c1.moveToNext());
            }
        }
    }

    /**
     * Adds a row with value 1 each time it is called; nothing here limits OlderV to one row.
     */
    public void insertOlder(SQLiteDatabase db){

        db.execSQL("INSERT INTO OlderV (Older) VALUES (1)");
    }

    /**
     * Inserts a status-only row. b is concatenated as 'true' or 'false', or 'null' for a null
     * Boolean. Nothing checks for an existing row first, so a second call for the same pair adds a
     * duplicate.
     */
    public void insertSettings(SQLiteDatabase db,Boolean b,String imei,int id){

            db.execSQL("INSERT INTO Settings (imei, id_config, status_config) VALUES (?,"+ id +",'" + b + "' )", new Object[] {imei});

    }

    /**
     * The row is always written under id_config 4, whatever id is passed; t goes into info_config
     * as a bound value.
     */
    public void insertSettingsVel(SQLiteDatabase db,String t, Boolean b,String imei,int id){

        db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '4', '"+ b+"' , ?)", new Object[] {imei, t});

    }
    /**
     * The row is always written under id_config 5, whatever id is passed.
     */
    public void insertSettingsLow(SQLiteDatabase db,String t, Boolean b,String imei,int id){

        db.execSQL("INSERT INTO Settings (imei, id_config, status_config,info_config) VALUES (?, '5', '"+ b+"' , ?)", new Object[] {imei, t});

    }
    public void insertSettingsExtra(SQLiteDatabase db,Boolean batsabo,Boolean lowinternalbat,Boolean contact,Boolean simman,Boolean motion,String imei,int id){
        // Joins the five Booleans with "/" in the order that ComprovaSettingsExtra splits them
        // back. Example: true, false, true, true, false gives "true/false/true/true/false" under
        // id_config 6.
        db.execSQL("INSERT INTO Settings (imei, id_config,info_config) VALUES (?, '6', '"+ batsabo +"/"+lowinternalbat+"/"+contact+"/"+simman+"/"+motion+"')", new Object[] {imei});

    }

    /**
     * Sets the Details column named columna on the row of the user held in GlobalVars. The imei
     * argument plays no part in the statement.
     */
    public void UpdateDetail(SQLiteDatabase db,String string,String columna,String imei){

        db.execSQL("UPDATE Details set "+columna+" = ? where user = ?", new Object[] {string, GlobalVars.getUserDB()});
    }

    /**
     * ans is concatenated as a quoted value; INT column affinity stores it as an integer that
     * ComprovaPassAns reads back.
     */
    public void UpdateUSERSANS(SQLiteDatabase db,int ans){

       db.execSQL("UPDATE Users set  AnswerPass = '"+ans+"' where user = ?", new Object[] {GlobalVars.getUserDB()});
    }

    /**
     * Sets SavePass for the GlobalVars user. The overload without an int clears the password
     * instead.
     */
    public void UpdateUSERSPass(SQLiteDatabase db,int pass){

        db.execSQL("UPDATE Users set  SavePass = '"+pass+"' where user = ?", new Object[] {GlobalVars.getUserDB()});
    }

    public void UpdateUSERSOLD(SQLiteDatabase db, int old){

        // No WHERE clause, so every BBDD row gets the new value. ComprovaOldV then returns it.
        db.execSQL("UPDATE BBDD  set  Older = "+old);
    }


    /**
     * Clears the stored password of the GlobalVars user to an empty string; the row itself is
     * kept.
     */
    public void UpdateUSERSPass(SQLiteDatabase db){

        db.execSQL("UPDATE Users set  password = '' where user = ?", new Object[] {GlobalVars.getUserDB()});

    }

    /**
     * Same write as UpdateUsers, without the null check on db.
     */
    public void UpdateUSERSPassCont(SQLiteDatabase db,String str){

        db.execSQL("UPDATE Users set  password = ? where user = ?", new Object[] {str, GlobalVars.getUserDB()});

    }

    /**
     * Returns AnswerPass for the GlobalVars user. It returns 0 when there is no row, and the last
     * row's value when several match.
     */
    public int ComprovaPassAns(SQLiteDatabase db){

       Cursor c = db.rawQuery("Select AnswerPass from Users where user = ?",new String[] {GlobalVars.getUserDB()});

        int newInt = 0;
        if(c.moveToFirst()){
            do{

                newInt= c.getInt(0);


            }while(c.moveToNext());
        }

        return newInt;

    }

    /**
     * Returns the Older value from BBDD, or 0 when the table has no rows.
     */
    public int ComprovaOldV(SQLiteDatabase db){

        int newInt = 0;
        Cursor c = null;
        try{
             // BBDD exists only after onUpgrade from version 1. Without it the query throws, the
             // catch swallows the error, and the method returns 0.
             c = db.rawQuery("Select Older from BBDD",null);

        if(c.moveToFirst()){
            do{

                newInt= c.getInt(0);


            }while(c.moveToNext());
        }

        }catch (Exception e){

        }

        return newInt;
    }

    /**
     * Returns SavePass for the GlobalVars user, or 0 when there is no row.
     */
    public int ComprovaPassSave(SQLiteDatabase db){

        Cursor c = db.rawQuery("Select SavePass from Users where user = ?",new String[] {GlobalVars.getUserDB()});

        int newInt = 0;
        if(c.moveToFirst()){
            do{

                newInt= c.getInt(0);


            }while(c.moveToNext());
        }

        return newInt;
    }

    /**
     * Copies the DIn and DOut labels of the GlobalVars user into GlobalVars. With no row, or a
     * null db, the earlier GlobalVars values stay.
     */
    public void SelectLabels(SQLiteDatabase db){
        if(db != null){
           Cursor c = db.rawQuery("Select currentDevice_DInLabel,currentDevice_DOutLabel from Details where user = ?", new String[] {GlobalVars.getUserDB()});
            if (c.moveToFirst()) {
                do {
                    GlobalVars.setdInLabelDB(c.getString(0));
                    GlobalVars.setdOutLabelDB(c.getString(1));
                } while (c.moveToNext());
            }
        }

    }

    /**
     * Writes str into the Details column camp for the GlobalVars user, but only when that user
     * already has a row; it never inserts. One matching row runs the UPDATE once, and each further
     * row repeats it.
     */
    public void ComprovaDetail(SQLiteDatabase db,String str,String camp){

           Cursor c= db.rawQuery("Select "+ camp+" from Details where user = ?",new String[] {GlobalVars.getUserDB()});

        if (c.moveToFirst()) {
            do {
                String[] p = new String[] {str, GlobalVars.getUserDB()};
                     db.execSQL("UPDATE Details set " + camp+ " = ? where user = ?",p);

                }while (c.moveToNext());
        }

    }

    /**
     * Returns the first row's value of the OlderV column named caMP, or 0 when the table is empty.
     */
    public int ComprovaOlder(SQLiteDatabase db,String caMP){

        int i = 0;

        Cursor c= db.rawQuery("Select "+ caMP+" from OlderV ",null);

        if (c.moveToFirst()) {
            i =  c.getInt(0);
            }



        return i;
    }

    /**
     * Sets column cMP of every OlderV row to oldV. The UPDATE has no WHERE clause and runs once
     * per row found, so when OlderV is empty nothing is written or inserted.
     */
    public void UpdateOlder(SQLiteDatabase db,int oldV,String cMP){
        Cursor c= db.rawQuery("Select "+ cMP+" from OlderV ",null);
        if (c.moveToFirst()) {
            do {
                    db.execSQL("UPDATE OlderV set " + cMP + " = " +  oldV);

            }while (c.moveToNext());
        }
    }

    /**
     * Like ComprovaDetail, but for an integer value. It updates only an existing Details row of
     * the GlobalVars user.
     */
    public void ComprovaDetailM(SQLiteDatabase db,int version,String camp1){

        Cursor c= db.rawQuery("Select "+ camp1+" from Details where user = ?",new String[] {GlobalVars.getUserDB()});

        if (c.moveToFirst()) {
            do {
                    db.execSQL("UPDATE Details set "+camp1+" = '" + version + "'  where user = ?", new Object[] {GlobalVars.getUserDB()});
            }while (c.moveToNext());
        }

    }

    /**
     * Only updates an existing row; it never inserts. It sets version to
     * GlobalVars.getVersionLast() and clears both labels to ''.
     */
    public void InsertDetails(SQLiteDatabase db){

        Cursor c= db.rawQuery("Select user from Details where user = ?",new String[] {GlobalVars.getUserDB()});

        if (c.moveToFirst()) {
            do {
                db.execSQL("UPDATE Details set version  = "+GlobalVars.getVersionLast()+",currentDevice_DOutLabel = '',currentDevice_DInLabel = ''  where user = ?", new Object[] {GlobalVars.getUserDB()});
            }while (c.moveToNext());
        }
    }

    /**
     * Unlike the other Details readers, this one keys on the user argument instead of GlobalVars.
     * It returns 0 when that user has no row.
     */
    public int ComprovaVersio(SQLiteDatabase db,String user){

        int version = 0;
        Cursor c= db.rawQuery("Select version from Details where user = ?", new String[] {user});
        if (c.moveToFirst()) {
            do {
                 version = c.getInt(0);


            }while (c.moveToNext());
        }

        return version;

    }


    /**
     * Moves preference values into the tables in a fixed order: user, device token, imei, Details
     * values, then per-device settings. It returns 1 only when the extra-settings row was
     * inserted, and 0 otherwise. The preferences are cleared at the end, so a second call finds
     * nothing to move.
     */
    public int MigraShared(SharedPreferences sharedPreferences,SQLiteDatabase db){
        int ret=0;

        // Only e starts as false; a, b, c and d are assigned on every path before their first
        // read.
        Boolean a,b,c,d,e=false;
        if (sharedPreferences.contains("user")) {
            GlobalVars.setUserDB(sharedPreferences.getString("user", null));
                    a= true;
        }else{
                a=false;
        }
        // A password without a user key still sets a to true. insertUser then stores whatever user
        // GlobalVars already held.
        if (sharedPreferences.contains("password"))
        {
            GlobalVars.setPasswordDB(sharedPreferences.getString("password", null));
                    a=true;
        }
        // Replaces Users with this user and adds the OlderV row. Resetting a afterwards lets it
        // flag the settings groups below.
        if(a==true){
            insertUser(db,GlobalVars.getUserDB(),GlobalVars.getPassDB(),0);
                    insertOlder(db);
            a=false;
        }

        // Runs before the Details steps below because UpdateDeviceTokenDetail inserts the user's
        // Details row when there is none. Without a deviceToken key and an existing row, the later
        // ComprovaDetail and ComprovaDetailM calls update nothing.
        if (sharedPreferences.contains("deviceToken")){
            GlobalVars.setdeviceToken(sharedPreferences.getString("deviceToken",null));
                    UpdateDeviceTokenDetail(db,GlobalVars.getdeviceToken());
        }

        // The imei set here becomes the prefix of every settings key below. Without this key, the
        // prefix is whatever imei GlobalVars held before.
        if (sharedPreferences.contains("currentDevice_imei"))
        {
            GlobalVars.setImei(sharedPreferences.getString("currentDevice_imei", null));
            insertDevice2(db,GlobalVars.getUserDB(),GlobalVars.getImeiDB());
        }
        // A version of 0 is still written, because only the presence of the key is checked.
        if (sharedPreferences.contains("version")){
            GlobalVars.setVersionLast(sharedPreferences.getInt("version",0));
                    ComprovaDetailM(db,GlobalVars.getVersionLast(),"version");
        }
        if (sharedPreferences.contains("currentDevice_DInLabel")){

            GlobalVars.setdInLabelDB(sharedPreferences.getString("currentDevice_DInLabel",null));
                    ComprovaDetail(db,GlobalVars.getdInLabelDB(),"currentDevice_DInLabel");
        }

        if (sharedPreferences.contains("currentDevice_DOutLabel")){
            GlobalVars.setdOutLabelDB(sharedPreferences.getString("currentDevice_DOutLabel",null));
                    ComprovaDetail(db,GlobalVars.getdOutLabelDB(),"currentDevice_DOutLabel");
        }
        if (sharedPreferences.contains("currentEmail")){
            GlobalVars.setEmail(sharedPreferences.getString("currentEmail",null));
                    ComprovaDetail(db,GlobalVars.getEmail(),"currentEmail");

        }
        if(sharedPreferences.contains("currentDevice_MSISDN")){
            GlobalVars.setcurrentDevice_MSISDN(sharedPreferences.getString("currentDevice_MSISDN", null));
                    ComprovaDetail(db, GlobalVars.getcurrentDevice_MSISDN(),"currentDevice_MSISDN");
        }

        // Each of these three keys, when present, becomes a status-only Settings row for ids 1, 2
        // and 3. The default in getBoolean is never used, because contains already confirmed the
        // key.
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_alarm")){
             insertSettings(db, sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_alarm", true),GlobalVars.getImeiDB(),1);
        }
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_dOut")){
            insertSettings(db, sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_dOut", false),GlobalVars.getImeiDB(),2);
        }
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_unauthMove")){
            insertSettings(db, sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_unauthMove", true),GlobalVars.getImeiDB(),3);
        }
        // Only the velocity flag key sets a. A speed value without the flag reads b as false,
        // leaves a false, and no speed row is written.
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_velocity")){
                            b = sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_velocity", false);
                            a=true;
        }else{
                            b=false;
        }
        String s ="";
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_vel_kmh")){
                            s = sharedPreferences.getString(GlobalVars.getImeiDB() + "_settings_vel_kmh", "");
        }
        // Example: velocity true with kmh "120" inserts id 4 with status 'true' and info '120'.
        if(a==true){
                            insertSettingsVel(db, s, b, GlobalVars.getImeiDB(), 4);
                            a=false;
        }

            String sup = "";
            // Either low-battery key is enough to write the id 5 row; a missing flag stores
            // 'false' and a missing max stores ''.
            if (sharedPreferences.contains(GlobalVars.getImeiDB() + "_settings_lowbat")) {
                b =  sharedPreferences.getBoolean(GlobalVars.getImeiDB() + "_settings_lowbat", false);
                a=true;
            }else{
                b=false;
            }

            if (sharedPreferences.contains(GlobalVars.getImeiDB() + "_settings_lowbat_max")) {
                // The stored string is divided by 1000: "10500" becomes 10.5 and is stored as
                // "10.5". An empty or non-numeric string throws NumberFormatException out of this
                // method before the preferences are cleared.
                double secs = Double.parseDouble(sharedPreferences.getString(GlobalVars.getImeiDB() + "_settings_lowbat_max", ""))/1000;
                sup = String.valueOf(secs);
                a = true;
            }
            if(a==true){
                insertSettingsLow(db,sup, b,GlobalVars.getImeiDB(),5);
                a=false;
            }

        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_batSabotage")){
            b = sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_batSabotage", false);
            a=true;
        }else{
            b=false;
        }
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_lowInternalBat")){
            c = sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_lowInternalBat", false);
            a=true;
        }else{
            c=false;
        }

                // The contact flag has no preference key and is always written as true; motion is
                // passed below as a literal false.
                d=true;
        if(sharedPreferences.contains(GlobalVars.getImeiDB()+"_settings_simManipulation")){
            e = sharedPreferences.getBoolean(GlobalVars.getImeiDB()+"_settings_simManipulation", false);
            a=true;
        }
        // Example: only batSabotage true gives the string "true/false/true/false/false" under id 6
        // and makes the method return 1.
        if(a==true){
            insertSettingsExtra(db, b,c,d,e,false,GlobalVars.getImeiDB(),6);
            a=false;
            ret =1;

        }


        // commit writes the cleared preferences synchronously, so they are already empty when this
        // method returns.
        sharedPreferences.edit().clear().commit();
        return ret;
    }

    //Method return true if the checkbox in comMethod was checked, False otherwise
    public Boolean ReturnChkNotAskAgainCommMethod(SQLiteDatabase db,Integer comType) {
        // Only a stored 1 counts as checked. Any other value, or no row for comType, returns
        // false.
        Boolean checkVal = false;
        Cursor cursor = db.rawQuery("SELECT notAskAgain FROM CommMethod WHERE comType = " + comType, null);
        if (cursor.moveToFirst()) {
            int chkIntValue = cursor.getInt(0);
            if(chkIntValue == 1)
                checkVal = true;
        }
        cursor.close();
        return checkVal;
    }
    //Method Update the checkbox in comMethod in Db
    public void UpdateChkNotAskAgainCommMethod(SQLiteDatabase db,Integer comType, Boolean chkVal){
        // The Boolean becomes 1 or 0 for the integer column. A comType without a row changes
        // nothing.
        if(db != null){
            Integer intVal = 0;
            if (chkVal)
                intVal = 1;
            db.execSQL("UPDATE CommMethod SET  notAskAgain = " + intVal + " WHERE comType= " + comType);
        }
    }

    /**
     * With no row for comType, the CommMethod from the no-argument constructor is returned
     * unchanged. Otherwise the five columns are read in the order the SELECT lists them.
     */
    public CommMethod ReturnCommMethodOpts(SQLiteDatabase db,Integer comType,Integer reqCode) {
        //Default values
        CommMethod commMethod = new CommMethod();
        Cursor cursor = db.rawQuery("SELECT notAskAgain, positionRequest, digitalOutputs, emergencyTrack, otherConfigs FROM CommMethod WHERE comType = " + comType, null);
        if (cursor.moveToFirst()) {
            Boolean notAskAgainVal = false;
            int chkIntValue = cursor.getInt(0);
            if(chkIntValue == 1)
                notAskAgainVal = true;

            // Here the stored notAskAgain is ignored and forced to false, and every option is
            // passed as 2.
            if(reqCode == 54) { //Request code 54 disables all options
                commMethod = new CommMethod(comType, false, 2, 2, 2, 2);
            }else{
                // The constructor's arguments follow the SELECT order: notAskAgain as a Boolean,
                // then positionRequest, digitalOutputs, emergencyTrack and otherConfigs from
                // columns 1 to 4.
                commMethod = new CommMethod(comType, notAskAgainVal, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            }

        }
        cursor.close();
        return commMethod;
    }
    /**
     * Writes every field of commMethod back to the row of its comType in one UPDATE. notAskAgain
     * is turned into 1 or 0 to match how ReturnCommMethodOpts reads it back.
     */
    public void UpdateCommMethodOpts(SQLiteDatabase db, CommMethod commMethod){
        if(db != null){
            Integer chkIntVal = 0;
            if (commMethod.notAskAgain)
                chkIntVal = 1;
            // The statement is assembled from the fields in three parts and ends with the WHERE
            // clause on comType, so only that comType's row changes.
            String exec_sql = "UPDATE CommMethod SET  notAskAgain = " + chkIntVal + ", positionRequest = " + commMethod.positionRequest + ", ";
            exec_sql = exec_sql + " digitalOutputs = " + commMethod.digitalOutputs + ", emergencyTrack = " + commMethod.emergencyTrack + ", ";
            exec_sql = exec_sql + " otherConfigs = " + commMethod.otherConfigs;
            db.execSQL(exec_sql + " WHERE comType= " + commMethod.comType);
        }
    }
   }
