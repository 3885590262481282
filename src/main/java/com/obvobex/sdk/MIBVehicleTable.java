package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Vehicles keyed by MIBVehicle.getTableKey(). Use put(MIBVehicle) so entries keep that key.
 */
public class MIBVehicleTable extends Hashtable<String, MIBVehicle> {

    /**
     * Returns a copy, so callers may change it without altering the table.
     */
    public List<String> getKeys() {
        return new ArrayList<>(this.keySet());
    }

    /**
     * Returns a copy of the value list; the vehicles themselves are shared.
     */
    public List<MIBVehicle> getValues() {
        return new ArrayList<>(this.values());
    }    

    /**
     * Get vehicles at proximity from this table
     *
     * @return table of the vehicles at proximity
     */
    public MIBVehicleTable getVehiclesAtProximity() {

        // Builds a new table holding the same vehicle objects.
        MIBLog.trace("MIBVehicleTable");
        MIBLog.info("MIBVehicleTable", "Call method getVehiclesAtProximity");

        // Parse vehicle's list
        List<MIBVehicle> vehicles = getValues();
        MIBVehicleTable proximityVehicles = new MIBVehicleTable();
        for (int i = 0; i < vehicles.size(); i++) {

            MIBVehicle vehicle = vehicles.get(i);
            if (vehicle.getProximityState() == MIBVehicle.ProximityState.YES) {
                proximityVehicles.put(vehicle);
            }
        }
        return proximityVehicles;
    }

    /**
     * Look for a vehicle containing a key having a specific cidpu
     *
     * @param cidpu
     *            - transceiver id to look for, compared in uppercase
     * @return vehicle containing a key having this cidpu, null otherwise
     */
    public MIBVehicle lookForVehicleWithCidpu(String cidpu) {

        // cidpu must be non-null. Both sides are upper-cased, so matching ignores case. With
        // several matches, whichever the table yields first is returned.
        MIBLog.trace("MIBVehicleTable");
        MIBLog.info("MIBVehicleTable", "Call method lookForVehicleWithCidpu: cidpu=" + cidpu);
        cidpu = cidpu.toUpperCase();
        MIBVehicle vehicle;
        // Parse vehicles list
        List<MIBVehicle> vehicles = getValues();
        for (int i = 0; i < vehicles.size(); i++) {
            vehicle = vehicles.get(i);
            if (vehicle.getMibKey().getTransceiverID().toUpperCase().equals(cidpu)) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Returns the key used. A vehicle already stored under that key is replaced.
     */
    public String put(MIBVehicle v){
        MIBLog.trace("MIBVehicleTable");
        String key = computeKey(v);
        super.put(key, v);
        return key;
    }

    private String computeKey(MIBVehicle v){
        MIBLog.trace("MIBVehicleTable");
        return v.getTableKey();
    }

    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        for(String key : this.keySet()){
            try {
                json.put(key, this.get(key).toJSON());
            } catch (Exception e) {
                // entries that cannot be serialized are skipped
            }
        }
        return json;
    }
    
    @Override
    public String toString(){
        JSONObject json = this.toJSON();
        return json.toString();
    }
}
