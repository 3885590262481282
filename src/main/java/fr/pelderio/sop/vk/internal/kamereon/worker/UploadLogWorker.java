package fr.pelderio.sop.vk.internal.kamereon.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.model.LogModel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Uploads one VkLog entry to the backend (POST /v1/upload-logs) once the network is up.
 * Network and server errors are retried with backoff; a refused log is dropped.
 */
public class UploadLogWorker extends Worker {
    public static final String TAG = "UploadLogWorker";
    public static final String KEY_CAR_ID = "carId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATE = "date";
    /** Prefix of the log parameters in the input data */
    public static final String KEY_PARAM = "vk.";

    public UploadLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static OneTimeWorkRequest getWorkRequest(String carId, String type, Map<String, Object> parameters) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            values.put(KEY_PARAM + parameter.getKey(), parameter.getValue());
        }
        Data data = new Data.Builder()
                .putAll(values)
                .putString(KEY_CAR_ID, carId)
                .putString(KEY_TYPE, type)
                .putLong(KEY_DATE, System.currentTimeMillis())
                .build();
        return new OneTimeWorkRequest.Builder(UploadLogWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        LogModel log = new LogModel();
        log.carId = input.getString(KEY_CAR_ID);
        log.type = input.getString(KEY_TYPE);
        log.date = input.getLong(KEY_DATE, System.currentTimeMillis());
        log.parameters = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : input.getKeyValueMap().entrySet()) {
            if (value.getKey().startsWith(KEY_PARAM)) {
                log.parameters.put(value.getKey().substring(KEY_PARAM.length()), value.getValue());
            }
        }
        try {
            Response<Void> response = VirtualKeyApi.getInstance(getApplicationContext()).getService()
                    .postLog(log).execute();
            if (response.isSuccessful()) {
                return Result.success();
            }
            Log.w(TAG, "Log refused: HTTP " + response.code());
            return response.code() >= 500 ? Result.retry() : Result.failure();
        } catch (IOException e) {
            Log.w(TAG, "Log upload failed: " + e);
            return Result.retry();
        }
    }
}
