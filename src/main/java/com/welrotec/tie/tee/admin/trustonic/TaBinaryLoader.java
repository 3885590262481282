/*
 * Fills a BasicTrustonicTAInfo with a TA binary and its perso data, either by reading both from
 * TrustletStorage under the TA's UUID or by converting an axf binary through a converter class
 * found by reflection and storing the result. The public load and convertAxf delegate to private
 * methods, and getInstance hands out one shared instance created on the first call. Storage is
 * keyed by the dashed UUID string in both paths, so a binary stored by convertAxf is what a later
 * load reads back.
 */
package com.welrotec.tie.tee.admin.trustonic;

import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tee.trustonic.helper.model.PersoBinaryData;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.TeeServiceHolder;
import com.welrotec.tie.tee.admin.log.TeeAdminLogger;
import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class TaBinaryLoader {

    public static TaBinaryLoader instance;

    public static final String LOG_TAG = "wlhz";

    // Converts an axf binary through the optional debug converter and stores the result
    private void convertAndSetBinary(byte[] axfBinary, BasicTrustonicTAInfo trustletInfo){
        byte[] set;

        try{
            int spid = trustletInfo.getSpid();
            String uuid = trustletInfo.getUuid().toString();
            // Dashes are removed, and this dashless form is passed to the converter; the
            // storage key keeps the dashed form used when loading.
            uuid = uuid.replaceAll("-", "");
            String device = TeeAdminService.INSTANCE.getDeviceId();
            // The converter is looked up by name at run time; when its class or method is absent,
            // the matching catch below logs and returns without touching trustletInfo.
            Class<?> c = Class.forName("com.welrotec.tie.tee.admin.trustonic.debug.AxfConverter");
            Method method = c.getDeclaredMethod(
                    "toTlBin",
                    int.class,
                    String.class,
                    String.class,
                    byte[].class);
            // toTlBin is invoked on the class's first enum constant with the spid, the device id,
            // the dashless UUID and the axf bytes.
            Object fromJava = method.invoke(c.getEnumConstants()[0], spid, device,
                    uuid, axfBinary);


            set = (byte[]) fromJava;
            // A null result leaves trustletInfo and storage unchanged.
            if(set != null){
                trustletInfo.setBinaries(set);
                TeeAdminLogger.info(LOG_TAG, "TA binary successfully converted from axf");
                TrustletStorage trStore = TrustletStorage.getInstance(TeeServiceHolder.INSTANCE.getContext());
                try {
                    // The binary is set on trustletInfo before it is stored, so a StorageException
                    // leaves it set in memory but not persisted.
                    trStore.insertTrustlet(trustletInfo.getUuid().toString(), set);
                } catch (StorageException e) {
                    TeeAdminLogger.error(LOG_TAG, "Error in loading TA binary.. " + e.getMessage(),e);
                }
            }

        } catch (UnsatisfiedLinkError e) {
            // Every reflection or converter failure, including an exception thrown inside toTlBin,
            // is logged with the same message and ends the method.
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (NoClassDefFoundError e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (IllegalAccessException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (IllegalArgumentException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (InvocationTargetException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (NoSuchMethodException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (SecurityException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        } catch (ClassNotFoundException e) {
            TeeAdminLogger.error(LOG_TAG, "DEBUG is not enabled", e);
            return;
        }
    }



    private void loadBinary(BasicTrustonicTAInfo info){
        fetchBinaryAndPersoData(info.getUuid(), info);
        // The success log only checks that binaries are set, which also holds if trustletInfo
        // already had them before this call.
        if(info.getBinaries() != null){
            TeeAdminLogger.info(LOG_TAG, "TA Binary successfully loaded");
        }
    }

    public static TaBinaryLoader getInstance(){
        // Creates the shared instance lazily, with no locking.
        if(instance == null){
            instance = new TaBinaryLoader();
        }
        return instance;
    }

    public void load(BasicTrustonicTAInfo trustletInfo){
        this.loadBinary(trustletInfo);
    }

    // Fills the TA info from storage; always returns null
    private byte[] fetchBinaryAndPersoData(UUID uuid, BasicTrustonicTAInfo trustletInfo){
        TrustletStorage trStore = TrustletStorage.getInstance(TeeServiceHolder.INSTANCE.getContext());
        byte[] bin = null;
        try {
            String uuidString = uuid.toString();
            bin = trStore.loadTrustlet(uuidString);
            if(bin != null){
                TeeAdminLogger.debug(LOG_TAG, "TA binary is set (" + bin + ")");
                trustletInfo.setBinaries(bin);
                // Perso data is read only when a binary was found; each stored id becomes one
                // PersoBinaryData entry.
                Map<Integer, byte[]> persoMap = trStore.loadAllPersoData(uuidString);
                TeeAdminLogger.debug(LOG_TAG, "Map perso data = " + persoMap.size());

                for(Integer id : persoMap.keySet()){
                    trustletInfo.addPersoData(new PersoBinaryData(id, persoMap.get(id)));
                    TeeAdminLogger.debug(LOG_TAG, "Perso data " + id + " retrieved");
                }

            }

        } catch (StorageException e) {
            // On a storage error, any binary or perso entries already added stay on trustletInfo.
            TeeAdminLogger.error(LOG_TAG, "Error in loading TA binary.. " + e.getMessage(),e);
        }
        return null;
    }

    public void convertAxf(byte[] axfBinary, BasicTrustonicTAInfo trustletInfo) {
        this.convertAndSetBinary(axfBinary, trustletInfo);
    }

}
