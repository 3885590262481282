/*
 * Keeps in memory the virtual keys read from a VirtualKeyDao, grouped by car id, and keeps that
 * memory and the DAO in step as keys are added, removed, expire or become valid. Each key that is
 * valid now gets a VirtualKeySession from the VkSessionFactory; keys whose not-before time is
 * still ahead are only remembered by id with that time. Each car has one CarEntry holding all its
 * sessions, the one chosen as active, and a car session of the generic type set later by callers.
 * initializePersistentStorage must run first, since the other methods use the DAO and factory it
 * stores.
 */
package fr.pelderio.sop.vk.internal;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository of VirtualKeySession with their underlying carRepo session.
 * VirtualKeySession are taken from the VirtualKeyDao.
 *
 * @param <TCarSession> Type of the car repo session managed by this repository
 */
public class VirtualKeyRepository<TCarSession> {
    public static final boolean DEBUG = true;
    public static final String TAG = "VirtualKeyRepo";

    /**
     * Interface to create session from virtual keys loaded from db
     */
    public interface VkSessionFactory {
        /**
         * Returns the session to use for the given key; both initial loading and add use it for
         * every key that is valid now.
         */
        VirtualKeySession loadOrCreate(VirtualKey vk);

        void delete(VirtualKey vk);
        void removeCarBond(@NonNull String carAddress);
    }

    public VirtualKeyDao mVkDao;
    public VkSessionFactory mSessionFactory;
    /**
     * Keyed by car id; an entry exists only while the car has at least one session, since remove
     * drops the entry once the last active session is gone.
     */
    public final ConcurrentHashMap<String, CarEntry> mActiveCars = new ConcurrentHashMap<>();

    /**
     * Keyed by virtual key id, holding every key that has a session, whether or not it is its
     * car's active one.
     */
    public final ConcurrentHashMap<Long, VirtualKeySession> mVirtualKeySessions = new ConcurrentHashMap<>();
    /**
     * Maps a virtual key id to its not-before time in seconds, for keys stored in the DAO but not
     * yet valid and so without a session.
     */
    public final ConcurrentHashMap<Long, Long> mFutureVirtualKeys = new ConcurrentHashMap<>();

    /**
     * Counts car entries whose carSession is null, while mCarWithSession counts those with one;
     * add, remove and setCarSession move the counts together, so their sum equals the number of
     * car entries.
     */
    public int mCarNotFound = 0;
    public int mCarWithSession = 0;


    /**
     * Sessions of one car; vkActiveSession is the one used for the car, the others are returned as
     * refresh sessions.
     */
    public class CarEntry {
        public final ArrayList<VirtualKeySession> vkSessions = new ArrayList<>();
        public TCarSession carSession;
        public VirtualKeySession vkActiveSession;

        public CarEntry(VirtualKeySession vkSession) {
            vkSessions.add(vkSession);
            vkActiveSession = vkSession;
        }

        public void addSession(VirtualKeySession vkSession) {
            vkSessions.add(vkSession);
        }

        public void removeSession(VirtualKeySession vkSession) {
            vkSessions.remove(vkSession);
        }

        @NonNull
        public List<VirtualKeySession> getInactiveSessions() {
            ArrayList<VirtualKeySession> result = new ArrayList<>();

            for (VirtualKeySession session : vkSessions) {
                if (session != vkActiveSession) {
                    result.add(session);
                }
            }

            return result;
        }

        /**
         * Picks the first session in the list, then moves to the first provisioned one if the
         * first is not provisioned. With [A unprovisioned, B provisioned, C provisioned] the
         * result is B; with no provisioned session it is A; with an empty list it is null.
         */
        public void updateActiveSession() {
            VirtualKeySession newActive = null;
            for (VirtualKeySession session : vkSessions) {
                if (newActive == null || (!newActive.isProvisioned() && session.isProvisioned())) {
                    newActive = session;
                }
            }
            vkActiveSession = newActive;

            if (DEBUG) {
                Log.i(TAG, "updateActiveSession: nb sessions=" + vkSessions.size());
            }
        }
    }

    /**
     * Yields the active session of each car, walking the map's weakly consistent Enumeration, so
     * cars added or removed during a walk may or may not appear and no exception is thrown.
     */
    public final Iterable<VirtualKeySession> mActiveVirtualKeySessionIterable = new Iterable<VirtualKeySession>() {
        @NonNull
        @Override
        public Iterator<VirtualKeySession> iterator() {
            return new Iterator<VirtualKeySession>() {
                private final Enumeration<CarEntry> sessionEntries = mActiveCars.elements();

                @Override
                public boolean hasNext() {
                    return sessionEntries.hasMoreElements();
                }

                @Override
                public VirtualKeySession next() {
                    return sessionEntries.nextElement().vkActiveSession;
                }
            };
        }
    };

    /**
     * Same walk as above but yields each car session, which is null for cars not yet found.
     */
    public final Iterable<TCarSession> mCarSessionIterable = new Iterable<TCarSession>() {
        @NonNull
        @Override
        public Iterator<TCarSession> iterator() {
            return new Iterator<TCarSession>() {
                private final Enumeration<CarEntry> sessionEntries = mActiveCars.elements();

                @Override
                public boolean hasNext() {
                    return sessionEntries.hasMoreElements();
                }

                @Override
                public TCarSession next() {
                    return sessionEntries.nextElement().carSession;
                }
            };
        }
    };

    /**
     * Initialize the virtual key store from persistence
     *
     * @param vkDao          Interface to access virtual key persistent objects
     * @param sessionFactory Factory responsible for creating carRepo and vk sessions from the virtual key provided by the persistence access object
     */
    public void initializePersistentStorage(@NonNull VirtualKeyDao vkDao, @NonNull VkSessionFactory sessionFactory) {
        // Times are compared in seconds since the epoch; -1 in exp or nbf means no bound on that
        // side.
        long currentTS = System.currentTimeMillis() / 1000L;

        ArrayList<VirtualKey> vkToCreate = new ArrayList<>();

        mVkDao = vkDao;
        mSessionFactory = sessionFactory;

        Iterable<VirtualKey> vks = mVkDao.loadAllActiveVirtualKey();
        // First pass drops expired keys from both the factory and the DAO; a key is kept while exp
        // >= now, so with now=1000 an exp of 1000 is kept and 999 is deleted.
        for (VirtualKey virtualKey : vks) {
            if (virtualKey.getExp() == -1L || virtualKey.getExp() >= currentTS) {
                vkToCreate.add(virtualKey);
            } else {
                // Disable expired VirtualKey
                Log.i(TAG, "Remove expired VirtualKey for " + virtualKey.getName());
                mSessionFactory.delete(virtualKey);
                mVkDao.delete(virtualKey);
            }
        }


        for (VirtualKey virtualKey : vkToCreate) {
            // Second pass: keys valid now get a session and a car entry, the others go to
            // mFutureVirtualKeys; with now=1000 an nbf of 1200 is only recorded there.
            if (virtualKey.getNbf() == -1L || virtualKey.getNbf() <= currentTS) {
                if (DEBUG) {
                    Log.i(TAG, "Found VirtualKey for " + virtualKey.getName() + " with id " + virtualKey.getId());
                }
                VirtualKeySession vkSession = mSessionFactory.loadOrCreate(virtualKey);

                CarEntry carEntry = mActiveCars.get(virtualKey.getCarId());

                mVirtualKeySessions.put(virtualKey.getId(), vkSession);

                if (carEntry == null) {
                    mActiveCars.put(virtualKey.getCarId(), new CarEntry(vkSession));
                    // A new car entry starts without a car session, so it counts as not found
                    // until setCarSession gives it one.
                    mCarNotFound++;
                } else {
                    carEntry.addSession(vkSession);
                }
            } else {
                mFutureVirtualKeys.put(virtualKey.getId(), virtualKey.getNbf());
            }
        }
        // The active session is chosen only after all of a car's sessions are loaded, so a
        // provisioned session wins over an earlier unprovisioned one.
        for (CarEntry carEntry : mActiveCars.values()) {
            carEntry.updateActiveSession();
        }
    }


    /**
     * Deletes the key's session and its DAO record; if the removed session was the active one,
     * another is chosen, and when none is left the car entry is dropped with its counter and, when
     * an address was read, the factory removes the car bond. A key still in the future map is only
     * removed from that map and the DAO.
     */
    public synchronized void remove(VirtualKey vk) {
        VirtualKeySession vkSession = mVirtualKeySessions.remove(vk.getId());
        CarEntry carEntry = mActiveCars.get(vk.getCarId());

        if (vkSession != null) {
            String address = null;
            if (DEBUG) {
                // The address is read only when DEBUG is set, so the bond removal below depends on
                // that flag.
                address = vkSession.getBtAddress();
            }
            vkSession.delete();

            mVkDao.delete(vkSession.getVirtualKey());

            if (carEntry != null) {
                // A removed session that was not active leaves the entry and its active session
                // unchanged.
                carEntry.removeSession(vkSession);

                // Removing the active session
                if (carEntry.vkActiveSession == vkSession) {
                    carEntry.updateActiveSession();

                    if (carEntry.vkActiveSession == null) {
                        // Car non referenced anymore. Do the clean up here.
                        if (carEntry.carSession != null) {
                            carEntry.carSession = null;
                            mCarWithSession--;
                        } else {
                            mCarNotFound--;
                        }
                        mActiveCars.remove(vk.getCarId());

                        if (address != null) {
                            mSessionFactory.removeCarBond(address);
                        }
                    }
                }
            }
        } else if(mFutureVirtualKeys.containsKey(vk.getId())){
            mFutureVirtualKeys.remove(vk.getId());
            mVkDao.deleteVirtualKey(vk.getId());
        }
    }

    /**
     * Add a virtual key with session. It is used as data source for
     * VkSession initialization.
     *
     * @param vk Virtual key that will be managed by this repository.
     */
    public synchronized void add(@NonNull VirtualKey vk) {

        long currentTS = System.currentTimeMillis() / 1000L;

        // Cases are checked in order: already has a session, expired, not yet valid, valid now. An
        // expired key that is not in the future map is neither stored nor deleted.
        if (mVirtualKeySessions.containsKey(vk.getId())) {
            // Should never arrive, but ingoring it
            Log.i(TAG, "Try a add a VirtualKey which is already in the repo in active state");
        } else if ((vk.getExp() != -1L) && (vk.getExp()<currentTS)) {
            Log.i(TAG, "Try to load an already expired Vk: let's ignore it");
            if ( mFutureVirtualKeys.containsKey(vk.getId()) ) {
                mFutureVirtualKeys.remove(vk.getId());
                mVkDao.deleteVirtualKey(vk.getId());
            }
        } else if (vk.getNbf() != -1L && vk.getNbf() > currentTS) {
            Log.i(TAG, "VirtualKey not yet valid! nbf:"+vk.getNbf());
            // A future key already known is not inserted again, so repeated calls leave one DAO
            // record.
            if (!mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.put(vk.getId(), vk.getNbf());
                mVkDao.insert(vk);
            }
        } else {
            VirtualKeySession vkSession = mSessionFactory.loadOrCreate(vk);

            CarEntry carEntry = mActiveCars.get(vk.getCarId());

            mVirtualKeySessions.put(vk.getId(), vkSession);

            // A key moving from the future map to a session already has its DAO record, so only
            // new keys are inserted.
            if (mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.remove(vk.getId());
            } else {
                mVkDao.insert(vk);
            }

            // For an existing car the new session is only appended; the active session is not
            // recomputed, so it stays a refresh session until switchToRefreshVirtualKey.
            if (carEntry == null) {
                mActiveCars.put(vk.getCarId(), new CarEntry(vkSession));
                mCarNotFound++;
            } else {
                carEntry.addSession(vkSession);
            }
        }
    }

    public boolean areAllCarFounds() {
        return (mCarNotFound == 0);
    }

    public boolean isNoCarSession() {
        return (mCarWithSession == 0);
    }

    public boolean hasRefreshActiveVirtualKey(String carId) {
        CarEntry carEntry;
        carEntry = mActiveCars.get(carId);

        // True only when the car has at least two sessions, meaning one or more besides the active
        // one.
        return !(carEntry == null || carEntry.vkSessions.size() <= 1);
    }

    /**
     * Replace the active session of the car by the given refresh session.
     * @param vkSession The Vk refresh session
     * @return false if the virtual key has been removed in the meantime
     */
    public synchronized boolean switchToRefreshVirtualKey(VirtualKeySession vkSession) {
        CarEntry carEntry;
        boolean success=true;

        // An unknown car throws, while a session missing from mVirtualKeySessions returns false.
        carEntry = mActiveCars.get(vkSession.getVirtualKey().getCarId());
        if (carEntry == null) {
            throw new IllegalStateException("No car: " + vkSession.getVirtualKey().getCarId());
        }

        // ConcurrentHashMap.contains tests values, so this checks whether the session itself is
        // still held under any key id.
        if (!mVirtualKeySessions.contains(vkSession)) {
            Log.i(TAG, "VirtualKey has been removed while doing the refresh");
            return false;
        }

        // We replace the active session by the refresh one
        VirtualKeySession oldSession = carEntry.vkActiveSession;
        // Switching to the session that is already active changes nothing and reports success.
        if (oldSession == vkSession) {
            return success;
        }
        // The old active session is removed from the entry, from the id map, then deleted through
        // its own delete and in the DAO; the car keeps its car session and counters.
        carEntry.removeSession(oldSession);
        carEntry.vkActiveSession = vkSession;

        mVirtualKeySessions.remove(oldSession.getVirtualKey().getId());

        oldSession.delete();
        mVkDao.delete(oldSession.getVirtualKey());

        return success;
    }

    public List<VirtualKeySession> getRefreshVirtualKeySession(String carId) {
        CarEntry carEntry = mActiveCars.get(carId);
        // An unknown car gives an empty list rather than null.
        return carEntry == null ? new ArrayList(0) : carEntry.getInactiveSessions();
    }

    public Iterable<String> iterateOverAllActiveCar() {
        return mActiveCars.keySet();
    }

    public boolean isCarNotYetFound(String carId) {
        CarEntry carEntry = mActiveCars.get(carId);
        // False both for an unknown car and for a car whose session is already set.
        return (carEntry != null && carEntry.carSession == null);
    }

    public boolean isCarNotYetFound(VirtualKey vk) {
        return isCarNotYetFound(vk.getCarId());

    }

    /**
     * Find the active VirtualKey whose session matches the advertisement.
     *
     * @param advertisement Advertisement data to match
     * @param servicesMask  Services mask to match
     * @return first VirtualKey instance that match the criteria, otherwise null
     */
    public VirtualKey findInstance(byte[] advertisement, Pair<Integer, Integer> servicesMask) {
        // Only active sessions are matched; the first match follows the map's iteration order, not
        // insertion order.
        for (CarEntry carEntry : mActiveCars.values()) {
            if (carEntry.vkActiveSession.isAdvertisement(advertisement, servicesMask)) {
                return carEntry.vkActiveSession.getVirtualKey();
            }
        }

        return null;
    }

    /**
     * Get the VirtualKeySession for a carRepo
     *
     * @param carId Id of the carRepo
     * @return the session corresponding to the carId, otherwise null
     */
    public VirtualKeySession getActiveVirtualKeySession(String carId) {
        CarEntry carEntry = mActiveCars.get(carId);
        return carEntry != null ? carEntry.vkActiveSession : null;
    }

    @SuppressWarnings("unused")
    public VirtualKey getVirtualKey(String carId) {
        if (mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }

        return mVkDao.getVirtualKey(carId);
    }

    @SuppressWarnings("unused")
    public VirtualKey[] getAllVirtualKeyForRightId(String carId) {
        if (mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }

        return mVkDao.getAllVirtualKeyForRight(carId);
    }

    @SuppressWarnings("unused")
    public VirtualKey getVirtualKey(long vkId) {
        if (mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }

        VirtualKeySession vkSession = mVirtualKeySessions.get(vkId);

        // Keys with a session are served from memory; future keys and unknown ids fall back to the
        // DAO.
        return ( vkSession != null ? vkSession.getVirtualKey() : mVkDao.getVirtualKey(vkId));
    }

    @SuppressWarnings("unused")
    public List<VirtualKey> getAllVirtualKeys() {
        List<VirtualKey> result = new ArrayList<>();

        for (VirtualKeySession vkSession : mVirtualKeySessions.values()) {
            result.add(vkSession.getVirtualKey());
        }
        // Future keys have no session, so each one is read through getVirtualKey, which loads it
        // from the DAO.
        for (Long vkId : mFutureVirtualKeys.keySet()) {
            result.add(getVirtualKey(vkId));
        }
        return result;
    }

    @SuppressWarnings("unused")
    public List<VirtualKey> getAllActiveVirtualKeys() {
        List<VirtualKey> result = new ArrayList<>();

        for (CarEntry carEntry : mActiveCars.values()) {
            result.add(carEntry.vkActiveSession.getVirtualKey());
        }

        return result;
    }

    public Iterable<VirtualKeySession> iterateOverAllActiveVirtualKeySessions() {
        return mActiveVirtualKeySessionIterable;
    }

    public Iterable<TCarSession> iterateOverAllCarSessions() {
        return mCarSessionIterable;
    }

    public VirtualKey getFirstExpiredVirtualKey() {
        long currentTS = System.currentTimeMillis() / 1000L;

        for (VirtualKeySession vkSession : mVirtualKeySessions.values()) {
            long exp = vkSession.getVirtualKey().getExp();

            if (exp != -1L) {
                // A key counts as expired from its exp second onward, so exp=1000 is returned at
                // now=1000.
                if (currentTS >= exp) {
                    return vkSession.getVirtualKey();
                }
            }
        }

        return null;
    }

    public VirtualKey getFirstNewValidVirtualKey() {
        long currentTS = System.currentTimeMillis() / 1000L;

        for (Long key : mFutureVirtualKeys.keySet()) {
            // The id is not removed from the future map here; only the DAO record is returned.
            long nbf = mFutureVirtualKeys.get(key);

            if (nbf != -1L) {
                if (currentTS >= nbf) {
                    return mVkDao.getVirtualKey(key);
                }
            }
        }

        return null;
    }

    /**
     * Returns the smallest bound among session expiry times and future not-before times, ignoring
     * -1. With exp values {1500, -1} and nbf values {1200} the result is 1200; with no bounds at
     * all it is -1.
     */
    public long getNextUpdateTime() {
        long nextUpdateTime = -1L;

        for (VirtualKeySession vkSession : mVirtualKeySessions.values()) {
            long exp = vkSession.getVirtualKey().getExp();

            if (exp != -1L) {
                if (nextUpdateTime == -1L || exp < nextUpdateTime) {
                    nextUpdateTime = exp;
                }
            }
        }
        for (Long nbf : mFutureVirtualKeys.values()) {
            if (nbf != -1L) {
                if (nextUpdateTime == -1L || nbf < nextUpdateTime) {
                    nextUpdateTime = nbf;
                }
            }
        }

        return nextUpdateTime;
    }

    public TCarSession getCarSession(String carId) {
        CarEntry carEntry = mActiveCars.get(carId);
        return carEntry != null ? carEntry.carSession : null;
    }

    public TCarSession getCarSession(VirtualKey vk) {
        return getCarSession(vk.getCarId());
    }

    public synchronized TCarSession setCarSession(String carId, TCarSession carSession) {
        CarEntry carEntry = mActiveCars.get(carId);
        TCarSession oldCarSession = null;

        // An unknown car is left as is and null is returned. Otherwise counters move only on a
        // null to non-null change or back: setting a session on a car with none moves one from
        // mCarNotFound to mCarWithSession, and replacing one session with another moves nothing.
        if (carEntry != null) {
            if (carSession != null && carEntry.carSession == null) {
                mCarNotFound--;
                mCarWithSession++;
            } else if (carSession == null && carEntry.carSession != null) {
                mCarNotFound++;
                mCarWithSession--;
            }
            oldCarSession = carEntry.carSession;
            carEntry.carSession = carSession;
        }

        return oldCarSession;
    }

    public TCarSession setCarSession(VirtualKey vk, TCarSession carSession) {
        return setCarSession(vk.getCarId(), carSession);
    }

    public VirtualKeySession getVirtualKeySession(VirtualKey vk) {
        return mVirtualKeySessions.get(vk.getId());
    }

    public VirtualKey getActiveVirtualKey(String carId) {
        VirtualKeySession vkSession = getActiveVirtualKeySession(carId);

        return vkSession != null ? vkSession.getVirtualKey() : null;
    }

    public boolean isVirtualKeyActive(VirtualKey vk) {
        CarEntry carEntry = mActiveCars.get(vk.getCarId());
        // Compares key ids of the car's active session with the given key, so a different instance
        // with the same id counts as active.
        return carEntry != null && carEntry.vkActiveSession.getVirtualKey().getId() == vk.getId();
    }

}
