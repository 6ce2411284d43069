/*
 * Sets up and serves the app's SQLite database through ORMLite. On first creation it builds eleven
 * entity tables and seeds the three trophy tables; onUpgrade adds columns to the user-profile
 * table; each entity has a getter that creates its DAO once and caches it. Besides ORMLite's own
 * connection, the helper keeps a writable SQLiteDatabase handle from open(). The transaction,
 * raw-query and isOpen methods use that handle, so open() must be called before them.
 * makeFirstData and deleteDatabase reach the database through the application's shared helper, not
 * necessarily through this instance.
 */
package com.pribenix.iriveron.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HealthsetDevice;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.TrophiesCalorie;
import com.pribenix.iriveron.data.TrophiesDistance;
import com.pribenix.iriveron.data.TrophiesTime;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.models.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "pribenixOn.db";
    /**
     * Android calls onUpgrade only when this number is higher than the version stored in the
     * database file, so the migration cases run only after this value is raised.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Stays null until open() is called. The transaction methods skip work while it is null, but
     * getData and executeQuery dereference it directly, so they need open() first.
     */
    private SQLiteDatabase sqliteDatabase;

    /**
     * Each DAO field is null until its getter first succeeds, and is then reused for the helper's
     * lifetime.
     */
    private Dao<UserProfile, Integer> userProfileDao = null;
    private Dao<HealthsetDevice, Integer> healthsetDeviceDao = null;
    private Dao<Workout, Integer> workoutDao = null;
    private Dao<SensorData, Integer> sensorDataDao = null;
    private Dao<WorkoutEvent, Integer> workoutEventDao = null;
    private Dao<GPSReading, Integer> gpsReadingDao = null;
    private Dao<User, Integer> userDao = null;
    private Dao<TrophiesDistance, Integer> distanceDao = null;
    private Dao<TrophiesTime, Integer> timeDao = null;
    private Dao<TrophiesCalorie, Integer> calorieDao = null;
    private Dao<HeartrateReading, Integer> heartrateReadingDao = null;

    public DatabaseHelper(final Context context) {
        // The last argument is a raw resource id that OrmLiteSqliteOpenHelper loads as its
        // table-configuration file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
        try {
            // Any SQLException while creating or seeding is printed and then rethrown as a
            // RuntimeException, so the failure reaches whoever is opening the database.
            TableUtils.createTable(connectionSource, UserProfile.class);
            TableUtils.createTable(connectionSource, HealthsetDevice.class);
            TableUtils.createTable(connectionSource, Workout.class);
            TableUtils.createTable(connectionSource, SensorData.class);
            TableUtils.createTable(connectionSource, WorkoutEvent.class);
            TableUtils.createTable(connectionSource, GPSReading.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, HeartrateReading.class);
            TableUtils.createTable(connectionSource, TrophiesDistance.class);
            TableUtils.createTable(connectionSource, TrophiesTime.class);
            TableUtils.createTable(connectionSource, TrophiesCalorie.class);
            // Seeding runs after all three trophy tables exist, because makeFirstData counts and
            // writes rows in them.
            makeFirstData();
        } catch (final SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource,
                          int oldVersion, final int newVersion) {
        // Steps through every version from oldVersion up to and including newVersion and applies
        // each version's case in order. For example, upgrading from 33 to 35 visits 33, 34 and 35,
        // and only 34 does any work.
        while (oldVersion <= newVersion) {
            switch (oldVersion) {
            case 34:
                try {
                    Dao<UserProfile, Integer> userProfileDao = getUserProfileDao();
                    // Existing rows get NULL in the new runScale and walkScale columns, since no
                    // default is given.
                    userProfileDao.executeRaw("ALTER TABLE 'userprofile' ADD COLUMN runScale FLOAT;");
                    userProfileDao.executeRaw("ALTER TABLE 'userprofile' ADD COLUMN walkScale FLOAT;");
                } catch (final SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                break;
            default:
                break;
            }
            oldVersion++;
        }
    }

    /**
     * getWritableDatabase may create or upgrade the database on this call, which triggers onCreate
     * or onUpgrade. It returns this so the call can be chained.
     */
    public DatabaseHelper open() throws SQLException {
        this.sqliteDatabase = getWritableDatabase();
        return this;
    }

    @Override
    public boolean isOpen() {
        // Returns false both before open() and after the handle has been closed.
        return this.sqliteDatabase != null ? this.sqliteDatabase.isOpen() : false;
    }

    /**
     * Closes the handle obtained by open(), then the helper's own database and connections.
     */
    @Override
    public void close() {
        if (this.sqliteDatabase != null) {
            this.sqliteDatabase.close();
        }
        super.close();
    }

    /**
     * The three transaction methods do nothing before open(). The usual order is beginTran, then
     * successTran, then endTran; endTransaction commits only if setTransactionSuccessful was
     * called after the begin, and otherwise rolls back.
     */
    public void beginTran() {
        if (this.sqliteDatabase != null) {
            this.sqliteDatabase.beginTransaction();
        }
    }

    public void successTran() {
        if (this.sqliteDatabase != null) {
            this.sqliteDatabase.setTransactionSuccessful();
        }
    }

    public void endTran() {
        if (this.sqliteDatabase != null) {
            this.sqliteDatabase.endTransaction();
        }
    }

    /**
     * The SQL is run with no bind arguments, so any values must already be inside the string. The
     * caller owns the returned Cursor and must close it.
     */
    public Cursor getData(final String sql) {
        return this.sqliteDatabase.rawQuery(sql, null);
    }

    /**
     * Same as the String overload, using the builder's current contents.
     */
    public Cursor getData(final StringBuilder sql) {
        return this.sqliteDatabase.rawQuery(sql.toString(), null);
    }

    /**
     * Runs a statement through execSQL, which is meant for SQL that returns no rows. Use getData
     * for SELECT queries.
     */
    public void executeQuery(final String sql) {
        this.sqliteDatabase.execSQL(sql);
    }

    public void executeQuery(final StringBuilder sql) {
        this.sqliteDatabase.execSQL(sql.toString());
    }

    /**
     * Unlike the later getters, this one and getUserDao pass the SQLException on to the caller.
     */
    public Dao<UserProfile, Integer> getUserProfileDao() throws SQLException {
        if (userProfileDao == null) {
            userProfileDao = getDao(UserProfile.class);
        }
        return userProfileDao;
    }

    public Dao<User, Integer> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    /**
     * On an SQLException the error is printed and null is returned. The field stays null, so the
     * next call tries again; callers must handle a null DAO.
     */
    public Dao<HealthsetDevice, Integer> getHealthsetDeviceDao() {
        if (this.healthsetDeviceDao == null) {
            try {
                this.healthsetDeviceDao = getDao(HealthsetDevice.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return this.healthsetDeviceDao;
    }

    public Dao<Workout, Integer> getWorkoutDao() {
        if (this.workoutDao == null) {
            try {
                this.workoutDao = getDao(Workout.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return this.workoutDao;
    }

    public Dao<SensorData, Integer> getSensorDataDao() {
        if (this.sensorDataDao == null) {
            try {
                this.sensorDataDao = getDao(SensorData.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return this.sensorDataDao;
    }

    public Dao<WorkoutEvent, Integer> getWorkoutEventDao() {
        if (this.workoutEventDao == null) {
            try {
                this.workoutEventDao = getDao(WorkoutEvent.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return this.workoutEventDao;
    }

    public Dao<GPSReading, Integer> getGpsReadingDao() {
        if (this.gpsReadingDao == null) {
            try {
                this.gpsReadingDao = getDao(GPSReading.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return this.gpsReadingDao;
    }

    public Dao<TrophiesDistance, Integer> getDistanceDao() {
        if (distanceDao == null) {
            try {
                distanceDao = getDao(TrophiesDistance.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return distanceDao;
    }

    public Dao<TrophiesTime, Integer> getTimeDao() {
        if (timeDao == null) {
            try {
                timeDao = getDao(TrophiesTime.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return timeDao;
    }

    public Dao<TrophiesCalorie, Integer> getCalorieDao() {
        if (calorieDao == null) {
            try {
                calorieDao = getDao(TrophiesCalorie.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return calorieDao;
    }

    public Dao<HeartrateReading, Integer> getHeartrateReadingDao() {
        if (heartrateReadingDao == null) {
            try {
                heartrateReadingDao = getDao(HeartrateReading.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return heartrateReadingDao;
    }

    /**
     * Returns the device id of the first row in the order queryForAll returns them. It returns
     * null when the table is empty, and also when an SQLException occurs, because that exception
     * is swallowed here.
     */
    public String getCurrentHealthsetDevice() {
        String deviceId = null;

        try {
            Dao<HealthsetDevice, Integer> healthsetDeviceDao = getHealthsetDeviceDao();

            if (healthsetDeviceDao.countOf() > 0) {
                deviceId = healthsetDeviceDao.queryForAll().get(0).getDeviceId();
            }
        } catch (SQLException e) {
        }

        return deviceId;
    }

    /**
     * Child rows are deleted before the workout row. Each DAO is fetched through its getter, so
     * rows saved in an earlier run are deleted too. Nothing here opens a transaction, so an
     * SQLException can leave some tables cleared and others not. The error is printed and not
     * rethrown.
     */
    public void deleteWorkout(Workout workout) {
        try {
            if (getGpsReadingDao() != null) {
                // The getter call in the condition has filled the field, so the field can be used
                // directly below.
                DeleteBuilder<GPSReading, Integer> deleteGpsReadingsBuilder = gpsReadingDao.deleteBuilder();
                // Child rows are matched on their workout_id column against this workout's id.
                deleteGpsReadingsBuilder.where().eq("workout_id", workout.getWorkoutId());
                gpsReadingDao.delete(deleteGpsReadingsBuilder.prepare());
            }

            if (getSensorDataDao() != null) {
                DeleteBuilder<SensorData, Integer> deleteSensorDataBuilder = sensorDataDao.deleteBuilder();
                deleteSensorDataBuilder.where().eq("workout_id", workout.getWorkoutId());
                sensorDataDao.delete(deleteSensorDataBuilder.prepare());
            }

            if (getWorkoutEventDao() != null) {
                DeleteBuilder<WorkoutEvent, Integer> deleteWorkoutEventsBuilder = workoutEventDao.deleteBuilder();
                deleteWorkoutEventsBuilder.where().eq("workout_id", workout.getWorkoutId());
                workoutEventDao.delete(deleteWorkoutEventsBuilder.prepare());
            }

            if (getHeartrateReadingDao() != null) {
                DeleteBuilder<HeartrateReading, Integer> deleteHeartrateReadingBuilder = heartrateReadingDao.deleteBuilder();
                deleteHeartrateReadingBuilder.where().eq("workout_id", workout.getWorkoutId());
                heartrateReadingDao.delete(deleteHeartrateReadingBuilder.prepare());
            }

            if (getWorkoutDao() != null) {
                // The workout row is deleted last, after all rows that refer to it.
                workoutDao.delete(workout);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds each trophy table with 15 rows, ids 1 to 15, but only when that table is empty, so
     * existing trophy rows are never overwritten. Row i in all three tables gets the same exps[i].
     * For example, id 3 is 1.8 miles or 3.0 km, 3 hours (10800 seconds) and 4000 calories, each
     * worth 50 exp.
     */
    private void makeFirstData() {
        try {
            Dao<TrophiesDistance, Integer> daoDistance;
            Dao<TrophiesTime, Integer> daoTime;
            Dao<TrophiesCalorie, Integer> daoCalorie;

            // Shared by all three loops and indexed by the same i, so every achievement array must
            // have no more than 15 entries.
            int[] exps = {10,30,50,100,130,150,200,250,300,350,400,450,500,600,700};

            daoDistance = PribenixOnApplication.getInstance().getDatabaseHelper().getDistanceDao();
            // countOf returns a long; the cast to int only matters for the comparison with zero.
            if((int)daoDistance.countOf() == 0) {
                // Paired by index: achivement1[i] is the mile value and achivement2[i] is the km
                // value of the same trophy.
                double[] achivement1 = {0.3,0.6,1.8,3.1,6.2,13.1,26.2,42.0,90.0,225.0,412.0,820.0,1500.0,3000.0,6000.0};
                double[] achivement2 = {0.5,1.0,3.0,5.0,10.0,21.1,42.2,67.5,145.0,362.0,663.0,1320.0,2414.0,4828.0,9656.0};

                TrophiesDistance a;
                for (int i = 0; i < achivement1.length; i++) {
                    a = new TrophiesDistance();
                    a.setId(i + 1);
                    a.setMile((float) achivement1[i]);
                    a.setKm((float) achivement2[i]);
                    a.setExp(exps[i]);
                    daoDistance.createOrUpdate(a);
                }
            }

            daoTime = PribenixOnApplication.getInstance().getDatabaseHelper().getTimeDao();
            if((int)daoTime.countOf() == 0) {
                int[] achivement = {1,2,3,5,7,9,14,20,30,50,70,90,100,120,240};
                TrophiesTime a;
                for(int i = 0; i < achivement.length; i++) {
                    a = new TrophiesTime();
                    a.setId(i+1);
                    // Hours are converted to seconds. The largest value, 240 hours, gives 864000,
                    // which fits in an int.
                    a.setSeq(achivement[i] * 60 * 60); // seconds
                    a.setExp(exps[i]);
                    daoTime.createOrUpdate(a);
                }
            }

            daoCalorie = PribenixOnApplication.getInstance().getDatabaseHelper().getCalorieDao();
            if((int)daoCalorie.countOf() == 0) {
                int[] achivement = {1000,2000,4000,6000,8000,10000, 15000,20000,25000,30000,35000,40000,45000,50000,60000};
                TrophiesCalorie a;
                for(int i = 0; i < achivement.length; i++) {
                    a = new TrophiesCalorie();
                    a.setId(i+1);
                    a.setCalorie(achivement[i]);
                    a.setExp(exps[i]);
                    daoCalorie.createOrUpdate(a);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the rows of the eight non-trophy tables without dropping them, so the seeded trophy
     * thresholds remain. The cached DAOs stay usable afterwards.
     */
    public void deleteDatabase() {
        final ConnectionSource connectionSource = PribenixOnApplication.getInstance().getDatabaseHelper().getConnectionSource();

        try {
            TableUtils.clearTable(connectionSource, UserProfile.class);
            TableUtils.clearTable(connectionSource, HealthsetDevice.class);
            TableUtils.clearTable(connectionSource, Workout.class);
            TableUtils.clearTable(connectionSource, SensorData.class);
            TableUtils.clearTable(connectionSource, WorkoutEvent.class);
            TableUtils.clearTable(connectionSource, GPSReading.class);
            TableUtils.clearTable(connectionSource, User.class);
            TableUtils.clearTable(connectionSource, HeartrateReading.class);

            // The default profile and preferences are reset only if every clear succeeded, because
            // an SQLException jumps straight to the catch and is rethrown.
            PribenixOnApplication.getInstance().setDefaultProfile();
            PribenixOnApplication.getInstance().setDefaultSharedPreferences();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
