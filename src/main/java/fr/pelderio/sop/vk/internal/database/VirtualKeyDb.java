/*
 * Declares the Room database that stores virtual keys and their session data, and hands out one
 * shared instance built lazily under a class lock. Callers reach both tables through the DAO
 * accessor.
 */
package fr.pelderio.sop.vk.internal.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;

@Database(entities = {VirtualKey.class, VirtualKeySessionSw.SessionData.class}, version = 9)
public abstract class VirtualKeyDb extends RoomDatabase {
    public static VirtualKeyDb sInstance;

    public static VirtualKeyDb getInstance(Context context) {
        synchronized (VirtualKeyDb.class) {
            if (sInstance == null) {
                // The application context keeps the instance from pinning an activity. When the
                // stored schema version differs and no migration exists, the destructive fallback
                // drops and recreates the tables, so stored keys are lost.
                sInstance = Room.databaseBuilder(context.getApplicationContext(), VirtualKeyDb.class, "virtualkey")
                        .fallbackToDestructiveMigration()
                        .build();
            }
            return sInstance;
        }

    }

    abstract public VirtualKeyDao virtualKeyDao();
}
