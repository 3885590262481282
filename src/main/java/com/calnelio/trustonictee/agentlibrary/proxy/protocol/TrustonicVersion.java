package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Validatable;

/**
 * Holds ten version numbers reported with the device info. The fields are public and also exposed
 * through getters and setters, so both paths read and write the same value.
 */
public class TrustonicVersion implements Validatable {

    /**
     * All fields stay 0 until set, and no range is enforced anywhere in this class.
     */
    public int cmp;

    public int drapi;

    public int tlapi;

    public int so;

    public int mci;

    public int mclf;

    public int mcconf;

    public int tag;

    public int cont;

    public int tag1all;

    /**
     * Accepts any combination of values, including all zeros. DeviceInfo.validate only requires
     * an instance to be present before calling this.
     */
    @Override
    public void validate() {}

    /**
     * @return the CMP version
     */
    public int getCmp() {
        return cmp;
    }

    /**
     * @return the content version
     */
    public int getCont() {
        return cont;
    }

    /**
     * @return the drapi value
     */
    public int getDrapi() {
        return drapi;
    }

    /**
     * @return the mcConf version
     */
    public int getMcconf() {
        return mcconf;
    }

    /**
     * @return the mci value
     */
    public int getMci() {
        return mci;
    }

    /**
     * @return the mclf version
     */
    public int getMclf() {
        return mclf;
    }

    /**
     * @return the so value
     */
    public int getSo() {
        return so;
    }

    /**
     * @return the tag value
     */
    public int getTag() {
        return tag;
    }

    /**
     * @return the tag1all value
     */
    public int getTag1all() {
        return tag1all;
    }

    /**
     * @return the tlApi version
     */
    public int getTlapi() {
        return tlapi;
    }

    /**
     * @param cmpVersion the cmp version
     */
    public void setCmp(int cmpVersion) {
        this.cmp = cmpVersion;
    }

    /**
     * @param cont the cont version
     */
    public void setCont(int cont) {
        this.cont = cont;
    }

    /**
     * @param drapi the drapi version
     */
    public void setDrapi(int drapi) {
        this.drapi = drapi;
    }

    /**
     * @param mcconf the mcconf version
     */
    public void setMcconf(int mcconf) {
        this.mcconf = mcconf;
    }

    /**
     * @param mci the mci version
     */
    public void setMci(int mci) {
        this.mci = mci;
    }

    /**
     * @param mclf the mclf version
     */
    public void setMclf(int mclf) {
        this.mclf = mclf;
    }

    /**
     * @param so the so version
     */
    public void setSo(int so) {
        this.so = so;
    }

    /**
     * @param tag the tag version
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * @param tag1all the tag1all version
     */
    public void setTag1all(int tag1all) {
        this.tag1all = tag1all;
    }

    /**
     * @param tlapi the tlapi version
     */
    public void setTlapi(int tlapi) {
        this.tlapi = tlapi;
    }
}
