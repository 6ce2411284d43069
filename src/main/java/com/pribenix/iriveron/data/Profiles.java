/*
 * Static helpers that count, fetch and save user profiles through the DAOs of the application's
 * shared DatabaseHelper. Each method catches SQLException, so callers see 0, null or no effect
 * instead of an exception. When a profile is saved, its user row is written before the profile row
 * that refers to it.
 */
package com.pribenix.iriveron.data;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.models.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class Profiles {
    
    /**
     * Returns 0 both for an empty table and when the count fails, so the two cases can't be told
     * apart; the long from countOf is narrowed to int.
     */
    public static int getProfileCount() {
        int profileCount = 0;
        
        try {
            DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
            Dao<UserProfile, Integer> userProfileDao = helper.getUserProfileDao();
            profileCount = (int)userProfileDao.countOf();
            
        } catch (SQLException sqlException) {
        }
        return profileCount;
    }
    

    public static UserProfile getDefaultProfile() {
        UserProfile userProfile = null;
        try {
            // query the profile flagged as default
            DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
            Dao<UserProfile, Integer> userProfileDao = helper.getUserProfileDao();
            
            QueryBuilder<UserProfile, Integer> queryBuilder = userProfileDao.queryBuilder();
            
            // If more than one row is flagged as default, queryForFirst takes whichever row the
            // database returns first.
            queryBuilder.where().eq(UserProfile.DEFAULT_PROFILE_FIELD_NAME, true);
            
            
            userProfile = userProfileDao.queryForFirst(queryBuilder.prepare());
            
            // With no stored default, a fresh profile filled with defaults is returned without
            // being saved; it is stored only if later passed to insertOrUpdateProfile.
            if (null == userProfile) {
                // generate one with defaults
                userProfile = new UserProfile();
                userProfile.setToDefaults();
            } else {
                Dao<User, Integer> userDao = helper.getUserDao();
                // A foreign field loaded by ORMLite holds only the user's id, so refresh fills in
                // the rest of the User from its table.
                userDao.refresh(userProfile.user);
            }
            
        } catch (java.sql.SQLException sqlException) {
            sqlException.printStackTrace();
            // A database error yields null, unlike the no-row case, so callers must handle both
            // outcomes.
            userProfile = null;
        }
        return userProfile;
    }
    
    public static void insertOrUpdateProfile(UserProfile profile) {
        try {
            DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
            Dao<UserProfile, Integer> userProfileDao = helper.getUserProfileDao();
            Dao<User, Integer> userDao = helper.getUserDao();
            // The user is written first so that the profile's foreign key refers to a user row
            // that exists.
            userDao.createOrUpdate(profile.user);
            userProfileDao.createOrUpdate(profile);
        }
        catch (SQLException e) {
           e.printStackTrace();
        }
    }
    
}
