package fr.pelderio.sop.vk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The key store rules: DAO queries, validity window, active and refresh sessions, car identities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualKeyRepositoryTest {
    private VirtualKeyDb db;
    private VirtualKeyDao dao;
    private final List<String> removedBonds = new ArrayList<>();
    private final List<Long> deletedSessions = new ArrayList<>();
    private final long now = System.currentTimeMillis() / 1000L;

    private final VirtualKeyRepository.VkSessionFactory factory = new VirtualKeyRepository.VkSessionFactory() {
        @Override
        public VirtualKeySession loadOrCreate(VirtualKey vk) {
            return VirtualKeySessionSw.loadOrCreate(vk, dao, Runnable::run, null);
        }

        @Override
        public void delete(VirtualKey vk) {
            deletedSessions.add(vk.getId());
        }

        @Override
        public void removeCarBond(@NonNull String carAddress) {
            removedBonds.add(carAddress);
        }
    };

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        db = Room.inMemoryDatabaseBuilder(app, VirtualKeyDb.class).allowMainThreadQueries().build();
        dao = db.virtualKeyDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static VirtualKey key(long id, String carId, String rightId, long nbf, long exp) {
        VirtualKey key = new VirtualKey();
        key.setId(id);
        key.setCarId(carId);
        key.setRightId(rightId);
        key.setName("car " + carId);
        key.setNbf(nbf);
        key.setExp(exp);
        return key;
    }

    @Test
    public void daoQueries() {
        VirtualKey first = key(1, "A", "r1", 100, 1000);
        first.setIdentityKeys(new byte[]{1, 2, 3});
        first.setIdentityKeyFirst(new byte[]{9});
        dao.insert(first);
        dao.insert(key(2, "A", "r1", 200, 1000));
        dao.insert(key(3, "B", "r2", 50, 1000));

        assertEquals(2, dao.getVirtualKey("A").getId());
        assertNull(dao.getVirtualKey("C"));
        assertEquals(2, dao.getAllVirtualKeyForRight("r1").length);
        assertArrayEquals(new byte[]{1, 2, 3}, dao.getVirtualKey(1L).getIdentityKeys());
        assertArrayEquals(new byte[]{9}, dao.getVirtualKey(1L).getIdentityKeyFirst());
        List<Long> ids = new ArrayList<>();
        for (VirtualKey key : dao.loadAllActiveVirtualKey()) {
            ids.add(key.getId());
        }
        assertEquals(Arrays.asList(3L, 1L, 2L), ids);

        dao.insert(key(1, "A", "r1", 100, 2000));
        assertEquals(2000, dao.getVirtualKey(1L).getExp());
        dao.deleteVirtualKey(1);
        dao.delete(dao.getVirtualKey(3L));
        assertEquals(1, dao.loadAllActiveVirtualKey().size());

        VirtualKeySessionSw.SessionData data = new VirtualKeySessionSw.SessionData();
        data.vkId = 2;
        data.spSeqCounter = 7;
        data.btAddress = "AA:BB";
        dao.insertSessionData(data);
        data.carSeqCounter = 4;
        dao.insertSessionData(data);
        assertEquals(4, dao.getSessionData(2).carSeqCounter);
        assertEquals("AA:BB", dao.getSessionData(2).btAddress);
        dao.deleteSessionData(2);
        assertNull(dao.getSessionData(2));
    }

    @Test
    public void onlyKeysInTheirValidityWindowAreActive() {
        dao.insert(key(1, "A", "r1", -1, now - 10));
        dao.insert(key(2, "B", "r2", now + 100, now + 500));
        dao.insert(key(3, "C", "r3", -1, -1));
        dao.insert(key(4, "D", "r4", now - 100, now + 300));
        VirtualKeyRepository<Object> repository = new VirtualKeyRepository<>();
        repository.initializePersistentStorage(dao, factory);

        // expired: gone from the store; not yet valid: kept but not active
        assertNull(dao.getVirtualKey(1L));
        assertEquals(Arrays.asList(1L), deletedSessions);
        assertNull(repository.getActiveVirtualKey("B"));
        assertEquals(3, repository.getAllVirtualKeys().size());
        assertEquals(3, repository.getActiveVirtualKey("C").getId());
        assertEquals(now + 100, repository.getNextUpdateTime());
        assertNull(repository.getFirstNewValidVirtualKey());
        assertFalse(repository.areAllCarFounds());

        repository.add(key(5, "E", "r5", -1, now - 1));
        assertNull(dao.getVirtualKey(5L));
        repository.add(key(6, "F", "r6", now + 50, -1));
        assertEquals(6, dao.getVirtualKey(6L).getId());
        assertNull(repository.getActiveVirtualKey("F"));
        assertEquals(now + 50, repository.getNextUpdateTime());
    }

    @Test
    public void provisionedKeyIsActiveAndRefreshKeyReplacesIt() {
        VirtualKey old = key(1, "A", "r1", now - 100, now + 100);
        VirtualKey fresh = key(2, "A", "r1", now - 10, now + 1000);
        dao.insert(old);
        dao.insert(fresh);
        VirtualKeySessionSw.SessionData data = new VirtualKeySessionSw.SessionData();
        data.vkId = 2;
        data.state = VirtualKeySessionSw.STATE_PROVISIONED;
        data.btAddress = "AA:BB:CC:00:00:01";
        dao.insertSessionData(data);
        VirtualKeyRepository<String> repository = new VirtualKeyRepository<>();
        repository.initializePersistentStorage(dao, factory);

        // the provisioned key wins whatever the order; the other one is a refresh candidate
        assertEquals(2, repository.getActiveVirtualKey("A").getId());
        assertTrue(repository.hasRefreshActiveVirtualKey("A"));
        VirtualKeySession refresh = repository.getRefreshVirtualKeySession("A").get(0);
        assertEquals(1, refresh.getVirtualKey().getId());
        repository.setCarSession("A", "connection");
        assertTrue(repository.areAllCarFounds());

        assertTrue(repository.switchToRefreshVirtualKey(refresh));
        assertSame(refresh, repository.getActiveVirtualKeySession("A"));
        assertFalse(repository.hasRefreshActiveVirtualKey("A"));
        assertNull(dao.getVirtualKey(2L));
        assertNull(dao.getSessionData(2));

        // removing the car's last key forgets the car and its bond
        ((VirtualKeySessionSw) refresh).setBtAddress("AA:BB:CC:00:00:02");
        repository.remove(refresh.getVirtualKey());
        assertNull(repository.getActiveVirtualKeySession("A"));
        assertNull(dao.getVirtualKey(1L));
        assertEquals(Arrays.asList("AA:BB:CC:00:00:02"), removedBonds);
        assertTrue(repository.isNoCarSession());
    }

    @Test
    public void aSwitchAfterTheActiveKeyWasRemovedKeepsTheRefreshKey() {
        dao.insert(key(1, "A", "r1", now - 100, now + 100));
        dao.insert(key(2, "A", "r1", now - 10, now + 1000));
        VirtualKeyRepository<String> repository = new VirtualKeyRepository<>();
        repository.initializePersistentStorage(dao, factory);
        VirtualKeySession active = repository.getActiveVirtualKeySession("A");
        VirtualKeySession refresh = repository.getRefreshVirtualKeySession("A").get(0);

        // the right's old key is deleted before the switch that a command through the new key asked for
        repository.remove(active.getVirtualKey());
        assertTrue(repository.switchToRefreshVirtualKey(refresh));

        assertSame(refresh, repository.getActiveVirtualKeySession("A"));
        assertNotNull(dao.getVirtualKey(refresh.getVirtualKey().getId()));
        assertSame(refresh.getVirtualKey(), repository.getVirtualKey(refresh.getVirtualKey().getId()));
    }

    @Test
    public void advertisementMatchesTheIdentityOfTheCurrentPeriod() {
        VirtualKey key = key(1, "A", "r1", -1, -1);
        key.setIdentityKeyPeriod(100);
        key.setIdentityKeyStartTime(now - 250);
        key.setIdentityKeyFirst(new byte[]{0, 0, 0, 0, 0, 0, 0, 1});
        key.setIdentityKeys(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2});
        VirtualKeySessionSw session = VirtualKeySessionSw.loadOrCreate(key, dao, Runnable::run, null);
        Pair<Integer, Integer> mask = new Pair<>(VirtualKeySessionSw.SERVICE_FLAG_VK, VirtualKeySessionSw.SERVICE_FLAG_VK);

        // now is in period 2 (second slot); period 1 still passes for a lagging car clock
        assertTrue(session.isAdvertisement(record(0x01, 2), mask));
        assertTrue(session.isAdvertisement(record(0x01, 1), mask));
        assertFalse(session.isAdvertisement(record(0x01, 0), mask));
        assertFalse(session.isAdvertisement(record(0x00, 2), mask));
        assertArrayEquals(key.getIdentityKeyFirst(), session.getIdentity(now - 250));
        assertNull(session.getIdentity(now + 100));
    }

    /** A scan record: flags AD, then manufacturer data [service flags][identity of value b] */
    private static byte[] record(int serviceFlags, int b) {
        byte[] record = {2, 0x01, 0x06, 12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) serviceFlags,
                (byte) b, (byte) b, (byte) b, (byte) b, (byte) b, (byte) b, (byte) b, (byte) b};
        if (b == 0) {
            record[15] = 1;
        }
        return record;
    }
}
