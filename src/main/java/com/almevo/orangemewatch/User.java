/*
 * Holds one process-wide user record loaded from the "UserPreferences" shared preferences: login
 * fields, notification token, database id and topic. getInstance creates it on the first call by
 * reading stored values, and the setters change only memory until savePreferences writes the
 * fields back. PrincipalActivity and ReplaysFragment treat a dbID of 0 as no stored user. The
 * class also returns a language limited to French or English, looks up the running activity by
 * reflection and checks password strength.
 */
package com.almevo.orangemewatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User {

    private static User mInstance= null;
    private String _email;
    private String _password;
    private String _token;
    public Integer dbID;
    public String topic;
    public ArrayList<String> allTopics;
    public ArrayList<String> myTopics;
    private Context _context = null;
    public static Integer applicationType = 0;

    /**
     * The first call must pass a non-null context because the constructor reads preferences
     * through it; once the instance exists the argument is ignored, so later callers may pass
     * null.
     */
    public static User getInstance( Context context) {
        if(mInstance == null) {
            synchronized (User.class) {
                mInstance = new User(context);
            }
        }

        return mInstance;
    }

    private User(Context context) {

        // A fresh instance has no context yet, so this always takes the argument.
        if(_context == null) {
            _context = context;
        }

        SharedPreferences sharedPref = _context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        _email = sharedPref.getString("email", "");
        _password = sharedPref.getString("password", "");
        _token = sharedPref.getString("tokenNotifications", "");

        // Missing keys give defaults: empty strings, id 0 and a fixed default topic.
        dbID = sharedPref.getInt("userid", 0);
        topic = sharedPref.getString("topic","sncf_global");

        // The topic lists start empty and are neither read from nor written to preferences.
        allTopics = new ArrayList<String>();
        myTopics = new ArrayList<String>();
    }

    /**
     * Only fr and en pass through; any other locale language, e.g. de, yields en.
     */
    public String getLanguage() {

        String language = Locale.getDefault().getLanguage();

        if(language.compareTo("fr") == 0) {
            return language;
        } else if(language.compareTo("en") == 0) {
            return language;
        }

        return "en";
    }

    /**
     * Uses the context kept since construction; the argument matters only if none is set. dbID
     * must be non-null because putInt unboxes it, and apply writes in the background without
     * reporting failure.
     */
    public void savePreferences(Context context) {
        if(_context == null) {
            _context = context;
        }
        SharedPreferences sharedpreferences = _context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("userid", dbID);
        editor.putString("email", _email);
        editor.putString("password", _password);
        editor.putString("tokenNotifications",_token);
        editor.putString("topic",topic);
        editor.apply();
    }

    public String getEmail() {
        return _email;
    }
    public void setEmail(String value) {
        _email = value;
    }

    public String getPassword() {
        return _password;
    }
    public void setPassword(String value) {
        _password = value;
    }

    public String getTokenNotifications() {
        return _token;
    }
    public void setTokenNotifications(String value) {
        _token = value;
    }

    // Finds the first non-paused activity through the ActivityThread internals
    public static Activity getActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            try {
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(
                        (Object[]) null);
                Field activityRecordsField = activityThreadClass.getDeclaredField("mActivities");
                activityRecordsField.setAccessible(true);
                Map activities = (Map) activityRecordsField.get(activityThread);
                if (activities == null)
                    return null;
                // Map iteration order decides which unpaused record is returned; the result is
                // null when the map is null, every record is paused, or a reflective lookup fails.
                for (Object activityRecord : activities.values()) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isValidPassword(final String password) {
        Pattern pattern;
        Matcher matcher;

        // Requires at least one uppercase letter, one digit, one lowercase letter and one of
        // !@#$&*%+=, with 8 to 20 characters in all: Abcdef1! matches, while abcdef1! fails for
        // lacking an uppercase letter.
        final String PASSWORD_PATTERN =
                "^(?=.*[A-Z])(?=.*[0-9])(?=.*[a-z])(?=.*[!@#$&*%+=]).{8,20}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

    }
}
