package fr.pelderio.sop.vk.internal.kamereon;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.kamereon.worker.UploadLogWorker;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stores and send log to Kamereon's backend.
 */
public class VkLog {
    public static final String TAG = "VkLog";

    /** Store log message during intermediate phases */
    public static final ConcurrentLinkedQueue<Pair<String, String>> sPendingLogs = new ConcurrentLinkedQueue<>();
    /**
     * Add a raw log into the queue
     * @param type type (tag) of the log
     * @param message message to send to the backend
     */
    public static void addPendingLog(String type, String message) {
        sPendingLogs.add(new Pair<>(type, message));
    }

    /**
     * Create a builder for a new Log message
     * @return builder for the log
     */
    public static Builder createLog() {
        return new Builder();
    }

    /**
     * Flush logs stored in queue with the virtualKey given param
     * This will empty the queue
     * @param virtualKey key to use with the logs
     */
    public static void flushPendingLogs(@NonNull VirtualKey virtualKey) {
        // Each poll removes the entry it returns, so no log is sent twice even if another thread
        // adds or flushes at the same time. Entries added after the final null poll wait for the
        // next flush.
        Pair<String, String> pendingLog = sPendingLogs.poll();
        while (pendingLog != null) {
            createLog()
                    .setVirtualKey(virtualKey)
                    .setType(pendingLog.first)
                    .addParam("msg", pendingLog.second)
                    .send();

            pendingLog = sPendingLogs.poll();
        }
    }

    /**
     * Log builder to manage list of parameters and send it to kamereon backend.
     */
    public static class Builder {
        /**
         * Insertion order is kept. Putting an existing key again replaces its value but keeps its
         * first position.
         */
        public final LinkedHashMap<String,Object> parameters = new LinkedHashMap<>();
        public String carId;
        public String type;

        /**
         * vk.carId
         * @param carId Car id
         * @return self builder
         */
        public Builder setCarId(@NonNull String carId) {
            this.carId = carId;
            return this;
        }

        /**
         * vk.type
         * @param type log type (tag)
         * @return self builder
         */
        public Builder setType(@NonNull String type) {
            this.type = type;
            return this;
        }

        /**
         * vk.id / vk.rid / vk.carId
         * @param virtualKey virtual key to get info from
         * @return self builder
         */
        public Builder setVirtualKey(@Nullable VirtualKey virtualKey) {
            // A null key leaves the parameters and carId unchanged.
            if (virtualKey != null) {
                parameters.put("id", virtualKey.getId());
                parameters.put("rid", virtualKey.getRightId());
                // This overwrites carId, so it replaces any earlier setCarId value, and a later
                // setCarId replaces this one.
                carId = virtualKey.getCarId();
            }
            return this;
        }

        /**
         * vk.[key] = value
         * @param key key
         * @param value String value
         * @return self builder
         */
        public Builder addParam(@NonNull String key, @NonNull String value) {
            parameters.put(key, value);
            return this;
        }

        /**
         * vk.[key] = value
         * @param key key
         * @param value integer value
         * @return self builder
         */
        public Builder addParam(@NonNull String key, int value) {
            parameters.put(key, value);
            return this;
        }

        /**
         * vk.[key] = value
         * @param key key
         * @param value boolean value
         * @return self builder
         */
        public Builder addParam(@NonNull String key, boolean value) {
            parameters.put(key, value);
            return this;
        }

        /**
         * vk.[key] = value
         * @param key key
         * @param value long value
         * @return self builder
         */
        public Builder addParam(@NonNull String key, long value) {
            // Unlike the int and boolean overloads, a long is stored as its decimal string. For
            // example, 1234567890123L becomes "1234567890123".
            parameters.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Send the log in the Background
         */
        public void send() {
            Log.i(TAG, "Log ready for upload");
            // carId and type are passed as they stand, so they are still null if never set. Each
            // call enqueues its own one-time request, so calling send twice uploads twice.
            OneTimeWorkRequest request = UploadLogWorker.getWorkRequest(carId, type, parameters);
            // The no-argument getInstance needs WorkManager to be initialized already; otherwise
            // it throws.
            WorkManager.getInstance().enqueue(request);
        }


    }
}
