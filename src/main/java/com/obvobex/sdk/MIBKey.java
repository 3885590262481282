package com.obvobex.sdk;

import android.content.Context;
import android.net.Uri;

import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A virtual key of the key user: on the MIB server (with the SP's vehicle id) or in the TA (read
 * from the vehicle). A key is the same on both sides when its identifier (transceiver id, start and
 * end to the second) is.
 */
public class MIBKey {
    public static final String TAG = "MIBKey";

    public enum Status {
        ACTIVE, INACTIVE, REVOKED
    }

    private final String transceiverID;
    private final String apiVehicleId;
    private final Date startDate;
    private final Date endDate;
    private final Status status;
    private String statusReason;
    private String removalReason;

    public MIBKey(String transceiverID, String apiVehicleId, Date startDate, Date endDate, Status status) {
        this.transceiverID = transceiverID;
        this.apiVehicleId = apiVehicleId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
    }

    /** The key the TA holds for a vehicle. */
    static MIBKey of(KeyMetaData key) {
        Date now = new Date();
        boolean valid = !now.before(key.getStartDate()) && !now.after(key.getEndDate());
        return new MIBKey(key.getCidpu(), null, key.getStartDate(), key.getEndDate(), valid ? Status.ACTIVE : Status.INACTIVE);
    }

    /** A key of the server's list: transceiverId, apiVehicleId, start and end (epoch seconds), status. */
    static MIBKey fromJSON(JSONObject json) throws JSONException {
        Status status;
        try {
            status = Status.valueOf(json.getString("status"));
        } catch (IllegalArgumentException e) {
            status = Status.INACTIVE;
        }
        return new MIBKey(json.getString("transceiverId"), json.optString("apiVehicleId", null),
                new Date(json.getLong("start") * 1000), new Date(json.getLong("end") * 1000), status);
    }

    public static String computeIdentifier(MIBKey key) {
        if (key == null) {
            return "";
        }
        return key.transceiverID.toUpperCase() + "|" + key.startDate.getTime() / 1000 + "|" + key.endDate.getTime() / 1000;
    }

    /**
     * Asks the server for the user's keys and sorts them against the vehicles (MIBTa.classifyKeys):
     * onAwaited runs when some are not in the TA yet, onNoKey otherwise.
     */
    public static void requestKeys(Context context, String keyUserId, final MIBVehicleTable vehicles,
                                   final Action onAwaited, final Action onNoKey, final Callback<MIBException> onError) {
        MIBLog.trace(TAG);
        if (keyUserId == null) {
            onError.call(new MIBException(MIBError.Name.KEY_USER_NULL));
            return;
        }
        Context requestContext = context != null ? context : MIBManager.getInstance().getContext();
        new MIBRequestGet(requestContext, MIBEnv.getInstance().getEnvUrl() + "v1/users/" + Uri.encode(keyUserId) + "/keys") {
            @Override
            public void onResponse(JSONObject data) {
                ArrayList<MIBKey> keys = new ArrayList<>();
                try {
                    JSONArray list = data.getJSONArray("keys");
                    for (int i = 0; i < list.length(); i++) {
                        keys.add(fromJSON(list.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    onError.call(new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
                    return;
                }
                MIBTa ta = MIBTa.getInstance();
                ta.classifyKeys(vehicles, keys);
                if (ta.hasAwaitedKeys()) {
                    onAwaited.run();
                } else {
                    onNoKey.run();
                }
            }

            @Override
            public void onErrorResponse(MIBException error) {
                onError.call(error);
            }
        }.launch();
    }

    public String getTransceiverID() {
        return transceiverID;
    }

    public String getApiVehicleId() {
        return apiVehicleId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public void setRemovalReason(String removalReason) {
        this.removalReason = removalReason;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("transceiverId", transceiverID).put("apiVehicleId", apiVehicleId)
                    .put("start", startDate.getTime() / 1000).put("end", endDate.getTime() / 1000)
                    .put("status", status.name()).put("statusReason", statusReason).put("removalReason", removalReason);
        } catch (JSONException ignored) {
            // plain values
        }
        return json;
    }

    @Override
    public String toString() {
        return computeIdentifier(this);
    }
}
