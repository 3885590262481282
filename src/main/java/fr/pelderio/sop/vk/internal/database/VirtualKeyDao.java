package fr.pelderio.sop.vk.internal.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;

import java.util.List;

/**
 * Access to the stored virtual keys and their BLE session data. VirtualKeyDao_Impl is the
 * implementation (written in the form Room generates; no annotation processor runs).
 */
@Dao
public interface VirtualKeyDao {

    /** Every stored key, earliest start first. Expired ones are purged by the repository. */
    @Query("SELECT * FROM VirtualKey ORDER BY nbf")
    List<VirtualKey> loadAllActiveVirtualKey();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VirtualKey virtualKey);

    @Delete
    void delete(VirtualKey virtualKey);

    @Query("DELETE FROM VirtualKey WHERE id = :id")
    void deleteVirtualKey(long id);

    /** The latest-starting key of a car, or null */
    @Query("SELECT * FROM VirtualKey WHERE carId = :carId ORDER BY nbf DESC LIMIT 1")
    VirtualKey getVirtualKey(String carId);

    @Query("SELECT * FROM VirtualKey WHERE id = :id")
    VirtualKey getVirtualKey(long id);

    @Query("SELECT * FROM VirtualKey WHERE rightId = :rightId")
    VirtualKey[] getAllVirtualKeyForRight(String rightId);

    @Query("SELECT * FROM sessiondata WHERE vkId = :vkId")
    VirtualKeySessionSw.SessionData getSessionData(long vkId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSessionData(VirtualKeySessionSw.SessionData sessionData);

    @Query("DELETE FROM sessiondata WHERE vkId = :vkId")
    void deleteSessionData(long vkId);
}
